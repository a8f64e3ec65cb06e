/*
 * Covers the feedback detail screen. The helpers give a feedback through DataManager, post a brand
 * reply on the stub server, open the activity by feedback id and read its list rows through the
 * adapter. side reads each message bubble's horizontal gravity to tell the user's own messages
 * from the brand's. Sending needs a logged-in user; without one the screen shows an invitation
 * whose yes leads back to the profile tab. One test reaches the private
 * prepareFeedbacksForListAdapter by reflection to check which messages it keeps.
 */
package com.dratatro.jedonnemonavis.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.object.Feedback;
import com.dratatro.jedonnemonavis.model.object.FeedbackMessage;
import com.dratatro.jedonnemonavis.model.object.Product;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

public class HistoryDetailActivityTest extends AppTestSupport {

	@Test
	public void showsProductImageOwnMessagesAndBrandRepliesWithDates() throws Exception {
		// With an image the list has four rows: product header, image, the user's message, then
		// the reply.
		int id = give("Trop sucré", true);
		reply(id, "Merci !");
		HistoryDetailActivity a = open(id);
		assertTrue(shows(a.findViewById(R.id.textViewHistoryDetailTitle), "Yaourt nature"));
		assertEquals(4, list(a).getAdapter().getCount());
		View image = row(a, 1), own = row(a, 2), brand = row(a, 3);
		assertEquals("Laiterie du Val", text(row(a, 0), R.id.textViewProductBrand));
		assertEquals(View.VISIBLE, image.findViewById(R.id.imageViewMessage).getVisibility());
		assertEquals("Trop sucré", text(own, R.id.textViewMessageText));
		assertEquals(Gravity.RIGHT, side(own));
		assertNull(text(own, R.id.textViewMessageDate)); // same time as the image above it
		assertEquals("Merci !", text(brand, R.id.textViewMessageText));
		assertEquals(Gravity.LEFT, side(brand));
		assertNotNull(text(brand, R.id.textViewMessageDate));
	}

