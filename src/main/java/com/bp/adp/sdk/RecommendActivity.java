/*
 * Shows a scrolling list of recommended apps fetched from a server. onCreate sets up the shared
 * image loader and the list with its adapter, then calls request(), which posts the product id,
 * platform and MAC address and parses the JSON array reply into RecommData items. Those items are
 * appended to mDataList on the UI thread before the adapter is notified. For each row, getView
 * fills the text and icon, then calls addStartButton and then initItem. Those two share the
 * startButtons and startTexts maps keyed by game id, so each game keeps one button and one label
 * that move between recycled rows.
 */
package com.bp.adp.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.BranoLia.android.iwangyou.weibo.CommonUtil;
import com.BranoLia.android.iwangyou.weibo.PrefUtil;
import com.BranoLia.android.iwangyou.weibo.StartGameButton;
import com.bp.adp.sdk.recommend.RecommData;
import com.bp.adp.sdk.utils.HttpUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends Activity {
	private MyAdapter mMyadapter;
	/**
	 * Rows are read from this list by position. It is only appended to, on the UI thread, and
	 * never cleared.
	 */
	private List<RecommData> mDataList = new ArrayList<RecommData>();
	private String mac = "";
	private Context mContext;
	/**
	 * One button and one label per game id, kept across scrolling. The same instances are moved
	 * to a row each time it is rebound.
	 */
	private HashMap<String, StartGameButton> startButtons = new HashMap<String, StartGameButton>();
	/**
	 * Filled together with startButtons at the same moment, so every key in one map is also a key
	 * in the other.
	 */
	private HashMap<String, TextView> startTexts = new HashMap<String, TextView>();
	
	/**
	 * Built once in onCreate and passed to every icon load in getView.
	 */
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Priority is NORM_PRIORITY - 2, which is 5 - 2 = 3. LIFO order loads the most recently
		// requested icons first, so rows that just scrolled into view beat rows already scrolled
		// past. Disk cache files are named by an MD5 hash of the image URL.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
		// app_icon stands in when a game has no icon URL or its load fails. Loaded icons are kept
		// in both the memory and disk caches.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.app_icon)
				.showImageForEmptyUri(R.drawable.app_icon)
				.showImageOnFail(R.drawable.app_icon).cacheInMemory(true)
				.cacheOnDisc(true).build();

		mContext = this;
		Utils.activitySlideIn(this);

		setContentView(R.layout.adp_activity_recommend);
		
		TextView title = (TextView) this.findViewById(R.id.tv_title);
		title.setText("推荐");
		
		TextView close = (TextView) this.findViewById(R.id.tv_go_back);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv = (ListView) this.findViewById(R.id.lv_recommend);
		mMyadapter = new MyAdapter(this);
		lv.setAdapter(mMyadapter);

		mac = CommonUtil.getLocalMacAddress(this);
		
		// Must follow the adapter's creation, because the success callback calls
		// mMyadapter.notifyDataSetChanged.
		request();
	}
	
	/**
	 * Attaches this game's StartGameButton and label to the row, creating and caching the pair the
	 * first time the id is seen. Both get identical rules: 75dp wide, vertically centred,
	 * right-aligned with a 15dp margin. They therefore occupy the same spot, and initItem's
	 * visibility choice decides which one shows.
	 */
	private void addStartButton(RelativeLayout item, final RecommData info) {
		Log.i("111", "addStartButton item.getChildCount()=" + item.getChildCount());
		
		// 复用的条目已带有上次添加的按钮和文字，先移除
		if(item.getChildCount() == 5){
			// Index 4 goes first so that index 3 still points at the earlier button. Removing 3
			// first would shift the label down to 3 and make removeViewAt(4) throw.
			item.removeViewAt(4);
			item.removeViewAt(3);
		} 
		
		StartGameButton bt = null;
		TextView tx = null;
		String gameid = info.getId();
		if (startButtons.containsKey(gameid)) {
			bt = startButtons.get(gameid);
			tx = startTexts.get(gameid);
		} else {
			bt = new StartGameButton(mContext);
			bt.init(info.getId(), info);
			startButtons.put(gameid, bt);
			tx = new TextView(mContext);
			tx.setTextSize(16);
			tx.setTextColor(Color.argb(255, 200, 200, 200));
			tx.setShadowLayer(0.1f, 0.1f, 0.1f, Color.argb(255, 200, 200, 200));
			tx.setGravity(Gravity.CENTER);
			tx.setText("下载");
			tx.setBackgroundResource(R.drawable.gm_start_dis);
			startTexts.put(gameid, tx);
		}
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				CommonUtil.dip2px(mContext, 75f), LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		buttonParams.rightMargin = CommonUtil.dip2px(mContext, 15f);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				CommonUtil.dip2px(mContext, 75f), LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		textParams.rightMargin = CommonUtil.dip2px(mContext, 15f);

		bt.setLoginer(true);
		// The cached pair may still sit in another row bound to this game: take it from there.
		if (bt.getParent() != null) {
			((ViewGroup) bt.getParent()).removeView(bt);
			((ViewGroup) tx.getParent()).removeView(tx);
		}
		// The button is added before the label, which puts them at indices 3 and 4 as the
		// five-child check expects. It also draws the label on top whenever both are visible.
		item.addView(bt, buttonParams);
		item.addView(tx, textParams);
	}
	
	/**
	 * Relies on addStartButton having already stored a pair for game.getId(); otherwise both
	 * lookups return null and setVisibility throws a NullPointerException. It shows the button
	 * labelled for download, hides the label, and installs one shared listener on the button, the
	 * label and the whole row.
	 */
	private void initItem(ViewHolder holder,
			final RecommData game) {

		final RelativeLayout item = holder.item;
		final StartGameButton start = startButtons.get(game.getId());
		final TextView startTemp = startTexts.get(game.getId());
		String canLoad = "1";
		if ("1".equals(canLoad)) {
			startTemp.setVisibility(View.GONE);
			start.setVisibility(View.VISIBLE);
			start.setText("下载");
		} else {
			startTemp.setVisibility(View.VISIBLE);
			start.setVisibility(View.GONE);
		}

		// The listener acts only when the clicked view is the label, by showing a toast. Clicks on
		// the button or the row reach it and do nothing here.
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == startTemp) {
					Toast.makeText(mContext, "编辑很懒，没有找到游戏下载地址", Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		// setOnClickListener replaces whatever listener an earlier binding set, which matters
		// because the same button and label are reused across rows.
		start.setOnClickListener(clickListener);
		startTemp.setOnClickListener(clickListener);
		item.setOnClickListener(clickListener);
	}
	
	@Override
	public void finish() {
		// Android applies overridePendingTransition only when it is called right after finish() or
		// startActivity, so the slide-out must come after super.finish().
		super.finish();
		Utils.activitySlideOut(this);
	}
	
	/**
	 * Sends the product id from preferences key "productid", a fixed platform value "2" and the
	 * MAC address. On failure the list simply stays as it was, with no message to the user.
	 */
	private void request(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("product_id", PrefUtil.instance(mContext).getPref("productid"));
		params.put("platform", "2");
		params.put("mac", CommonUtil.getLocalMacAddress(mContext));
		
		Log.i("111", "product_id=" + PrefUtil.instance(mContext).getPref("productid") + " mac=" + CommonUtil.getLocalMacAddress(mContext));
		// 从服务器获取推荐列表
		HttpUtil.sendPost("https://adpsdkapi.example/index.php/ads/adApps/getAdAppsList",
				params, new HttpUtil.Listener() {
					@Override
					public void onSuccess(String ret) {
						Log.d("111", "get recommend success, ret = " + ret);
						// Items are collected in a local list first, so mDataList receives the
						// whole batch in one step.
						final List<RecommData> parsed = new ArrayList<RecommData>();
						try {
							JSONArray ja = new JSONArray(ret);
							int len = ja.length();
							Log.d("sam", "json array len = " + len);
							for (int i = 0; i < len; i++) {
								// Each entry is parsed in its own try block, so an entry missing
								// any of the seven keys is skipped and the rest are kept. For
								// example, four entries where the third lacks "size" yield three
								// rows.
								try {
									JSONObject jo = ja.getJSONObject(i);
									Log.d("sam", "jo = " + jo);
									RecommData data = new RecommData();
									data.setId(jo.getString("id"));
									data.setName(jo.getString("name"));
									data.setIconUrl(jo.getString("icon"));
									data.setDescription(jo.getString("description"));
									data.setSize(jo.getString("size"));
									// A URL such as "a b.apk" becomes "a%20b.apk".
									data.setDownloadUrl(jo.getString("download_url").replaceAll(" ", "%20"));
									data.setPackageName(jo.getString("package"));
									Log.d("sam", "getview: data = " + data);
									parsed.add(data);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						((Activity)mContext).runOnUiThread(new Runnable(){
	                        @Override
	                        public void run() {
	                        	// The list's data changes on the UI thread, with the notification.
	                        	// The cast to Activity holds because mContext is this activity.
	                        	mDataList.addAll(parsed);
	                        	mMyadapter.notifyDataSetChanged();
	                        }
						});
					}

					@Override
					public void onFailure() {
						Log.d("sam", "get failed !");
					}

				});
	}

	/**
	 * Holds a row's child views so findViewById runs only once per inflated row. It is stored as
	 * the row view's tag.
	 */
	private class ViewHolder {
		RelativeLayout item;
		ImageView icon;
		TextView name;
		TextView description;
		TextView size;
		Button download;
	}

	private class MyAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			Log.d("sam", "size = " + mDataList.size());
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position rather than the RecommData, so callers that need the game
			// must read mDataList themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflating with a null parent ignores the layout_* attributes on the item
				// layout's root.
				convertView = mInflater.inflate(R.layout.adp_recommend_list_view_item, null);
				holder = new ViewHolder();
				
				holder.item = (RelativeLayout) convertView.findViewById(R.id.gm_item);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.description = (TextView) convertView.findViewById(R.id.tv_note);
				holder.size = (TextView) convertView.findViewById(R.id.tv_size);
				holder.download = (Button) convertView.findViewById(R.id.btn_download);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Must come before initItem, which reads the maps this call fills for the game id.
			addStartButton(holder.item, mDataList.get(position));

			RecommData game = mDataList.get(position);
			Log.d("sam", "getview: data = " + game);
			
			ImageLoader.getInstance().displayImage(game.getIconUrl(), holder.icon,
					options);
			
			holder.name.setText(game.getName());
			holder.description.setText(game.getDescription());
			// For size "12.5" the text reads the label prefix followed by "12.5MB".
			holder.size.setText("大小： " + game.getSize() + "MB");
			
			initItem(holder, game);

			return convertView;
		}
	}
}
