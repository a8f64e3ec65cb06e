/*
 * Drives the account-creation screen as it is reached from the profile tab's login form. Each test
 * clicks the form's new-account button, builds the activity from the intent the tabs activity
 * started, and answers the terms dialog before touching the form. submit returns whatever message
 * dialog is showing right after the click. That lets local validation errors be compared directly,
 * while server answers are awaited with waitFor.
 */
package com.dratatro.jedonnemonavis.ui;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static com.dratatro.jedonnemonavis.ui.LoginFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CreateAccountActivityTest extends AppTestSupport {

	/** Opens the screen from the login form's "new account" button and answers its terms dialog. */
	private static CreateAccountActivity open(View form, int termsButton) {
		form.findViewById(R.id.buttonNewProfile).performClick();
		// peekNextStartedActivity leaves the intent queued. The first test can therefore take it
		// again later with getNextStartedActivity when it hands the result back.
		Intent intent = shadowOf((TabsMainActivity) form.getContext()).peekNextStartedActivity();
		CreateAccountActivity c = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
		clickDialog(termsButton);
		return c;
	}

	private static String submit(CreateAccountActivity c, String email, String password, String verification) {
		((EditText) c.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) c.findViewById(R.id.editTextPassword)).setText(password);
		((EditText) c.findViewById(R.id.editTextPasswordVerification)).setText(verification);
		c.findViewById(R.id.buttonNewProfile).performClick();
		// A local validation error is already showing when performClick returns. A server answer
		// comes later, so callers then wait for it instead of using this value.
		return shownMessage();
	}

	@Test
	public void goodFormCreatesTheAccountAndRebuildsTheProfileTab() {
		View form = loginForm();
		final TabsMainActivity tabs = (TabsMainActivity) form.getContext();
		CreateAccountActivity c = open(form, BUTTON_POSITIVE);
		assertFalse(c.isFinishing());
		submit(c, "new@example.com", "secret", "secret");
		waitFor(() -> "Votre compte a été créé.".equals(shownMessage()));
		// Idling the main looper for three seconds lets the success dialog go away and the
		// activity finish, which the next two asserts check.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(null, shownMessage());
		assertTrue(c.isFinishing());

		// Returns the created screen's result code to the tabs activity, which then shows the
		// profile on tab 3 and selects tab 2.
		shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivity(), shadowOf(c).getResultCode(), null);
		waitFor(() -> page(tabs, 3) instanceof ProfileFragment);
		assertEquals(2, tabs.mTabHost.getCurrentTab());
	}

	@Test
	public void checksRunInOrderAndStopAtTheFirstFailure() {
		CreateAccountActivity c = open(loginForm(), BUTTON_POSITIVE);
		// Each call fixes only the field that failed before, so the next check in order is
		// reached: email format, a password of at least 4 characters, a confirmation present, and
		// then a matching confirmation.
		assertEquals("Adresse e-mail invalide.", submit(c, "new@example", "abc", ""));
		assertEquals("Le mot de passe doit contenir au moins 4 caractères.", submit(c, "a@example.com", "abc", ""));
		assertEquals("Veuillez confirmer le mot de passe.", submit(c, "a@example.com", "abcd", ""));
		assertEquals("Les mots de passe ne correspondent pas.", submit(c, "a@example.com", "abcd", "abce"));
	}

	@Test
	public void refusedTermsLeaveAndTakenEmailShowsTheError() throws Exception {
		account("taken@example.com");
		View form = loginForm();
		// Refusing the terms finishes the screen at once. The same form then opens it again for
		// the taken-email case.
		assertTrue(open(form, BUTTON_NEGATIVE).isFinishing());
		submit(open(form, BUTTON_POSITIVE), "taken@example.com", "other", "other");
		waitFor(() -> "Impossible de créer le compte.".equals(shownMessage()));
	}
}
