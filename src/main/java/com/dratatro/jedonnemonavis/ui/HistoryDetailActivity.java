/*
 * Shows one feedback thread as a chat-style list and lets an authenticated, validated user reply
 * with text or a recorded audio clip. onCreate starts RequestFeedbackMessagesTask, which loads the
 * Feedback into the shared feedback field in the background and then calls refreshUI to swap
 * between the error/loading panel and the message list. The list is built by
 * FeedbackMessagesListAdapter over a filtered copy-in-place of feedback.messages, with a product
 * header row added in front. Sending runs SendFeedbackMessageTask, which on success starts a fresh
 * load that scrolls to the newest message.
 */
package com.dratatro.jedonnemonavis.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dratatro.jedonnemonavis.ApplicationManager;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.object.Feedback;
import com.dratatro.jedonnemonavis.model.object.FeedbackMessage;
import com.dratatro.jedonnemonavis.model.object.Product;
import com.dratatro.jedonnemonavis.utils.ImageLoader;
import com.dratatro.jedonnemonavis.utils.MyLog;
import com.dratatro.jedonnemonavis.utils.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class HistoryDetailActivity extends SherlockFragmentActivity
		implements
			View.OnClickListener,
			AudioRecorderDialogFragment.AudioRecorderDialogListener {
	
	public static final String EXTRA_FEEDBACK_ID = "EXTRA_FEEDBACK_ID";

	public static final int REQUEST_CODE_AUDIO_RECORDER = 9;

	private static final int ITEM_VIEW_TYPE_PRODUCT = 0;
	private static final int ITEM_VIEW_TYPE_MESSAGE_LEFT = 1;
	private static final int ITEM_VIEW_TYPE_MESSAGE_RIGHT = 2;

	public static final String TAG = HistoryDetailActivity.class.getSimpleName();

	/**
	 * Id read from the launching intent; -1 when the extra is absent, and that value is still
	 * passed to the data layer.
	 */
	private int feedbackID;
	/**
	 * Positive means a string resource to show in the error panel; 0 means the load succeeded, so
	 * refreshUI falls back to the generic load error text if feedback is still null.
	 */
	private int errorMessageResId;

	// model & controler
	private Feedback feedback;
	private ImageLoader imageLoader;

	// user interface elements
	private RelativeLayout layoutErrorMessage;
	private RelativeLayout layoutProductMessages;
	private TextView tvErrorMessage;
	private ListView listView;

	private TextView tvProductTitle;
	private EditText editTextNewMessage;
	private Button btnSendMessage;
	private ImageButton imageBtnAudioRecord;

	private ProgressDialog progressDialog;

	private AlertDialog registerDialog;

	/**
	 * Set once a recording finishes; while true, sending uploads the recorded file instead of the
	 * typed text, and the text field is locked with a placeholder.
	 */
	boolean useAudioMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_history_detail);

		// Default -1 is used when the intent carries no id.
		feedbackID = getIntent().getIntExtra(EXTRA_FEEDBACK_ID, -1);
		MyLog.d(TAG, "feedback id: " + feedbackID);
		
		// Use to resolve image URL
		imageLoader = ApplicationManager.getImageLoader(this);

		listView = (ListView) findViewById(android.R.id.list);
		layoutErrorMessage = (RelativeLayout) findViewById(R.id.layoutError);
		layoutProductMessages = (RelativeLayout) findViewById(R.id.layoutMain);
		tvErrorMessage = (TextView) findViewById(R.id.errorMessage);

		tvProductTitle = (TextView) findViewById(R.id.textViewHistoryDetailTitle);
		imageBtnAudioRecord = (ImageButton) findViewById(R.id.imageButtonAudioRecord);
		editTextNewMessage = (EditText) findViewById(R.id.editTextNewMessage);
		btnSendMessage = (Button) findViewById(R.id.buttonSendMessage);

		imageBtnAudioRecord.setOnClickListener(this);
		btnSendMessage.setOnClickListener(this);

		// Enables the send button only while the field holds text. In audio mode the placeholder
		// text set by refreshMessageInputUI also counts as text.
		editTextNewMessage.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			};
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				boolean enable = s.length() > 0;
				// Avoids redundant setEnabled calls when the state is already correct.
				if (btnSendMessage.isEnabled() != enable)
					btnSendMessage.setEnabled(enable);
			}
		});

		btnSendMessage.setEnabled(false);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		// Started with no argument, so needToScrollBottom stays false for the first load. Its
		// onPostExecute runs on the main thread after onCreate returns, so the loading message set
		// below is already in place.
		new RequestFeedbackMessagesTask().execute();

		// Shows a loading text in the error panel until the task replaces feedback or sets an
		// error resource.
		errorMessageResId = R.string.history_detail_load_product;
		refreshUI();
	}

	private void refreshUI() {

		// A null feedback covers both the pending first load and a failed load; errorMessageResId
		// tells them apart.
		if (this.feedback == null) {
			layoutErrorMessage.setVisibility(View.VISIBLE);
			layoutProductMessages.setVisibility(View.INVISIBLE);

			if (errorMessageResId > 0) {
				tvErrorMessage.setText(errorMessageResId);
			} else {
				tvErrorMessage
						.setText(R.string.history_detail_load_product_error);
			}
		} else {
			layoutErrorMessage.setVisibility(View.INVISIBLE);
			layoutProductMessages.setVisibility(View.VISIBLE);
			tvErrorMessage.setText("");

			tvProductTitle.setText(feedback.product.name);

			// Builds a new adapter on every refresh, so a reload replaces the whole list.
			ArrayList<FeedbackMessage> feedbacks = prepareFeedbacksForListAdapter(feedback.messages);
			FeedbackMessagesListAdapter feedbackMessagesListAdapter = new FeedbackMessagesListAdapter(
					this, feedbacks);
			listView.setAdapter(feedbackMessagesListAdapter);
		}

		refreshMessageInputUI();

		// The login prompt is created at most once per activity while registerDialog is set;
		// declining leaves it set, so it is not shown again on later refreshes.
		if (registerDialog == null) {
			DataManager dataManager = DataManager
					.getInstance(HistoryDetailActivity.this);
			if (!dataManager.userIsAuthenticatedAndValidated()) {
				registerDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.history_detail_login_dialog_title)
						.setMessage(R.string.history_detail_login_dialog_message)
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										redirectToLogin();
									}
								})
						.setNegativeButton(R.string.btn_no, null).create();
				registerDialog.show();
			}
		}
	}

	private void refreshMessageInputUI() {
		DataManager dataManager = DataManager
				.getInstance(HistoryDetailActivity.this);
		// Three input states: audio ready (text locked, send enabled), normal text entry (send
		// follows the text length), and not validated (everything disabled).
		if (dataManager.userIsAuthenticatedAndValidated()) {
			if (useAudioMessage) {
				imageBtnAudioRecord.setEnabled(true);
				editTextNewMessage.setEnabled(false);
				editTextNewMessage
						.setText(R.string.history_detail_message_audio_to_send);
				btnSendMessage.setEnabled(true);
			} else {
				imageBtnAudioRecord.setEnabled(true);
				editTextNewMessage.setEnabled(true);
				if (editTextNewMessage.getText().toString().length() > 0) {
					btnSendMessage.setEnabled(true);
				} else {
					btnSendMessage.setEnabled(false);
				}
			}
		} else {
			btnSendMessage.setEnabled(false);
			imageBtnAudioRecord.setEnabled(false);
			editTextNewMessage.setEnabled(false);
		}
	}

	/**
	 * Hands the caller a result code asking it to show login, then closes this screen.
	 */
	private void redirectToLogin() {
		setResult(TabsMainActivity.RESULT_CODE_SHOW_LOGIN);
		registerDialog = null;
		finish();
	}

	private ArrayList<FeedbackMessage> prepareFeedbacksForListAdapter(
			ArrayList<FeedbackMessage> feedbacks) {

		// remove not transcripted message
		if (feedbacks == null) {
			feedbacks = new ArrayList<FeedbackMessage>();
		}
		// Messages are reached through feedback.messages, so removals here also change the loaded
		// Feedback.
		Iterator<FeedbackMessage> i = feedbacks.iterator();
		// Changes the passed list in place. A message is dropped only when it has no voice track
		// and its transcript is not validated. A null list counts as empty.
		while (i.hasNext()) {
			FeedbackMessage f = i.next();
			if (f.voiceTrackURL == null && f.transcriptValidated == false) {
				MyLog.d(TAG, "remove not validate message: " + i);
				i.remove();
			}
		}

		// The feedback's own image becomes a synthetic first message dated like the feedback.
		// Placing it at index 0 shows it right after the product header row.
		if (feedback.imageURL != null) {
			MyLog.d(TAG, "add an image feedback at start.");
			FeedbackMessage imageMessage = new FeedbackMessage();
			imageMessage.createdDate = feedback.createdDate;
			imageMessage.imageURL = feedback.imageURL;
			feedbacks.add(0, imageMessage);
		}
		return feedbacks;
	}

	// Action Bar callbacks
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home/up item is handled, but true is returned for any item, so no other handler
		// sees the event.
		switch (item.getItemId()) {
			case android.R.id.home : {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before leaving so it does not stay open over the previous
				// screen.
				imm.hideSoftInputFromWindow(editTextNewMessage.getApplicationWindowToken(), 0);
				super.onBackPressed();
				break;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonSendMessage :

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the progress dialog covers the screen.
				imm.hideSoftInputFromWindow(editTextNewMessage.getWindowToken(), 0);

				SendFeedbackMessageTask sendTask = new SendFeedbackMessageTask();
				sendTask.execute();
				break;

			case R.id.imageButtonAudioRecord :

				InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(editTextNewMessage.getWindowToken(), 0);

				// The recorder writes to the shared recording file; SendFeedbackMessageTask later
				// uploads that same file.
				AudioRecorderDialogFragment audioRecorderFragment = AudioRecorderDialogFragment
						.newInstance(ApplicationManager
								.getMessageAudioRecordedFile().getAbsolutePath());

				audioRecorderFragment.show(getSupportFragmentManager(),
						"audiorecorddialog");
				break;
		}
	}

	// AudioRecorderDialogListener listener
	@Override
	public void onAudioRecordFinishDialog(boolean isRecorded) {
		// A cancelled or empty recording leaves the input in text mode.
		if (isRecorded) {
			useAudioMessage = true;
			refreshMessageInputUI();
		}
	}

	// FeedbackMessagesListAdapter class
	public class FeedbackMessagesListAdapter extends ArrayAdapter<FeedbackMessage> {

		/**
		 * Resource id 0 is passed because getView inflates its own layouts.
		 */
		public FeedbackMessagesListAdapter(Context context,
				ArrayList<FeedbackMessage> objects) {
			super(context, 0, objects);
		}

		@Override
		public int getCount() {
			// One extra row for the product header at position 0. For example, 2 messages give a
			// count of 3.
			return super.getCount() + 1;
		}

		@Override
		public int getViewTypeCount() {
			// Must be at least the number of distinct values getItemViewType returns, so each
			// recycled row matches its layout.
			return 4;
		}

		@Override
		public FeedbackMessage getItem(int position) {
			// Shifts positions past the header: adapter position 1 maps to list index 0. Position
			// 0 must never reach here, because index -1 would be passed.
			return super.getItem(position - 1);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			// convertView is safe to reuse only because getItemViewType gives the header its own
			// type.
			if (position == 0) {

				if (convertView == null) {
					rowView = LayoutInflater.from(getContext()).inflate(
							R.layout.history_detail_product_row, null, true);
				}

				setCellProductDataContent(rowView, feedback.product);
			} else {

				FeedbackMessage item = getItem(position);
				FeedbackMessage previousItem = null;
				// Position 1 is the first message; its predecessor would be the header, so no
				// previous item is used.
				if (position > 1) {
					previousItem = getItem(position - 1);
				}

				if (convertView == null) {

					// create a new row view
					LayoutInflater inflater = LayoutInflater.from(getContext());
					// Messages that are not responses go on the right, responses on the left,
					// matching getItemViewType.
					if (!item.isResponse) {
						rowView = inflater.inflate(
								R.layout.history_detail_message_right_row,
								null, true);
					} else {
						rowView = inflater.inflate(
								R.layout.history_detail_message_left_row, null,
								true);
					}
				}

				setCellMessageDataContent(rowView, item, previousItem);
			}

			return rowView;
		}

		@Override
		public int getItemViewType(int position) {

			// Header is type 0; messages are split by isResponse so recycled rows keep the right
			// layout.
			int returnViewType = ITEM_VIEW_TYPE_PRODUCT;

			if (position != 0) {
				FeedbackMessage item = getItem(position);
				if (item.isResponse) {
					returnViewType = ITEM_VIEW_TYPE_MESSAGE_LEFT;
				} else {
					returnViewType = ITEM_VIEW_TYPE_MESSAGE_RIGHT;

				}
			}
			return returnViewType;
		}

		protected void setCellProductDataContent(View row, Product item) {

			TextView brandText = (TextView) row.findViewById(R.id.textViewProductBrand);
			TextView descriptionText = (TextView) row.findViewById(R.id.textViewProductDescription);
			TextView productNameText = (TextView) row.findViewById(R.id.textViewProductName);
			ImageView pictureImage = (ImageView) row.findViewById(R.id.imageViewProduct);

			brandText.setText(item.brand);
			descriptionText.setText(item.description);
			productNameText.setText(item.name);

			// Image loading is delegated to the shared ImageLoader, which fills pictureImage.
			imageLoader.DisplayImage(item.imageURL, pictureImage);
		}

		protected void setCellMessageDataContent(View row,
				final FeedbackMessage item, FeedbackMessage previousItem) {

			TextView dateText = (TextView) row.findViewById(R.id.textViewMessageDate);
			TextView messageText = (TextView) row.findViewById(R.id.textViewMessageText);
			ImageButton soundBtn = (ImageButton) row.findViewById(R.id.imageButtonMessageSound);
			ImageView imageView = (ImageView) row.findViewById(R.id.imageViewMessage);

			MyLog.d(TAG, "------------------");
			MyLog.d(TAG, "message_date    : " + item.createdDate);
			MyLog.d(TAG, "message_image   : " + item.imageURL);
			MyLog.d(TAG, "message_voice   : " + item.voiceTrackURL);
			MyLog.d(TAG, "message_message : " + item.message);
			MyLog.d(TAG, "message_replyer : " + (item.isResponse ? "yes" : "no"));
			MyLog.d(TAG, "message_valid   : " + (item.transcriptValidated	? "yes" : "no"));

			// disable cell
			row.setClickable(false);

			// Date management
			if (previousItem != null && !previousItem.createdDate.before(item.createdDate)) {
				dateText.setText("");
				dateText.setVisibility(View.GONE);
			} else {
				dateText.setText(DateFormat.getLongDateFormat(
						HistoryDetailActivity.this).format(item.createdDate));
				dateText.setVisibility(View.VISIBLE);
			}

			// Null checks let this method fill a row layout that lacks the image or sound view.
			if (imageView != null) {
				if (item.imageURL != null) {
					imageView.setVisibility(View.VISIBLE);
					imageLoader.DisplayImage(item.imageURL, imageView);
				} else {
					imageView.setVisibility(View.GONE);
				}
			}

			// Message
			if (item.transcriptValidated) {
				messageText.setText(item.message);
				messageText.setVisibility(View.VISIBLE);
			} else {
				messageText.setText("");
				messageText.setVisibility(View.GONE);
			}
			// Make url in message a link
			Linkify.addLinks(messageText, Linkify.ALL);

			// Voice ( audio reader dialog)
			if (soundBtn != null) {
				if (item.voiceTrackURL != null) {
					MyLog.d(TAG, "Sound found.");
					soundBtn.setVisibility(View.VISIBLE);
					soundBtn.setBackgroundResource(R.drawable.btn_sound);
					soundBtn.setClickable(true);

					// Each bind sets a new listener, so a recycled button plays this row's track
					// and not a previous one.
					soundBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							playSound(item.voiceTrackURL);
						}
					});
				} else {
					soundBtn.setClickable(false);
					soundBtn.setVisibility(View.GONE);
				}
			}
		}

		private void playSound(String url) {
			MyLog.d(TAG, "Launch player for url:" + url);

			// Uses the same fragment tag as the recorder dialog.
			AudioPlayerDialogFragment audioPlayerDialog = AudioPlayerDialogFragment.newInstanceWith(url);
			audioPlayerDialog.show(getSupportFragmentManager(),
					"audiorecorddialog");
		}
	}

	// tasks

	/**
	 * RequestFeedbackMessagesTask class
	 */
	private class RequestFeedbackMessagesTask
			extends
				AsyncTask<Boolean, Void, Void> {

		/**
		 * True only when the caller passes true; the reload after a successful send does so.
		 */
		private boolean needToScrollBottom;

		@Override
		protected Void doInBackground(Boolean... params) {
			if (params.length >= 1) {
				needToScrollBottom = params[0];
			}

			DataManager dataManager = DataManager
					.getInstance(HistoryDetailActivity.this);
			try {
				// Writes the activity's shared feedback field from the background thread. On any
				// Throwable the field keeps its previous value, which may be null.
				feedback = dataManager.getFeedback(HistoryDetailActivity.this,
						feedbackID);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips UI work if the activity is closing, such as after redirectToLogin.
			if (!isFinishing()) {
				// Error tracking

				if (feedback != null) {
					errorMessageResId = 0;
					if (feedback.messages != null) {
						MyLog.d(TAG, "nb_message : " + feedback.messages.size());
					} else {
						MyLog.d(TAG, "nb_message : null");
					}
				} else {
					errorMessageResId = R.string.history_detail_load_product_error;
				}

				// UI refresh

				refreshUI();

				// Scroll to bottom
				if (needToScrollBottom) {
					// Posted so the selection runs after the list has processed the new adapter.
					// getCount includes the header, so getCount() - 1 is the last message.
					listView.post(new Runnable() {
						public void run() {
							listView.setSelection(listView.getCount() - 1);
						}
					});
				}

			}
		}
	}

	/**
	 * SendFeedbackMessageTask class
	 */
	private class SendFeedbackMessageTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Written in doInBackground and read in onPostExecute; it stays false when the upload
		 * throws.
		 */
		private boolean success;

		@Override
		protected void onPreExecute() {
			success = false;
			// Kept in a field so onPostExecute can close it.
			progressDialog = ProgressDialog
					.show(HistoryDetailActivity.this,
							getString(R.string.send_title),
							getString(R.string.history_detail_send_dialog_message));
		}

		@Override
		protected Void doInBackground(Void... params) {
			DataManager dataManager = DataManager
					.getInstance(HistoryDetailActivity.this);
			try {

				// Audio mode uploads the shared recording file; otherwise the current text field
				// content is sent.
				if (useAudioMessage) {
					success = dataManager.putAudioFeedbackMessage(
							HistoryDetailActivity.this,
							ApplicationManager.getMessageAudioRecordedFile(),
							feedbackID);
				} else {
					String message = editTextNewMessage.getText().toString();
					
					success = dataManager.putTextFeedbackMessage(
							HistoryDetailActivity.this, message, feedbackID);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Closes the progress dialog before showing any result.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}

			if (success) {
				// In case of success we need to ask update feedback messages
				new RequestFeedbackMessagesTask().execute(true);

				useAudioMessage = false;
				// Clearing the text fires the TextWatcher, which disables the send button.
				editTextNewMessage.setText("");
				editTextNewMessage.clearFocus();

			} else {
				// On failure the typed text and audio mode are kept, so the user can retry.
				UIUtils.createAlertDialog(
						HistoryDetailActivity.this,
						getString(R.string.Error),
						getString(R.string.error_dialog_send_message),
						getString(R.string.OK)).show();
			}
		}
	}
}
