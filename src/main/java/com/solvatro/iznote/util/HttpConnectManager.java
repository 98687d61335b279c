/*
 * Asks the connectivity service for the active network and reports whether it is connected. A
 * missing service or no active network counts as offline.
 */
package com.solvatro.iznote.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检查
 */
public class HttpConnectManager {
	private Context ctx;

	public HttpConnectManager(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * @return 有可用的网络连接时为 true
	 */
	public boolean checkNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
