/*
 * Drives ShareDialog as opened by AdpMain.share. It checks the button labels and that the listed
 * drawables load as bitmaps. It checks what each button does: a toast for one, a Qzone share for
 * another, WeChat intents only once the WeChat package is installed, and nothing for cancel. It
 * also checks how the dialog's handler caches and decodes a share reply. Tencent calls are checked
 * through logged messages read with ShareQQTest.awaitTencent.
 */
package com.BranoLia.android.iwangyou.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bp.adp.sdk.AdpMain;
import com.bp.adp.sdk.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Expected start of the share text, which varies by call, so tests compare only its prefix.
	 */
	private static final String TEXT = "#啪啪三国攻略礼包大全#";

	/**
	 * Opens a new share dialog each time and clicks the view with the given id. It idles the main
	 * looper so posted click work runs, then requires the dialog to be dismissed.
	 */
	private Dialog showAndClick(int id) {
		AdpMain.share(act, "T", "unused", "http://x.example");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ShareDialog && d.isShowing());
		d.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		return d;
	}

	/**
	 * Reads a private ShareDialog field by reflection, because the handler and share map have no
	 * accessors.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = ShareDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void sheetButtonsShowTheirWordOverPlainImages() {
		AdpMain.share(act, "T", "unused", "http://x.example");
		Dialog d = ShadowDialog.getLatestDialog();
		StringBuilder words = new StringBuilder();
		for (int id : new int[] { R.id.sina_img, R.id.tencent_img, R.id.weichat_img, R.id.friend_img }) {
			// Each button's label is the second child of the button's parent, so that child's text
			// is read for each of the four buttons.
			words.append(((TextView) ((ViewGroup) d.findViewById(id).getParent()).getChildAt(1)).getText()).append(' ');
		}
		assertEquals("新浪微博 腾讯微博 微信好友 朋友圈 ", words.toString());
		for (int id : new int[] { R.drawable.adp_default, R.drawable.adp_filled_box, R.drawable.gm_start_dis,
				R.drawable.nice_pics_login_sina_2x, R.drawable.nice_pics_login_txwb_2x, R.drawable.qq_normal,
				R.drawable.dl_waiting_unsel, R.drawable.game_start_unsel, R.drawable.icon_moments_sel }) {
			assertTrue(act.getResources().getDrawable(id) instanceof BitmapDrawable);
		}
	}

	@Test
	public void sinaAuthorizesThroughStandIn() {
		showAndClick(R.id.sina_img);
		assertEquals("Auth cancel", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tencentSharesRandomTextToQzone() throws Exception {
		showAndClick(R.id.tencent_img);
		JSONObject p = new JSONObject(ShareQQTest.awaitTencent("shareToQzone "));
		assertEquals("T", p.getString("title"));
		assertEquals("http://x.example", p.getString("targetUrl"));
		assertTrue(p.getString("summary").startsWith(TEXT));
	}

	@Test
	public void weChatOnlyWhenInstalled() {
		showAndClick(R.id.weichat_img);
		// Before the WeChat package is installed, the button must start no activity.
		assertNull(shadowOf(act).getNextStartedActivity());
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(act.getPackageManager()).installPackage(wx);
		showAndClick(R.id.weichat_img);
		Intent chat = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, chat.getAction());
		assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).startsWith(TEXT));
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", chat.getComponent().getClassName());
		// Moments uses the same package but a different component than the chat share.
		showAndClick(R.id.friend_img);
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI",
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelOnlyCloses() {
		// Cancel must only dismiss the dialog, with no activity started and no toast shown.
		showAndClick(R.id.cancle_tv);
		assertNull(shadowOf(act).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareReplyIsCachedAndDecoded() throws Exception {
		ShareDialog d = new ShareDialog(act, "");
		Handler h = (Handler) field(d, "mHandler");
		// Message 10 carries a reply string. A reply with result "0" stores an empty sharecontent
		// preference.
		h.obtainMessage(10, "{\"result\":\"0\",\"json\":[]}").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", PrefUtil.instance(act).getPref("sharecontent"));
		// "5L2g5aW9" is 你好 in Base64
		String reply = "{\"result\":\"1\",\"json\":[{\"type\":\"1\",\"target\":\"2\",\"contents\":\"5L2g5aW9\"}]}";
		h.obtainMessage(10, reply).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		// A reply with result "1" is stored verbatim, and its decoded contents are put under key
		// "12" in mShareMap.
		assertEquals(reply, PrefUtil.instance(act).getPref("sharecontent"));
		assertEquals("你好", ((Map<?, ?>) field(d, "mShareMap")).get("12"));
	}
}
