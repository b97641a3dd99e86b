/*
 * Shows a bottom-anchored share dialog whose buttons send text to Sina Weibo, to QQ Zone (the
 * Tencent button), or to a WeChat chat or moments. Callers build it with a type, fill fields
 * through setShareInfo or one of the set*Share methods, then call show. A button click dismisses
 * the dialog and routes the content to the matching platform object created in init. MyHandler
 * takes replies carrying share-content JSON. It stores them in preferences under "sharecontent",
 * and parseJson and getMaxTime load that cache into mShareMap.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bp.adp.sdk.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用分享界面
 */
public class ShareDialog extends Dialog{
    //分享数据
	private static final String[] contents = new String[]{
		"#啪啪三国攻略礼包大全#我在《啪啪三国攻略礼包大全》找到了超强的《啪啪三国》游戏攻略和礼包！给跪了！",
		"#啪啪三国攻略礼包大全#登录《啪啪三国攻略礼包大全》，最强攻略超大礼包轻松入手！",
		"#啪啪三国攻略礼包大全#喜大普奔！《啪啪三国攻略礼包大全》让我告别苦求攻略与礼包得岁月，从此做个人生赢家！",
		"#啪啪三国攻略礼包大全#《啪啪三国》攻略难找？不怕，这里有；礼包木有？不怕，这里都有！",
		"#啪啪三国攻略礼包大全#攻略、礼包一个都不能少！来这里，和《啪啪三国》啪啪啪！"
	};
	
