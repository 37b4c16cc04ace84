package com.melnetor.mfd3cdf582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app from its launcher intent against the station stand-in of stubs/, with a play log
 * each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The stand-in's logo is dark gray; track artwork is coloured. */
	static final int LOGO = 0xff404040;
	static final String STREAM = "http://localhost:8642/stream";
	static Process station;
	static File playLog;

	Application app;
	ActivityController<MainActivity> activity;
	ServiceController<PlayerService> service;
	List<String> broadcasts = new ArrayList<>();
	List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startStation() throws Exception {
		playLog = File.createTempFile("playlog", ".txt");
		station = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StationStub.java",
				playLog.getPath(), "8642").redirectErrorStream(true).start();
		// The stand-in prints one line once it listens.
		new BufferedReader(new InputStreamReader(station.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopStation() throws Exception {
		station.destroy();
		station.waitFor();
	}

	@Before
	public void setUp() {
		ConfigSingleton.resetInstance();
		app = RuntimeEnvironment.getApplication();
		stream(3600000, 0);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
		filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
		filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
		filter.addAction(PlayerService.BROADCAST_UPDATE);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Ends the app's looper threads (the poller, the reconnects), so that they leave the next test alone. */
	@After
	public void endThreads() {
		appLoopers().forEach(Looper::quit);
	}

	/** How the stream plays from now on: its length, and its time to get ready (negative: never). */
	static void stream(int duration, int preparationDelay) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
	}

	static void log(String... tracks) throws Exception {
		Files.write(playLog.toPath(), Arrays.asList(tracks));
	}

	/** Starts the app as the launcher (or a notification action) does, and the service it starts. */
	MainActivity launch(Intent intent) {
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(PlayerService.INTENT_START, start.getAction());
		service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
		deliver();
		return activity.get();
	}

	MainActivity launch() {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Hands the intents the app sent to PlayerService on to it, as the system does. */
	void deliver() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			service.withIntent(intent).startCommand(0, 2);
			idle();
		}
	}

	void send(String action) {
		app.startService(new Intent(app, PlayerService.class).setAction(action));
		deliver();
	}

	void play() {
		send(PlayerService.INTENT_PLAY);
		assertTrue(ConfigSingleton.getInstance().isPlaying);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
	}

	CharSequence info() {
		return notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
	}

	/** Waits for the app's own threads (poller, reconnects, history, images) to get somewhere. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.call());
	}

	/** Plays a stream that ends after one second, and lets it end. */
	void cutStreamAfterOneSecond() throws Exception {
		stream(1000, 0);
		play();
		broadcasts.clear();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING), broadcasts);
	}

	/**
	 * Lets the app's looper threads (the poller, the reconnects) do what is due, so that they are
	 * waiting for their next message before time passes, or they would miss it.
	 */
	static void settle() throws Exception {
		await(() -> Thread.getAllStackTraces().keySet().stream().allMatch(thread ->
				!appThread(thread) || appLoopers().anyMatch(looper -> looper.getThread() == thread)));
		appLoopers().forEach(looper -> shadowOf(looper).idle());
	}

	static Stream<Looper> appLoopers() {
		return ShadowLooper.getAllLoopers().stream().filter(looper -> appThread(looper.getThread()));
	}

	static boolean appThread(Thread thread) {
		return thread.getClass().getName().startsWith("com.melnetor");
	}

	/** Lets five seconds pass: a poll of the now-playing data, or a reconnect try. */
	static void poll() throws Exception {
		settle();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
	}

	int sessionState() {
		MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mSession");
		return session.getController().getPlaybackState().getState();
	}

	String title() {
		return "" + notification().extras.getCharSequence(Notification.EXTRA_TITLE);
	}

	Bitmap largeIcon() {
		return notification().getLargeIcon().getBitmap();
	}

	static Intent saved(PendingIntent intent) {
		return shadowOf(intent).getSavedIntent();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void phone(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		idle();
	}

	void network(boolean lost) {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
		idle();
	}
}
