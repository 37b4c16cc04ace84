/*
 * Checks finer rules of the app through AppTest: how a log line splits into title and artist, when
 * the logo replaces the artwork, how many reconnect tries are made and that a pause prevents them,
 * how hours and minutes add up in the sleep timer, and when getDataFromServer returns null.
 */
package com.melnetor.mfd3cdf582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class RulesTest extends AppTest {

	@Test
	public void titleWithoutDashIsAllTitleAndNoArtist() throws Exception {
		log("Station Jingle");
		launch();
		play();
		poll();
		// With no " - " in the line, the whole line is the title.
		await(() -> "Station Jingle".equals(title()));
		assertEquals("", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void logoShowsWhenArtworkIsOffOrWhileStopped() throws Exception {
		log("Band - Logo Tune");
		launch();
		play();
		// Setting artwork to "none" turns artwork off even while playing.
		ConfigSingleton.getInstance().artwork = "none";
		poll();
		await(() -> "Logo Tune".equals(title()));
		assertEquals(LOGO, largeIcon().getPixel(1, 1));

		send(PlayerService.INTENT_PAUSE);
		poll();
		// Once playback is stopped, a poll clears the title and shows the logo.
		await(() -> "".equals(title()));
		assertEquals(LOGO, largeIcon().getPixel(1, 1));
	}

	@Test
	public void reconnectGivesUpAfterFiveTries() throws Exception {
		launch();
		cutStreamAfterOneSecond();
		// From now on the stream never gets ready.
		stream(3600000, -1);
		// Each five-second poll is one reconnect try that adds one player while isPlaying stays
		// true, so after try n there are 1 + n players.
		for (int tries = 1; tries <= 5; tries++) {
			poll();
			int players = 1 + tries;
			await(() -> this.players.size() == players);
			assertTrue(ConfigSingleton.getInstance().isPlaying);
		}
		// The sixth poll gives up instead: a stop broadcast, no new player, six in all.
		poll();
		await(() -> broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
		assertEquals(6, players.size());
		assertFalse(ConfigSingleton.getInstance().isPlaying);
		assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
	}

	@Test
	public void pauseWhileReconnectingIsNotUndone() throws Exception {
		launch();
		cutStreamAfterOneSecond();
		// Pausing while the stream is cut clears isPlaying, so no reconnect makes a second player.
		send(PlayerService.INTENT_PAUSE);
		poll();
		settle();
		assertEquals(1, players.size());
		assertFalse(ConfigSingleton.getInstance().isPlaying);
	}

	@Test
	public void sleepTimerRunsForHoursPlusMinutesUntilStopped() throws Exception {
		MainActivity main = launch(new Intent(app, MainActivity.class).setAction(PlayerService.INTENT_ALARM));
		play();
		SleepFragment sleep = (SleepFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		sleep.hours.setValue(1);
		sleep.minutes.setValue(30);
		sleep.timerBtn.performClick();
		idle();
		long remains = ConfigSingleton.getInstance().getCountDownRemains();
		// 1 h 30 min is 5,400,000 ms; a few milliseconds may pass after the start, hence the
		// range.
		assertTrue(remains > 5399000 && remains <= 5400000);
		assertTrue(sleep.sleepTimer.getText().toString().matches("01:(30:00|29:59)"));
		assertEquals(View.INVISIBLE, sleep.hours.getVisibility());

		// The second press cancels the timer, so playback still runs two hours later.
		sleep.timerBtn.performClick();
		assertNull(ConfigSingleton.getInstance().getCountDownTimer());
		assertEquals("Start", sleep.timerBtn.getText().toString());
		assertEquals(View.VISIBLE, sleep.hours.getVisibility());
		ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
		assertTrue(ConfigSingleton.getInstance().isPlaying);
	}

	@Test
	public void dataFromServerIsNullWhenDeadOrNotJson() {
		ConfigSingleton config = ConfigSingleton.getInstance();
		config.setParentContext(app);
		// A body that is not a JSON object and an unreachable port both end in the catch and give
		// null.
		assertNull(APIManager.getDataFromServer("art/0.png"));
		config.apiUrl = "http://localhost:1/";
		assertNull(APIManager.getDataFromServer("NowPlaying"));
	}
}
