/*
 * Opens a tips dialog by launching IWTipsActivity. It stores the callback statically first and
 * passes the text and the delay as extras.
 */
package com.jallemex.providers.dialog;

import android.content.Context;
import android.content.Intent;

/**
 * iW风格提示框工具类
 * @category 展示提示框、选择框对话框
 */
public class IWTipsUtil {
	
	public static final long TIME_NOT_AUTO_CANCLE = -1;
	
	public static void showTips(Context context,String content,final IWTipsAction action,long dismiss_time){
		IWTipsActivity.setmCyPopuAction(action);
		final Intent intent = new Intent(context,IWTipsActivity.class);
		intent.putExtra("content", content);
		intent.putExtra("time", dismiss_time);
		// NEW_TASK is required when the Context is not an Activity, for example a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	

}
