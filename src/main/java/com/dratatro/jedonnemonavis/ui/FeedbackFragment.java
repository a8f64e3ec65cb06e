/*
 * Walks the user through a feedback form for one product and uploads the result. Step one picks a
 * sentiment (up, down or idea), step two adds either typed text or a recorded audio clip, and step
 * three optionally attaches a camera photo. loadData starts a background task that fetches the
 * product, and SendFeedbackTask attaches the last location fix before posting through DataManager.
 * Click handlers, dialog callbacks and both tasks share the step counter, the three choice fields
 * and feedbackToSend, and refreshUI and the updateStepNdisplay methods redraw the views from that
 * state. The instance is retained, so this state outlives views rebuilt in onCreateView.
 */
package com.dratatro.jedonnemonavis.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dratatro.jedonnemonavis.ApplicationManager;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.PrefsManager;
import com.dratatro.jedonnemonavis.model.object.Feedback;
import com.dratatro.jedonnemonavis.model.object.Product;
import com.dratatro.jedonnemonavis.utils.ImageLoader;
import com.dratatro.jedonnemonavis.utils.MyLog;
import com.dratatro.jedonnemonavis.utils.UIUtils;

/**
 * Listens for its own button clicks, for the audio recorder dialog's result, and for location
 * fixes from the LocationManager.
 */
