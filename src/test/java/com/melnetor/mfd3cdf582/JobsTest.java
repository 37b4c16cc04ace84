/*
 * Exercises the app's user-facing jobs through the AppTest harness: launching, notification
 * actions, buttons, the sleep timer, stream cuts, player errors, quitting, and phone and network
 * broadcasts. Each test launches, drives intents through deliver or send, and then checks the
 * notification, the media session state, the recorded local broadcasts, the shown fragment and the
 * shared ConfigSingleton.
 */
package com.melnetor.mfd3cdf582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class JobsTest extends AppTest {

	@Test
	public void startShowsStoppedNotificationAndHistoryScreen() throws Exception {
		MainActivity main = launch();
		Notification n = notification();
		// The actions sit in a fixed order, 0 alarm, 1 play/pause and 2 song history, which later
		// tests index into.
		assertEquals("Alarm", n.actions[0].title);
		assertEquals("Play", n.actions[1].title);
		assertEquals("Song History", n.actions[2].title);
		assertEquals("Stopped", info().toString());
		assertEquals(1337, shadowOf(service.get()).getLastForegroundNotificationId());
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(shown instanceof SongHistoryContentFragment);
		assertTrue(shown.getView().isShown());
	}

	@Test
	public void playFromNotificationBuffersThenPlaysTheStream() throws Exception {
		MainActivity main = launch();
		// Sending the action's PendingIntent only queues a service start; deliver hands it to the
		// service and runs the main looper.
		notification().actions[1].actionIntent.send();
		deliver();
		// The stream from setUp has no preparation delay, so play follows buffering within the
		// same idle.
		assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
		assertEquals("Pause", notification().actions[1].title);
		assertEquals("Now Playing", info().toString());
		assertEquals(PlaybackState.STATE_PLAYING, sessionState());
		assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
		assertEquals("Pause", text(main.getWindow().getDecorView(), R.id.playButton));
	}

	@Test
	public void pauseButtonStopsPlayback() throws Exception {
		MainActivity main = launch();
		play();
		broadcasts.clear();
		// isPlaying is true here, so the button sends INTENT_PAUSE.
		main.findViewById(R.id.playButton).performClick();
		deliver();
		assertEquals("Play", text(main.getWindow().getDecorView(), R.id.playButton));
		assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_STOP), broadcasts);
		assertEquals("Play", notification().actions[1].title);
		assertEquals("Stopped", info().toString());
		assertEquals(PlaybackState.STATE_STOPPED, sessionState());
		assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
		// A second press plays again, and the service must be back in the foreground.
		main.findViewById(R.id.playButton).performClick();
		deliver();
		assertFalse(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void nowPlayingShowsTrackAndArtworkWhilePlaying() throws Exception {
		// The last log line is the current track; only its first " - " splits the artist from the
		// title, so the title keeps "Live Mix".
		log("Old - Song", "Band - Tune - Live Mix");
		launch();
		play();
		// Five seconds pass, one poll of the now-playing data; the poll runs on its own thread,
		// hence the await.
		poll();
		await(() -> "Tune - Live Mix".equals(title()));
		assertEquals("Band", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A pixel that differs from LOGO means track artwork replaced the logo.
		assertNotEquals(LOGO, largeIcon().getPixel(1, 1));
		assertTrue(broadcasts.contains(PlayerService.BROADCAST_UPDATE));
	}

	@Test
	public void songHistoryFromNotificationListsEarlierTracks() throws Exception {
		// Four log lines give three rows, newest first, leaving out the line now playing; a
		// trailing dash leaves an empty title, and no dash leaves an empty artist.
		log("First Band - First Song", "Lone Band - ", "Bare Title", "Now - Playing");
		MainActivity main = launch();
		activity.newIntent(saved(notification().actions[2].actionIntent));
		ListView list = main.findViewById(R.id.lvMain);
		await(() -> list.getChildCount() == 3);
		assertEquals("Bare Title", text(list.getChildAt(0), R.id.songTitle));
		assertEquals("", text(list.getChildAt(0), R.id.songArtist));
		assertEquals("", text(list.getChildAt(1), R.id.songTitle));
		assertEquals("Lone Band", text(list.getChildAt(1), R.id.songArtist));
		assertEquals("First Song", text(list.getChildAt(2), R.id.songTitle));
		assertEquals("First Band", text(list.getChildAt(2), R.id.songArtist));
		ImageView image = list.getChildAt(1).findViewById(R.id.songImage);
		// Images load on threads of their own, so the row first shows none.
		await(() -> image.getDrawable() != null);
	}

	@Test
	public void sleepTimerFromNotificationCountsDownAndStopsPlayback() throws Exception {
		MainActivity main = launch();
		play();
		Intent alarm = saved(notification().actions[0].actionIntent);
		// The alarm action reaches the same activity as a new intent, which swaps in the
		// SleepFragment.
		activity.newIntent(alarm);
		idle();
		SleepFragment sleep = (SleepFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		sleep.minutes.setValue(1);
		sleep.timerBtn.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		idle();
		// One minute reads 00:01:00, or 00:00:59 if a tick has already been shown.
		assertTrue(sleep.sleepTimer.getText().toString().matches("00:0(1:00|0:59)"));

		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		activity.newIntent(alarm);
		idle();
		SleepFragment reopened = (SleepFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		assertNotSame(sleep, reopened);
		// After 20 of the 60 seconds the new fragment shows the 40 s left, or 39 if a tick has
		// already been shown.
		assertTrue(reopened.sleepTimer.getText().toString().matches("00:00:(40|39)"));
		assertTrue(ConfigSingleton.getInstance().isPlaying);

		ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
		// At 60 s the timer's onFinish clears the timer and calls stopMedia.
		assertFalse(ConfigSingleton.getInstance().isPlaying);
		assertEquals("Play", notification().actions[1].title);
		assertNull(ConfigSingleton.getInstance().getCountDownTimer());
	}

	@Test
	public void streamCutBuffersAndReconnects() throws Exception {
		launch();
		// The cut leaves the app buffering with isPlaying still true; the stream is then restored
		// so that the next try succeeds.
		cutStreamAfterOneSecond();
		stream(3600000, 0);
		poll();
		await(() -> broadcasts.contains(PlayerService.BROADCAST_AUDIO_PLAY));
		assertEquals(2, players.size());
		assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
		poll();
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof ReconnectThread));
		// The stream cuts again, and the reconnected player still tells of it.
		broadcasts.clear();
		// One hour is the restored stream's length, so the stream ends again.
		ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
		assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_BUFFERING));
	}

	@Test
	public void playerErrorShowsPlayAndLeavesForeground() throws Exception {
		launch();
		play();
		// The error listener runs connectionError, which clears isPlaying, and returns true so no
		// completion follows.
		shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle();
		assertEquals("Play", notification().actions[1].title);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void quitButtonStopsMediaAndService() throws Exception {
		MainActivity main = launch();
		play();
		main.findViewById(R.id.quitButton).performClick();
		deliver();
		assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
		assertNull(notification());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// After the service is destroyed, a poll gives the poller thread its next tick.
		poll();
		// The poller's thread ends at its next tick, without posting the notification again.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(AppTest::appThread));
		assertNull(notification());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
	}

	@Test
	public void taskRemovedTearsEverythingDown() throws Exception {
		launch();
		play();
		ConfigSingleton config = ConfigSingleton.getInstance();
		// Called directly, as the system does when the app's task is removed.
		service.get().onTaskRemoved(new Intent());
		assertFalse(config.isPlaying);
		assertNull(notification());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).isEmpty());
		// A different ConfigSingleton shows that the old one was reset.
		assertNotSame(config, ConfigSingleton.getInstance());
	}

	@Test
	public void ringingPhoneStopsPlayback() throws Exception {
		launch();
		play();
		// The idle state leaves playback alone; only ringing or off-hook stops it.
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(ConfigSingleton.getInstance().isPlaying);
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(ConfigSingleton.getInstance().isPlaying);
		assertEquals("Play", notification().actions[1].title);
	}

	@Test
	public void lostConnectivityStopsPlayback() throws Exception {
		launch();
		play();
		// false means still connected; true means connectivity was lost.
		network(false);
		assertTrue(ConfigSingleton.getInstance().isPlaying);
		network(true);
		assertFalse(ConfigSingleton.getInstance().isPlaying);
		assertEquals("Play", notification().actions[1].title);
	}
}
