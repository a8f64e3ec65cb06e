package com.dratatro.jedonnemonavis.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTestSupport {

	/** The scanner answers the app's scan request with that code. */
	static void scanned(TabsMainActivity activity, String code) {
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		waitFor(() -> true);
	}

	@Test
	public void codeOpensItsProductOtherLinksAskAndBadIdsAreRejected() {
		// the app asks for a scanner of its own package (setSingleTargetApplication)
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName scanner = new ComponentName(RuntimeEnvironment.getApplication(), "Scanner");
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);

		TabsMainActivity activity = launchAgain(null);
		View feedback = activity.getSupportFragmentManager().findFragmentByTag(TabsMainActivity.getTabFragmentTag(0)).getView();
		assertTrue(feedback.findViewById(R.id.layoutNoProduct).isShown());
		feedback.findViewById(R.id.btn_fb_new).performClick();
		scanned(activity, "http://reviews.example/p/3");
		waitFor(() -> shows(feedback, "Eau pétillante"));

		activity.mTabHost.setCurrentTab(2);
		waitFor(() -> true);
		View scan = activity.getSupportFragmentManager().findFragmentByTag(TabsMainActivity.getTabFragmentTag(2)).getView();
		scan.findViewById(R.id.buttonScan).performClick();
		scanned(activity, "http://reviews.example/p/abc");
		assertEquals("SCAN RESULT not recognized: http://reviews.example/p/abc", ShadowToast.getTextOfLatestToast());
		scan.findViewById(R.id.buttonScan).performClick();
		scanned(activity, "http://other.example/promo");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.scan_openurl_dialog_message, "http://other.example/promo"), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://other.example/promo", browser.getAction() + " " + browser.getDataString());
	}
}
