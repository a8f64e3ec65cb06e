package com.dratatro.jedonnemonavis.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class AudioPlayerDialogFragmentTest extends AppTestSupport {

	static View play(TabsMainActivity activity, String path) {
		AudioPlayerDialogFragment player = AudioPlayerDialogFragment.newInstanceWith(path);
		player.show(activity.getSupportFragmentManager(), path);
		waitFor(() -> true);
		return player.getView();
	}

	@Test
	public void preparedSoundShowsTimesAndPlaysOrPauses() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.wav"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		TabsMainActivity activity = launchAgain(null);
		View v = play(activity, "/sdcard/a.wav");
		TextView elapsed = (TextView) v.findViewById(R.id.textViewAudioElapsedTime);
		TextView remaining = (TextView) v.findViewById(R.id.textViewAudioTimeRemaining);
		waitFor(() -> "00:00".equals(elapsed.getText().toString()) && "-00:05".equals(remaining.getText().toString()));
		v.findViewById(R.id.btn_audio_play_pause).performClick();
		Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("/sdcard/a.wav");
		MediaPlayer player = ReflectionHelpers.getField(shown, "mediaPlayer");
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		waitFor(() -> "00:02".equals(elapsed.getText().toString()) && "-00:02".equals(remaining.getText().toString()));
		v.findViewById(R.id.btn_audio_play_pause).performClick();
		assertFalse(player.isPlaying());
		// screen off and on: the same player stays, with no second one prepared
		Instrumentation screen = ReflectionHelpers.getField(activity, "mInstrumentation");
		screen.callActivityOnStop(activity);
		screen.callActivityOnRestart(activity);
		screen.callActivityOnStart(activity);
		waitFor(() -> v.findViewById(R.id.layoutPlayer).isShown());
		assertSame(player, ReflectionHelpers.getField(shown, "mediaPlayer"));

		// a file the decoder can't read: a device's MediaPlayer throws an IOException
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/b.wav"), new IOException("Prepare failed."));
		View broken = play(activity, "/sdcard/b.wav");
		waitFor(() -> shows(broken, activity.getString(R.string.audio_player_prepare_message_error)));
		assertFalse(broken.findViewById(R.id.layoutPlayer).isShown());
	}
}
