/*
 * Ties one recommended game to a button: init registers the button's callback with DownloadEntry
 * for a game id, and a click later hands the same RecommData and callback to StartGameEntry.
 * Download events arrive on mCallBack, which turns each into a label and posts it through
 * showState. Starting a game needs both init and setLoginer(true) before the click.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.bp.adp.sdk.recommend.RecommData;
import com.jallemex.providers.entry.DownloadEntry;
import com.jallemex.providers.entry.LaodCallBack;

/**
 * 启动游戏的按钮：点击时通过 StartGameEntry 启动（或下载）init 给定的游戏，
 * 调用者设置的 OnClickListener 之后照常执行；按钮文字跟随该游戏的下载状态。
 */
public class StartGameButton extends Button {
	private RecommData mInfo;
	private boolean mLoginer = false;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public StartGameButton(Context context) {
		super(context);
	}

	public StartGameButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 绑定游戏，并登记回调以显示它已有的下载的状态 */
	public void init(String gameId, RecommData info) {
		mInfo = info;
		DownloadEntry.getInstance().registerTaskReceiver(getContext(), gameId, mCallBack);
	}

	/** 为 true 时点击才启动游戏 */
	public void setLoginer(boolean loginer) {
		mLoginer = loginer;
	}

	/**
	 * 点击（触摸或 performClick）先启动游戏，再交给调用者的 OnClickListener，
	 * 所以调用者换掉监听器也不影响启动。
	 */
	@Override
	public boolean performClick() {
		// Without init, mInfo is null and only the listener runs.
		if (mLoginer && mInfo != null) {
			StartGameEntry.getInstance().startGame(getContext(), mInfo, mCallBack);
		}
		// Returns what the superclass reports, true when a listener ran, whether or not a game was
		// started.
		return super.performClick();
	}

	/** 下载回调可能来自下载线程，文字在主线程更新 */
	private void showState(final String text) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				setText(text);
			}
		});
	}

	/**
	 * One callback per button, used for both registerTaskReceiver and startGame; its gameid
	 * arguments are not read because the instance is tied to this button's game.
	 */
	private final LaodCallBack mCallBack = new LaodCallBack() {
		@Override
		public void onLoadWaiting(String gameid) {
			showState("等待");
		}

		@Override
		public void onLoadProgress(String gameid, int status, long loadBytes, long sumSize) {
			// The percentage is computed in long arithmetic: 2,500,000 of 10,000,000 bytes shows
			// 25%; a size of 0 or less shows the in-progress text instead of dividing by zero.
			showState(sumSize > 0 ? (int) (loadBytes * 100 / sumSize) + "%" : "下载中");
		}

		@Override
		public void onLoadPauseByUser(String gameid) {
			showState("暂停");
		}

		@Override
		public void onLoadPauseByNet(String gameid) {
			// Network and user pauses show the same label.
			showState("暂停");
		}

		@Override
		public void onLoadFail(String gameid, int errorReason) {
			showState("重试");
		}

		@Override
		public void onLoadSucess(String gameid) {
			showState("打开");
		}
	};
}
