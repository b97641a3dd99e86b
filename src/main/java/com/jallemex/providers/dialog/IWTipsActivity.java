/*
 * Hosts the tips dialog in its own Activity. The text and the delay arrive as Intent extras, and
 * the callback arrives through a static field that is set before launch.
 */
package com.jallemex.providers.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.jallemex.downloadprovider.R;

public class IWTipsActivity extends Activity{

	private IWPublicTips dialog;
	/**
	 * Static because an Intent cannot carry the callback object; each call to showTips replaces
	 * it.
	 */
	private static IWTipsAction mCyPopuAction = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		String content = intent.getStringExtra("content");
		// A missing "time" extra falls back to -1, which equals TIME_NOT_AUTO_CANCLE, so the
		// dialog does not auto-dismiss.
		long dismiss_time = intent.getLongExtra("time", -1);
		dialog = new IWPublicTips(this,R.style.IWTipsStyle);
		// show() must come before setData, because the dialog's views exist only after show
		// triggers its onCreate.
		dialog.show();
		dialog.setData(content, mCyPopuAction,dismiss_time);
		dialog.setCancelable(false);
	}
	
	 public static void setmCyPopuAction(IWTipsAction mCyPopuAction) {
			IWTipsActivity.mCyPopuAction = mCyPopuAction;
		}
}
