/*
 * Shows a tips dialog with a message and two buttons, whose views come from the iw_tips_view
 * layout once onCreate runs. The host creates it, calls show(), then calls setData with the text,
 * an optional callback and an optional auto-dismiss delay. Either button, or the delay timer,
 * dismisses the dialog and then finishes the Context, so that Context has to be an Activity. The
 * sure and cancel buttons first call the matching IWTipsAction method when one was given.
 */
package com.jallemex.providers.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jallemex.downloadprovider.R;

import java.util.Timer;
import java.util.TimerTask;

public class IWPublicTips extends Dialog{

	/**
	 * Cast to Activity and finished when a button is tapped or the timer fires.
	 */
	private Context mContext;
	private TextView mContent,mSure,mCancle;
	/**
	 * Set by setData; when it is null the buttons only dismiss the dialog and finish the host.
	 */
	private IWTipsAction mAction;

	public IWPublicTips(Context context) {
		super(context);
		mContext = context;
	}

	public IWPublicTips(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iw_tips_view);
		// init must run before setListner, because the listeners are attached to the views that
		// init looks up.
		init();
		setListner();
	}


	private void init() {
		mContent = (TextView) findViewById(R.id.iwt_content);
		mSure = (TextView) findViewById(R.id.iwt_ensure);
		mCancle = (TextView) findViewById(R.id.iwt_cancle);
	}


	/**
	 * Call only after show(), because the views are looked up in onCreate and are null before it.
	 * dismiss_time is in milliseconds; TIME_NOT_AUTO_CANCLE turns off auto-dismiss, e.g. 3000
	 * closes the dialog and finishes the host after three seconds.
	 */
	public void setData(String content,IWTipsAction action, long dismiss_time) {
		mContent.setText(content);
		mAction = action;
		if(dismiss_time != IWTipsUtil.TIME_NOT_AUTO_CANCLE){
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					dismiss();
					((Activity)mContext).finish();
					// The task runs once and then cancels its own Timer, which ends the timer
					// thread.
					timer.cancel();
				}
			}, dismiss_time);
		}

	}

	private void setListner() {
		mSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(mAction != null){
					mAction.actionSure();
				}
				((Activity)mContext).finish();
			}
		});
		mCancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(mAction != null){
					mAction.actionCancle();
				}
				((Activity)mContext).finish();
			}
		});
	}
	
	

}
