/*
 * Starts a Cordova web view on a bundled page, then reads game and channel ids from the bpfile
 * asset as Java properties and passes them to the ad SDK before starting its update and banner
 * services.
 */
package com.evtemex.raiders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.bp.adp.sdk.AdpMain;
import com.bp.adp.sdk.banner.ADPBannerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap {
	private Context context = null;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.loadUrl("file:///android_asset/www/load.html");
		//初始化广告
		context =  MainActivity.this;
		String gameId = "101";
		String channelId = "101";
		InputStream in = null;
		try{
		 in = context.getAssets().open("bpfile");
		//创建一个属性集
        Properties props = new Properties(); 
          // 装载属性文件:将内容从bpfile文件中读取出来  
         props.load(in);
         // A key missing from bpfile keeps its "101" default, as does a bpfile that cannot be
         // opened or loaded.
         channelId = props.getProperty("channelId", channelId);
         gameId = props.getProperty("gameId", gameId);
		}catch(Exception err){
			err.printStackTrace();
		}finally{
			// The stream stays null when opening the asset throws, so close is only attempted on a
			// stream that was actually opened.
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs even after a failed read, with whatever ids were set by then.
		AdpMain.adpInit(this, gameId, channelId, channelId);
		AdpMain.update(this);
		ADPBannerUtil.initBannerService(context); // 需要放在广告init之后
	}
}
