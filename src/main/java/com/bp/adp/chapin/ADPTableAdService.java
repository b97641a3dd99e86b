/*
 * Service that owns the floating ad window. onCreate inflates a layout containing
 * ADPChatPinSwithView and adds it through WindowManager; onDestroy removes it and stops the view's
 * timer. The static helpers start and stop the service. Because onCreate runs only once per
 * service instance, repeated start requests while it is running do not add a second window.
 */
package com.bp.adp.chapin;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bp.adp.sdk.R;
import com.bp.adp.sdk.utils.ADPLog;

@SuppressLint("HandlerLeak")
public class ADPTableAdService extends Service {

	private static final String TAG = "FxService";
	private LinearLayout mFloatLayout;
	private WindowManager.LayoutParams wmParams;
	private WindowManager mWindowManager;
	ADPChatPinSwithView mFloatView;
	
	public static void startADPTableAdService(Context context) {
		Intent intent = new Intent(context, ADPTableAdService.class);
		context.startService(intent);
	}
	
	public static void stopADPTableAdService(Context context) {
		Intent intent = new Intent(context, ADPTableAdService.class);
		context.stopService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ADPLog.i(TAG, "oncreat");
		createFloatView();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	private void createFloatView() {
		wmParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
		// TYPE_PHONE places the window above application windows, and FLAG_NOT_FOCUSABLE leaves
		// key input to the windows behind it while touches on the ad still reach it. The window is
		// anchored top-left at 0,0, spans the full width and takes its height from the content.
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.x = 0;
		wmParams.y = 0;
		wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		LayoutInflater inflater = LayoutInflater.from(getApplication());
		// Inflation constructs ADPChatPinSwithView, which already starts its banner fetch and its
		// 5000 ms timer before the window is added.
		mFloatLayout = (LinearLayout) inflater.inflate(R.layout.adp_table_ad_float_layout, null);
		mWindowManager.addView(mFloatLayout, wmParams);
		ADPLog.i(TAG, "mFloatLayout-->left" + mFloatLayout.getLeft());
		ADPLog.i(TAG, "mFloatLayout-->right" + mFloatLayout.getRight());
		ADPLog.i(TAG, "mFloatLayout-->top" + mFloatLayout.getTop());
		ADPLog.i(TAG, "mFloatLayout-->bottom" + mFloatLayout.getBottom());

		mFloatView = (ADPChatPinSwithView) mFloatLayout.findViewById(R.id.adp_chat_pin_switchview);
		// Measured with unspecified specs only so that the logged sizes below have values; the
		// window itself is sized from wmParams.
		mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		ADPLog.i(TAG, "Width/2--->" + mFloatView.getMeasuredWidth() / 2);
		ADPLog.i(TAG, "Height/2--->" + mFloatView.getMeasuredHeight() / 2);
		initListeners();
	}
	
	/**
	 * This listener does nothing. The ad view's close text and image switcher carry their own
	 * listeners inside it.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
		}
	};

	private void initListeners() {
		mFloatView.setOnClickListener(onClickListener);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The window is removed first and then the view's timer is stopped. Without stopTimer,
		// ticks would keep reaching a detached view.
		if (mFloatLayout != null) {
			mWindowManager.removeView(mFloatLayout);
		}
		if (mFloatView != null) {
			mFloatView.stopTimer();
		}
	}
}
