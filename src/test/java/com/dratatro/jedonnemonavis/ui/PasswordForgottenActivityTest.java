/*
 * Opens the password reset screen from the login form's link and tries three emails in turn. A
 * malformed one is refused at once, an unknown one gets the server's failure message, and a known
 * one gets the sent message. The screen stays open until that last dialog's positive button is
 * pressed.
 */
package com.dratatro.jedonnemonavis.ui;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.dratatro.jedonnemonavis.ui.LoginFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordForgottenActivityTest extends AppTestSupport {

	@Test
	public void invalidUnknownThenKnownEmail() throws Exception {
		account("lost@example.com");
		View form = loginForm();
		form.findViewById(R.id.buttonProfilePasswordForgotten).performClick();
		PasswordForgottenActivity p = Robolectric.buildActivity(PasswordForgottenActivity.class,
				shadowOf((TabsMainActivity) form.getContext()).getNextStartedActivity()).setup().get();
		EditText email = (EditText) p.findViewById(R.id.editTextEmail);
		email.setText("lost@example");
		p.findViewById(R.id.buttonNewPassword).performClick();
		assertEquals("Adresse e-mail invalide.", shownMessage());

		email.setText("nobody@example.com");
		p.findViewById(R.id.buttonNewPassword).performClick();
		waitFor(() -> "La demande a échoué. Réessayez plus tard.".equals(shownMessage()));

		email.setText("lost@example.com");
		p.findViewById(R.id.buttonNewPassword).performClick();
		waitFor(() -> "Un nouveau mot de passe vous a été envoyé par e-mail.".equals(shownMessage()));
		assertFalse(p.isFinishing());
		clickDialog(BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
	}
}
