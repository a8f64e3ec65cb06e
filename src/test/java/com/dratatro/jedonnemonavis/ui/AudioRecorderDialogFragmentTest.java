package com.dratatro.jedonnemonavis.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.ApplicationManager;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.utils.WavAudioRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioRecorderDialogFragmentTest extends AppTestSupport {
	static volatile short amplitude;

	/** The microphone: 10 ms of samples at the current amplitude per read. */
	@Before
	public void microphone() {
		amplitude = 500;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
				LockSupport.parkNanos(10_000_000);
				Arrays.fill(samples, offset, offset + 441, amplitude);
				return 441;
			}
		});
	}

	static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The bars the level view draws. */
	static int bars(View level) {
		try {
			return field(level.getClass(), "level").getInt(level);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static AlertDialog shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void recordedVoiceIsSavedAndCancelKeepsNothing() throws Exception {
		FeedbackFragment fragment = FeedbackFragmentTest.open();
		TabsMainActivity activity = (TabsMainActivity) fragment.getActivity();
		View v = fragment.getView();
		v.findViewById(R.id.btn_fb_up).performClick();
		v.findViewById(R.id.btn_fb_mic).performClick();
		waitFor(() -> true);
		activity.getSupportFragmentManager().findFragmentByTag("audiorecorddialog").getView().findViewById(R.id.btn_audio_cancel).performClick();
		waitFor(() -> true);
		assertNull(fragment.feedbackToSend.soundFileToSend);
		assertFalse(v.findViewById(R.id.btn_fb_save).isEnabled());

		v.findViewById(R.id.btn_fb_mic).performClick();
		waitFor(() -> true);
		AudioRecorderDialogFragment recorder = (AudioRecorderDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("audiorecorddialog");
		View level = recorder.getView().findViewById(R.id.sonorLevelView);
		waitFor(() -> bars(level) == 5);
		amplitude = 30000;
		waitFor(() -> bars(level) == 10);

		// the timer counts from starttime: move it back rather than wait
		Field start = field(AudioRecorderDialogFragment.class, "starttime");
		start.setLong(recorder, System.currentTimeMillis() - 35200);
		TextView alert = (TextView) recorder.getView().findViewById(R.id.textViewTimeAlert);
		waitFor(() -> alert.getText().toString().matches("Plus que 1[0-5] secondes"));
		start.setLong(recorder, System.currentTimeMillis() - 55000);
		waitFor(() -> shown() != null);
		shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> shown() == null);
		recorder.getView().findViewById(R.id.btn_audio_stop).performClick();
		File wav = ApplicationManager.getAudioRecordedFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		shadowOf(shown()).getView().findViewById(R.id.buttonAudioListen).performClick();
		waitFor(() -> true);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("audiorecorddialog") instanceof AudioPlayerDialogFragment);
		shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(wav, fragment.feedbackToSend.soundFileToSend);

		v.findViewById(R.id.btn_fb_save).performClick();
		String saved = FeedbackFragmentTest.savedFeedback(activity);
		assertTrue(saved, saved.contains("\"voice-track\":{\"href\""));
	}

	@Test
	public void wavHeaderMatchesItsData() throws Exception {
		amplitude = 0x1234;
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.wav");
		WavAudioRecorder recorder = WavAudioRecorder.newInstanse();
		recorder.setOutputFile(file.getPath());
		recorder.prepare();
		recorder.start();
		waitFor(() -> file.length() > 4000);
		recorder.stop();
		recorder.release();
		byte[] wav = Files.readAllBytes(file.toPath());
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes()).putInt(wav.length - 44);
		assertArrayEquals(header.array(), Arrays.copyOf(wav, 44));
		assertEquals(0x34, wav[44]);
		assertEquals(0x12, wav[wav.length - 1]);
	}
}