	private static final int SHARE_SUCC = 10;//当讲数据分享给媒体的回调成功
	private static final int AIWANGYOU_SHARE = 11;//分享到爱玩游回调成功
	/**
	 * Picks one of the fixed texts. nextInt(5) yields 0 to 4, which matches the five entries, so
	 * the bound and the array length must agree.
	 */
	private static String getContent(){
		Random random = new Random();
		int index =random.nextInt(5);
		return contents[index];
	}
	//分享
	private BtnListener mBtnListener;//监听
	private Context mContext;//布局的所在的ACT
	private SinaWeiBoAPI mSinaWeiBoAPI;//新浪微博　api
	private QQWeiBoAPI  mTencentWeiBoAPI;//腾讯微博 api
	private QQZoneAPI mQQZoneAPI;//QQ空间　api
	private ImageView  sina_img;//新浪
	private ImageView  tencent_img;//腾讯微博
	private WeiChat  mWeiChat;
	private ImageView  weichat_img;//微信
	private ImageView  friend_img;//朋友圈
	private String mContent;//要分享的内容
	private String mTitle="";// 分享标题
	private String mPlayerName="游客";//游戏中　　用户名
	private String mType="";//分享类型
	private String mGameName="";//游戏名称
	private String mGiftName="";//游戏礼包名称
	private String mBpUrl="";//点击进入游戏详情的链接
	private String mHttpUrl="";//分享链接
	private QQZoneShareAPI mQQZoneShareAPI;
	private QQWeiBoAPI mQQWeiBoAPI;
	/**
	 * Templates keyed by type and target joined as strings, e.g. type "1" and target "3" give
	 * "13". getMaxTime and parseJson fill it and nothing clears it, so keys missing from a newer
	 * cache keep their old text.
	 */
	private HashMap<String, String> mShareMap = new HashMap<String, String>();
	/**
	 * Soft, so the collector may clear it under memory pressure. onClick therefore checks get()
	 * before use.
	 */
	private SoftReference<Bitmap> mCurrShareBM;//　当前分享的图片
	private PrefUtil mPrefUtil;
	//分享类型
	private  final  String   THREE_SHARE="0";
	/**
	 * Values meant for mType, which the constructor or setType assigns.
	 */
	private  final  String   AIWANGYOU="1";
	private  final  String   YOU_KE="2";
	/**
	 * init runs first because it sets mContext, which setCurrShareBM needs when a set*Share method
	 * is called later.
	 */
	public ShareDialog(Context context, String type) {
		super(context,R.style.lable_del_dialog);
		mPrefUtil = PrefUtil.instance(context);
		init(context);
		mHandler = new MyHandler(this);
		mType = type;
		setCanceledOnTouchOutside(true);
	}
	/**
	 * Only this method sets mContent, the text every button sends. The set*Share methods fill
	 * names, titles, links and the bitmap instead.
	 */
	public void setShareInfo(String title,String content, String httpUrl) {
		this.mTitle = title;
		this.mContent = content;
		this.mHttpUrl = httpUrl;
	}
	private void init(Context context) {
		this.mContext = context;
		mBtnListener=new BtnListener();
		View v = View.inflate(context, R.layout.adp_share_main, null);
		ViewGroup.LayoutParams layoutParams = new   ViewGroup.LayoutParams(   
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The FILL_PARENT width is replaced by the measured screen width so the panel spans the
		// display.
		layoutParams.width = PrefUtil.getScreenWidth(context);
        setContentView(v, layoutParams);
        //取消
        TextView cancle_tv=(TextView) v.findViewById(R.id.cancle_tv);
        cancle_tv.setOnClickListener(mBtnListener);
        //新浪微博
        sina_img = (ImageView) v.findViewById(R.id.sina_img);
        sina_img.setOnClickListener(mBtnListener);
        mSinaWeiBoAPI = new SinaWeiBoAPI(context);
        //腾讯微博
        tencent_img = (ImageView) v.findViewById(R.id.tencent_img);
        tencent_img.setOnClickListener(mBtnListener);
        mTencentWeiBoAPI = new QQWeiBoAPI(context);
        mQQWeiBoAPI = new QQWeiBoAPI(mContext);
        //微信好友
        weichat_img = (ImageView) v.findViewById(R.id.weichat_img);
        weichat_img.setOnClickListener(mBtnListener);
        mWeiChat =new WeiChat(mContext);
        //朋友圈
        friend_img = (ImageView) v.findViewById(R.id.friend_img);
        friend_img.setOnClickListener(mBtnListener);
        mQQZoneAPI= new QQZoneAPI(context);
        // The Tencent button publishes through mQQZoneShareAPI, not through the Tencent Weibo
        // objects built above.
        mQQZoneShareAPI= new QQZoneShareAPI(context);
	}
	/**
	 * 替换分享模板中的占位符
	 */
	private String replaceAll(String replaceStr){
		// Three placeholders all map to mTitle. With default fields, "<username>玩<gameName>"
		// becomes "游客玩", since mGameName starts empty.
		return replaceStr.replace("<username>", mPlayerName).replace("<gameName>", mGameName)
				.replace("<raidersTitle>", mTitle).replace("<gameNewsTitle>", mTitle)
				.replace("<giftPackName>", mGiftName).replace("<newsTitle>", mTitle);
	}
	/**
	 * 弹出dialog
	 */
	public void show(){
		// Gravity and animation are set on the window before super.show so they already apply to
		// the first appearance.
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
		dialogWindow.setWindowAnimations(R.style.share_style); // 添加动画
		super.show();
	}
	/**
	 * 游戏推荐　详情　分享
	 * @param playername
	 * @param gamename
	 * @param shareBitmap
	 * @param url
	 */
	public void setGameShare(String playername,String gamename,Bitmap shareBitmap,String url){
		// An empty name keeps the default 游客. url becomes mBpUrl, the last argument the QQ Zone
		// share receives.
		if(playername!=null&&!"".equals(playername)){
			mPlayerName = playername;
		}
		if(gamename!=null){
			mGameName = gamename;
		}
		if(url!=null){
			mBpUrl = url;
		}
		setCurrShareBM(shareBitmap);
	}
	/**
	 * 玩家攻略详情　
	 */
	public void setStrategyShare(String playername,String gamename,String raidersTitle,Bitmap bitmap,String httpUrl){
		// Only null is checked here, so an empty name does replace 游客, unlike in the other
		// setters.
		if(playername!=null){
			mPlayerName = playername;
		}
		if(gamename!=null){
			mGameName = gamename;
		}
		if(raidersTitle!=null){
			mTitle = raidersTitle;
		}
		if(httpUrl!=null){
			mHttpUrl = httpUrl;
		}
		setCurrShareBM(bitmap);
	}
	/**
	 * 新闻分享
	 */
	public void setNewsShare(String playername,String title,Bitmap bitmap,String httpUrl){
		if(playername!=null&&!"".equals(playername)){
			mPlayerName = playername;
		}
		if(title!=null){
			mTitle = title;
		}
		if(httpUrl!=null){
			mHttpUrl = httpUrl;
		}
		setCurrShareBM(bitmap);
	}
	/**
	 * 礼包　分享
	 * @param playername
	 * @param gamename
	 * @param giftname
	 * @param shareBitmap
	 */
	public void setGiftShare(String playername,String gamename,String giftname,Bitmap shareBitmap){
		if(playername!=null&&!"".equals(playername)){
			mPlayerName = playername;
		}
		// mGameName takes gamename even when it is null, so replaceAll would then throw.
		mGameName = gamename;
		if(giftname!=null){
			mGiftName = giftname;
		}
		setCurrShareBM(shareBitmap);
	}
	/***
	 * 设置当前分享的图片，为空时使用应用图标
	 * @param shareBitmap
	 */
	private void setCurrShareBM(Bitmap shareBitmap) {
		if(shareBitmap==null){
			mCurrShareBM =  new SoftReference<Bitmap>(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon));
		}else{
			mCurrShareBM =  new SoftReference<Bitmap>(shareBitmap);
		}
	}
	/**
	 * 获取缓存中的 maxTime，并解析缓存的分享内容
	 * @return
	 */
	private String getMaxTime(){
		// Returns "0" when nothing is cached or maxTime is absent or JSON null, and fills
		// mShareMap as it goes. A JSONException after maxTime was read still returns that value,
		// with the map filled only up to the bad entry.
		String maxtime = "0";
		String cached = mPrefUtil.getPref("sharecontent");
		if(cached!=null&&!"".equals(cached)){
			JSONObject root;
			try {
				root = new JSONObject(cached);
				if(!root.isNull("maxTime")){
					maxtime = root.getString("maxTime");
				}		
				JSONArray array = root.getJSONArray("json");
				for(int index = 0;index<array.length();index++){
					JSONObject entry = array.getJSONObject(index);
					// contents is Base64 text and is decoded before storing. A repeated type and
					// target keeps the last entry.
					mShareMap.put(entry.getString("type")+entry.getString("target"), Base64.decode2Str(entry.getString("contents")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return maxtime;
	}
	/**
	 * 解析内容   将数据实体化
	 */
	private void parseJson(){
		// Same parse as getMaxTime minus maxTime. It runs after MyHandler stores a fresh reply.
		String cached = mPrefUtil.getPref("sharecontent");
		if(cached!=null&&!"".equals(cached)){
			JSONObject root;
			try {
				root = new JSONObject(cached);
				JSONArray array = root.getJSONArray("json");
				for(int index = 0;index<array.length();index++){
					JSONObject entry = array.getJSONObject(index);
					mShareMap.put(entry.getString("type")+entry.getString("target"), Base64.decode2Str(entry.getString("contents")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	class BtnListener  implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Dismissed first, so every button closes the dialog, cancel included.
			dismiss();
			if(v.getId() == R.id.cancle_tv)
				return;//取消事件
			// Reloads the app icon when no bitmap was set or the soft reference was cleared.
			if(mCurrShareBM ==null||mCurrShareBM.get()==null)
				mCurrShareBM =  new SoftReference<Bitmap>(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon));
			if(v == sina_img){//新浪微博
				 Log.i("111", "mDescribe="+mContent);
				 // Only text goes to Sina. loginIn authorizes first and uploads once a valid token
				 // comes back.
				 mSinaWeiBoAPI.loginIn(mContent);
			}else if(v == tencent_img){//腾讯　以QQ空间的形式分享
				// Shares the text from setShareInfo; without one, a random fixed text.
				String content = (mContent == null || "".equals(mContent)) ? getContent() : mContent;
				mQQZoneShareAPI.publicToQQZone(mTitle,content,mHttpUrl,mBpUrl);

			}else if(v == weichat_img){
				// Without WeChat installed nothing happens, and the dialog is already closed.
				if(isHaveWeChat()){
					mWeiChat.pubTextToWX(mContent,false);
				}
			}else if(v == friend_img){
				if(isHaveWeChat()){
					// The flag is true only for the moments button and false for the single-chat
					// button.
					mWeiChat.pubTextToWX(mContent,true);
				}
			}
		}
	}
	/**
	 * 判断用户是否安装了微信软件
	 * @return
	 */
	private boolean isHaveWeChat() {
		boolean isHaveWeChat = false;
		// Scans every installed package for WeChat's package name. Flag 0 requests no extra
		// package details.
		List<PackageInfo> pakList = mContext.getPackageManager().getInstalledPackages(0);   
		for(PackageInfo pi : pakList){
			if("com.tencent.mm".equals(pi.packageName)){
				isHaveWeChat = true;
				break;
			}
		}
		return isHaveWeChat;
	}


	public String getmType() {
		return mType;
	}
	public void setType(String type) {
		this.mType = type;
	}
	private MyHandler mHandler;
	/**
	 * Holds the dialog weakly so queued messages do not keep it alive. If the dialog is collected,
	 * the message is dropped.
	 */
	class MyHandler extends Handler{
		private WeakReference<ShareDialog> mObjRef;
		public MyHandler(ShareDialog dialog){
			mObjRef = new WeakReference<ShareDialog>(dialog);			
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg) ;
			ShareDialog dialog = mObjRef.get();
			if(dialog==null)
				return;
			// msg.obj must be a String for both.
			switch(msg.what){
				case AIWANGYOU_SHARE://分享到爱玩游回调成功
					String reslut = (String)msg.obj;
					if("1".equals(reslut)){
					}
					break;
				case SHARE_SUCC:// 分享到各自独立媒体平台
					String ret = (String)msg.obj;
					try {
						// A reply whose result is "1" is stored raw under sharecontent and then
						// parsed into mShareMap. Other results and malformed JSON leave the cache
						// as it was.
						JSONObject temp_json = new JSONObject(ret);
						String result = temp_json.getString("result");
							if("1".equals(result)){
								mPrefUtil.setPref("sharecontent",ret);
								dialog.parseJson();							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				break;
			}
		}
	}


}
