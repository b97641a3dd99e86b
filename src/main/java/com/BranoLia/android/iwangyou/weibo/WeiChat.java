/*
 * Sends plain text through ACTION_SEND to one explicit activity in package com.tencent.mm,
 * choosing which activity by the toMoments flag.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 微信分享：用普通的分享 Intent 把文字交给微信（不用微信 SDK）
 */
public class WeiChat {
	private Context mContext;

	public WeiChat(Context context) {
		mContext = context;
	}

	/**
	 * toMoments 为 true 时分享到朋友圈，否则分享给好友
	 */
	public void pubTextToWX(String text, boolean toMoments) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(new ComponentName("com.tencent.mm", toMoments
				? "com.tencent.mm.ui.tools.ShareToTimeLineUI" : "com.tencent.mm.ui.tools.ShareImgUI"));
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// Needed because mContext may not be an Activity, and starting an activity from any other
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If the target package or activity is absent, startActivity throws
		// ActivityNotFoundException, which is not caught here.
		mContext.startActivity(intent);
	}
}
