/*
 * Sends GET requests through HttpClientHelper. getFromServer puts the PushService.server base in
 * front of a relative path and adds entid and scate query parameters, joining them with "&" when
 * the path already has a "?" and with "?" otherwise.
 */
package com.ralnozo.sdkjar.http;

import android.text.TextUtils;

import com.ralnozo.sdkjar.push.PushService;

public class ApiRequest {
	/**
	 * 获取数据
	 */
	public static String get(String url) {
		return HttpClientHelper.get(url);
	}

	public static String getFromServer(String url) {
		// The right side is built before the assignment, so buildQuery sees only the relative
		// path. For "/list?p=1" the result is base + "/list?p=1&entid=" + entId + "&scate=phone".
		url = PushService.server + url + buildQuery(url);

		return HttpClientHelper.get(url);
	}

	public static String buildQuery(String url) {
		String query = "";
		if (TextUtils.isEmpty(url)) {
			return query;
		}

		StringBuffer sb = new StringBuffer("");
		try {
			boolean hasQueryString = url.contains("?");
			if (hasQueryString) {
				sb.append("&");
			} else {
				sb.append("?");
			}

			sb.append( "entid" ).append("=").append( PushService.entId ).append("&");
			sb.append( "scate" ).append("=").append( "phone" );
		} catch (Throwable e) {
			e.printStackTrace();
		}

		query = sb.toString();
		return query;
	}

}
