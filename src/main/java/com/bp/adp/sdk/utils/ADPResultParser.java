/*
 * Turns a JSON array response into ADPBanner objects through one shared parse routine; the two
 * public entry points differ only in whether table_img is also read.
 */
package com.bp.adp.sdk.utils;

import com.bp.adp.sdk.banner.ADPBanner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析广告服务器返回的广告列表（JSON数组）。缺少字段的条目被跳过，不是数组的结果得到空列表。
 */
public class ADPResultParser {

	/** banner: id, download_url, package, process_name, identifier, banner_v_img, banner_h_img, show_time */
	public static ArrayList<ADPBanner> parseBannerResult(String result) {
		return parse(result, false);
	}

	/** 插屏: banner 的字段，另有插屏图片 table_img（存入 tableImageUrl） */
	public static ArrayList<ADPBanner> parseChapinResult(String result) {
		return parse(result, true);
	}

	private static ArrayList<ADPBanner> parse(String result, boolean chapin) {
		ArrayList<ADPBanner> list = new ArrayList<ADPBanner>();
		JSONArray jsonArray;
		try {
			// Any text that is not a JSON array, such as an object or an error message, ends here
			// with an empty list rather than an exception.
			jsonArray = new JSONArray(result);
		} catch (JSONException e) {
			ADPLog.e("ADPResultParser", "not a list: " + result);
			return list;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// Elements that are not objects also throw here and are skipped like incomplete
				// ones.
				JSONObject jo = jsonArray.getJSONObject(i);
				ADPBanner banner = new ADPBanner();
				// getString throws on a missing key, so a banner lacking any field is dropped
				// whole; for three elements where the second lacks show_time, the list holds two.
				banner.setId(jo.getString("id"));
				banner.setDownload_url(jo.getString("download_url"));
				banner.setPackageName(jo.getString("package"));
				banner.setProcess_name(jo.getString("process_name"));
				banner.setIdentifier(jo.getString("identifier"));
				banner.setBanner_v_img(jo.getString("banner_v_img"));
				banner.setBanner_h_img(jo.getString("banner_h_img"));
				banner.setShow_time(jo.getString("show_time"));
				if (chapin) {
					// Only chapin parsing requires table_img; a banner list without it still
					// parses.
					banner.setTableImageUrl(jo.getString("table_img"));
				}
				list.add(banner);
			} catch (JSONException e) {
				ADPLog.e("ADPResultParser", "skipped element " + i + ": " + e.getMessage());
			}
		}
		return list;
	}
}
