/*
 * A RelativeLayout that rotates banner images from the ad service; a click records the click,
 * registers a download listener and starts the advertised app through StartGameEntry. Construction
 * requests the banner list, sets up the image loader and starts a 500 ms timer. The timer posts
 * message 5 on every tenth tick while the app is in the foreground, and stops the banner service
 * otherwise. The handler, bound to the thread that built the view, owns bannersList and index:
 * message 0 appends parsed banners, and message 5 loads the next image into an offscreen ImageView
 * before moving it into the switcher. Call stopTimer to end the timer thread.
 */
package com.bp.adp.sdk.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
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
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.BranoLia.android.iwangyou.weibo.StartGameEntry;
import com.bp.adp.sdk.R;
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
public class ADPBannerSwithView extends RelativeLayout {

	private Context context = null;

	private View view = null;

	private ImageSwitcher imageSwitcher;

	private ArrayList<ADPBanner> bannersList = new ArrayList<ADPBanner>();

	protected ImageLoader imageLoader = null;

	private DisplayImageOptions imageOptions = null;

	private ImageView mImageCurrent;

	private Timer mTimer;

	private MyTimerTask mTimerTask;

	/**
	 * Counts slides requested so far; taken modulo the list size, it keeps cycling even as more
	 * banners are appended.
	 */
	private long index = 0;

	private Animation inAnimation = null;

	private Animation outAnimation = null;

