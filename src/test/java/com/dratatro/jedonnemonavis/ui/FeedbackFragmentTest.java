/*
 * Takes the feedback tab opened by a launch link for product 2 through its steps: a rating, a text
 * typed in a dialog, an optional idea choice and photo, then Save. savedFeedback fetches from the
 * stub server the feedback whose id the started detail intent carries, sending the app's guid as
 * Client-GUID. The first test checks that JSON for the comment type, message, location, image and
 * user. gps lets a test set a last fix or turn the provider off before open, so the fragment sees
 * that state when it is created.
 */
package com.dratatro.jedonnemonavis.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.PrefsManager;

import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FeedbackFragmentTest extends AppTestSupport {

	/** The feedback of the detail that Save opened, as the stub holds it for the app's guid. */
	static String savedFeedback(TabsMainActivity activity) throws Exception {
		// A one-element array lets the lambda store the intent it polls for, since a lambda may
		// only capture effectively final locals.
		Intent[] detail = new Intent[1];
		waitFor(() -> (detail[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(HistoryDetailActivity.class.getName(), detail[0].getComponent().getClassName());
		// The id is the detail intent's EXTRA_FEEDBACK_ID extra; if that extra were missing, id 0
		// would be requested.
		URLConnection c = new URL(System.getProperty("jedonnemonavis.server") + "/api/feedbacks/"
				+ detail[0].getIntExtra("EXTRA_FEEDBACK_ID", 0)).openConnection();
		c.setRequestProperty("Client-GUID", PrefsManager.getInstance().getUserGUID(activity));
		// The body is decoded as UTF-8 so that accented text compares equal to what was typed.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	static LocationManager gps() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The feedback tab of a launch for product 2, once the product shows. */
	static FeedbackFragment open() {
		TabsMainActivity activity = launchAgain("ifbn://newFeedback?product=2");
		waitFor(() -> shows(activity.getWindow().getDecorView(), "Sablés au beurre"));
		// The fragment is found under the tag the activity gives tab 0.
		return (FeedbackFragment) activity.getSupportFragmentManager().findFragmentByTag(TabsMainActivity.getTabFragmentTag(0));
	}

	static void writeText(View v, String text) {
		v.findViewById(R.id.btn_fb_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		// Confirming this dialog is what enables the photo and Save buttons in the first test.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	@Test
	public void stepsLeadToASavedFeedbackAndItsDetail() throws Exception {
		Location fix = new Location("gps");
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		shadowOf(gps()).setLastKnownLocation("gps", fix);
		FeedbackFragment fragment = open();
		TabsMainActivity activity = (TabsMainActivity) fragment.getActivity();
		View v = fragment.getView();
		assertTrue(shows(v, "Biscuiterie Martin") && shows(v, "Sablés pur beurre, paquet de 200 g."));
		ImageView image = (ImageView) v.findViewById(R.id.imageViewFeedbackProduct);
		waitFor(() -> image.getDrawable() != null);

		// a type, then content, then an optional photo: Save once content is there, and no step goes back
		View text = v.findViewById(R.id.btn_fb_text), photo = v.findViewById(R.id.btn_fb_photo), save = v.findViewById(R.id.btn_fb_save);
		// Before any rating is picked, every later step is disabled.
		assertFalse(text.isEnabled() || photo.isEnabled() || save.isEnabled());
		v.findViewById(R.id.btn_fb_up).performClick();
		assertTrue(text.isEnabled() && !photo.isEnabled() && !save.isEnabled());
		writeText(v, "Moins sucré ?");
		assertTrue(photo.isEnabled() && save.isEnabled());
		// Picking the idea type after the text keeps the content, shows the idea check mark and
		// leaves photo and Save enabled. The saved JSON then has comment type 3, so the last type
		// picked is the one sent.
		v.findViewById(R.id.btn_fb_idea).performClick();
		assertTrue(v.findViewById(R.id.imageViewFeedBackContentCheck2).isShown() && photo.isEnabled() && save.isEnabled());

		photo.performClick();
		// A cancelled camera result leaves imageToSend null. The second try returns an 8 by 8
		// bitmap under the data extra, and it shows up as the image object in the saved JSON.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
		assertNull(fragment.feedbackToSend.imageToSend);
		photo.performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		save.performClick();
		String saved = savedFeedback(activity);
		// After Save the tabs switch to tab 1 and the detail activity is started.
		assertEquals(1, activity.mTabHost.getCurrentTab());
		// The whole stored JSON is the assertion message, so a failure prints it. The location
		// must equal the fix set at the start, and the user id must be the app's guid.
		assertTrue(saved, saved.contains("\"comment-type\":{\"id\":3},\"message\":\"Moins sucré ?\",\"location\":{\"latitude\":48.85,\"longitude\":2.35},\"image\":{")
				&& saved.contains("\"user\":{\"id\":\"" + PrefsManager.getInstance().getUserGUID(activity) + "\"}"));
		// A broadcast carrying REGISTER_EVENT must follow the save.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> i.hasExtra("REGISTER_EVENT")));
	}

	@Test
	public void gpsOffAsksAndFailedSendShowsTheError() throws Exception {
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		FeedbackFragment fragment = open();
		TabsMainActivity activity = (TabsMainActivity) fragment.getActivity();
		// With the GPS provider off, open leaves a dialog fragment tagged GPSDialog whose positive
		// button starts the system location settings.
		DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GPSDialog");
		((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		View v = fragment.getView();
		v.findViewById(R.id.btn_fb_down).performClick();
		writeText(v, "Trop cher");
		// Once the server is stopped, Save must show the send error and keep the typed message in
		// feedbackToSend.
		server.stop();
		server = null;
		v.findViewById(R.id.btn_fb_save).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && activity.getString(R.string.error_dialog_send_message)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("Trop cher", fragment.feedbackToSend.message);
	}
}
