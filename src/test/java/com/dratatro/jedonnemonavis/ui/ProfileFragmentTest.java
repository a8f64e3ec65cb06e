/*
 * Tests the profile tab for a logged-in user: choice buttons set from list dialogs, the zip code
 * check, saving, the terms and logout menu items, a profile that cannot load, and which fields a
 * save sends. The first test reads the user back through CommunicationManager to check what the
 * server kept.
 */
package com.dratatro.jedonnemonavis.ui;

import static android.os.Looper.getMainLooper;
import static com.dratatro.jedonnemonavis.ui.LoginFragmentTest.page;
import static com.dratatro.jedonnemonavis.ui.LoginFragmentTest.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.CommunicationManager;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.PrefsManager;
import com.dratatro.jedonnemonavis.model.object.User;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileFragmentTest extends AppTestSupport {

	/** Clicks the button, picks an item of the list dialog it opens, and gives the button's text. */
	private static String choose(View form, int button, int item) {
		form.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(getMainLooper()).idle();
		// The button shows the picked value, so its text is what the caller compares.
		return ((TextView) form.findViewById(button)).getText().toString();
	}

	private static void save(View form, String zipcode) {
		((EditText) form.findViewById(R.id.editTextZipCode)).setText(zipcode);
		form.findViewById(R.id.buttonSaveProfile).performClick();
	}

	@Test
	public void editsAndSavesTheProfileShowsTermsAndLogsOut() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DataManager.getInstance(app).createUser(app, "profile@example.com", "secret");
		final TabsMainActivity a = launchAgain(null);
		a.mTabHost.setCurrentTab(3);
		waitFor(() -> shows(page(a, 3).getView(), "profile@example.com"));
		View form = page(a, 3).getView();
		assertEquals("F", choose(form, R.id.buttonSex, 1));
		assertEquals("30", choose(form, R.id.buttonAge, 12));
		assertEquals("Cadre", choose(form, R.id.buttonJob, 2));
		// An empty zip code saves, four digits are refused at once without a wait, and five digits
		// save again.
		save(form, "");
		waitFor(() -> "Vos informations ont été enregistrées.".equals(shownMessage()));
		save(form, "7500");
		assertEquals("Le code postal doit contenir 5 chiffres.", shownMessage());
		save(form, "75011");
		waitFor(() -> "Vos informations ont été enregistrées.".equals(shownMessage()));
		User stored = CommunicationManager.getInstance().requestGetUser(a);
		assertEquals("F", stored.gender);
		// The age choice is stored as a birth year: picking 30 stores the current year minus 30.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, stored.birthyear);
		// The third job item, shown as Cadre, is stored as category 4.
		assertEquals(4, stored.socioprofcat);
		assertEquals(75011, stored.zipcode);

		shadowOf(a).clickMenuItem(R.id.ab_menu_see_cgu);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof WebView);
		// A badge of 2 set before logout must be hidden by the logout.
		a.setAppBadge(2);
		shadowOf(a).clickMenuItem(R.id.ab_menu_logout);
		waitFor(() -> page(a, 3) instanceof LoginFragment);
		assertNull(PrefsManager.getInstance().getLogin(a));
		assertEquals(View.INVISIBLE, a.m_BageCountTextView.getVisibility());
		assertEquals(2, a.mTabHost.getCurrentTab());
	}

	@Test
	public void profileThatCannotBeLoadedShowsTheError() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DataManager.getInstance(app).createUser(app, "offline@example.com", "secret");
		resetApp(); // a later start: the profile is no longer held
		server.stop();
		server = null;
		final TabsMainActivity a = launchAgain(null);
		a.mTabHost.setCurrentTab(3);
		waitFor(() -> shows(page(a, 3).getView(), "Impossible de charger votre profil."));
	}

	@Test
	public void savedProfileSendsTheSetFieldsOnlyAndAnUnsetZipcodeClearsIt() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		DataManager.getInstance(c).createUser(c, "body@example.com", "secret");
		DataManager.getInstance(c).retrieveUserProfile(c, true);
		User user = DataManager.getInstance(c).getUserProfile();
		user.gender = "M";
		user.birthyear = 1980;
		user.zipcode = 13001;
		user.socioprofcat = 5;
		assertEquals(13001, CommunicationManager.getInstance().requestSaveUserProfile(c, user).zipcode);
		// Sending an empty gender and zeros leaves gender, birth year and category as the server
		// had them, while the zip code comes back as 0.
		user.gender = "";
		user.birthyear = user.zipcode = user.socioprofcat = 0;
		User saved = CommunicationManager.getInstance().requestSaveUserProfile(c, user);
		assertEquals("M", saved.gender);
		assertEquals(1980, saved.birthyear);
		assertEquals(5, saved.socioprofcat);
		assertEquals(0, saved.zipcode);
	}
}
