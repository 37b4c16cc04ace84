package com.melnetor.mfd3cdf582;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Holds the station settings, the stream's MediaPlayer and the sleep timer, and reports playback
 * events to the listeners PlayerService binds.
 */
public class ConfigSingleton {

	private static ConfigSingleton instance;

	public boolean isPlaying = false;
	String apiUrl;
	String streamUrl;
	String logoImage;
	String artwork;
	boolean live;

	private MediaPlayer mediaPlayer;
	private CountDownTimer countDownTimer;
	private long countDownEnd;
	private OnStopMediaListener onStopMediaListener;
	private OnPlayMediaListener onPlayMediaListener;
	private OnConnectionErrorListener onConnectionErrorListener;
	private OnAudioCutListener onAudioCutListener;

	public interface OnStopMediaListener {
		void onStop();
	}

	public interface OnPlayMediaListener {
		void onPlay();
	}

	public interface OnConnectionErrorListener {
		void onError();
	}

	public interface OnAudioCutListener {
		void onCompletion();
	}

	private ConfigSingleton() {
	}

	public static synchronized ConfigSingleton getInstance() {
		if (instance == null) {
			instance = new ConfigSingleton();
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/**
	 * Reads the station settings through the given context.
	 */
	public void setParentContext(Context context) {
		apiUrl = context.getString(R.string.api_url);
		streamUrl = context.getString(R.string.stream_url);
		logoImage = context.getString(R.string.logo_url);
		artwork = context.getString(R.string.artwork);
		live = context.getResources().getBoolean(R.bool.live);
	}

	public boolean getIsMusicPlaying() {
		return isPlaying;
	}

	public boolean getLive() {
		return live;
	}

	public String getArtwork() {
		return artwork;
	}

	public String getLogoImage() {
		return logoImage;
	}

	/**
	 * Prepares the stream on a new player; it starts playing once prepared.
	 */
	public void startMedia() {
		forceStop();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				isPlaying = true;
				if (onPlayMediaListener != null) {
					onPlayMediaListener.onPlay();
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				connectionError();
				// Handled here, so the player does not report a completion too.
				return true;
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (onAudioCutListener != null) {
					onAudioCutListener.onCompletion();
				}
			}
		});
		try {
			mediaPlayer.setDataSource(streamUrl);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			connectionError();
		}
	}

	private void connectionError() {
		isPlaying = false;
		if (onConnectionErrorListener != null) {
			onConnectionErrorListener.onError();
		}
	}

	/**
	 * Prepares the stream again, unless playback was stopped while the stream was cut. The new
	 * player is made on the main thread, so that its events outlive the calling thread.
	 */
	public void reconnectMedia() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isPlaying) {
					startMedia();
				}
			}
		});
	}

	public void stopMedia() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		isPlaying = false;
		if (onStopMediaListener != null) {
			onStopMediaListener.onStop();
		}
	}

	public void forceStop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public boolean getMediaPlayerPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public void setOnStopMediaListener(OnStopMediaListener listener) {
		onStopMediaListener = listener;
	}

	public void setOnPlayMediaListener(OnPlayMediaListener listener) {
		onPlayMediaListener = listener;
	}

	public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
		onConnectionErrorListener = listener;
	}

	public void setOnAudioCutListener(OnAudioCutListener listener) {
		onAudioCutListener = listener;
	}

	/**
	 * Starts the sleep timer; when it runs out, playback stops as INTENT_PAUSE stops it.
	 */
	public void setCountDownTimer(long duration, Context context) {
		cancelCountDownTimer();
		countDownEnd = SystemClock.elapsedRealtime() + duration;
		countDownTimer = new CountDownTimer(duration, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				countDownTimer = null;
				stopMedia();
			}
		}.start();
	}

	public CountDownTimer getCountDownTimer() {
		return countDownTimer;
	}

	public long getCountDownRemains() {
		return countDownEnd - SystemClock.elapsedRealtime();
	}

	public void cancelCountDownTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
}
