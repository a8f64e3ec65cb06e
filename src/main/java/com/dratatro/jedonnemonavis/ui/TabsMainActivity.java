/*
 * Runs the app's four-page main screen: a TabHost whose tabs carry only indicator views, and a
 * ViewPager whose adapter supplies the real fragments, kept in step by onTabChanged and the
 * pager's page listener. onCreate reads an "ifbn" deep link to store a user GUID, pick a tab or
 * open feedback for a product; if no cookie was ever set, no GUID is stored and the network is up,
 * it opens a web page and finishes instead. Push events arrive through two broadcast receivers,
 * registered in onResume and removed in onPause, or as launch-intent extras read by checkMessage;
 * a pushed message opens the history detail for its feedback id. Fragments and child activities
 * drive navigation through the public action methods, and onActivityResult turns a scan into
 * feedback for a product or an offer to open the scanned link.
 */
package com.dratatro.jedonnemonavis.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.CommunicationManager;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.PrefsManager;
import com.dratatro.jedonnemonavis.utils.MyLog;
import com.dratatro.jedonnemonavis.utils.Utils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TabsMainActivity extends SherlockFragmentActivity implements
		TabHost.OnTabChangeListener {

	private static final String TAG = TabsMainActivity.class.getSimpleName();
	/**
	 * Tab tags; setupTabs adds them in this order, so feedback, history, scan and profile are tab
	 * and pager positions 0 to 3, the indices used throughout this class.
	 */
	public static final String TAB_FEEDBACK = "feedback";
	public static final String TAB_HISTORY = "history";
	public static final String TAB_SCAN = "scan";
	public static final String TAB_PROFILE = "profile";
	/**
	 * Request codes for child activities, matched in onActivityResult; RESULT_CODE_SHOW_LOGIN is
	 * the result code that makes the history detail switch to tab 3.
	 */
	public static final int REQUEST_CODE_PASSWORD_FORGOTTEN = 9;
	public static final int REQUEST_CODE_NEW_ACCOUNT = 10;
	public static final int REQUEST_CODE_HISTORY_DETAIL = 11;
	public static final int RESULT_CODE_SHOW_LOGIN = 20;

	TabsAdapter mTabsAdapter;

	ViewPager mViewPager;
	TabHost mTabHost;
	DataManager dataManager;

	/**
	 * Product id handed to a FeedbackFragment when the adapter first creates it; later changes
	 * reach an existing fragment through setNewFeedbackProductID, and actionFeedbackSended resets
	 * it to 0.
	 */
	private int newFeedbackProductID = 0;
	/**
	 * Count view of the history tab only, captured in newTab; it stays null until setupTabs has
	 * run, so setAppBadge needs the tabs built.
	 */
	TextView m_BageCountTextView;
	PushManager m_pushManager;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Decides whether registerReceivers registers mReceiver; unregisterReceivers ignores the error
	 * if it was never registered.
	 */
	boolean broadcastPush = true;

	/**
	 * Registration broadcasts are routed through checkMessage, so they take the same path as push
	 * extras on an intent.
	 */
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {

		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}
	};

	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {

		@Override
		protected void onMessageReceive(Intent intent) {

			// This extra contains the JSON payload of the push notification.

			doOnMessageReceive(intent.getExtras().getString("pw_data_json_string"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		dataManager = DataManager.getInstance(this);
		registerReceivers();

		// Only created here; registration with the push service waits for registerPush, which
		// needs a GUID or an authenticated user.
		m_pushManager = new PushManager(this, SENDER_ID, null);

		/* Handle custom intent */
		String paramHost = null;
		String paramGuid = null;
		String paramIdStr = null;
		int paramId = 0;

		// A deep link uses the host to pick an action (scan, historic, newFeedback) and the query
		// for guid and product; host "newFeedback" with product "42" gives paramId 42, acted on
		// after the tabs are built.
		Uri data = getIntent().getData();
		if (data != null) {
			if ("ifbn".equals(data.getScheme())) {

				paramHost = data.getHost();
				paramGuid = data.getQueryParameter("guid");
				paramIdStr = data.getQueryParameter("product");

				MyLog.d(TAG, "==============================");
				MyLog.d(TAG, "INPUT PARAM: host=" + paramHost);
				MyLog.d(TAG, "INPUT PARAM: guid=" + paramGuid);
				MyLog.d(TAG, "INPUT PARAM: product=" + paramIdStr);

				// GUIDs of five characters or fewer are ignored and the cookie flag stays unset.
				if (paramGuid != null && paramGuid.length() > 5) {

					/*
					 * Remember the user GUID and that the cookie has been set.
					 */
					dataManager.setUserGUID(paramGuid, this);
					PrefsManager.getInstance().setCookieSet(this, true);
				}

				if (paramIdStr != null) {
					try {
						// A non-numeric product leaves paramId at 0, so the newFeedback branch
						// below is skipped.
						paramId = Integer.parseInt(paramIdStr);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

			}
		}

		/******************/

		boolean bCookieAlreadySetOnce = PrefsManager.getInstance()
				.getCookieSet(this);

		// All three conditions must hold: a first run with no GUID but no network still reaches
		// the tabs UI. The receivers registered above are removed before finish.
		if (bCookieAlreadySetOnce == false
				&& dataManager.getUserGUID() == null
				&& Utils.isNetworkAvailable(this)) {

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://reviews.example/webapp/appinfo"));
			startActivity(i);
			unregisterReceivers();
			finish();

		} else {

			// Starts background fetches before any view exists; they go through dataManager only,
			// not the UI.
			startUpActions();

			setContentView(R.layout.activity_tabs_main);

			final ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setDisplayUseLogoEnabled(true);
			ab.setDisplayShowTitleEnabled(true);

			mTabsAdapter = new TabsAdapter(getSupportFragmentManager());

			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mTabsAdapter);
			mViewPager
					.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							// Unfortunately when TabHost changes the current
							// tab,
							// it kindly also takes care of putting focus on it
							// when not in touch mode.
							// This hack tries to prevent this from pulling
							// focus out of our ViewPager.
							TabWidget widget = mTabHost.getTabWidget();
							int oldFocusability = widget
									.getDescendantFocusability();
							widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
							mTabHost.setCurrentTab(position);
							widget.setDescendantFocusability(oldFocusability);

						}
					});

			// The page listener above reads mTabHost only when a page changes, which is after this
			// assignment.
			mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			mTabHost.setOnTabChangedListener(this);
			setupTabs();

			// The saved tab is restored before the deep-link host is applied, so a deep link
			// overrides it.
			if (savedInstanceState != null) {
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
			}

			// Indices 2 and 1 are the scan and history positions fixed by setupTabs.
			if ("scan".equals(paramHost)) {
				if (mTabHost.getCurrentTab() != 2) {
					mTabHost.setCurrentTabByTag(TAB_SCAN);
				}
			} else if ("historic".equals(paramHost)) {
				if (mTabHost.getCurrentTab() != 1) {
					mTabHost.setCurrentTabByTag(TAB_HISTORY);
				}
			} else if ("newFeedback".equals(paramHost) && paramId > 0) {
				actionNewFeedbackForProductId(paramId);
			}

			// Push extras on the launching intent are handled only once the tabs exist;
			// checkMessage then strips them.
			checkMessage(getIntent());
			registerPush();
		}
	}

	/********************** Push manager ***************/

	public void registerPush() {
		MyLog.i(TAG, "Register for push");
		// Registration is skipped only when there is neither a stored GUID nor an authenticated
		// user.
		if (DataManager.getInstance(TabsMainActivity.this).getUserGUID() == null
				&& !DataManager.getInstance(TabsMainActivity.this)
						.userIsAuthenticated()) {

			MyLog.w(TAG, "Not registred beacause no GUID!");

		} else {
			m_pushManager.onStartup(this);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The new intent is handled directly; resetIntentValues works on getIntent(), which this
		// method does not replace.
		checkMessage(intent);
	}

	public void registerReceivers() {
		// Both actions are prefixed with the package name, so only broadcasts for this app's
		// actions match.
		IntentFilter intentFilter = new IntentFilter(getPackageName()
				+ ".action.PUSH_MESSAGE_RECEIVE");

		if (broadcastPush) {
			registerReceiver(mReceiver, intentFilter);
		}

		registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName()
				+ "." + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	public void unregisterReceivers() {
		// Unregister receivers on pause
		try {
			// Unregistering a receiver that is not registered throws; the empty catches let this
			// run from onPause and from the early finish in onCreate in any state.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-register receivers on resume
		registerReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister receivers on pause
		unregisterReceivers();
	}

	private void checkMessage(Intent intent) {
		if (null != intent) {
			// Only the first extra found is handled, in this priority: message, register,
			// unregister, register error, unregister error.
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				doOnMessageReceive(intent.getExtras().getString(
						"PUSH_RECEIVE_EVENT"));
			} else if (intent.hasExtra("REGISTER_EVENT")) {
				doOnRegistered(intent.getExtras().getString(
						"REGISTER_EVENT"));
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
				doOnUnregistered(intent.getExtras().getString(
						"UNREGISTER_EVENT"));
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				doOnRegisteredError(intent.getExtras().getString(
						"REGISTER_ERROR_EVENT"));
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				doOnUnregisteredError(intent.getExtras().getString(
						"UNREGISTER_ERROR_EVENT"));
			}

			// Strips the handled extra from the activity's intent so a later pass over getIntent()
			// does not handle it again.
			resetIntentValues();
		}
	}

	public void doOnRegistered(String registrationId) {
		MyLog.i(TAG, "Push registred:" + registrationId);
	}

	public void doOnRegisteredError(String errorId) {
		MyLog.i(TAG, "Push RegisteredError:" + errorId);
	}

	public void doOnUnregistered(String registrationId) {
		MyLog.i(TAG, "Push unregistered:" + registrationId);
	}

	public void doOnUnregisteredError(String errorId) {
		MyLog.i(TAG, "Push unregistered Error:" + errorId);
	}

	public void doOnMessageReceive(String payloadStr) {
		/*
		 * Take action on new message
		 */

		MyLog.i(TAG, "Push New message data:" + payloadStr);
		if (payloadStr != null) {
			try {

				// Expects a JSON object with "title", "onStart" and a string "u" holding a nested
				// object with "type", "feedback_id" and "to"; a missing key throws JSONException,
				// which is logged and nothing else happens.
				JSONObject payload = new JSONObject(payloadStr);
				String userData = (String) payload.get("u");

				JSONObject userdataJson = new JSONObject(userData);
				payload.getBoolean("onStart");
				String message = payload.getString("title");

				String type = userdataJson.getString("type");
				String feedbackId = userdataJson.getString("feedback_id");
				String to = userdataJson.getString("to");

				Log.e(getClass().getSimpleName(), "Newmessage: msg="
						+ message + " type=" + type + " fbId=" + feedbackId
						+ " to=" + to);

				/* Map to History Tab */
				if (mTabHost != null && mTabHost.getCurrentTab() != 1) {
					mTabHost.setCurrentTabByTag(TAB_HISTORY);
				}
				actionShowHistoryDetail(Integer.parseInt(feedbackId));

			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), "Parsing error: "
						+ e.toString());
			}

		}
	}

	private void resetIntentValues() {
		Intent mainAppIntent = getIntent();

		// Removes one extra, in the same order as checkMessage, so the extra that was handled is
		// the one dropped.
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");

		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");

		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");

		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		setIntent(mainAppIntent);
	}

	/********************** Activity lifeCycle Stuff ***************/

	private void startUpActions() {
		// The profile is fetched only for an authenticated user, while job categories are always
		// fetched; each runs on its own thread and a webservice failure is only printed.
		if (dataManager.userIsAuthenticated()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					MyLog.d(TAG, "constructor > Get the user profile...");
					try {
						dataManager.retrieveUserProfile(TabsMainActivity.this,
								false);
					} catch (CommunicationManager.WebserviceException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		// Maj Categories
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyLog.d(TAG, "constructor > Get the list of job category...");
				try {
					dataManager.retrieveJobCategory(TabsMainActivity.this);
				} catch (CommunicationManager.WebserviceException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The tag is read back in onCreate through setCurrentTabByTag.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	/********************** Tab stuff ***************/

	/**
	 * Pager adapter supplying the fragment shown for each tab. The content
	 * part of the tab host only holds dummy views; the ViewPager shows the
	 * actual pages.
	 */
	private class TabsAdapter extends FragmentPagerAdapter {

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Four pages, one per tab added in setupTabs.
			return 4;
		}

		//Return the position of the item (if it has been removed we should return POSITION_NONE)
		@Override  
        public int getItemPosition(Object object) { 
			// Returning POSITION_NONE makes the pager drop a fragment on notifyDataSetChanged.
			// Position 3 keeps its fragment only if its type fits the login state; for example, a
			// ProfileFragment after logout returns POSITION_NONE and is replaced by a
			// LoginFragment.
			boolean isAuthenticated = DataManager
					.getInstance(TabsMainActivity.this).userIsAuthenticated();

			if ((object instanceof FeedbackFragment)) {
				return 0;
			} else if ((object instanceof HistoryFragment)) {
				return 1;
			} else if ((object instanceof ScanFragment)) {
				return 2;
			} else if (isAuthenticated
					&& (object instanceof ProfileFragment)
					|| (!isAuthenticated && (object instanceof LoginFragment))) {
				return 3;
			}

			return POSITION_NONE;
        }  

		@Override
		public Fragment getItem(int position) {
			Fragment frag = null;
			
			String tag = getTabFragmentTag(position);

			// An existing fragment under the pager's tag is reused, so getItem(1) from the action
			// methods returns the live HistoryFragment; if none exists it returns a new,
			// unattached instance.
			frag = getSupportFragmentManager().findFragmentByTag(tag);
			if (frag == null) {
				switch (position) {
				case 0:
					frag = FeedbackFragment
							.newInstance(newFeedbackProductID);
					break;
				case 1:
					frag = HistoryFragment.newInstance();
					break;
				case 2:
					frag = ScanFragment.newInstance();
					break;
				// Login or profile is chosen by the login state at creation time; invalidateTab
				// forces a new choice.
				case 3:
					if (DataManager.getInstance(TabsMainActivity.this)
							.userIsAuthenticated()) {
						frag = ProfileFragment.newInstance();
					} else {
						frag = LoginFragment.newInstance();
					}
					break;
				}
			}

			return frag;
		}

	}

	private TabHost.TabSpec newTab(String aTag, int labelId, int drawable) {

		MyLog.d(TAG, "buildTab(): tag=" + aTag);

		View indicator = getLayoutInflater().inflate(
				R.layout.tab_main_layout, null, false);

		TextView tv = (TextView) indicator.findViewById(R.id.tabText);
		ImageView iv = (ImageView) indicator.findViewById(R.id.tabicon);
		TextView textViewCount = (TextView) indicator
				.findViewById(R.id.textViewCount);

		// Only the history tab keeps its count view, starting hidden; the other tabs hide theirs
		// for good.
		if (labelId == R.string.tab_history) {

			m_BageCountTextView = textViewCount;
			m_BageCountTextView.setVisibility(View.INVISIBLE);

		} else {
			textViewCount.setVisibility(View.INVISIBLE);
		}

		tv.setText(labelId);
		iv.setImageResource(drawable);

		// Each tab's content is an empty zero-size view, since the ViewPager displays the pages.
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(aTag).setIndicator(indicator)
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						View v = new View(mTabHost.getContext());
						v.setMinimumWidth(0);
						v.setMinimumHeight(0);
						return v;
					}
				});
		return tabSpec;

	}

	/* Badge showing the number of messages to read */
	public void setAppBadge(int num) {
		// For example 3 shows "3"; 0 or a negative count hides the badge and leaves its old text.
		m_BageCountTextView.setVisibility(num > 0 ? View.VISIBLE
				: View.INVISIBLE);

		if (num > 0) {
			m_BageCountTextView.setText(String.format("%d", num));
		}
	}

	private void setupTabs() {

		// setup() is required before addTab when the TabHost is found by id, and the order of
		// addTab fixes the positions 0 to 3.
		mTabHost.setup();
		mTabHost.addTab(newTab(TAB_FEEDBACK, R.string.tab_feedback,
				R.drawable.ic_tab_feedback));

		mTabHost.addTab(newTab(TAB_HISTORY, R.string.tab_history,
				R.drawable.ic_tab_history));

		mTabHost.addTab(newTab(TAB_SCAN, R.string.tab_scan,
				R.drawable.ic_tab_scan));

		mTabHost.addTab(newTab(TAB_PROFILE, R.string.tab_profile,
				R.drawable.ic_tab_profile));

	}

	@Override
	public void onTabChanged(String tabId) {

		int position = mTabHost.getCurrentTab();
		// Tab-to-pager direction of the sync; the soft keyboard is also hidden on each tab switch.
		mViewPager.setCurrentItem(position);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mViewPager.getApplicationWindowToken(), 0);
	}

	/**
	 * For position 1 this gives "android:switcher:" + the pager id + ":1", the tag under which the
	 * adapter's fragment is looked up.
	 */
	public static String getTabFragmentTag(int position) {
		// This is something that FragmentPagerAdapter implements in
		// instantiateItem.
		// There's no easy way to call this from the outside, so just duplicate
		// the convention.
		return "android:switcher:" + R.id.pager + ":" + position;
	}

	/********************* Navigation from activities *****************/
	public int getNewFeedbackProductID() {
		return newFeedbackProductID;
	}

	public void setNewFeedbackProductID(int anewFeedbackProductID) {
		this.newFeedbackProductID = anewFeedbackProductID;

		// The stored id covers a fragment created later; an existing one is told to load the new
		// product at once.
		String tag = getTabFragmentTag(0);
		FeedbackFragment frag = (FeedbackFragment) getSupportFragmentManager()
				.findFragmentByTag(tag);

		if (frag != null) {
			frag.loadData(newFeedbackProductID);
		}
	}

	public void actionStartScan() {

		IntentIntegrator integrator = new IntentIntegrator(this);

		/*
		 * Prevent to send barcode result to other apps running on the
		 * device supporting barcode scanning
		 */
		final String PACKAGE_NAME = getApplicationContext().getPackageName();
		// The result returns through onActivityResult under IntentIntegrator.REQUEST_CODE.
		integrator.setSingleTargetApplication(PACKAGE_NAME);
		integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
	}

	public void actionNewFeedbackForProductId(int productId) {

		// Switches to the feedback tab before passing the id, so the fragment is shown when it
		// loads the product.
		if (mTabHost.getCurrentTab() != 0) {
			mTabHost.setCurrentTabByTag(TAB_FEEDBACK);
		}
		setNewFeedbackProductID(productId);

	}

	public void actionFeedbackSended(int feedbackID) {
		// Clearing the id stops a later-created feedback fragment from reopening the sent product.
		setNewFeedbackProductID(0);
		mTabHost.setCurrentTab(1);

		HistoryFragment frag = (HistoryFragment) mTabsAdapter.getItem(1);
		frag.reloadData();
		actionShowHistoryDetail(feedbackID);
	}

	public void actionShowHistoryDetail(int feedbackID) {
		Intent intent = new Intent(this, HistoryDetailActivity.class);
		intent.putExtra("EXTRA_FEEDBACK_ID", feedbackID);
		// The detail can return RESULT_CODE_SHOW_LOGIN, which onActivityResult turns into a switch
		// to tab 3.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_CODE_HISTORY_DETAIL);
	}

	public void actionShowCreateAccount() {
		Intent intent = new Intent(this, CreateAccountActivity.class);
		startActivityForResult(intent, REQUEST_CODE_NEW_ACCOUNT);
	}

	public void actionShowPasswordAccountForgotten() {
		Intent intent = new Intent(this, PasswordForgottenActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PASSWORD_FORGOTTEN);
	}

	public void actionUserSucceedToLogin() {

		// Registration can now succeed because the user is authenticated; invalidateTab(3) then
		// swaps the login page for the profile page.
		registerPush();
		
		invalidateTab(3);
		HistoryFragment frag = (HistoryFragment) mTabsAdapter.getItem(1);
		frag.reloadData();
		mTabHost.setCurrentTab(1);
	}

	public void actionUserLogout() {

		MyLog.i(TAG, "Unregister push!!!!!!!!!!!");
		// Unregisters push, hides the badge, swaps the profile page for the login page and moves
		// to the scan tab.
		m_pushManager.unregister();
		setAppBadge(0);
		
		invalidateTab(3);
		mTabHost.setCurrentTab(2);
	}

	public void invalidateTab(int position) {
		// Removes the fragment under the pager's tag, then notifyDataSetChanged makes the pager
		// query getItemPosition and getItem, which builds a fragment for the current login state.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		Fragment frag = getSupportFragmentManager().findFragmentByTag(
				getTabFragmentTag(position));

		transaction.remove(frag);
		transaction.commit();

		mViewPager.getAdapter().notifyDataSetChanged();
	}

	/* Start Activities for result management */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		MyLog.d(TAG, "REQUEST CODE:" + requestCode);
		switch (requestCode) {
		case REQUEST_CODE_HISTORY_DETAIL:

			if (resultCode == TabsMainActivity.RESULT_CODE_SHOW_LOGIN) {
				mTabHost.setCurrentTab(3);

			}

			break;

		case REQUEST_CODE_NEW_ACCOUNT:

			// Account created
			if (resultCode == CreateAccountActivity.RESULT_NEW_ACCOUNT_CREATED) {

				// Posting defers the tab switch and fragment transaction until after
				// onActivityResult returns.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {

						mTabHost.setCurrentTab(2);
						invalidateTab(3);
					}
				});
			}
			break;

		case IntentIntegrator.REQUEST_CODE: {

			MyLog.d(TAG, "receiving scan result.");
			// The integrator returns null for other request codes and null contents when no code
			// was read.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, data);
			if (scanResult != null) {

				if (scanResult.getContents() != null) {

					final String contentString = scanResult.getContents();
					MyLog.d(TAG, "SCAN > raw string:" + contentString);
					Uri uri = Uri.parse(contentString);

					// Product links carry the id as the second path segment; a path of "/p/42"
					// gives segments "p" and "42", so productId is 42.
					if (uri != null
							&& contentString.startsWith("http://reviews.example/p/")) {

						List<String> segments = uri.getPathSegments();

						if (segments.size() >= 2) {

							String productIdStr = segments.get(1);

							try {
								int productId = Integer
										.parseInt(productIdStr);

								if (productId > 0) {
									MyLog.d(TAG, "SCAN > RESULT product_id= "
											+ productId);

									actionNewFeedbackForProductId(productId);
									// Leaves the switch, skipping the not-recognized toast;
									// super.onActivityResult still runs.
									break;
								} else {
									MyLog.d(TAG,"SCAN > Bad product ID format found.");
									// Non-positive ids, like non-numeric ones, end in the catch
									// and fall through to the toast.
									throw new Exception(
											"Bad product id format found.");
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						MyLog.d(TAG, "SCAN > RESULT not recognized: "
								+ contentString);
						Toast.makeText(
								this,
								"SCAN RESULT not recognized: "
										+ contentString,
								Toast.LENGTH_LONG).show();

					} else {
						/*
						 * Third party link: ask the user before opening it.
						 */
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								// Any other content is offered as a link; the dialog is shown from
								// a posted runnable, after this method returns.
								DialogFragment newFragment = InternetLinkDialogFragment
										.newInstance(contentString);
								newFragment.show(getSupportFragmentManager(),
										"dialog");
							}
						});

					}
				}
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Public and static with the URL kept in its arguments, so the framework can recreate the
	 * dialog and still have the URL.
	 */
	public static class InternetLinkDialogFragment extends DialogFragment {

		public static InternetLinkDialogFragment newInstance(String url) {
			InternetLinkDialogFragment frag = new InternetLinkDialogFragment();
			Bundle args = new Bundle();
			args.putString("url", url);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final String url = getArguments().getString("url");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.scan_openurl_dialog_message,
					url));
			builder.setTitle(R.string.scan_openurl_dialog_title);

			builder.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						// Opening goes through the host activity's openUrl, so the dialog must be
						// attached to a TabsMainActivity.
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((TabsMainActivity) getActivity()).openUrl(url);
						}
					})
					.setNegativeButton(R.string.btn_no,
							new DialogInterface.OnClickListener() {
								// Choosing no only dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
			return builder.create();
		}
	}

	public void openUrl(String url) {

		if (url.startsWith("www")) {
			url = "http://" + url;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);

	}

}