public class FeedbackFragment extends SherlockFragment implements View.OnClickListener,
		AudioRecorderDialogFragment.AudioRecorderDialogListener, LocationListener {
	public static final String TAG = FeedbackFragment.class.getSimpleName();
	public static final String BUNDLE_PRODUCT_ID = "BUNDLE_PRODUCT_ID";
	
	/**
	 * Passed to the audio recorder dialog as the target request code so it can report back to this
	 * fragment.
	 */
	public static final int REQUEST_CODE_AUDIO_RECORDER = 9;

	/**
	 * Request code for the camera intent, matched again in onActivityResult.
	 */
	public final static int INTENT_ACTION_CODE_PICTURE = 1;

	/**
	 * Step counter values: 0 means nothing chosen, 1 means a sentiment was chosen, 2 means a text
	 * or audio message was given (save becomes enabled), and 3 means a photo was attached. Only
	 * loadData sets it back to 0; the click and result handlers only move it forward.
	 */
	private final static int USER_STEP_0 = 0;
	private final static int USER_STEP_1 = 1;
	private final static int USER_STEP_2 = 2;
	private final static int USER_STEP_3 = 3;

	/**
	 * Button codes stored in the userStepNChoice fields, where 0 means no selection. Codes 1 to 3
	 * belong to step one, 4 and 5 to step two, and 6 to step three.
	 */
	private final static int BTN_UP = 1;
	private final static int BTN_DOWN = 2;
	private final static int BTN_IDEA = 3;
	private final static int BTN_MIC = 4;
	private final static int BTN_TEXT = 5;
	private final static int BTN_PHOTO = 6;

	/**
	 * Drawable alpha on the 0 to 255 scale, used for dimmed icons; 100 gives about 39% opacity
	 * (100 / 255).
	 */
	private static int alphaToMask = 100;

	/**
	 * A value of 0 or below shows the no-product layout. loadData compares a new id against this
	 * field to skip redundant reloads.
	 */
	private int currentProductID;
	private int userStep1Choice;
	private int userStep2Choice;
	private int userStep3Choice;
	private int currentUserStep;
	private LocationManager _locationManager;
	private Location _lastLocation;
	/**
	 * Collects the user's choices for the upload. loadData replaces it with a new Feedback
	 * whenever the product id changes.
	 */
	Feedback feedbackToSend;
	private Product product;
	/**
	 * String resource shown while product is null. 0 means none is set, and refreshUI then falls
	 * back to the load-error text.
	 */
	private int productMessageResId;
	private RequestProductTask requestProductTask;
	private ImageLoader imageLoader;
	private ProgressDialog progressDialog;
	private RelativeLayout layoutNoProduct;
	private LinearLayout layoutNewFeedback;
	private ScrollView scrollViewFeedback;
	private RelativeLayout layoutStep2;
	private RelativeLayout layoutStep3;
	private TextView tvProductMessage;
	private RelativeLayout layoutProduct;
	private ImageView imageProduct;
	private TextView tvProductManufacturer;
	private TextView tvProductCategory;
	private TextView tvProductSubject;
	private TextView tvStep2;
	private TextView tvStep3;
	private ImageView imageViewCheck1;
	private ImageView imageViewCheck2;
	private ImageView imageViewCheck3;
	private ImageButton imageBtnUp;
	private ImageButton imageBtnDown;
	private ImageButton imageBtnIdea;
	private ImageButton imageBtnMic;
	private ImageButton imageBtnText;
	private ImageButton imageBtnPhoto;
	/**
	 * Guards every view access, because loadData is first called from onCreate before onCreateView
	 * has inflated anything.
	 */
	private boolean viewLoaded;
	private Button btnSave;
	private Button btnNew;
	private String _provider;

	public static FeedbackFragment newInstance(int productId) {
		FeedbackFragment fragment = new FeedbackFragment();
		Bundle arguments = new Bundle();
		arguments.putInt(BUNDLE_PRODUCT_ID, productId);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained fragment is not destroyed on configuration changes, so running tasks, the
		// choices and feedbackToSend survive while only the views are recreated.
		setRetainInstance(true);
		
		// Keeps loadData's refreshUI from touching views that do not exist yet.
		viewLoaded = false;
		imageLoader = ApplicationManager
				.getImageLoader(getActivity());
		Bundle bundles = getArguments();
		if (bundles != null) {
			// getInt returns 0 when the key is absent, and loadData(0) then leaves the no-product
			// layout showing.
			int productId = bundles.getInt(BUNDLE_PRODUCT_ID);
			MyLog.d(TAG, "onCreate with product_id="+productId);
			loadData(productId);
		} else {
			MyLog.d(TAG, "onCreate with no product_id");
		}
		_locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Only prompts the user; onResume still asks for the best enabled provider, which need not
		// be GPS.
		if (!_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AskGPSDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), "GPSDialog");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if ( _locationManager!=null) {
			// Stops location updates while the fragment is not visible; onResume asks again.
			_locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Medium accuracy with enabledOnly set to true lets any enabled provider that meets the
		// criterion qualify, not only GPS.
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_MEDIUM);
		_provider = _locationManager.getBestProvider(crit, true);
		if (_provider==null) {
			MyLog.e(TAG,"No GPS provider found !");
		}else {
			// A cached fix is used immediately through onLocationChanged. Otherwise updates are
			// requested at a 1000 ms minimum interval and a 10 m minimum distance until the first
			// fix arrives.
			Location location = _locationManager.getLastKnownLocation(_provider);
			if ( location != null) {				
				MyLog.d(TAG, location.toString());				
				onLocationChanged(location);
			} else {
				_locationManager.requestLocationUpdates(_provider, 1000, 10, this);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_feedback,
				container, false);
		layoutNoProduct = (RelativeLayout) view
				.findViewById(R.id.layoutNoProduct);
		layoutNewFeedback = (LinearLayout) view
				.findViewById(R.id.layoutNewFeedback);
		scrollViewFeedback = (ScrollView) view
				.findViewById(R.id.scrollViewFeedback);
		layoutStep2 = (RelativeLayout) view.findViewById(R.id.layoutStep2);
		layoutStep3 = (RelativeLayout) view.findViewById(R.id.layoutStep3);
		tvProductMessage = (TextView) view
				.findViewById(R.id.textViewFeedbackProductMessage);
		layoutProduct = (RelativeLayout) view
				.findViewById(R.id.layoutProductInformation);
		imageProduct = (ImageView) view
				.findViewById(R.id.imageViewFeedbackProduct);
		tvProductManufacturer = (TextView) view
				.findViewById(R.id.textViewFeedbackManufacturerValue);
		tvProductCategory = (TextView) view
				.findViewById(R.id.textViewFeedbackCategoryValue);
		tvProductSubject = (TextView) view
				.findViewById(R.id.textViewFeedbackSubjectValue);
		tvStep2 = (TextView) view
				.findViewById(R.id.textViewStep2);
		tvStep3 = (TextView) view
				.findViewById(R.id.textViewStep3);
		imageViewCheck1 = (ImageView) view
				.findViewById(R.id.imageViewFeedBackContentCheck1);
		imageViewCheck2 = (ImageView) view
				.findViewById(R.id.imageViewFeedBackContentCheck2);
		imageViewCheck3 = (ImageView) view
				.findViewById(R.id.imageViewFeedBackContentCheck3);
		imageBtnUp = (ImageButton) view.findViewById(R.id.btn_fb_up);
		imageBtnDown = (ImageButton) view.findViewById(R.id.btn_fb_down);
		imageBtnIdea = (ImageButton) view.findViewById(R.id.btn_fb_idea);
		imageBtnMic = (ImageButton) view.findViewById(R.id.btn_fb_mic);
		imageBtnText = (ImageButton) view.findViewById(R.id.btn_fb_text);
		imageBtnPhoto = (ImageButton) view.findViewById(R.id.btn_fb_photo);
		btnSave = (Button) view.findViewById(R.id.btn_fb_save);
		btnNew = (Button) view.findViewById(R.id.btn_fb_new);
		imageBtnUp.setOnClickListener(this);
		imageBtnDown.setOnClickListener(this);
		imageBtnIdea.setOnClickListener(this);
		imageBtnMic.setOnClickListener(this);
		imageBtnText.setOnClickListener(this);
		imageBtnPhoto.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnNew.setOnClickListener(this);
		// Set before refreshUI, which does nothing while this flag is false.
		viewLoaded = true;
		// Redraws from the retained fields, so a view rebuilt after rotation shows the choices
		// already made.
		refreshUI();
		return view;
	}

	/**
	 * Draws two independent parts: the form, which depends on the product id and step, and the
	 * product header, which depends on whether the product has loaded.
	 */
	private void refreshUI() {
		if (viewLoaded) {
			if (currentProductID <= 0) {
				layoutNoProduct.setVisibility(View.VISIBLE);
				layoutNewFeedback.setVisibility(View.GONE);
			} else {
				layoutNoProduct.setVisibility(View.GONE);
				layoutNewFeedback.setVisibility(View.VISIBLE);
				updateStep1display(userStep1Choice);
				updateStep2display(userStep2Choice);
				updateStep3display(userStep3Choice);
				// Save is enabled at step 2 or 3, once a message exists.
				if (currentUserStep >= USER_STEP_2) {
					btnSave.setEnabled(true);
				} else {
					btnSave.setEnabled(false);
				}
			}
			if (product != null) {
				tvProductMessage.setVisibility(View.INVISIBLE);
				layoutProduct.setVisibility(View.VISIBLE);
				tvProductManufacturer.setText(product.brand);
				tvProductCategory.setText(product.description);
				tvProductSubject.setText(product.name);
				imageLoader.DisplayImage(product.imageURL, imageProduct);
			} else {
				tvProductMessage.setVisibility(View.VISIBLE);
				layoutProduct.setVisibility(View.INVISIBLE);
				// While loading, the field holds feedback_load_product; after a failed load, it
				// holds the error string. After a successful load it is 0, but product is then
				// non-null, so this branch is not reached.
				if (productMessageResId > 0) {
					tvProductMessage.setText(productMessageResId);
				} else {
					tvProductMessage
							.setText(R.string.feedback_load_product_error);
				}
			}
		}
	}

	/**
	 * Calling with the current id does nothing. A different id clears all choices, starts a fresh
	 * Feedback, cancels any product request still running, and starts a new one for a positive id.
	 */
	public void loadData(int productid) {
		if (currentProductID != productid) {
			currentProductID = productid;
			userStep1Choice = 0;
			userStep2Choice = 0;
			userStep3Choice = 0;
			currentUserStep = USER_STEP_0;
			feedbackToSend = new Feedback();
			product = null;
			if ((requestProductTask != null)
					&& (!requestProductTask.getStatus().equals(
							AsyncTask.Status.FINISHED))) {
				// cancel(true) interrupts the old task. That task checks isCancelled before
				// writing product, so it cannot overwrite the new task's result.
				requestProductTask.cancel(true);
			}

			if (currentProductID > 0) {
				productMessageResId = R.string.feedback_load_product;
				requestProductTask = new RequestProductTask();
				requestProductTask.execute();
			} else {
				if (viewLoaded) {
					// With no product to show, the form resets to the top.
					scrollViewFeedback.scrollTo(0, 0);
				}
			}
			// Shows the loading message or the no-product layout at once, before the task
			// finishes.
			refreshUI();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fb_new:
			((TabsMainActivity) getActivity()).actionStartScan();
			break;
		case R.id.btn_fb_up:
			// The first sentiment tap moves the step from 0 to 1 and enables the step-two buttons,
			// with no choice selected (0). Later taps only change which sentiment is highlighted
			// and stored.
			if (currentUserStep == USER_STEP_0) {
				currentUserStep++;
				updateStep2display(0);
			}
			// Scrolls so the step-two controls come into view.
			scrollViewFeedback.scrollTo(0, layoutStep2.getBottom());
			updateStep1display(BTN_UP);
			feedbackToSend.commentType = Feedback.COMMENT_TYPE_GOOD;
			break;

		case R.id.btn_fb_down:
			if (currentUserStep == USER_STEP_0) {
				currentUserStep++;
				updateStep2display(0);
			}
			scrollViewFeedback.scrollTo(0, layoutStep2.getBottom());
			updateStep1display(BTN_DOWN);
			feedbackToSend.commentType = Feedback.COMMENT_TYPE_BAD;
			break;

		case R.id.btn_fb_idea:
			if (currentUserStep == USER_STEP_0) {
				currentUserStep++;
				updateStep2display(0);
			}
			scrollViewFeedback.scrollTo(0, layoutStep2.getBottom());
			updateStep1display(BTN_IDEA);		
			feedbackToSend.commentType = Feedback.COMMENT_TYPE_IDEA;
			break;

		case R.id.btn_fb_mic:
			// The recorder writes to the file path obtained from ApplicationManager. Because this
			// fragment is the target, the outcome arrives in onAudioRecordFinishDialog, which
			// reads the same file.
			AudioRecorderDialogFragment audioRecorderFragment = AudioRecorderDialogFragment.newInstance(ApplicationManager.getAudioRecordedFile().getAbsolutePath());
			audioRecorderFragment.setTargetFragment(this, REQUEST_CODE_AUDIO_RECORDER);
		   	audioRecorderFragment.show(getFragmentManager(), "audiorecorddialog");
			break;

		case R.id.btn_fb_text:
			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			AlertDialog alertDialog = new AlertDialog.Builder(
					getActivity())
					.setTitle(
							getString(R.string.feedback_message_text_dialog_title))
					.setMessage(
							getString(R.string.feedback_message_text_dialog_message))
					.setView(input)
					.setPositiveButton(
							getString(R.string.feedback_message_text_dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											input.getApplicationWindowToken(),
											0);
									// Typed text replaces any audio clip, and the audio callback
									// does the reverse, so only one kind of message is kept.
									feedbackToSend.message = input.getText()
											.toString();
									feedbackToSend.soundFileToSend = null;
									// Only step 1 advances to 2. At step 2 or 3 the step stays
									// unchanged, so editing the text again keeps any attached
									// photo.
									if (currentUserStep == USER_STEP_1) {
										currentUserStep++;
										updateStep3display(0);
									}
									scrollViewFeedback.scrollTo(0, layoutStep3
											.getBottom());
									// Runs after the possible step increment, so the text button
									// is drawn as selected rather than in the plain step-1 state.
									updateStep2display(BTN_TEXT);
								}
							})
					.setNegativeButton(getString(R.string.Cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											input.getApplicationWindowToken(),
											0);
								}
							}).create();
			// Opens the soft keyboard as soon as the dialog appears; both buttons hide it again.
			alertDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			alertDialog.show();
			break;

		case R.id.btn_fb_photo:
			// Without an EXTRA_OUTPUT uri, the camera app returns a small bitmap in the "data"
			// extra, which onActivityResult reads.
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(takePictureIntent, INTENT_ACTION_CODE_PICTURE);
			break;

		case R.id.btn_fb_save:
			new SendFeedbackTask().execute();
			break;
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case INTENT_ACTION_CODE_PICTURE:
			// A cancelled capture leaves the feedback and the step unchanged.
			if(resultCode==Activity.RESULT_OK && data!=null) {
			 	Bundle extras = data.getExtras();
			 	feedbackToSend.imageToSend = (Bitmap) extras.get("data");
				// The first photo moves step 2 to 3. A later photo at step 3 only replaces the
				// bitmap.
				if (currentUserStep == USER_STEP_2) {
					currentUserStep++;
				}
				updateStep3display(BTN_PHOTO);
			}
			break;
		}
	}

	
	/**
	 * Records the step-one choice and redraws it. At step 0 all three icons show their default
	 * look at full opacity. At any later step all three are dimmed, and the chosen one is restored
	 * to full opacity; choice 0 leaves all three dimmed.
	 */
	private void updateStep1display(int btnSelectedId) {
		userStep1Choice = btnSelectedId;
		if (currentUserStep == USER_STEP_0) {
			imageViewCheck1.setVisibility(View.INVISIBLE);
			imageBtnUp.setImageResource(R.drawable.ic_fb_up_default);
			imageBtnUp.getDrawable().setAlpha(255);
			imageBtnDown.setImageResource(R.drawable.ic_fb_down_default);
			imageBtnDown.getDrawable().setAlpha(255);
			imageBtnIdea.setImageResource(R.drawable.ic_fb_idea_default);
			imageBtnIdea.getDrawable().setAlpha(255);
		} else {
			imageViewCheck1.setVisibility(View.VISIBLE);
			imageBtnUp.setImageResource(R.drawable.ic_fb_up_not_selected);
			imageBtnUp.getDrawable().setAlpha(alphaToMask);
			imageBtnDown.setImageResource(R.drawable.ic_fb_down_not_selected);
			imageBtnDown.getDrawable().setAlpha(alphaToMask);
			imageBtnIdea.setImageResource(R.drawable.ic_fb_idea_not_selected);
			imageBtnIdea.getDrawable().setAlpha(alphaToMask);
			switch (btnSelectedId) {
			case BTN_UP:
				imageBtnUp.setImageResource(R.drawable.ic_fb_up_selected);
				imageBtnUp.getDrawable().setAlpha(255);
				break;
			case BTN_DOWN:
				imageBtnDown.setImageResource(R.drawable.ic_fb_down_selected);
				imageBtnDown.getDrawable().setAlpha(255);
				break;
			case BTN_IDEA:
				imageBtnIdea.setImageResource(R.drawable.ic_fb_idea_selected);
				imageBtnIdea.getDrawable().setAlpha(255);
				break;
			}
		}
	}

	/**
	 * Records the step-two choice and draws one of three states: at step 0 the buttons are
	 * disabled and dimmed, at step 1 they are enabled at full opacity, and at step 2 or above the
	 * chosen mode is highlighted against the dimmed other one.
	 */
	private void updateStep2display(int btnSelectedId) {
		userStep2Choice = btnSelectedId;
		if (currentUserStep == USER_STEP_0) {
			// disable button mic & text
			imageViewCheck2.setVisibility(View.INVISIBLE);
			imageBtnMic.setImageResource(R.drawable.ic_fb_mic_not_selected);
			imageBtnMic.getDrawable().setAlpha(alphaToMask);
			imageBtnMic.setEnabled(false);
			imageBtnText.setImageResource(R.drawable.ic_fb_text_not_selected);
			imageBtnText.getDrawable().setAlpha(alphaToMask);
			imageBtnText.setEnabled(false);
			UIUtils.setTextViewAlpha(tvStep2, alphaToMask);
		} else if (currentUserStep == USER_STEP_1) {
			// unselect previous button, enable new ones
			imageViewCheck2.setVisibility(View.INVISIBLE);
			imageBtnMic.setImageResource(R.drawable.ic_fb_mic_default);
			imageBtnMic.setEnabled(true);
			imageBtnMic.getDrawable().setAlpha(255);
			imageBtnText.setImageResource(R.drawable.ic_fb_text_default);
			imageBtnText.setEnabled(true);
			imageBtnText.getDrawable().setAlpha(255);
			UIUtils.setTextViewAlpha(tvStep2, 255);
		} else {
			// set value on selected button
			imageViewCheck2.setVisibility(View.VISIBLE);
			imageBtnMic.setImageResource(R.drawable.ic_fb_mic_not_selected);
			imageBtnMic.setEnabled(true);
			imageBtnMic.getDrawable().setAlpha(alphaToMask);
			imageBtnText.setImageResource(R.drawable.ic_fb_text_not_selected);
			imageBtnText.setEnabled(true);
			imageBtnText.getDrawable().setAlpha(alphaToMask);
			UIUtils.setTextViewAlpha(tvStep2, 255);
			switch (btnSelectedId) {
			case BTN_MIC:
				imageBtnMic.setImageResource(R.drawable.ic_fb_mic_selected);
				imageBtnMic.getDrawable().setAlpha(255);
				break;
			case BTN_TEXT:
				imageBtnText.setImageResource(R.drawable.ic_fb_text_selected);
				imageBtnText.getDrawable().setAlpha(255);
				break;
			}
			// Matches refreshUI, which also enables save from step 2 on.
			btnSave.setEnabled(true);
		}
	}

	/**
	 * Records the step-three choice and redraws it. Below step 2 the photo button is disabled, at
	 * step 2 it is enabled, and at step 3 the check mark shows and the icon reflects whether a
	 * photo was chosen.
	 */
	private void updateStep3display(int btnSelectedId) {
		userStep3Choice = btnSelectedId;
		if (currentUserStep < USER_STEP_2) {
			// disable button
			imageViewCheck3.setVisibility(View.INVISIBLE);
			imageBtnPhoto.setImageResource(R.drawable.ic_fb_photo_not_selected);
			imageBtnPhoto.getDrawable().setAlpha(alphaToMask);
			imageBtnPhoto.setEnabled(false);
			UIUtils.setTextViewAlpha(tvStep3, alphaToMask);
		} else if (currentUserStep == USER_STEP_2) {
			// enable button
			imageViewCheck3.setVisibility(View.INVISIBLE);
			imageBtnPhoto.setImageResource(R.drawable.ic_fb_photo_default);
			imageBtnPhoto.setEnabled(true);
			imageBtnPhoto.getDrawable().setAlpha(255);
			UIUtils.setTextViewAlpha(tvStep3, 255);
		} else {
			imageViewCheck3.setVisibility(View.VISIBLE);
			imageBtnPhoto.setEnabled(true);
			imageBtnPhoto.getDrawable().setAlpha(alphaToMask);
			UIUtils.setTextViewAlpha(tvStep3, 255);
			if (btnSelectedId == BTN_PHOTO) {
				imageBtnPhoto
						.setImageResource(R.drawable.ic_fb_photo_selected);
			}
			else {
				imageBtnPhoto.setImageResource(R.drawable.ic_fb_photo_not_selected);
			}
		}
	}

	@Override
	public void onAudioRecordFinishDialog(boolean isRecorded) {
		MyLog.d(TAG, "Audio is recorded: " + (isRecorded?"yes":"no") );
		if (isRecorded) {
			feedbackToSend.message = null;
			feedbackToSend.soundFileToSend = ApplicationManager.getAudioRecordedFile();					
			// Same step 1 to step 2 move as the text dialog.
			if (currentUserStep == USER_STEP_1) {
				currentUserStep++;
				updateStep3display(0);
			}
			scrollViewFeedback.scrollTo(0, layoutStep3.getBottom());
			updateStep2display(BTN_MIC);
		}		
	}
	
	@Override
	public void onLocationChanged(Location location) {
		MyLog.d(TAG, location.toString());
		// Keeps only the newest fix for SendFeedbackTask and stops updates after the first one, so
		// each resume gathers at most one fix from requested updates.
		_lastLocation = location;
        _locationManager.removeUpdates(this);	
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Fetches the product for currentProductID. The id is read when the task runs, not when it is
	 * created.
	 */
	private class RequestProductTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				if (currentProductID <= 0) {
					product = null;
				} else {
					Product loaded = DataManager.getInstance(getActivity())
							.getProduct(getActivity(), currentProductID);
					// A task cancelled for a newer product id leaves the field to the new task.
					if (!isCancelled()) {
						product = loaded;
					}
					MyLog.d(TAG, "product retrieved.");
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			// On success the message is cleared and the loaded product is attached. On failure a
			// placeholder Product carrying only the id, as a string, is attached, so the feedback
			// can still be sent.
			if (product != null) {
				productMessageResId = 0;
				feedbackToSend.product = product;
			} else {
				productMessageResId = R.string.feedback_load_product_error;
				feedbackToSend.product = new Product();
				feedbackToSend.product.id = Integer.toString(currentProductID);
			}
			refreshUI();
		}
	}

	/**
	 * Uploads feedbackToSend while a progress dialog is shown, then reports the new feedback id to
	 * the activity or shows an error.
	 */
	private class SendFeedbackTask extends AsyncTask<Void, Void, Void> {
		Feedback feedbackResponse;

		@Override
		protected void onPreExecute()
		{
			// Uses 0, 0 as the coordinates when no fix has arrived yet.
			Location locationToSend = _lastLocation;
			if ( locationToSend != null ) {
				feedbackToSend.latitude = locationToSend.getLatitude();
				feedbackToSend.longitude = locationToSend.getLongitude();
			} else {
				feedbackToSend.latitude = 0;
				feedbackToSend.longitude = 0;
			}
			// Kept in a field so onPostExecute can close it.
			progressDialog = ProgressDialog.show(getActivity(),
					getString(R.string.send_title),
					getString(R.string.feedback_save_dialog_message));
		}

		@Override
		protected Void doInBackground(Void... unused) {
			DataManager dataManager = DataManager.getInstance(getActivity());
			try {
				// The GUID is read before and after putFeedback, so a GUID that appears during
				// this call can be told apart from one that already existed.
				boolean previousGUIDWasNull = (PrefsManager.getInstance().getUserGUID(getActivity())==null);
				feedbackResponse = dataManager.putFeedback(
						getActivity(), feedbackToSend);
				String theGUID = PrefsManager.getInstance().getUserGUID(getActivity());
				// register for push once the first feedback has given the user a GUID
				if (theGUID!=null && previousGUIDWasNull) {
					((TabsMainActivity)getActivity()).registerPush();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			// A non-null response means success, and its id goes to the activity. Otherwise the
			// form state stays as it is, so tapping save again resends the same feedback.
			if (feedbackResponse != null) {
				MyLog.d(TAG,
						"Succeed to upload the feedback, feedback id = "
								+ feedbackResponse.id);
				((TabsMainActivity) getActivity())
						.actionFeedbackSended(feedbackResponse.id);
			} else {
				MyLog.d(TAG, "Fail to upload the feedback.");
				AlertDialog errorDialog = UIUtils.createAlertDialog(
						getActivity(),
						getString(R.string.Error),
						getString(R.string.error_dialog_send_message),
						getString(R.string.OK));
				errorDialog.show();
			}
		}
	}
}
