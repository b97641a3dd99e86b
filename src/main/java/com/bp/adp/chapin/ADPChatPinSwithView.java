/*
 * Rotating banner ad view that fetches a banner list, cycles through the banners every five
 * seconds with a fade, and turns a click on the shown banner into a click report plus a download
 * launch. The constructor asks ADPHelper for the list and starts a Timer. Both the results and the
 * ticks arrive as messages on the main-looper handler: what 1 appends banners and what 5 shows the
 * next one. Each shown banner is stored as the switcher's tag, which the click listener reads
 * back. The owner must call stopTimer when the view is discarded, as ADPTableAdService does.
 */
package com.bp.adp.chapin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.BranoLia.android.iwangyou.weibo.StartGameEntry;
import com.bp.adp.sdk.R;
import com.bp.adp.sdk.banner.ADPBanner;
import com.bp.adp.sdk.recommend.RecommData;
import com.bp.adp.sdk.utils.ADPAppUtil;
import com.bp.adp.sdk.utils.ADPHelper;
import com.bp.adp.sdk.utils.ADPImageOptions;
import com.bp.adp.sdk.utils.ADPLog;
import com.bp.adp.sdk.utils.ADPResultParser;
import com.jallemex.providers.entry.DownloadEntry;
import com.jallemex.providers.entry.LaodCallBack;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class ADPChatPinSwithView extends RelativeLayout {

	private Context context = null;
	private ImageSwitcher imageSwitcher = null;
	private TextView closeTextView = null;
	private View view = null;
	/**
	 * Filled only by appending each parsed fetch result; nothing in this class removes entries.
	 */
	private ArrayList<ADPBanner> bannersList = new ArrayList<ADPBanner>();
	protected ImageLoader imageLoader = null;
	private DisplayImageOptions imageOptions = null;
	/**
	 * Hidden ImageView that the image loader decodes into. Its drawable is handed to the switcher
	 * once loading completes, and then it is cleared.
	 */
	private ImageView mImageCurrent;
	private LinearLayout mlinearLayout = null;
	/**
	 * Counts the ticks that found banners and is taken modulo the list size to pick a banner, so
	 * with 3 banners the ticks show positions 0, 1, 2, 0 and so on.
	 */
	private long index = 0 ;
	private MyTimerTask mTimerTask;
	private Animation inAnimation = null;
	private Animation outAnimation = null;
	/**
	 * Download data built from the last clicked banner and read later by the delayed startGame
	 * runnable.
	 */
	private RecommData mInfo;
	private Timer mTimer;
	
	public ADPChatPinSwithView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public ADPChatPinSwithView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public ADPChatPinSwithView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}


	/**
	 * All three constructors share this method. It runs after the field initializers, so handler
	 * and onClickListener already exist when they are passed out here. The timer is started before
	 * the layout is inflated. When the view is built on the main thread, as in
	 * ADPTableAdService.onCreate, the first tick is only posted to the main looper and is handled
	 * after construction returns.
	 */
	private void initViews() {
		// The fetch is asynchronous: the list comes back later as a what 1 message, so early ticks
		// may find it empty and show nothing.
		ADPHelper.getChaPinImageUrls(context, handler);
		initImageLoader();
		imageLoader = ImageLoader.getInstance();
		imageOptions = ADPImageOptions.initImageOptions(R.drawable.adp_default);
		// Both fades are set to 2000 ms, inside the 5000 ms tick period, so one transition ends
		// before the next swap begins.
		inAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		inAnimation.setDuration(2000);
		outAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		outAnimation.setDuration(2000);
		mImageCurrent = new ImageView(context);
		mImageCurrent.setScaleType(ImageView.ScaleType.FIT_XY);
		mImageCurrent.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		startTimer();
		view = LayoutInflater.from(context).inflate(R.layout.adp_cha_pin_dialog, this);
		mlinearLayout = (LinearLayout) findViewById(R.id.m_layout);
		imageSwitcher = (ImageSwitcher) view.findViewById(R.id.chapin_switcher);
		closeTextView = (TextView) view.findViewById(R.id.close_textview);
		// The switcher builds its two child views from this factory. Both fill the frame and
		// stretch the image with FIT_XY, like mImageCurrent.
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				return imageView;
			}
		});
		imageSwitcher.setOnClickListener(onClickListener);
		closeTextView.setOnClickListener(onClickListener);
	}

	/**
	 * Close stops the hosting overlay service, which removes the window and stops this view's
	 * timer. A switcher click with no tag means no banner has loaded yet, so the fallback web page
	 * opens instead of a download.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == closeTextView) {
				ADPTableAdService.stopADPTableAdService(context);
			}
			if (v == imageSwitcher) {
				Object tag = v.getTag();
				if (tag == null) {
					openTouTaiJiWeb();
				} else {
					ADPBanner adpBanner = (ADPBanner) tag;
					ADPHelper.saveImageClickNum(context, adpBanner.getId(), handler);
					// A new RecommData is built per click, using the banner id as both id and name
					// and the banner's table image as the icon.
					mInfo=new RecommData();
					mInfo.setDownloadUrl(adpBanner.getDownload_url());
					mInfo.setPackageName(adpBanner.getPackageName());
					mInfo.setDescription("aaa");
					mInfo.setIconUrl(adpBanner.getTableImageUrl());
					mInfo.setName(adpBanner.getId());
					mInfo.setSize("50");
					mInfo.setId(adpBanner.getId());
					// The callback is registered first so that it exists when the delayed launch
					// passes mLaodCallBack.
					registerLaodCallBack(adpBanner.getId());
					startGame();
				}
			}
		}
	};

	/**
	 * Bound to the main looper, so Timer-thread ticks and ADPHelper replies are all handled on the
	 * UI thread, where views may be touched.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// banner list loaded
			case 1:
				String chapinResult = String.valueOf(msg.obj);
				ArrayList<ADPBanner> chapinResultList = ADPResultParser.parseChapinResult(chapinResult);
				bannersList.addAll(chapinResultList);
				break;
			// show-count report result
			case 2:
				String imageShowNumResult = String.valueOf(msg.obj);
				ADPLog.e("imageShowNumResult", "--- imageShowNumResult : ---- :: " + imageShowNumResult);
				break;
			// timer tick: show the next banner
			case 5:
				final int size = bannersList.size();
				if (size > 0) {
					// Example: index 7 with 3 banners gives position 1. If the list grows between
					// ticks the mapping shifts, but the position always stays in range.
					int position = (int) (index % size);
					final ADPBanner adpBanner = bannersList.get(position);
					// The image loads into the hidden view first, so the visible image changes
					// only once the bitmap is ready. If the load fails, onLoadingComplete is not
					// reached and the switcher keeps the previous banner.
					imageLoader.displayImage(adpBanner.getTableImageUrl(), mImageCurrent, imageOptions,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									// These settings are reapplied on every successful load. Until
									// the first one, the container keeps the size and background
									// from the layout file.
									android.view.ViewGroup.LayoutParams params = mlinearLayout.getLayoutParams();
									params.height = LayoutParams.MATCH_PARENT;
									params.width = LayoutParams.MATCH_PARENT;
									mlinearLayout.setLayoutParams(params);
									mlinearLayout.setBackgroundResource(R.drawable.adp_filled_box);
									closeTextView.setBackgroundResource(R.drawable.adp_chapin_close_selector);
									imageSwitcher.setImageDrawable(mImageCurrent.getDrawable());
									// The tag ties the displayed image to its banner, so a click
									// reports and downloads the banner that is actually on screen.
									imageSwitcher.setTag(adpBanner);
									mImageCurrent.setImageDrawable(null);
									// Animations are attached after the swap, so the first banner
									// appears without a fade and later swaps use the 2000 ms
									// fades.
									applyAnimations();
									super.onLoadingComplete(imageUri, view, loadedImage);
								}
							});
					// The index advances when the load is requested, not when it finishes, so a
					// failed load still moves on to the next banner at the following tick.
					index ++;
					// The show is reported on each tick even if the image later fails to load. The
					// reply arrives as what 2 and is only logged.
					ADPHelper.saveImageShowNum(context, adpBanner.getId(), handler);
				}
				break;
			default:
				break;
			}
		}
	};

	private void openTouTaiJiWeb() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.VIEW");
		Uri uri = Uri.parse("http://games.example/");
		intent.setData(uri);
		context.startActivity(intent);
	}

	/**
	 * Runs on the Timer's own thread, so it only posts a message. Ticks while the app is in the
	 * background are dropped and do not advance index.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			if (ADPAppUtil.isAppOnForeground(context)) {
				handler.obtainMessage(5).sendToTarget();
			}
		}

	}

	private void startTimer() {
		mTimer = new Timer();
		mTimerTask = new MyTimerTask();
		// The first tick fires immediately and then every 5000 ms, on one Timer thread per view,
		// until stopTimer is called.
		mTimer.schedule(mTimerTask, 0, 5000);
	}

	private void applyAnimations() {
		// Fill-after keeps each child at its end state, fully shown or fully hidden, once the fade
		// ends.
		inAnimation.setFillAfter(true);
		outAnimation.setFillAfter(true);
		imageSwitcher.setInAnimation(inAnimation);
		imageSwitcher.setOutAnimation(outAnimation);
	}

	/**
	 * Any existing ImageLoader setup is destroyed and the singleton is reinitialized, so every
	 * user of it in the process gets this configuration.
	 */
	private void initImageLoader() {
		boolean isInited = ImageLoader.getInstance().isInited();
		if (isInited) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * The null checks make repeated calls harmless. A cancelled Timer cannot be rescheduled, and
	 * this class has no path that starts a new one.
	 */
	public void stopTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	private LaodCallBack mLaodCallBack=null;
	/**
	 * adId is captured for the download report. Every callback logs, and onLoadProgress also
	 * closes the overlay.
	 */
	private void registerLaodCallBack(final String adId ) {
		mLaodCallBack=new LaodCallBack() {
			
			@Override
			public void onLoadWaiting(String gameid) {
				ADPLog.e("下载", "-----onLoadWaiting");
			}
			
			@Override
			public void onLoadSucess(String gameid) {
				// The download count is reported only when a game id is supplied.
				if (gameid != null) {
					ADPHelper.saveDownloadNum(context, adId, handler);
				}
				ADPLog.e("下载", "-----onLoadSucess : "+gameid);
			}
			
			@Override
			public void onLoadProgress(String gameid, int status, long loadBytes, long sumSize) {
				ADPLog.e("下载", "-----onLoadProgress : "+gameid+"  arg1 :: "+status+"    arg2  ::: "+loadBytes + "   arg3 ::: "+sumSize);
				// The overlay closes once the download reports progress; each later progress
				// report sends the stop request again.
				ADPTableAdService.stopADPTableAdService(context);
			}
			
			@Override
			public void onLoadPauseByUser(String gameid) {
				ADPLog.e("下载", "-----onLoadPauseByUser");
			}
			
			@Override
			public void onLoadPauseByNet(String gameid) {
				ADPLog.e("下载", "-----onLoadPauseByNet");
			}
			
			@Override
			public void onLoadFail(String gameid, int errorReason) {
				ADPLog.e("下载", "-----onLoadFail :: "+gameid+"---:  "+errorReason);
			}
		};
		// mInfo is set just before this method in the click path, so registration takes place
		// there.
		if (mInfo!=null) {
			DownloadEntry.getInstance().registerTaskReceiver(context, "1000010", mLaodCallBack);
		}
		
	}
	/**
	 * Posts the launch 600 ms later on the main looper. It reads mInfo at run time, so a second
	 * click within the delay replaces the data that both pending runnables use.
	 */
	private void startGame() {
		  handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					StartGameEntry.getInstance().startGame(context,mInfo,mLaodCallBack);
				}
			}, 600);
	}
}
