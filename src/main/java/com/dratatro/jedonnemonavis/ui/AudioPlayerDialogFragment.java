/*
 * Dialog that plays one audio file whose path is passed in through newInstanceWith. onStart starts
 * PrepareTask, which prepares a MediaPlayer off the UI thread and then shows the player. A polling
 * thread then moves the progress bar and time labels every 300 ms until musicThreadFinished is set
 * or the player is cleared. The play/pause button toggles the shared player, and buffering and
 * completion callbacks adjust the bar and the icon. onDestroy ends the polling loop and releases
 * the player.
 */
package com.dratatro.jedonnemonavis.ui;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.utils.MyLog;

import java.io.IOException;

public class AudioPlayerDialogFragment extends DialogFragment implements
    OnClickListener, OnBufferingUpdateListener, OnCompletionListener {
  public static final String TAG = AudioPlayerDialogFragment.class
      .getSimpleName();

  private MediaPlayer mediaPlayer = null;
  private ImageButton btnPlayPause;
  private TextView tvTimeElapsed;
  private TextView tvTimeRemaining;
  private ProgressBar progressBarPlayer;
  private TextView tvPrepareMessage;
  private ProgressBar progressBarWaiting;
  private LinearLayout layoutWaiting;
  private LinearLayout layoutPlayer;
  private int mBufferPosition;
  private String audioFilePath = null;

  /**
   * Returns null for a null or empty path, so callers must check the result before showing it.
   */
  static AudioPlayerDialogFragment newInstanceWith(String audioFilePath) {
    AudioPlayerDialogFragment fragment = null;
    if (audioFilePath != null && audioFilePath.length() > 0) {
      fragment = new AudioPlayerDialogFragment();
      Bundle args = new Bundle();
      args.putString("filepath", audioFilePath);
      fragment.setArguments(args);
    }
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() is null unless the fragment was made through newInstanceWith.
    audioFilePath = getArguments().getString("filepath");

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_audio_player, container,
        false);
    getDialog().setTitle(R.string.audio_player_title);
    layoutWaiting = (LinearLayout) view.findViewById(R.id.layoutDownloading);
    layoutPlayer = (LinearLayout) view.findViewById(R.id.layoutPlayer);
    tvPrepareMessage =
        (TextView) view.findViewById(R.id.textViewWaitingMessage);
    progressBarWaiting =
        (ProgressBar) view.findViewById(R.id.progressBarDownloading);

    tvTimeElapsed = (TextView) view.findViewById(R.id.textViewAudioElapsedTime);
    tvTimeRemaining =
        (TextView) view.findViewById(R.id.textViewAudioTimeRemaining);
    btnPlayPause = (ImageButton) view.findViewById(R.id.btn_audio_play_pause);
    btnPlayPause.setOnClickListener(this);
    progressBarPlayer =
        (ProgressBar) view.findViewById(R.id.progressBarPlayer);

    return view;
  }

  /**
   * onPreExecute shows the waiting layout, doInBackground creates and prepares the player, and
   * onPostExecute shows either an error or the controls on the UI thread.
   */
  private class PrepareTask extends AsyncTask<String, Void, Void> {

    private boolean success;

    @Override
    protected void onPreExecute() {
      layoutWaiting.setVisibility(View.VISIBLE);
      layoutPlayer.setVisibility(View.GONE);
      tvPrepareMessage.setText(R.string.audio_player_prepare_message);
      success = false;
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
      // The field is set before preparing, so onStart will not start another PrepareTask after
      // this point.
      mediaPlayer = new MediaPlayer();
      try {
        mediaPlayer.setDataSource(audioFilePath);
        mediaPlayer.setOnCompletionListener(AudioPlayerDialogFragment.this);
        mediaPlayer.setOnBufferingUpdateListener(AudioPlayerDialogFragment.this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepare() blocks until the source is ready, which is why it runs in the background. Only
        // an IOException is caught, and success then stays false.
        mediaPlayer.prepare();
        success = true;
      } catch (IOException e) {
        MyLog.d(TAG, "prepare() failed");
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (!success) {
        tvPrepareMessage
            .setText(R.string.audio_player_prepare_message_error);
        progressBarWaiting.setVisibility(View.GONE);
      } else {
        layoutWaiting.setVisibility(View.GONE);
        layoutPlayer.setVisibility(View.VISIBLE);

        // The flag is reset before the thread starts. onDestroy sets it to true to stop the loop.
        musicThreadFinished = false;
        // Polls the playback position and updates the progress and time labels
        new Thread(new Runnable() {
          @Override
          public void run() {
            // Duration is read once and used both as the bar maximum and to compute the remaining
            // time.
            int total = mediaPlayer.getDuration();
            while (!musicThreadFinished && mediaPlayer != null) {
              final int curTime;
              try {
                Thread.sleep(300);
                curTime = mediaPlayer.getCurrentPosition();
              } catch (InterruptedException e) {
                return;
              } catch (Exception e) {
                // Any error from reading the position ends the thread for good, for example after
                // the player has been released.
                return;
              }

              // With a total of 95000 ms and a position of 30000 ms, the labels show "00:30" and
              // "-01:05".
              final String remainingTime = getAsTime(total - curTime);
              final String curTimestr = getAsTime(curTime);

              // The bar is updated from this worker thread, while the text labels are posted to
              // the UI thread.
              progressBarPlayer.setMax(total);
              progressBarPlayer.setProgress(curTime);
              progressBarPlayer.setSecondaryProgress(mBufferPosition);

              progressBarPlayer.post(new Runnable() {
                @Override
                public void run() {
                  tvTimeElapsed.setText(curTimestr);
                  tvTimeRemaining.setText("-" + remainingTime);
                }
              });
            }
          }
        }).start();
      }
    }
  }

  @SuppressLint("DefaultLocale")
  protected String getAsTime(int timeInMs) {
    // Integer division drops partial seconds, so 65999 ms shows "01:05". Minutes do not wrap into
    // hours: 3600000 ms shows "60:00".
    int timeInSeconds = timeInMs / 1000;
    int minutes = timeInSeconds / 60;
    int seconds = timeInSeconds - (minutes * 60);
    return String.format("%02d:%02d", minutes, seconds);
  }

  @Override
  public void onStart() {
    // Prepared once: after a stop, the same player and its poll thread go on.
    if (mediaPlayer == null) {
      new PrepareTask().execute();
    }
    super.onStart();
  }

  private boolean musicThreadFinished;

  @Override
  public void onDestroy() {
    // Setting the flag and clearing the field both end the polling loop. release() frees the
    // player's native resources.
    musicThreadFinished = true;
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    super.onDestroy();
  }

  private void startPlaying() {
    mediaPlayer.start();
  }

  private void stopPlaying() {
    mediaPlayer.pause();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_audio_play_pause:
      // The icon shows what the next tap will do, so the play icon appears while paused.
      if (mediaPlayer.isPlaying()) {
        btnPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
        stopPlaying();
      } else {
        btnPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
        startPlaying();
      }
      break;
    default:
      // NOP
    }
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    if (mp != null && mp.isPlaying()) {
      // The buffered share is turned into milliseconds for the secondary bar: 40% of 95000 ms is
      // 38000. It is updated only while playing.
      mBufferPosition = (mp.getDuration() * percent) / 100;
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // The icon goes back to play so the next tap restarts playback.
    btnPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
    if (mp != null && mp.isPlaying()) {
      mp.seekTo(0);
      mp.pause();
    }
  }
}
