/*
 * Loads the station settings into ConfigSingleton, starts PlayerService with INTENT_START, and
 * then turns each button press into a startService intent carrying an action for the service. The
 * play button's label follows the service's local broadcasts. The content area shows the sleep
 * timer when the launching or a later intent carries INTENT_ALARM, and the song history otherwise.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.melnetor.mfd3cdf582;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The app's only screen: starts PlayerService, shows the sleep timer or the song history, and has
 * the play/pause and quit controls.
 */
public class MainActivity extends AppCompatActivity {

	private Button playButton;

	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
				playButton.setText("Buffering...");
			} else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
				playButton.setText("Pause");
			} else {
				// With the filter built in onCreate, the only other action that can arrive here is
				// BROADCAST_AUDIO_STOP.
				playButton.setText("Play");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The settings go in first, so the API and stream URLs are set before the service started
		// below reads them.
		ConfigSingleton.getInstance().setParentContext(getApplicationContext());
		// The phone state broadcast that stops playback for a call needs this permission.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
		sendToPlayer(PlayerService.INTENT_START);

		playButton = findViewById(R.id.playButton);
		// The receiver hears only later changes, so the label starts from the shared flag, which
		// is already true if the service is playing.
		playButton.setText(ConfigSingleton.getInstance().isPlaying ? "Pause" : "Play");
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag picks the action: true sends INTENT_PAUSE, false sends INTENT_PLAY.
				sendToPlayer(ConfigSingleton.getInstance().isPlaying ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
			}
		});
		findViewById(R.id.quitButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToPlayer(PlayerService.INTENT_QUIT);
				finish();
			}
		});

		IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
		filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
		filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
		// Local broadcasts reach only receivers in this process; the matching unregister in
		// onDestroy stops the manager from holding this finished activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);
		showScreen(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showScreen(intent);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
		super.onDestroy();
	}

	private void showScreen(Intent intent) {
		// Any other action, including none, shows the history; each call swaps in a new fragment
		// instance.
		boolean alarm = PlayerService.INTENT_ALARM.equals(intent.getAction());
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, alarm ? new SleepFragment() : new SongHistoryContentFragment())
				.commit();
	}

	private void sendToPlayer(String action) {
		startService(new Intent(this, PlayerService.class).setAction(action));
	}
}
