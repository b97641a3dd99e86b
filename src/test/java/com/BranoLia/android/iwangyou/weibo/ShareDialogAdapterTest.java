/*
 * Checks which share rows ShareDialogAdapter offers by default, how a normal row and the cancel
 * row render, and that the types passed to the constructor are left out of the list.
 */
package com.BranoLia.android.iwangyou.weibo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bp.adp.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogAdapterTest {
	/**
	 * Joins item titles, each followed by a comma, so one string comparison checks both content
	 * and order.
	 */
	private static String titles(ShareDialogAdapter a) {
		StringBuilder sb = new StringBuilder();
		for (ShareItemDto d : a.getDataList())
			sb.append(d.getItemTitle()).append(',');
		return sb.toString();
	}

	@Test
	public void listsItemsLessExcludedTypes() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ShareDialogAdapter all = new ShareDialogAdapter(act);
		assertEquals("个人动态,新浪微博,腾讯微博,QQ空间,取消,", titles(all));
		View sina = all.getView(1, null, null);
		assertEquals("新浪微博", ((TextView) sina.findViewById(R.id.share_title_tv)).getText().toString());
		assertEquals(View.VISIBLE, sina.findViewById(R.id.share_icon).getVisibility());
		// The cancel row is the fifth item. It must keep its title but hide its icon.
		View cancel = all.getView(4, null, null);
		assertEquals("取消", ((TextView) cancel.findViewById(R.id.share_title_tv)).getText().toString());
		assertEquals(View.GONE, cancel.findViewById(R.id.share_icon).getVisibility());

		// SINA_WB is passed twice, yet only two of the five items disappear, so repeated types
		// must not remove anything extra.
		ShareDialogAdapter some = new ShareDialogAdapter(act, WBMenuType.SINA_WB, WBMenuType.CANCLE, WBMenuType.SINA_WB);
		assertEquals(3, some.getCount());
		assertEquals("个人动态,腾讯微博,QQ空间,", titles(some));
	}
}
