/*
 * Backs a list of share targets for a menu. The constructor builds five rows (personal feed, Sina
 * Weibo, Tencent Weibo, QQ Zone, cancel), then removes the rows whose WBMenuType was passed in.
 * getView renders each row's icon and title. Because getItem returns null, callers map a clicked
 * position to its TYPE through getDataList, whose order matches the row positions.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bp.adp.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享列表适配器
 */
public class ShareDialogAdapter extends BaseAdapter {
	private List<ShareItemDto> mDataList = new ArrayList<ShareItemDto>();
	private Context mContext;

	/**
	 * Passed types are the ones hidden. Passing none keeps all five rows.
	 */
	public ShareDialogAdapter(Context context, WBMenuType... type) {
		mContext = context;
		initShareItems(type);

	}

	/**
	 * 初始化列表数据
	 * 
	 * @param type
	 */
	private void initShareItems(WBMenuType... type) {
		ShareItemDto item1 = new ShareItemDto();
		item1.setImgId(R.drawable.app_icon);
		item1.setItemTitle("个人动态");
		item1.TYPE = WBMenuType.PERSON_DYN;
		mDataList.add(item1);
		ShareItemDto item2 = new ShareItemDto();
		item2.setImgId(R.drawable.nice_pics_login_sina_2x);
		item2.setItemTitle("新浪微博");
		item2.TYPE = WBMenuType.SINA_WB;
		mDataList.add(item2);
		ShareItemDto item3 = new ShareItemDto();
		item3.setImgId(R.drawable.nice_pics_login_txwb_2x);
		item3.setItemTitle("腾讯微博");
		item3.TYPE = WBMenuType.TENCENT_WB;
		mDataList.add(item3);
		ShareItemDto item4 = new ShareItemDto();
		item4.setImgId(R.drawable.qq_normal);
		item4.setItemTitle("QQ空间");
		item4.TYPE = WBMenuType.QQ_ZONE;
		mDataList.add(item4);
		
		ShareItemDto item6 = new ShareItemDto();
		item6.setItemTitle("取消");
		item6.TYPE = WBMenuType.CANCLE;
		mDataList.add(item6);
		
		// 移除不需要显示的项
		if(type != null){
			for (WBMenuType tempType : type) {
				for (int i = 0; i < mDataList.size(); i++) {
					ShareItemDto tempItem = mDataList.get(i);
					if (tempType.equals(tempItem.TYPE)) {
						mDataList.remove(tempItem);
						break;
					}
				}
			}
		}
		
	}

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	/**
	 * Returns null. Items are reached through getDataList instead.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and fills it from the list entry at position.
		CacheView cacheView = new CacheView();
		convertView = View
				.inflate(mContext, R.layout.adp_share_dialog, null);
		cacheView.share_icon = (ImageView) convertView
				.findViewById(R.id.share_icon);
		cacheView.share_title_tv = (TextView) convertView
				.findViewById(R.id.share_title_tv);
		ShareItemDto item = mDataList.get(position);
		// An id of 0 hides the icon. The cancel row is the one built without setImgId.
		if(item.getImgId() != 0 )
			cacheView.share_icon.setBackgroundResource(item.getImgId());
		else
			cacheView.share_icon.setVisibility(View.GONE);
		cacheView.share_title_tv.setText(item.getItemTitle());
		return convertView;
	}

	public List<ShareItemDto> getDataList() {
		return mDataList;
	}

	/**
	 * 缓存
	 */
	class CacheView {
		// 左边图片
		ImageView share_icon;
		// 左边文字
		TextView share_title_tv;
	}
}
