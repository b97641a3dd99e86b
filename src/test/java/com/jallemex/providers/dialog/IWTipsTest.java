/*
 * Checks IWTipsUtil.showTips. It starts IWTipsActivity, whose dialog shows the given text and runs
 * actionSure or actionCancle from its buttons before finishing the activity. Given a time, the
 * dialog also dismisses itself once that time has passed and finishes the activity.
 */
package com.jallemex.providers.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jallemex.downloadprovider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IWTipsTest {
	/**
	 * Callbacks append here in order; JUnit builds a new instance for each test, so the field
	 * starts empty every time.
	 */
	private final StringBuilder heard = new StringBuilder();

	private Activity show(long time) {
		Application app = RuntimeEnvironment.getApplication();
		IWTipsUtil.showTips(app, "是否删除该任务?", new IWTipsAction() {
			@Override
			public void actionSure() {
				heard.append("sure");
			}

			@Override
			public void actionCancle() {
				heard.append("cancel");
			}
		}, time);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(IWTipsActivity.class.getName(), started.getComponent().getClassName());
		// setup runs the activity's lifecycle, after which its dialog is the latest one
		// ShadowDialog reports.
		return Robolectric.buildActivity(IWTipsActivity.class, started).setup().get();
	}

	@Test
	public void buttonsRunTheirActionAndFinish() {
		Activity activity = show(IWTipsUtil.TIME_NOT_AUTO_CANCLE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("是否删除该任务?", ((TextView) dialog.findViewById(R.id.iwt_content)).getText().toString());
		dialog.findViewById(R.id.iwt_ensure).performClick();
		assertEquals("sure", heard.toString());
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());

		activity = show(IWTipsUtil.TIME_NOT_AUTO_CANCLE);
		ShadowDialog.getLatestDialog().findViewById(R.id.iwt_cancle).performClick();
		// The field still holds the first tap's text, so the second tap shows up as an appended
		// cancel.
		assertEquals("surecancel", heard.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dismissesItselfAfterTheGivenTime() throws Exception {
		Activity activity = show(1500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The waits are in real time; at 500 ms out of 1500 the dialog must still be showing.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		// 500 + 1500 = 2000 ms is past the 1500 ms limit, so after idling the dialog must be gone.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing()); // no see-through activity left over the app
	}
}
