package com.dratatro.jedonnemonavis.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Enregistre le micro dans un fichier WAV PCM 16 bits mono.
 */
public class WavAudioRecorder {
	private static final String TAG = WavAudioRecorder.class.getSimpleName();
	private static final int RATE = 44100;

	public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	public interface AudioRecorderSoundAmplitudeListener {
		void notifySoundAmplitude(int level, int maxLevel);
	}

	private volatile State state = State.INITIALIZING;
	private String path;
	private AudioRecorderSoundAmplitudeListener listener;
	private AudioRecord record;
	private RandomAccessFile file;
	private int bufSize;
	private int dataSize;
	private Thread thread;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// derniers niveaux lus, envoyés au thread UI un appel à la fois
	private volatile int level, maxLevel;
	private volatile boolean notifyPending;
	private final Runnable notifier = new Runnable() {
		@Override
		public void run() {
			notifyPending = false;
			if (listener != null) {
				listener.notifySoundAmplitude(level, maxLevel);
			}
		}
	};

	public static WavAudioRecorder newInstanse() {
		return new WavAudioRecorder();
	}

	public void setOutputFile(String path) {
		this.path = path;
	}

	public void setAmplitudeListener(AudioRecorderSoundAmplitudeListener listener) {
		this.listener = listener;
	}

	public State getState() {
		return state;
	}

	public void prepare() {
		try {
			int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			bufSize = Math.max(min, 4096);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufSize);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				record.release();
				throw new IllegalStateException("AudioRecord not initialized");
			}
			file = new RandomAccessFile(path, "rw");
			file.setLength(0);
			// en-tête WAV, tailles à 0 jusqu'à stop()
			file.writeBytes("RIFF");
			writeInt(36);
			file.writeBytes("WAVEfmt ");
			writeInt(16);
			writeShort(1); // PCM
			writeShort(1); // mono
			writeInt(RATE);
			writeInt(RATE * 2); // octets par seconde
			writeShort(2); // bloc = 1 canal * 2 octets
			writeShort(16);
			file.writeBytes("data");
			writeInt(0);
			dataSize = 0;
			state = State.READY;
		} catch (Exception e) {
			MyLog.e(TAG, "prepare failed: " + e);
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY) {
			MyLog.e(TAG, "start called in state " + state);
			return;
		}
		record.startRecording();
		state = State.RECORDING;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		});
		thread.start();
	}

	private void readLoop() {
		short[] buf = new short[bufSize / 2];
		byte[] bytes = new byte[buf.length * 2];
		int max = 0;
		while (state == State.RECORDING) {
			int n = record.read(buf, 0, buf.length);
			if (n < 0) {
				MyLog.e(TAG, "read error " + n);
				break;
			}
			int peak = 0;
			for (int i = 0; i < n; i++) {
				int s = buf[i];
				peak = Math.max(peak, Math.abs(s));
				bytes[2 * i] = (byte) s;
				bytes[2 * i + 1] = (byte) (s >> 8);
			}
			try {
				file.write(bytes, 0, n * 2);
			} catch (IOException e) {
				MyLog.e(TAG, "write failed: " + e);
				break;
			}
			dataSize += n * 2;
			max = Math.max(max, peak);
			level = peak;
			maxLevel = max;
			if (!notifyPending) {
				notifyPending = true;
				handler.post(notifier);
			}
		}
	}

	public void stop() {
		if (state != State.RECORDING) {
			return;
		}
		state = State.STOPPED;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		record.stop();
		try {
			file.seek(4);
			writeInt(36 + dataSize);
			file.seek(40);
			writeInt(dataSize);
			file.close();
		} catch (IOException e) {
			MyLog.e(TAG, "stop failed: " + e);
			state = State.ERROR;
		}
		file = null;
	}

	public void release() {
		record.release();
		record = null;
	}

	// little-endian
	private void writeInt(int v) throws IOException {
		file.writeInt(Integer.reverseBytes(v));
	}

	private void writeShort(int v) throws IOException {
		file.writeShort(Short.reverseBytes((short) v));
	}
}
