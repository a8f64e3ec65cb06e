/*
 * Tests the profile tab's login form and holds helpers the other account tests import.
 * shownMessage reads the latest dialog that is not a progress dialog. clickDialog presses a button
 * and runs the main looper. account creates a user and logs out, and loginForm relaunches logged
 * out on tab 3. A missing, wrong or too short password must show the same error, while the right
 * one turns the tab into the profile.
 */
package com.dratatro.jedonnemonavis.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.DataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginFragmentTest extends AppTestSupport {

	/** The message of the last dialog once it shows, unless it is a progress dialog. */
	static String shownMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null while a progress dialog is the latest one, so waitFor loops keep polling
		// until the result message replaces it.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? shadowOf(d).getMessage().toString() : null;
	}

	static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs what the click posted, such as finishing the activity, before the caller
		// checks the outcome.
		shadowOf(getMainLooper()).idle();
	}

	/** An account on the stub (password "secret"), with the app logged out. */
	static void account(String email) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		DataManager.getInstance(c).createUser(c, email, "secret");
		DataManager.getInstance(c).logout(c);
	}

	/** The profile tab's login form, once launched logged out. */
	static View loginForm() {
		TabsMainActivity a = launchAgain(null);
		a.mTabHost.setCurrentTab(3);
		shadowOf(getMainLooper()).idle();
		return page(a, 3).getView();
	}

	@Test
	public void goodPasswordReachesTheProfileOthersShowTheError() throws Exception {
		account("login@example.com");
		View form = loginForm();
		final TabsMainActivity a = (TabsMainActivity) form.getContext();
		EditText login = form.findViewById(R.id.editTextLogin), password = form.findViewById(R.id.editTextPassword);
		login.setText("login@example.com");
		form.findViewById(R.id.buttonProfileConnexion).performClick();
		// With the password still empty, the error shows at once, so no wait is needed.
		assertEquals("E-mail ou mot de passe incorrect.", shownMessage());

		password.setText("wrong");
		form.findViewById(R.id.buttonProfileConnexion).performClick();
		waitFor(() -> "E-mail ou mot de passe incorrect.".equals(shownMessage()));
		password.setText("s"); // too short to be hashed: the server is never asked
		form.findViewById(R.id.buttonProfileConnexion).performClick();
		waitFor(() -> "E-mail ou mot de passe incorrect.".equals(shownMessage()));

		password.setText("secret");
		form.findViewById(R.id.buttonProfileConnexion).performClick();
		waitFor(() -> page(a, 3) instanceof ProfileFragment);
		a.mTabHost.setCurrentTab(3);
		waitFor(() -> shows(page(a, 3).getView(), "login@example.com"));
	}

	@Test
	public void plusSignInTheEmailAndAccentsInThePasswordStillLogIn() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// A plus sign in the email and non-ASCII characters in the password must survive both
		// account creation and login.
		assertTrue(DataManager.getInstance(c).createUser(c, "jean+avis@example.com", "clé à molette"));
		DataManager.getInstance(c).logout(c);
		assertTrue(DataManager.getInstance(c).login(c, "jean+avis@example.com", "clé à molette"));
	}
}
