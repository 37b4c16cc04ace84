/*
 * Stops playback through ConfigSingleton when a connectivity broadcast reports no connectivity
 * while playing; a missing extra counts as connected, and broadcasts arriving while stopped change
 * nothing.
 */
package com.melnetor.mfd3cdf582;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops playback when connectivity is lost.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConfigSingleton config = ConfigSingleton.getInstance();
		if (config.isPlaying && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			config.stopMedia();
		}
	}
}
