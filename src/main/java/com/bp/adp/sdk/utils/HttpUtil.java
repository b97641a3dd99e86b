/*
 * Minimal HTTP client. sendPostRequest writes a URL-encoded form body and returns the open
 * connection; sendPost runs it on a new thread, reads the reply with read2String and reports to a
 * Listener. checkNetWorkStatus reports connectivity. Nothing is shared between calls, so each
 * request has its own thread and connection.
 */
package com.bp.adp.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

	/**
	 * Milliseconds: 10 s to connect and 20 s for each read wait.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/** sendPost 的结果，在发送请求的后台线程上回调 */
	public interface Listener {
		void onSuccess(String ret);

		void onFailure();
	}

	/**
	 * 在新线程中以表单 POST params，返回 200 时把响应正文交给 onSuccess，否则 onFailure。
	 */
	public static void sendPost(final String url, final Map<String, String> params, final Listener listener) {
		new Thread("HttpUtil-post") {
			@Override
			public void run() {
				String ret = null;
				try {
					// A timeout or connection error lands in the catch below and leaves ret null.
					HttpURLConnection conn = (HttpURLConnection) sendPostRequest(url, params, null);
					try {
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							// Only 200 counts, so other 2xx codes such as 204 go to onFailure; a
							// 200 with an empty body gives "", which still reaches onSuccess.
							ret = read2String(conn.getInputStream());
						} else {
							ADPLog.e("HttpUtil", url + " answered " + conn.getResponseCode());
						}
					} finally {
						// Runs even if reading throws, so the connection is released.
						conn.disconnect();
					}
				} catch (Exception e) {
					ADPLog.e("HttpUtil", url + " failed: " + e);
				}
				// With a null listener the request still runs and its result is discarded.
				if (listener != null) {
					if (ret != null) {
						listener.onSuccess(ret);
					} else {
						listener.onFailure();
					}
				}
			}
		}.start();
	}

	/**
	 * 打开连接并写入表单正文（encoding 为 null 时用 UTF-8），返回已打开的连接；读取响应由调用者完成。
	 */
	public static URLConnection sendPostRequest(String url, Map<String, String> params, String encoding)
			throws IOException {
		if (encoding == null) {
			encoding = "UTF-8";
		}
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				// Each key and value is form-encoded, so {"a": "x y", "b": null} gives a=x+y&b=,
				// in the map's iteration order.
				body.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
						.append(URLEncoder.encode(value, encoding));
			}
		}
		byte[] data = body.toString().getBytes(encoding);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
		// Fixed-length streaming sends the body without buffering it in memory and has to be set
		// before getOutputStream.
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(data);
		} finally {
			// Closing the stream finishes the body; the caller reads the response later through
			// the same connection.
			out.close();
		}
		return conn;
	}

	/** 读完流（UTF-8）并关闭 */
	public static String read2String(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		// Decoding once at the end keeps multi-byte UTF-8 characters intact even when they
		// straddle two 4096-byte reads.
		return out.toString("UTF-8");
	}

	/** 当前是否有已连接的网络 */
	public static boolean checkNetWorkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// disconnected.
		return info != null && info.isConnected();
	}
}