	@Test
	public void validatedUserSendsTextThenVoiceReplyAndListensToIt() throws Exception {
		login();
		HistoryDetailActivity a = open(give("Trop sucré", false));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		EditText field = (EditText) a.findViewById(R.id.editTextNewMessage);
		View send = a.findViewById(R.id.buttonSendMessage);
		field.setText("Et en bio ?");
		send.performClick();
		// The sent text becomes the third row once the server answers, and the input field is
		// cleared.
		waitFor(() -> list(a).getAdapter().getCount() == 3);
		assertEquals("Et en bio ?", text(row(a, 2), R.id.textViewMessageText));
		assertEquals("", field.getText().toString());

		// Each AudioRecord read pauses 10 ms, fills the requested range with the value 3000 and
		// reports the whole size as read, so the recording is not silent.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				LockSupport.parkNanos(10000000); // a microphone gives its samples in real time
				Arrays.fill(data, offset, offset + size, (short) 3000);
				return size;
			}
		});
		a.findViewById(R.id.imageButtonAudioRecord).performClick();
		waitFor(() -> shown(a) instanceof AudioRecorderDialogFragment);
		((DialogFragment) shown(a)).getDialog().findViewById(R.id.btn_audio_stop).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> send.isEnabled());
		assertEquals(a.getString(R.string.history_detail_message_audio_to_send), field.getText().toString());
		send.performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 4);
		// The list is scrolled so that the new last row, position 3, is visible.
		assertEquals(3, list(a).getLastVisiblePosition());
		// The player is found under the same fragment tag that shown uses for the recorder.
		row(a, 3).findViewById(R.id.imageButtonMessageSound).performClick();
		waitFor(() -> shown(a) instanceof AudioPlayerDialogFragment);
	}

	@Test
	public void sendingWhileTheStubIsDownShowsTheErrorDialog() throws Exception {
		login();
		HistoryDetailActivity a = open(give("Trop sucré", false));
		// With the server stopped, sending must end in the send error dialog.
		server.stop();
		server = null;
		((EditText) a.findViewById(R.id.editTextNewMessage)).setText("Allô ?");
		a.findViewById(R.id.buttonSendMessage).performClick();
		String error = a.getString(R.string.error_dialog_send_message);
		waitFor(() -> error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void userNotLoggedInIsInvitedAndYesShowsTheProfileTab() throws Exception {
		int id = give("Trop sucré", false);
		TabsMainActivity tabs = launchAgain(null);
		// actionShowHistoryDetail starts the detail for a result, so that result can later be
		// delivered to the tabs.
		tabs.actionShowHistoryDetail(id);
		IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		HistoryDetailActivity a = open(started.intent);
		AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.history_detail_login_dialog_title), shadowOf(invitation).getTitle());
		assertFalse(a.findViewById(R.id.buttonSendMessage).isEnabled());
		assertSame(invitation, ShadowAlertDialog.getLatestAlertDialog()); // not asked again once loaded
		invitation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, so the activity is finishing before its result code
		// goes to the tabs, which then select tab 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		shadowOf(tabs).receiveResult(started.intent, shadowOf(a).getResultCode(), null);
		assertEquals(3, tabs.mTabHost.getCurrentTab());
	}

	@Test
	public void prepareDropsUnvalidatedTextButKeepsVoiceAndTakesNoMessages() throws Exception {
		// The activity is built without a lifecycle, so the feedback field set by reflection is
		// all the private method has to work with.
		HistoryDetailActivity a = new HistoryDetailActivity();
		Field field = HistoryDetailActivity.class.getDeclaredField("feedback");
		field.setAccessible(true);
		field.set(a, new Feedback()); // without an image: no image message added
		FeedbackMessage text = new FeedbackMessage(), voice = new FeedbackMessage(), valid = new FeedbackMessage();
		voice.voiceTrackURL = "voice.wav";
		valid.transcriptValidated = true;
		Method prepare = HistoryDetailActivity.class.getDeclaredMethod("prepareFeedbacksForListAdapter", ArrayList.class);
		prepare.setAccessible(true);
		// Of the three messages, the unvalidated plain text is dropped, the voice one is kept even
		// though it is unvalidated, and the validated one is kept, in input order. A null list
		// gives an empty list, not null.
		assertEquals(Arrays.asList(voice, valid), prepare.invoke(a, new ArrayList<>(Arrays.asList(text, voice, valid))));
		assertEquals(new ArrayList<>(), prepare.invoke(a, (Object) null)); // a feedback loaded without messages
	}

	static HistoryDetailActivity open(int id) {
		return open(new Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity.class)
				.putExtra(HistoryDetailActivity.EXTRA_FEEDBACK_ID, id));
	}

	static HistoryDetailActivity open(Intent intent) {
		HistoryDetailActivity a = Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup().get();
		// The adapter is set only after the feedback has loaded, so this wait comes before any row
		// is read.
		waitFor(() -> list(a).getAdapter() != null);
		return a;
	}

	static Fragment shown(HistoryDetailActivity a) {
		return a.getSupportFragmentManager().findFragmentByTag("audiorecorddialog");
	}

	static ListView list(HistoryDetailActivity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	static View row(HistoryDetailActivity a, int position) {
		// A fresh row view is built from the adapter instead of reading a ListView child, so rows
		// that are off screen can be checked too.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	/** The text of a shown TextView of the row, else null. */
	static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The side of a message bubble: RIGHT for the user's own, LEFT for the brand's. */
	static int side(View row) {
		// The bubble container is the row's second child. Masking keeps only the horizontal bits,
		// so for example RIGHT|CENTER_VERTICAL still equals RIGHT.
		return ((LinearLayout) ((ViewGroup) row).getChildAt(1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	static void login() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The nanoTime suffix gives each call a new email, so it never meets an account that
		// already exists.
		String email = "h" + System.nanoTime() + "@example.org";
		assertTrue(DataManager.getInstance(app).createUser(app, email, "secret"));
		assertTrue(DataManager.getInstance(app).login(app, email, "secret"));
	}

	/** A feedback on product 1 given through the app; an anonymous user gets the server's guid. */
	static int give(String message, boolean withImage) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Feedback feedback = new Feedback();
		feedback.product = new Product("1", null, null, null, null);
		feedback.commentType = Feedback.COMMENT_TYPE_GOOD;
		feedback.message = message;
		feedback.imageToSend = withImage ? Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888) : null;
		// Returns the id the server gave the stored feedback.
		return DataManager.getInstance(app).putFeedback(app, feedback).id;
	}

	/** The brand's reply, through the stand-in's own route. */
	static void reply(int feedbackId, String message) throws Exception {
		// The message goes into the JSON unescaped, so it must not contain quotes or backslashes.
		assertEquals(200, stub("POST", "/stub/feedbacks/" + feedbackId + "/reply",
				"{\"username\":\"Marque\",\"message\":\"" + message + "\"}"));
	}
}
