/*
 * Records a WAV clip into a file path given at creation, inside a dialog that starts recording as
 * soon as the fragment is created. A Timer ticks every 500 ms and, on the UI thread, updates a
 * countdown and forces a stop once the time limit passes, while the recorder's amplitude callbacks
 * drive a level meter. Stopping, by button or by the limit, opens a confirmation dialog whose
 * buttons let the user listen, record again into the same file, or validate. However the dialog
 * closes, onDismiss stops any running recording and reports whether it was validated, to the
 * target fragment or else to the activity.
 */
package com.dratatro.jedonnemonavis.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.utils.MyLog;
import com.dratatro.jedonnemonavis.utils.WavAudioRecorder;
import com.dratatro.jedonnemonavis.utils.view.SonorLevelView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorderDialogFragment extends DialogFragment implements
		View.OnClickListener, WavAudioRecorder.AudioRecorderSoundAmplitudeListener {

	public static final String TAG = AudioRecorderDialogFragment.class
			.getSimpleName();

	/**
	 * Implemented by the target fragment or the host activity; isValidated is true only after the
	 * user confirms in the save dialog, and false on cancel or any other dismissal.
	 */
	public interface AudioRecorderDialogListener {
		void onAudioRecordFinishDialog(boolean isValidated);
	}

	private TextView tvTimeAlert;
	private Button btnCancel;
	private Button btnStop;

	private Timer timer;
	private File fileOutput;

	private SonorLevelView sonorLevelView;

	private WavAudioRecorder audioRecorder;
	/**
	 * Cleared in onCreate and set only by validateRecording; it is the value onDismiss reports.
	 */
	private boolean isAudioRecordedValidated;

	/**
	 * Wall-clock start of the current take, reset by each startRecorder call so a restart gets the
	 * full time limit again.
	 */
	private long starttime;

	/**
	 * Returns null when filepath is null or empty, so callers must check before showing it;
	 * otherwise the path travels in the arguments bundle that onCreate reads.
	 */
	static AudioRecorderDialogFragment newInstance(String filepath) {
		AudioRecorderDialogFragment f = null;

		if (filepath != null && filepath.length() > 0) {
			f = new AudioRecorderDialogFragment();

			Bundle args = new Bundle();
			args.putString("filepath", filepath);
			f.setArguments(args);
		}

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isAudioRecordedValidated = false;

		String filepath = getArguments().getString("filepath");
		fileOutput = new File(filepath);
		MyLog.d(TAG, "output file   : " + fileOutput.getAbsolutePath());
		// Recording starts here, before onCreateView has built the views, which is why the timer
		// and amplitude callbacks check tvTimeAlert and sonorLevelView for null.
		startRecorder();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_audio_record,
				container, false);

		getDialog().setTitle(R.string.audio_recorder_title);

		// view init
		tvTimeAlert = (TextView) v.findViewById(R.id.textViewTimeAlert);

		btnCancel = (Button) v.findViewById(R.id.btn_audio_cancel);
		btnStop = (Button) v.findViewById(R.id.btn_audio_stop);
		btnCancel.setOnClickListener(this);
		btnStop.setOnClickListener(this);

		sonorLevelView = (SonorLevelView) v.findViewById(R.id.sonorLevelView);

		return v;
	}

	// run a timer to handle the time limit
	private void startRecorder() {
		starttime = System.currentTimeMillis();
		timer = new Timer();
		// The first tick runs at once, then one every 500 ms.
		timer.schedule(new TimerAudioRecordingTask(), 0, 500);

		// A fresh recorder is made on every call, so a restart from the save dialog writes over
		// the same output file.
		audioRecorder = WavAudioRecorder.newInstanse();
		audioRecorder.setOutputFile(fileOutput.getAbsolutePath());
		audioRecorder.setAmplitudeListener(this);
		audioRecorder.prepare();
		audioRecorder.start();
	}

	private void stopRecorder() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

		// Only a recorder still recording is stopped and released, so this can run again from
		// onDismiss after stopRecording without stopping the same recorder twice.
		if (audioRecorder.getState() == WavAudioRecorder.State.RECORDING) {
			audioRecorder.stop();
			audioRecorder.release();
		}
	}

	/**
	 * Reached from the Stop button and from the timer once time runs out; the confirmation dialog
	 * cannot be cancelled, so the user must either restart or validate, and may listen first.
	 */
	private void stopRecording() {
		stopRecorder();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false)
		.setMessage(R.string.audio_recorder_save_dialog_message)
		.setTitle(R.string.audio_recorder_save_dialog_title);
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_audio_recorder_validation, null);

		Button btnListen = (Button) v.findViewById(R.id.buttonAudioListen);
		btnListen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playSound(fileOutput.getAbsolutePath());
			}
		});
		
		builder.setView(v);
		
		builder.setNegativeButton(R.string.audio_recorder_save_dialog_restart,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.cancel();
						// Starts a new timer and a new take while this recorder dialog stays open.
						startRecorder();
					}
				});

		builder.setPositiveButton(R.string.audio_recorder_save_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						validateRecording();
					}
				});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void validateRecording() {
		MyLog.d(TAG, "Recording validated.");
		isAudioRecordedValidated = true;
		dismiss();
	}

	private void playSound(String url) {
		MyLog.d(TAG, "Launch player for url:" + url);

		AudioPlayerDialogFragment audioPlayerDialog = AudioPlayerDialogFragment
				.newInstanceWith(url);
		audioPlayerDialog.show(getFragmentManager(), "audiorecorddialog");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_audio_cancel:
			MyLog.d(TAG, "Cancel Recording");
			// Dismissing without validation makes onDismiss report false.
			dismiss();
			break;

		case R.id.btn_audio_stop:
			MyLog.d(TAG, "Stop Recording");
			stopRecording();
			break;

		default:
			break;
		}
	}

	class TimerAudioRecordingTask extends TimerTask {

		public TimerAudioRecordingTask() {
		}

		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Whole seconds left of a 50-second limit: at 32.4 s elapsed this is 50 - 32 =
					// 18, below 20, so the alert shows 18; the stop fires only from 51 s elapsed,
					// when the value reaches -1.
					int remainingTime = 50
							- (int) ((System.currentTimeMillis() - starttime) / 1000l);
					if (remainingTime < 0) {
						stopRecording();
					} else if (tvTimeAlert != null) {
						if (remainingTime < 20) {
							tvTimeAlert.setText(getString(
									R.string.audio_recorder_time_alert,
									remainingTime));
						} else {
							tvTimeAlert.setText("");
						}
					}
				}
			});
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// stop the recording if it is currently running
		stopRecorder();

		// First give a chance to the fragment launched to listen to the close
		// event.
		AudioRecorderDialogListener fragment = (AudioRecorderDialogListener) this
				.getTargetFragment();
		// The target fragment takes precedence; the activity is told only when no target fragment
		// is set and it implements the listener.
		if (fragment != null) {
			fragment.onAudioRecordFinishDialog(isAudioRecordedValidated);
		} else {
			// Then try the activity
			Activity activity = this.getActivity();
			if (activity instanceof AudioRecorderDialogListener) {
				((AudioRecorderDialogListener) activity)
						.onAudioRecordFinishDialog(isAudioRecordedValidated);
			}
		}

		super.onDismiss(dialog);
	}

	@Override
	public void notifySoundAmplitude(int level, int maxLevel) {

		// Maps the raw level onto a 0 to 10 scale for the meter.
		if (sonorLevelView != null) {

			//limit sound gain to 20000 to make the control smoother
			if (maxLevel > 20000) { 
				maxLevel = 20000;
			}

			//level gain is set to 1000 minimum to avoid weird sound magnifier
			if (maxLevel < 1000) { 
				maxLevel = 1000;
			}
			
			if (maxLevel == 0) {
				MyLog.d(TAG, "level: 0");
				sonorLevelView.setLevel(0);
			} else {
				// With maxLevel held to 1000..20000, level 5000 with maxLevel 40000 gives 5000 *
				// 10 / 20000 = 2, and level 3000 with maxLevel 500 gives 3000 * 10 / 1000 = 30,
				// capped to 10.
				int computedLevel = level * 10 / maxLevel;

				if (computedLevel > 10) { 
					computedLevel = 10;
				}
				
				sonorLevelView.setLevel(computedLevel);
			}
		}
	}
}
