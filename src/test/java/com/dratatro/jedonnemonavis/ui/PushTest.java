/*
 * Checks push registration and push-driven navigation. A logged-in start logs the registered
 * token, which gives the device's path on the stub server. Logout must log that same token as
 * unregistered and remove the device. A push broadcast, or a launch intent carrying the same
 * payload, must select tab 1 and start the detail of feedback 7.
 */
package com.dratatro.jedonnemonavis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.arellomobile.android.push.utils.GeneralUtils;
import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.DataManager;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends AppTestSupport {

	@Test
	public void loggedInStartRegistersTheDeviceAndLogoutDeletesIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String email = "push" + System.nanoTime() + "@example.com";
		assertTrue(DataManager.getInstance(app).createUser(app, email, "secret"));
		TabsMainActivity activity = launchAgain(null);
		String token = logged("Push registred:");
		String device = "/api/accounts/pushable-device/Android/" + token + "/" + GeneralUtils.getDeviceUUID(app);
		// the stub holds the device (checking removes it, so it is put back)
		assertEquals(200, stub("DELETE", device, null));
		assertEquals(200, stub("POST", "/api/accounts/pushable-device", "{\"token\":\"" + token
				+ "\",\"platform\":\"Android\",\"device_id\":\"" + GeneralUtils.getDeviceUUID(app) + "\"}"));

		activity.mTabHost.setCurrentTab(3);
		waitFor(() -> shows(activity.getWindow().getDecorView(), email));
		shadowOf(activity).clickMenuItem(R.id.ab_menu_logout);
		// UNREGISTER_EVENT came back and the stub no longer knows the device
		assertEquals(token, logged("Push unregistered:"));
		// A 404 on the same DELETE shows that logout removed the device.
		assertEquals(404, stub("DELETE", device, null));
	}

	@Test
	public void pushMessageOrLaunchExtraOpensTheFeedbackInHistory() {
		// The u field is itself a JSON string describing a message for feedback 7, which is why
		// its quotes are escaped twice.
		String payload = "{\"title\":\"Merci\",\"onStart\":false,"
				+ "\"u\":\"{\\\"type\\\":\\\"message\\\",\\\"feedback_id\\\":\\\"7\\\",\\\"to\\\":\\\"x\\\"}\"}";
		TabsMainActivity activity = launchAgain(null);
		activity.sendBroadcast(new Intent(activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
				.putExtra("pw_data_json_string", payload));
		shadowOf(Looper.getMainLooper()).idle();
		opensFeedback7(activity);

		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("PUSH_RECEIVE_EVENT", payload);
		opensFeedback7(Robolectric.buildActivity(TabsMainActivity.class, launch).setup().get());
	}

	private static void opensFeedback7(TabsMainActivity activity) {
		assertEquals(1, activity.mTabHost.getCurrentTab());
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(7, detail.getIntExtra(HistoryDetailActivity.EXTRA_FEEDBACK_ID, -1));
	}

	/** Waits for the activity's log line that starts so, and gives the rest of it. */
	private static String logged(String start) {
		String[] rest = new String[1];
		waitFor(() -> {
			// Every poll rescans all of the tag's log lines and keeps the last match, so a later
			// line wins over an earlier one with the same start.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TabsMainActivity")) {
				if (item.msg.startsWith(start)) {
					rest[0] = item.msg.substring(start.length());
				}
			}
			return rest[0] != null;
		});
		return rest[0];
	}
}
