package com.dratatro.jedonnemonavis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.PrefsManager;

import org.junit.Test;

public class TabsMainActivityTest extends AppTestSupport {

	@Test
	public void firstLaunchOpensAppInfoThenLaterLaunchShowsFourTabs() {
		TabsMainActivity first = launch(null);
		Intent started = shadowOf(first).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://reviews.example/webapp/appinfo", started.getDataString());
		assertTrue(first.isFinishing());

		final TabsMainActivity again = launchAgain(null);
		assertEquals(4, again.mTabHost.getTabWidget().getTabCount());
		assertEquals(0, again.mTabHost.getCurrentTab());
		// The job list arrives asynchronously, so the test waits until DataManager holds it.
		waitFor(() -> DataManager.getInstance(again).getListJob() != null);
	}

	@Test
	public void newFeedbackLinkStoresGuidAndLoadsTheProduct() {
		final TabsMainActivity activity = launch("ifbn://newFeedback?product=2&guid=abcdef123");
		assertEquals("abcdef123", PrefsManager.getInstance().getUserGUID(activity));
		assertTrue(PrefsManager.getInstance().getCookieSet(activity));
		assertEquals(0, activity.mTabHost.getCurrentTab());
		waitFor(() -> shows(activity.getWindow().getDecorView(), "Sablés au beurre"));
	}

	@Test
	public void historicLinkShowsTheHistoryTab() {
		TabsMainActivity activity = launchAgain("ifbn://historic");
		assertEquals(1, activity.mTabHost.getCurrentTab());
	}
}
