/*
 * Service that checks every 200 ms whether the app is in the foreground. It opens the overlay ad
 * service once each time the app comes back and closes the overlay when the app leaves. The Timer
 * thread only posts what 6 messages; the handler, created on the thread that constructs the
 * service, does the check and updates isHome. Stopping the service cancels the Timer.
 */
package com.bp.adp.chapin;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.bp.adp.sdk.utils.ADPAppUtil;
import com.bp.adp.sdk.utils.ADPLog;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class ADPCommonService extends Service {

	private Timer timer = null;
	private ListenTimerTask listenTimerTask = null;
	/**
	 * True means the app has been in the background since the last show, or the service has just
	 * started, so the next foreground tick opens the ad. Example: ticks of background, foreground,
	 * foreground open the ad once, on the second tick.
	 */
	boolean isHome = true;

	public static void startADPCommonService(Context context) {
		Intent intent = new Intent(context, ADPCommonService.class);
		context.startService(intent);
	}

	public static void stopADPCommonService(Context context) {
		Intent intent = new Intent(context, ADPCommonService.class);
		context.stopService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startListenTimer();
	}

	private void startListenTimer() {
		timer = new Timer();
		listenTimerTask = new ListenTimerTask();
		timer.schedule(listenTimerTask, 0, 200);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void openChapinAd() {
		ADPTableAdService.startADPTableAdService(getApplicationContext());
	}

	class ListenTimerTask extends TimerTask {

		@Override
		public void run() {
			handler.sendEmptyMessage(6);
		}
	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// periodic foreground check: show the ad once per return to the app, hide it when leaving
			case 6:
				if (ADPAppUtil.isAppOnForeground(getApplicationContext())) {
					if (isHome) {
						isHome = false;
						openChapinAd();
						ADPLog.e("isHome", "---------->> :: " + isHome);
					}
				} else {
					isHome = true;
					ADPTableAdService.stopADPTableAdService(getApplicationContext());
					ADPLog.e("isHome", "---------->> :: " + isHome);
				}
				break;
			default:
				break;
			}
		}
	};

	public void stopTimer() {
		if (listenTimerTask != null) {
			listenTimerTask.cancel();
			listenTimerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}
	
}
