package com.melnetor.mfd3cdf582;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls reconnectMedia every 5000 ms, at most five times. If playback has still not resumed on the
 * next check, it stops and force-stops the media. The thread ends once playback resumes or it gives up.
 */
public class ReconnectThread extends Thread {

	private ConfigSingleton config;

	public ReconnectThread(ConfigSingleton config) {
		super();
		this.config = config;
	}

	@Override
	public void run() {
		Looper.prepare();

		final int[] timesTried = {0};
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (config.getMediaPlayerPlaying()) {
					Thread.currentThread().interrupt();
				}

				if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
					config.stopMedia();
					config.forceStop();
					Thread.currentThread().interrupt();
				}

				if (!isInterrupted() && timesTried[0] <= 4) {
					timesTried[0]++;
					config.reconnectMedia();
					handler.postDelayed(this, 5000);
				} else {
					Looper.myLooper().quit();
				}
			}
		}, 5000);

		Looper.loop();
	}
}
