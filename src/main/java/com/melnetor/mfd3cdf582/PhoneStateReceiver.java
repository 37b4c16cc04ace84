/*
 * Stops playback through ConfigSingleton when a phone-state broadcast reports ringing or off-hook
 * while playing; an idle state, an unknown state or a missing extra (a null state, which equals
 * neither constant) leaves playback running.
 */
package com.melnetor.mfd3cdf582;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when the phone rings or a call is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		ConfigSingleton config = ConfigSingleton.getInstance();
		if (config.isPlaying && (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
				|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))) {
			config.stopMedia();
		}
	}
}
