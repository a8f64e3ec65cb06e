/*
 * Checks the history tab's list, its empty, downloading and error states, and how feedbacks sort
 * by date. The first test gives two feedbacks, adds two replies to the older one and opens the tab
 * from the historic link. The replied feedback must come first with an unread count of 2, and the
 * tab badge must count one feedback. Clicking that row starts the detail for a result with its id.
 */
package com.dratatro.jedonnemonavis.ui;

import static com.dratatro.jedonnemonavis.ui.HistoryDetailActivityTest.give;
import static com.dratatro.jedonnemonavis.ui.HistoryDetailActivityTest.reply;
import static com.dratatro.jedonnemonavis.ui.HistoryDetailActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.object.Feedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class HistoryFragmentTest extends AppTestSupport {

	@Test
	public void listsFeedbacksByLastMessageWithUnreadCountsBadgeAndOpensTheDetail() throws Exception {
		int older = give("Trop sucré", false);
		give("Parfait", false);
		reply(older, "Merci !");
		reply(older, "Nous transmettons.");
		TabsMainActivity tabs = launchAgain("ifbn://historic");
		ListView list = history(tabs).getListView();
		// Waiting for two children makes sure the rows are laid out before they are read.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("Laiterie du Val", text(first, R.id.textViewProductBrandValue));
		assertEquals("Yaourt au lait entier, pot de 125 g.", text(first, R.id.textViewProductCategoryValue));
		assertTrue(text(first, R.id.textViewProductSubjectValue).matches("Avis du \\d+/\\d+/\\d+"));
		assertEquals("2", text(first, R.id.textViewCount));
		assertNull(text(second, R.id.textViewCount));
		assertEquals("1", tabs.m_BageCountTextView.getText().toString()); // feedbacks, not replies
		waitFor(() -> ((ImageView) first.findViewById(R.id.imageViewProduct)).getDrawable() != null);
		first.performClick();
		Intent detail = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(older, detail.getIntExtra(HistoryDetailActivity.EXTRA_FEEDBACK_ID, 0));
	}

	@Test
	public void showsEmptyWithoutUserOrRequestThenDownloadingThenError() throws Exception {
		// With the server down, the tab is empty while no user guid is set. Setting one and
		// reloading shows the downloading text at once and then the download error.
		server.stop();
		server = null;
		TabsMainActivity tabs = launchAgain(null);
		HistoryFragment history = history(tabs);
		waitFor(() -> shows(history.getView(), tabs.getString(R.string.history_message_empty)));
		DataManager.getInstance(tabs).setUserGUID("guid-123456", tabs);
		history.reloadData();
		assertTrue(shows(history.getView(), tabs.getString(R.string.history_message_downloading)));
		waitFor(() -> shows(history.getView(), tabs.getString(R.string.history_message_error_download)));
	}

	@Test
	public void compareByDatePutsTheLatestFirstAndNullsLast() {
		Feedback old = new Feedback(), recent = new Feedback();
		old.messagesLastdate = new Date(1000);
		recent.messagesLastdate = new Date(2000);
		List<Feedback> feedbacks = new ArrayList<>(Arrays.asList(null, old, recent));
		// For example, dates of 1000 and 2000 ms sort as 2000, then 1000, then null.
		Collections.sort(feedbacks, Feedback.COMPARE_BY_DATE);
		assertEquals(Arrays.asList(recent, old, null), feedbacks);
	}

	static HistoryFragment history(TabsMainActivity tabs) {
		return (HistoryFragment) page(tabs, 1);
	}
}
