/*
 * Runs playback as a foreground service that keeps one media-style notification and a media
 * session in step with the player held by ConfigSingleton. onCreate registers the network and
 * phone-state receivers and prepares the pending intents, channel, session and notification
 * builder. onStartCommand then acts on action strings; INTENT_START has to come first, because
 * only it starts foreground mode and the poller thread and binds the playback listeners. The
 * listeners, called back through ConfigSingleton, swap the notification's middle button between
 * Play and Pause, send local broadcasts for the UI and set the session state. While media is
 * playing, a looper thread polls the NowPlaying endpoint every 5000 ms and refreshes the
 * notification text and artwork, fetching images through an in-memory cache.
 */
package com.melnetor.mfd3cdf582;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service{

	/**
	 * onStartCommand matches INTENT_START, INTENT_PLAY, INTENT_PAUSE and INTENT_QUIT. INTENT_ALARM
	 * and INTENT_HISTORY are set on the intents that open MainActivity, and ACTION_MAIN is set on
	 * the notification's content intent.
	 */
	public static final String INTENT_START = "com.melnetor.mfd3cdf582.player.intent.start";
	public static final String INTENT_PLAY = "com.melnetor.mfd3cdf582.player.intent.play";
	public static final String INTENT_PAUSE = "com.melnetor.mfd3cdf582.player.intent.pause";
	public static final String INTENT_ALARM = "com.melnetor.mfd3cdf582.player.intent.alarm";
	public static final String INTENT_HISTORY = "com.melnetor.mfd3cdf582.player.intent.history";
	public static final String INTENT_QUIT = "com.melnetor.mfd3cdf582.player.intent.quit";
	public static final String ACTION_MAIN = "com.melnetor.mfd3cdf582.player.action.main";
	/**
	 * Local broadcasts sent through LocalBroadcastManager, so in-app screens can follow the poller
	 * and the playback listeners.
	 */
	public static final String BROADCAST_UPDATE = "com.melnetor.mfd3cdf582.player.broadcast.update";
	public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.mfd3cdf582.player.broadcast.audio.buffering";
	public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.mfd3cdf582.player.broadcast.audio.play";
	public static final String BROADCAST_AUDIO_STOP = "com.melnetor.mfd3cdf582.player.broadcast.audio.stop";
	/**
	 * startForeground and every notify call use this one id, so each update replaces the same
	 * notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1337;

	private ConfigSingleton configSingleton;
	private NetworkStateReceiver networkStateReceiver;
	private PhoneStateReceiver phoneStateReceiver;
	/**
	 * Artwork bitmaps keyed by URL, filled by getBitmapFromURL, so the poller does not download
	 * the same image on every 5000 ms cycle.
	 */
	private MemoryCache cache = new MemoryCache();
	/**
	 * Poller thread created by startUpdaterThread. It stays null until INTENT_START, and
	 * interrupting it is the signal that makes the poll loop quit.
	 */
	private Thread thread = null;
	private NotificationManager notificationManager;
	/**
	 * One builder, shared and mutated by the get*Notification methods and getUpdatedNotification.
	 * The synchronized methods lock this service, so changes from the poller thread and from other
	 * callers don't interleave.
	 */
	private NotificationCompat.Builder builder;
	/**
	 * Created once in onCreate and reused for the Alarm and Song History buttons in each of the
	 * three button sets.
	 */
	private PendingIntent alarmIntent;
	private PendingIntent historyIntent;
	/**
	 * MediaStyle is given this session's token. Playback states are pushed to the session as play,
	 * buffering and stop happen.
	 */
	private MediaSessionCompat mSession;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service runs only through started intents and cannot be bound.
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Swiping the app away tears everything down in this order: stop audio, drop the
		// notification, signal the poller, unregister the receivers, leave foreground, reset the
		// singleton, then kill the process.
		configSingleton.stopMedia();
		notificationManager.cancel(NOTIFICATION_ID);
		if (thread != null) {
			thread.interrupt();
		}

		// Any exception from unregistering is printed and swallowed, so teardown still reaches the
		// process kill.
		try {
			unregisterReceiver(networkStateReceiver);
			unregisterReceiver(phoneStateReceiver);
		} catch (Exception e){
			e.printStackTrace();
		}

		stopForeground(true);
		stopSelf();
		ConfigSingleton.resetInstance();
		super.onTaskRemoved(rootIntent);
		// Killing this process also ends any poller or reconnect thread that is still running.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		networkStateReceiver = new NetworkStateReceiver();
		phoneStateReceiver = new PhoneStateReceiver();
		// These receivers stay registered until onTaskRemoved or onDestroy unregisters them.
		registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

		// Shared player state. onStartCommand later hands it the service's base context before
		// each media call.
		configSingleton = ConfigSingleton.getInstance();
		/** Create Notification for foreground service **/

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Tapping the notification body opens MainActivity in a fresh task with ACTION_MAIN.
		notificationIntent.setAction(ACTION_MAIN);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Service intent for INTENT_QUIT, used as the MediaStyle cancel button. onStartCommand
		// handles it by stopping media, the poller and the service.
		Intent stopIntent = new Intent(this, PlayerService.class);
		stopIntent.setAction(INTENT_QUIT);
		PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The Alarm and Song History buttons open MainActivity with their own action strings. Both
		// PendingIntents use request code 0, but their actions differ, so they remain two separate
		// PendingIntents.
		Intent alarmIntent = new Intent(this, MainActivity.class);
		alarmIntent.setAction(INTENT_ALARM);
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.alarmIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent historyIntent = new Intent(this, MainActivity.class);
		historyIntent.setAction(INTENT_HISTORY);
		historyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.historyIntent = PendingIntent.getActivity(this, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		configSingleton.getIsMusicPlaying();

		// Notification channels exist only from API 26 (O). The builder below names the same
		// channel id, which older releases ignore.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("media_playback_channel", "Playback Notification", NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(channel);
		}

		// The session is created before the builder because its token goes into the MediaStyle.
		mSession = new MediaSessionCompat(this, "MusicService");
		mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

		// The builder starts with empty text and the info "Stopped".
		// setShowActionsInCompactView(0, 1, 2) shows the three buttons each get*Notification adds,
		// in the order Alarm, Play or Pause, Song History.
		builder = new NotificationCompat.Builder(this, "media_playback_channel")
				.setContentTitle("")
				.setContentText("")
				.setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.setAutoCancel(false)
				.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
						.setCancelButtonIntent(pendingStopIntent)
						.setShowCancelButton(true)
						.setCancelButtonIntent(pendingStopIntent)
						.setShowActionsInCompactView(0, 1, 2)
						.setMediaSession(mSession.getSessionToken()))
				.setContentInfo("Stopped").setShowWhen(false);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Undoes what onCreate set up: both receivers and the media session.
		unregisterReceiver(networkStateReceiver);
		unregisterReceiver(phoneStateReceiver);
		mSession.release();
		super.onDestroy();
	}


	/**
	 * 
	 * Display play button on notification
	 * 
	 */
	private synchronized NotificationCompat.Builder getPlayNotification() {

		// Builds the PendingIntent for INTENT_PLAY, which onStartCommand turns into a buffering
		// state followed by startMedia.
		Intent playIntent = new Intent(this, PlayerService.class);
		playIntent.setAction(INTENT_PLAY);
		PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0,
				playIntent, 0);

		// Clearing first keeps exactly three actions. Without it, each state change would append
		// three more buttons to the shared builder, giving six after the second call.
		builder.mActions.clear();

		return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
				.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
				.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
				.setContentInfo("Stopped");
	}

	/**
	 * Same three buttons as the stopped state, Play included, but the info line shows a bold
	 * "Buffering..." built with Html.fromHtml. It is used while INTENT_PLAY waits for the player
	 * to start.
	 */
	private synchronized NotificationCompat.Builder getBufferingNotification() {

		Intent playIntent = new Intent(this, PlayerService.class);
		playIntent.setAction(INTENT_PLAY);
		PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0,
				playIntent, 0);

		builder.mActions.clear();

		return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
				.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
				.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
				.setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
	}

	/**
	 * 
	 * Display pause button on notification
	 * 
	 */
	private synchronized NotificationCompat.Builder getPauseNotification() {

		// Used once the player reports that it is playing. The middle button then sends
		// INTENT_PAUSE, which onStartCommand handles with stopMedia.
		Intent pauseIntent = new Intent(this, PlayerService.class);
		pauseIntent.setAction(INTENT_PAUSE);
		PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0,
				pauseIntent, 0);

		builder.mActions.clear();

		return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
				.addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent)
				.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
				.setContentInfo("Now Playing");
	}

	/**
	 * 
	 * Show updated stats on notification
	 * 
	 */
	private NotificationCompat.Builder getUpdatedNotification(String title,
														 String content, Bitmap artwork) {

		// Changes only the title, text and large icon on the shared builder. The buttons and info
		// line set by the last get*Notification call stay as they were.
		return builder.setContentTitle(title)
				.setContentText(content).setLargeIcon(artwork);
	}

	/**
	 * 
	 * Update notification bar with stats
	 * 
	 */
	private synchronized void updateNowPlaying(String title, String content, Bitmap artwork) {

		// Posting with the same id refreshes the existing notification. Being synchronized, this
		// poller update cannot interleave with a button swap on the builder.
		notificationManager.notify(NOTIFICATION_ID,
				getUpdatedNotification(title, content, artwork).build());

	}

	/**
	 * 
	 * Handle specific intent commands
	 * 
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Intents with no action, including the null intent a sticky restart can deliver, do
		// nothing here.
		if (intent != null && intent.getAction() != null) {
			// The singleton gets the service context on every command, before any media call
			// below.
			configSingleton.setParentContext(this.getBaseContext());
			// INTENT_START shows the Play buttons in foreground, starts the poller and binds the
			// listeners. The later switch to the Pause buttons depends on the onPlay listener that
			// is bound only here.
			if (intent.getAction().equals(INTENT_START)) {
				startForeground(NOTIFICATION_ID, getPlayNotification().build());
				startUpdaterThread();
				bindAudioEvents();
			}
			if (intent.getAction().equals(INTENT_PLAY)) {

				// INTENT_PLAY marks both the UI and the session as buffering before startMedia.
				// The onPlay listener later moves both to playing.
				PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
				PlaybackStateCompat state = PlaybackStateCompat.fromPlaybackState(stateBuilder
						.setState(PlaybackState.STATE_BUFFERING, 0L, 0)
						.build());
				mSession.setPlaybackState(state);

				configSingleton.startMedia();
				// A pause or an error left the foreground; playing again returns to it.
				startForeground(NOTIFICATION_ID,
						getBufferingNotification().build());

			}
			// Pausing only stops the media. The onStop listener then restores the Play buttons and
			// leaves foreground.
			if (intent.getAction().equals(INTENT_PAUSE)) {
				configSingleton.stopMedia();
			}
			// User clicks Stop button in notification or
			// calls Stop from application
			if (intent.getAction().equals(INTENT_QUIT)) {
				configSingleton.stopMedia();
				if (thread != null) {
					thread.interrupt();
				}
				stopForeground(true);
				stopSelf();
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent.
		return START_STICKY;
	}

	private void bindAudioEvents(){
		// The stop and play listeners reuse this one builder. Each sets a fresh state with
		// position 0 before building.
		final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

		configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
			@Override
			public void onStop() {
				notificationManager.notify(NOTIFICATION_ID,
						getPlayNotification().build());

				// Passing false keeps the notification posted and drops only the foreground
				// status, which the next INTENT_PLAY restores.
				stopForeground(false);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
				PlaybackStateCompat state = PlaybackStateCompat.fromPlaybackState(stateBuilder
						.setState(PlaybackState.STATE_STOPPED, 0L, 0)
						.build());
				mSession.setPlaybackState(state);
			}
		});

		// On play: show the Pause button, send BROADCAST_AUDIO_PLAY and set the session to
		// PLAYING. Foreground was already entered by INTENT_PLAY.
		configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
			@Override
			public void onPlay() {
				notificationManager.notify(NOTIFICATION_ID,
						getPauseNotification().build());

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
				PlaybackStateCompat state = PlaybackStateCompat.fromPlaybackState(stateBuilder
						.setState(PlaybackState.STATE_PLAYING, 0L, 0)
						.build());
				mSession.setPlaybackState(state);
			}
		});

		// A connection error returns to the Play buttons and leaves foreground like a stop does,
		// but it sends no broadcast and leaves the session state unchanged.
		configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
			@Override
			public void onError() {
				notificationManager.notify(NOTIFICATION_ID,
						getPlayNotification().build());

				stopForeground(false);
			}
		});

		// When the stream ends, the UI is told it is buffering and a ReconnectThread takes over
		// the retrying, off this thread.
		configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
			@Override
			public void onCompletion() {

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

				ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
				reconnectThread.start();
			}
		});

	}

	private void startUpdaterThread(){
		// The poller gets its own Looper so that a Handler can reschedule it, and its network
		// calls stay off the main thread.
		thread = new Thread() {

			@Override
			public void run() {
				Looper.prepare();

				final Handler h = new Handler();
				h.postDelayed(new Runnable() {
					// Delay between polls in ms. The first poll also waits 5000 ms after the
					// thread starts.
					private long time = 5000;

					@Override
					public void run() {
						// A stopped poller must not post the notification again, and its thread ends.
						if (thread.isInterrupted()) {
							Looper.myLooper().quit();
							return;
						}

						// The server is asked only while media is playing. Otherwise the
						// notification is reset to blank text with the logo.
						if (configSingleton.isPlaying) {
							JSONObject response = APIManager.getDataFromServer("NowPlaying");

							if (response != null) {
								try {
									String title;
									String artist;
									JSONObject nowPlaying = response.getJSONObject("current_track");
									// A title such as "A - B" splits at the first " - " into
									// artist A and title B, and "A - B - C" gives artist "A" with
									// title "B - C". Without the separator, the whole string is
									// the title and the artist is empty.
									if (!nowPlaying.getString("title").contains(" - ")){
										title = nowPlaying.getString("title");
										artist = "";
									} else{
										String[] artistAndTitle = nowPlaying.getString("title").split(" - ", 2);
										title = artistAndTitle[1];
										artist = artistAndTitle[0];
									}

									// Per-track artwork is used only in live mode when an artwork
									// setting exists and is not "none". Otherwise the configured
									// logo is shown.
									if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")){
										updateNowPlaying(title,
												artist,
												getBitmapFromURL(nowPlaying.getString("artwork_url_large")));
									} else{
										updateNowPlaying(title,
												artist,
												getBitmapFromURL(configSingleton.getLogoImage()));
									}

									// Sent only after a fully parsed update. A missing key throws
									// JSONException, which skips both the notification change and
									// this broadcast.
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						} else {
							updateNowPlaying("", "",
									getBitmapFromURL(configSingleton.getLogoImage()));
						}
						// Rescheduling stops, and the thread ends, once the thread has been
						// interrupted, as onTaskRemoved does.
						if (!thread.isInterrupted()){
							h.postDelayed(this, time);
						} else {
							Looper.myLooper().quit();
						}
					}
				}, 5000);

				// Blocks here running the posted poll until one of the quit calls ends the loop,
				// and with it the thread.
				Looper.loop();
			}
		};
		thread.start();
	}

	/**
	 * Returns the cached bitmap for the URL, or downloads and decodes it and hands the result to
	 * the cache. It is called only from the poller thread, because it does network I/O.
	 */
	private Bitmap getBitmapFromURL(String imageURL) {
		try {
			Bitmap bitmap = cache.get(imageURL);
			if (bitmap != null) {
				return bitmap;
			} else {
				URL url = new URL(imageURL);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// decodeStream returns null for data it cannot decode, and that null is what gets
				// cached and returned.
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
				cache.put(imageURL, bitmap);
				return bitmap;

			}

		} catch (IOException e) {
			// A malformed URL or a failed download yields null, so the notification goes without
			// artwork instead of the poller failing.
			e.printStackTrace();
			return null;
		}
	}
	
}
