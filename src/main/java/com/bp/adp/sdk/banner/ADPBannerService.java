/*
 * A started service that puts a full-width overlay window holding a banner view on screen,
 * anchored at the left edge near the top or bottom. startADPBannerService stores the placement in
 * static fields before starting the service, and onCreate reads them when it builds the window. A
 * handler turns a JSON array message into ADPBanner objects collected in imageUrls. onDestroy
 * removes the overlay window and stops the banner view's timer.
 */
package com.bp.adp.sdk.banner;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bp.adp.sdk.R;
import com.bp.adp.sdk.utils.ADPCommonUtils;
import com.bp.adp.sdk.utils.ADPLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//悬浮窗口
@SuppressLint("HandlerLeak")
public class ADPBannerService extends Service {

	private static final String TAG = "FxService";
	private LinearLayout mFloatLayout;
	private WindowManager.LayoutParams wmParams;
	private WindowManager mWindowManager;
	ADPBannerSwithView mFloatView;
	
	/**
	 * Static, written by startADPBannerService before startService and read in createFloatView
	 * during onCreate.
	 */
	private static int topleft = 0;
	private static boolean relativeToTop = true;

	/**
	 * onCreate runs once per service instance, so calling this again while the service runs
	 * updates the statics but leaves the window where it is.
	 */
	public static void startADPBannerService(Context context, boolean pRelativeToTop, int pLefttop) {
		Intent intent = new Intent(context, ADPBannerService.class);
		relativeToTop = pRelativeToTop;
		topleft = pLefttop;
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ADPLog.i(TAG, "oncreat");
		createFloatView();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and is only ever started.
		return null;
	}

	@SuppressLint("InlinedApi")
	private void createFloatView() {
		// TYPE_PHONE is a system overlay type, so adding the window requires the system alert
		// window permission.
		wmParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
		// 设置window type
		wmParams.type = LayoutParams.TYPE_PHONE;
		// 设置图片格式，效果为背景透明
		wmParams.format = PixelFormat.RGBA_8888;
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		// 调整悬浮窗口至左上角或左下角
		// 设置x、y初始值
		if(relativeToTop){
			// With BOTTOM gravity, the y offset is counted upward from the bottom edge instead of
			// down from the top.
			wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		}else{
			wmParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		}
		wmParams.x = 0;
		// topleft is given in dp and converted to pixels here.
		wmParams.y = ADPCommonUtils.dip2px(getApplicationContext(), topleft);

		// 设置悬浮窗口长宽数据
		wmParams.width = LayoutParams.MATCH_PARENT;
		wmParams.height = LayoutParams.WRAP_CONTENT;


		// The layout is inflated without a parent and then handed to the window manager, which is
		// what makes it visible; onDestroy removes it again.
		LayoutInflater inflater = LayoutInflater.from(getApplication());
		// 获取浮动窗口视图所在布局
		mFloatLayout = (LinearLayout) inflater.inflate(R.layout.adp_float_layout, null);
		// 添加mFloatLayout
		mWindowManager.addView(mFloatLayout, wmParams);
		// These bounds are read right after addView, before the window has gone through a layout
		// pass.
		ADPLog.i(TAG, "mFloatLayout-->left" + mFloatLayout.getLeft());
		ADPLog.i(TAG, "mFloatLayout-->right" + mFloatLayout.getRight());
		ADPLog.i(TAG, "mFloatLayout-->top" + mFloatLayout.getTop());
		ADPLog.i(TAG, "mFloatLayout-->bottom" + mFloatLayout.getBottom());
		
		mFloatView = (ADPBannerSwithView) mFloatLayout.findViewById(R.id.float_imageview);

		// Measuring with UNSPECIFIED specs gives the views their natural size before any layout,
		// which the half-size logs below read.
		mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		ADPLog.i(TAG, "Width/2--->" + mFloatView.getMeasuredWidth() / 2);
		ADPLog.i(TAG, "Height/2--->" + mFloatView.getMeasuredHeight() / 2);
		
		// Has to run after mFloatView is found; earlier it would still be null.
		initListeners();

	}

	private void initListeners() {
		mFloatView.setOnClickListener(onClickListener);
	}

	/**
	 * Field initializers run when the service is constructed, before onCreate, so initListeners
	 * sees this listener set even though it is declared further down.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mFloatView) {
				Toast.makeText(ADPBannerService.this, "onClick", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	};

	/**
	 * Only appended to, by parse.
	 */
	private ArrayList<ADPBanner> imageUrls = new ArrayList<ADPBanner>();

	/**
	 * Created on the thread that constructs the service, which for an Android service is the main
	 * thread, so parse and imageUrls are used on that one thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String imageUrlsResult = null;
			switch (msg.what) {
			case 0:
				// String.valueOf turns a null obj into "null", which fails JSON parsing and is
				// caught inside parse.
				imageUrlsResult = String.valueOf(msg.obj);
				parse(imageUrlsResult);
				break;
			case 1:
				break;
			}
		};
	};

	/**
	 * One try block wraps the whole loop, so the first entry missing a key stops parsing; earlier
	 * entries stay and later ones are dropped. For example, with three entries where the second
	 * lacks show_time, only the first is added.
	 */
	private void parse(String json) {
		try {
			JSONArray jsonArray = new JSONArray(json);
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				String id = jsonObject.getString("id");
				String download_url = jsonObject.getString("download_url");
				String packageName = jsonObject.getString("package");
				String process_name = jsonObject.getString("process_name");
				String identifier = jsonObject.getString("identifier");
				String banner_v_img = jsonObject.getString("banner_v_img");
				String banner_h_img = jsonObject.getString("banner_h_img");
				String show_time = jsonObject.getString("show_time");

				ADPBanner adpBanner = new ADPBanner();
				adpBanner.setId(id);
				adpBanner.setDownload_url(download_url);
				adpBanner.setPackageName(packageName);
				adpBanner.setProcess_name(process_name);
				adpBanner.setIdentifier(identifier);
				adpBanner.setBanner_v_img(banner_v_img);
				adpBanner.setBanner_h_img(banner_h_img);
				adpBanner.setShow_time(show_time);

				this.imageUrls.add(adpBanner);
				ADPLog.e("Result ", "" + size + " -- :: " + adpBanner.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mWindowManager is assigned before the layout is created, so it is set whenever
		// mFloatLayout is.
		if (mFloatLayout != null) {
			mWindowManager.removeView(mFloatLayout);
		}
		if(mFloatView != null){
			mFloatView.stopTimer();
		}

	}

}
