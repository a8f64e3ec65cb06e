/*
 * Lets a signed-in user view and edit their profile (gender, age, job category, zip code) held in
 * the DataManager singleton's User object, then save it. onCreateView binds the views and either
 * draws cached data through refreshUI or first runs StartUpTask to download the profile and job
 * list, which calls refreshUI when done. Choice dialogs and the zip code watcher write straight
 * into that shared User, so saving needs no form reading. SaveProfileTask and StartUpTask share
 * progressDialog, and StartUpTask reports failure through errorMessageId, which refreshUI reads.
 * The options menu shows the terms in a WebView or logs out.
 */
package com.dratatro.jedonnemonavis.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.CommunicationManager;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.object.JobCategory;
import com.dratatro.jedonnemonavis.model.object.User;
import com.dratatro.jedonnemonavis.utils.MyLog;
import com.dratatro.jedonnemonavis.utils.UIUtils;

import java.util.ArrayList;

public class ProfileFragment extends SherlockFragment implements View.OnClickListener {
	public static final String TAG = ProfileFragment.class.getSimpleName();

	// TEXT VIEWS
	private EditText editTextMail;
	private EditText editZipCode;
	private TextView tvErrorMessage;

	// BUTTON VIEWS
	private Button btnSex;
	private Button btnAge;
	private Button btnJob;
	private Button btnSaveProfile;

	/**
	 * Zero means no error; a positive string resource id makes refreshUI hide the form and show
	 * that message. Only StartUpTask sets it, and nothing here resets it to zero.
	 */
	private int errorMessageId;
	/**
	 * Shared by both tasks: each shows it in onPreExecute and cancels and nulls it in
	 * onPostExecute.
	 */
	private ProgressDialog progressDialog;

	private ScrollView scrollViewNormal;

	public static ProfileFragment newInstance() {
		ProfileFragment fragment = new ProfileFragment();

		return fragment;
	}

