/*
 * Drives the app's scan flow from start to finish under Robolectric. scan() takes the activity
 * request that a scan button starts and runs whichever activity the package manager resolves it
 * to. It types a code into that activity's form and hands its result back to the app. The test
 * then checks what each kind of code leads to: a product link, an id that is not a number, and a
 * link to another site.
 */
package com.dratatro.jedonnemonavis.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTestSupport {

	/** Presses that scan button; the scanner that the app's request resolves to reads that code. */
	static void scan(TabsMainActivity activity, View button, String code) throws Exception {
		button.performClick();
		// The click must have started an activity; that intent is the request that both the
		// scanner and receiveResult below use.
		Intent request = shadowOf(activity).getNextStartedActivity();
		ResolveInfo handler = activity.getPackageManager().resolveActivity(request, 0);
		Activity scanner = Robolectric.buildActivity(Class.forName(handler.activityInfo.name).asSubclass(Activity.class),
				new Intent(request)).setup().get();
		// Relies on the scanner's content being one view group whose first child is the text field
		// and whose second child is the OK button.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(code);
		form.getChildAt(1).performClick();
		// Checks that OK ended the scanner, so its result code and intent are set before they are
		// passed back.
		assertTrue(scanner.isFinishing());
		// Delivers the scanner's result to the app as if it had returned, matched to the original
		// request.
		shadowOf(activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		waitFor(() -> true);
	}

	@Test
	public void codeOpensItsProductOtherLinksAskAndBadIdsAreRejected() throws Exception {
		TabsMainActivity activity = launchAgain(null);
		View feedback = activity.getSupportFragmentManager().findFragmentByTag(TabsMainActivity.getTabFragmentTag(0)).getView();
		// Before any scan, the feedback tab shows its no-product layout.
		assertTrue(feedback.findViewById(R.id.layoutNoProduct).isShown());
		scan(activity, feedback.findViewById(R.id.btn_fb_new), "http://reviews.example/p/2");
		waitFor(() -> shows(feedback, "Sablés au beurre"));

		activity.mTabHost.setCurrentTab(2);
		waitFor(() -> true);
		View scan = activity.getSupportFragmentManager().findFragmentByTag(TabsMainActivity.getTabFragmentTag(2)).getView();
		// The path ends in x rather than digits, so the app rejects it with a toast that names the
		// code.
		scan(activity, scan.findViewById(R.id.buttonScan), "http://reviews.example/p/x");
		assertEquals("SCAN RESULT not recognized: http://reviews.example/p/x", ShadowToast.getTextOfLatestToast());
		// A link outside the reviews address is not opened at once; the app first asks with a
		// dialog that quotes the link.
		scan(activity, scan.findViewById(R.id.buttonScan), "http://other.example/promo");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.scan_openurl_dialog_message, "http://other.example/promo"), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		// Action and data are joined so that one assertion compares both.
		assertEquals(Intent.ACTION_VIEW + " http://other.example/promo", browser.getAction() + " " + browser.getDataString());
	}
}