	/**
	 * The switcher's tag holds the banner whose image was last loaded, so a click before any image
	 * loads does nothing.
	 */
	private View.OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (null != tag) {
				ADPBanner adpBanner = (ADPBanner) tag;
				ADPHelper.saveImageClickNum(context, adpBanner.getId(),
						handler);
				mInfo = new RecommData();
				mInfo.setDownloadUrl(adpBanner.getDownload_url());
				mInfo.setPackageName(adpBanner.getPackageName());
				mInfo.setDescription("aaa");
				mInfo.setIconUrl(adpBanner.getBanner_h_img());
				mInfo.setName("haizeiwang");
				mInfo.setSize("50");
				mInfo.setId(adpBanner.getId());
				String adId = adpBanner.getId();
				// This must run before startGame, so that mLaodCallBack is already set when the
				// delayed start reads it.
				registerLaodCallBack(adId);
				startGame();
			}
		}

	};

	/**
	 * Message codes: 0 carries the banner list requested in initViews, 2 and 3 carry the replies
	 * from the show and click counters, and 5 is the rotation tick from MyTimerTask.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 获取所有banner地址
				String imageUrlsResult = String.valueOf(msg.obj);
				ArrayList<ADPBanner> bannerResultList = ADPResultParser
						.parseBannerResult(imageUrlsResult);
				// The new results are appended to the list, so receiving the same result twice
				// leaves duplicate entries.
				bannersList.addAll(bannerResultList);
				break;
			case 2:// 展示次数上传

				String showNumResult = String.valueOf(msg.obj);
				ADPLog.e("showNumResult", " --------->  :: " + showNumResult);
				break;
			case 3:// 点击次数上传
				String clickNumResult = String.valueOf(msg.obj);
				ADPLog.e("clictNumResult", " --------->  :: " + clickNumResult);
				break;

			case 5:// 图片轮播
				int size = bannersList.size();
				if (size > 0) {
					// For example, with index 7 and 3 banners, position is 7 % 3 = 1.
					int position = (int) (index % size);

					final ADPBanner adpBanner = bannersList.get(position);
					String imageUrl;
					int orientation = context.getResources()
							.getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						imageUrl = adpBanner.getBanner_h_img();
					} else {
						imageUrl = adpBanner.getBanner_v_img();
					}

					// mImageCurrent is never added to the layout; once loading completes, its
					// drawable is handed to the switcher, which animates away from the previous
					// image, and it is then cleared for the next load.
					imageLoader.displayImage(imageUrl, mImageCurrent,
							imageOptions, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									imageSwitcher.setImageDrawable(mImageCurrent
											.getDrawable());
									imageSwitcher.setTag(adpBanner);
									mImageCurrent
											.setImageDrawable(null);
									applyAnimations();
									super.onLoadingComplete(imageUri, view,
											loadedImage);
								}
							});
					// The index advances and a show is recorded when the load is requested rather
					// than when it completes, so a load that fails still counts as shown.
					++index;
					ADPLog.e("bannersList", " --------->  :: " + size);
					ADPHelper.saveImageShowNum(context, adpBanner.getId(),
							handler);
				}
				break;

			default:
				break;
			}
		}
	};
	private RecommData mInfo;
	/**
	 * Incremented on the Timer thread once per 500 ms tick.
	 */
	int runCount = 0;
	
	private LaodCallBack mLaodCallBack = null;

	public ADPBannerSwithView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	public ADPBannerSwithView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();

	}

	public ADPBannerSwithView(Context context) {
		super(context);
		this.context = context;
		initViews();

	}

	private void initViews() {
		// The reply arrives later as handler message 0, so the list is empty until then.
		ADPHelper.getBannerImageUrls(context, handler);
		inAnimation = AnimationUtils.loadAnimation(context, R.anim.bp_slide_in_from_top);
		inAnimation.setDuration(1000);
		outAnimation = AnimationUtils.loadAnimation(context, R.anim.abp_slide_out_to_bottom);
		outAnimation.setDuration(1000);
		initImageLoader();
		imageLoader = ImageLoader.getInstance();
		imageOptions = ADPImageOptions.initImageOptions(R.drawable.adp_default);
		startTimer();
		view = LayoutInflater.from(context).inflate(R.layout.adp_switch_image_view, this);
		imageSwitcher = (ImageSwitcher) view.findViewById(R.id.switcher);
		mImageCurrent = new ImageView(context);
		mImageCurrent.setScaleType(ImageView.ScaleType.FIT_XY);
		mImageCurrent.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				return imageView;
			}
		});
		imageSwitcher.setOnClickListener(onClickListener);
	}

	/**
	 * The first run is immediate and later runs follow every 500 ms, so runCount reaches 10 at
	 * about 4.5 s, and slides then change every 5 s.
	 */
	private void startTimer() {
		mTimer = new Timer();
		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, 0, 500);
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			++runCount;
			boolean appOnForeground = ADPAppUtil.isAppOnForeground(context);
			if (appOnForeground) {
				int result = runCount % 10;
				if (result == 0) {
					handler.obtainMessage(5).sendToTarget();
				}
			}else {
				// This runs on every tick while the app is in the background, not only once.
				ADPBannerUtil.dismissBanner(context);
			}
		}
	}

	/**
	 * This is called only after a load completes, so the first image is set before any animation
	 * is attached and appears without one; fillAfter keeps each animation's end state.
	 */
	private void applyAnimations() {
		inAnimation.setFillAfter(true);
		outAnimation.setFillAfter(true);
		imageSwitcher.setInAnimation(inAnimation);
		imageSwitcher.setOutAnimation(outAnimation);
	}

	/**
	 * The loader is a process-wide singleton, so destroying and re-initializing it here replaces
	 * the configuration for every other user in the process. LIFO ordering serves the newest
	 * request first.
	 */
	private void initImageLoader() {
		boolean isInited = ImageLoader.getInstance().isInited();
		if (isInited) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		ImageLoader.getInstance().init(config);

	}

	/**
	 * Each field is nulled after it is cancelled, so a second call does nothing.
	 */
	public void stopTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (null != mTimer) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * The listener captures the banner id at click time. Registration happens only when mInfo is
	 * set, which the click path does first.
	 */
	private void registerLaodCallBack(final String adId) {
		mLaodCallBack = new LaodCallBack() {

			@Override
			public void onLoadPauseByUser(String gameid) {
				ADPLog.e("下载", "-----onLoadPauseByUser");

			}

			@Override
			public void onLoadWaiting(String gameid) {
				ADPLog.e("下载", "-----onLoadWaiting");

			}

			@Override
			public void onLoadProgress(String gameid, int status, long loadBytes,
					long sumSize) {

				ADPLog.e("下载", "-----onLoadProgress : " + gameid + "  arg1 :: " + status
						+ "    arg2  ::: " + loadBytes + "   arg3 ::: " + sumSize);
				// Any progress report stops the banner service.
				ADPBannerUtil.dismissBanner(context);
			}

			@Override
			public void onLoadPauseByNet(String gameid) {

				ADPLog.e("下载", "-----onLoadPauseByNet");

			}

			@Override
			public void onLoadFail(String gameid, int errorReason) {
				ADPLog.e("下载", "-----onLoadFail :: " + gameid + "---:  " + errorReason);

			}

			@Override
			public void onLoadSucess(String gameid) {
				if (gameid != null) {
					// The download is counted against the captured adId, not against gameid.
					ADPHelper.saveDownloadNum(context, adId,
							handler);
				}
				ADPLog.e("下载", "-----onLoadSucess : " + gameid);
			}
		};
		if (mInfo != null) {
			DownloadEntry.getInstance().registerTaskReceiver(context, "1000010", mLaodCallBack);
		}
	}
	private void startGame() {
		// This runs 600 ms later on the UI thread and reads mInfo and mLaodCallBack only then, so
		// two clicks within that gap both start with the later banner's data.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				StartGameEntry.getInstance().startGame(context, mInfo, mLaodCallBack);
			}
		}, 600L);

	}

}