	public ProfileFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_profile, container, false);

		// TEXT VIEWS
		this.tvErrorMessage = (TextView) view.findViewById(R.id.errormessage);
		this.scrollViewNormal = (ScrollView) view.findViewById(R.id.normalview);
		this.editTextMail = (EditText) view.findViewById(R.id.editTextEmail);
		this.editZipCode = (EditText) view.findViewById(R.id.editTextZipCode);

		// BUTTON VIEWS
		this.btnSex = (Button) view.findViewById(R.id.buttonSex);
		this.btnAge = (Button) view.findViewById(R.id.buttonAge);
		this.btnJob = (Button) view.findViewById(R.id.buttonJob);
		this.btnSaveProfile = (Button) view.findViewById(R.id.buttonSaveProfile);

		this.btnSex.setOnClickListener(this);
		this.btnAge.setOnClickListener(this);
		this.btnJob.setOnClickListener(this);
		this.btnSaveProfile.setOnClickListener(this);

		// The email is shown read-only; refreshUI fills it from user.email.
		this.editTextMail.setEnabled(false);

		// Each edit is copied into the profile's zipcode at once, so the save task sends whatever
		// is currently typed.
		this.editZipCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					// If the text cannot be parsed as an int, the stored zipcode keeps its
					// previous value rather than being cleared.
					try {
						if (DataManager.getInstance(ProfileFragment.this.getActivity()).getUserProfile() != null) {
							DataManager.getInstance(ProfileFragment.this.getActivity()).getUserProfile().zipcode = Integer
									.parseInt(s + "");
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else {
					// An empty field stores 0, which refreshUI treats as no zip code.
					if (DataManager.getInstance(ProfileFragment.this.getActivity()).getUserProfile() != null) {
						DataManager.getInstance(ProfileFragment.this.getActivity()).getUserProfile().zipcode = 0;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		// Downloads first when the profile or job list is missing or the user is not authenticated
		// and validated; otherwise the cached data is drawn directly.
		if (DataManager.getInstance(getActivity()).getUserProfile() == null || DataManager.getInstance(getActivity()).getListJob() == null
				|| !DataManager.getInstance(getActivity()).userIsAuthenticatedAndValidated()) {
			new StartUpTask().execute();
		} else {
			this.refreshUI();
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// on dit gentillement à la fenêtre principale que l'on veut contrôler le menu
		// contextuel dans notre fragment
		this.setHasOptionsMenu(true);
	}

	private void refreshUI() {
		// On a startup error only the message is visible and the form is hidden.
		if (this.errorMessageId > 0) {
			this.tvErrorMessage.setVisibility(View.VISIBLE);
			this.tvErrorMessage.setText(errorMessageId);
			this.scrollViewNormal.setVisibility(View.INVISIBLE);
		} else {
			this.tvErrorMessage.setVisibility(View.INVISIBLE);
			this.tvErrorMessage.setText("");
			this.scrollViewNormal.setVisibility(View.VISIBLE);

			DataManager dataManager = DataManager.getInstance(getActivity());

			User user = dataManager.getUserProfile();

			if (user != null) {
				// SEXE
				btnSex.setText(user.gender);
				// AGE
				btnAge.setText(user.getAgeAsString());
				// JOB
				if (dataManager.getListJob() != null) {
					this.btnJob.setEnabled(true);

					// An id that matches no downloaded job leaves the button label empty.
					JobCategory job = dataManager.getJobById(user.socioprofcat);
					if (job != null) {
						this.btnJob.setText(job.name);
					} else {
						this.btnJob.setText("");
					}
				} else {
					// Without a job list the job picker is disabled, since onClick would have no
					// choices to offer.
					this.btnJob.setEnabled(false);
				}

				// MAIL, ZIPCODE
				if (!this.editTextMail.getText().toString().equals(user.email)) {
					this.editTextMail.setText(user.email);
				}

				if (!this.editZipCode.getText().toString().equals(user.zipcode + "")) {
					// A zipcode of 0 is never written out, so the field is left as it is when no
					// zip code is stored.
					if (user.zipcode > 0) {
						this.editZipCode.setText(user.zipcode + "");
					}
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.ab_profile_edit, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.ab_menu_see_cgu:
			WebView wv = new WebView(getActivity());
			wv.loadUrl("http://terms.example/static/apps/cgu.html");
			// Links clicked inside the terms page load in this same WebView; returning true marks
			// the load as handled here.
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});

			AlertDialog dialogCGU = new AlertDialog.Builder(getActivity()).setTitle(R.string.cgu_title)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							dialog.cancel();
						}
					}).setView(wv).create();

			dialogCGU.show();

			break;
		case R.id.ab_menu_logout:
			DataManager.getInstance(getActivity()).logout(getActivity());
			((TabsMainActivity) getActivity()).actionUserLogout();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Click listeners for custom views
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSex:
			MyLog.d(TAG, "btn 'sex' pressed.");

			String[] items = new String[] { getString(R.string.profile_edit_dialog_sex_choice_man),
					getString(R.string.profile_edit_dialog_sex_choice_woman) };

			AlertDialog dialogSex = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.profile_edit_dialog_sex_title)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Index 0 stores "M" and index 1 stores "F", matching the order of
							// items; refreshUI then shows that code on the button.
							switch (which) {
							case 0: // Man
								DataManager.getInstance(getActivity()).getUserProfile().gender = "M";
								break;
							case 1: // Woman
								DataManager.getInstance(getActivity()).getUserProfile().gender = "F";
								break;
							}
							refreshUI();
						}
					}).create();

			dialogSex.show();

			break;
		case R.id.buttonAge:
			MyLog.d(TAG, "btn 'age' pressed.");

			// Builds 82 choices from 18 to 99; list position p becomes age 18 + p, e.g. 0 gives 18
			// and 81 gives 99.
			String[] ages = new String[82];
			for (int i = 0; i <= 81; i++) {
				ages[i] = "" + (i + 18);
			}

			AlertDialog dialogAge = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.profile_edit_dialog_age_title)
					.setItems(ages, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							User user = DataManager.getInstance(getActivity()).getUserProfile();
							user.setAge(18 + position);
							refreshUI();
						}
					}).create();

			dialogAge.show();

			break;
		case R.id.buttonJob:
			MyLog.d(TAG, "btn 'job' pressed.");

			final ArrayList<JobCategory> jobs = DataManager.getInstance(getActivity()).getListJob();
			if (jobs != null) {
				ArrayList<String> name = new ArrayList<String>();
				// Kept parallel to name so the tapped index maps back to a job id, e.g. tapping
				// the third name stores keys.get(2).
				final ArrayList<Integer> keys = new ArrayList<Integer>();
				for (JobCategory job : jobs) {
					name.add(job.name);
					keys.add(job.id);
				}

				AlertDialog dialogJob = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.profile_edit_dialog_job_title)
						.setItems(name.toArray(new String[0]), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								User user = DataManager.getInstance(getActivity()).getUserProfile();
								user.socioprofcat = keys.get(which);
								refreshUI();
							}
						}).create();

				dialogJob.show();
			}

			break;
		case R.id.buttonSaveProfile:
			MyLog.d(TAG, "btn 'save profile' pressed.");

			String zipcode = editZipCode.getText().toString();
			// Saves when the field is empty or exactly five characters long; e.g. "" and "75001"
			// pass, while "7500" shows the error dialog instead.
			if (!(zipcode.length() > 0) || (zipcode.length() == 5)) {
				new SaveProfileTask().execute();
			} else {
				UIUtils.createAlertDialog(getActivity(), getString(R.string.profile_edit_zipcode_error_dialog_title),
						getString(R.string.profile_edit_zipcode_error_dialog_message), getString(R.string.OK)).show();
			}

			break;
		}
	}

	private class SaveProfileTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute to choose the success or error
		 * dialog.
		 */
		boolean result;

		@Override
		protected void onPreExecute() {
			// DIALOG TITLE + MESSAGE
			progressDialog = ProgressDialog.show(getActivity(), getString(R.string.profile_edit_save_dialog_title),
					getString(R.string.profile_edit_save_dialog_message));

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DataManager dataManager = DataManager.getInstance(getActivity());

			// SAVE PROFILE
			this.result = false;
			try {
				// A WebserviceException is only printed, leaving result false so the error dialog
				// is shown.
				this.result = dataManager.saveUserProfile(getActivity());
			} catch (CommunicationManager.WebserviceException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// The null check guards against the shared dialog having already been cancelled and
			// cleared by the other task.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}

			if (result) {
				MyLog.d(TAG, "Succeeded in saving the user profile.");

				UIUtils.createAlertDialog(getActivity(), getString(R.string.profile_edit_save_ok_dialog_title),
						getString(R.string.profile_edit_save_ok_dialog_message), getString(R.string.OK)).show();
			} else {
				MyLog.d(TAG, "Failed to save the user profile.");

				UIUtils.createAlertDialog(getActivity(), getString(R.string.Error),
						getString(R.string.profile_edit_save_error_dialog_message), getString(R.string.OK)).show();

			}
		}
	}

	private class StartUpTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Stays false if the profile call throws, so a non-401 failure falls through to the
		 * download error.
		 */
		boolean result = false;

		@Override
		protected void onPreExecute() {

			progressDialog = ProgressDialog.show(getActivity(), getString(R.string.profile_edit_dialog_title),
					getString(R.string.profile_edit_dialog_message));

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			DataManager dataManager = DataManager.getInstance(getActivity());

			// USER PROFILE
			try {
				this.result = dataManager.retrieveUserProfile(getActivity(), false);
			} catch (CommunicationManager.WebserviceException e) {
				e.printStackTrace();

				// User is not logged in anymore...
				if (e.statusCode == 401) {
					errorMessageId = R.string.profile_edit_error_user_not_validated_message;
					return null;
				}
			}

			// Everything's ok
			if (this.result == true) {
				// JOB LIST
				MyLog.d(TAG, "Retrieve user profile OK.");

				try {
					this.result = dataManager.retrieveJobCategory(getActivity());
				} catch (CommunicationManager.WebserviceException e) {
					e.printStackTrace();
				}

				if (this.result == true) {
					MyLog.d(TAG, "Retrieve job category list OK.");
				} else {
					MyLog.d(TAG, "Retrieve job category list FAIL.");
				}

				// Here result holds the job list outcome, since the profile step already
				// succeeded.
				if (this.result == false) {
					MyLog.d(TAG,
							"Fail to retrieve all compulsory user informations, job list informations.");
					errorMessageId = R.string.profile_edit_error_download_message;
				}
			} else {
				MyLog.d(TAG, "Retrieve user profile FAIL.");
				errorMessageId = R.string.profile_edit_error_download_message;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}

			// Runs on the UI thread after the background step, so refreshUI sees the
			// errorMessageId set there and shows either the message or the downloaded profile.
			refreshUI();
		}
	}
}
