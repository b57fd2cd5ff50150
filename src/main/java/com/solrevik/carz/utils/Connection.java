/*
 * Receives connectivity broadcasts and keeps one flag for the whole process, which any code reads
 * through HasConnection.
 */
package com.solrevik.carz.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps track of whether the device has a network connection.
 */
public class Connection extends BroadcastReceiver {
	/**
	 * True until the first broadcast arrives, so the app starts out assuming it is online.
	 */
	private static boolean hasConnection = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		hasConnection = info != null && info.isConnected();
	}
	
	public static boolean HasConnection() {
		return hasConnection;
	}
}
