package com.dratatro.jedonnemonavis.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.arellomobile.android.push.request.DeviceServerRegistrationDefault;
import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.model.CommunicationManager.WebserviceException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushRegistrationTest extends AppTestSupport {

	@Test
	public void unregisterSwallowsA404AndRethrowsOtherStatuses() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		new PushRegistrationImpl().unregisterDevice(app, "unknown-token");

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		try {
			new PushRegistrationImpl().unregisterDevice(app, "unknown-token");
			fail();
		} catch (WebserviceException e) {
			assertEquals(WebserviceException.STATUS_CODE_NO_NETWORK, e.statusCode);
		}
	}

	/** The library's own registration, against the push service stand-in. */
	@Test
	public void defaultRegistrationRegistersThenUnregistersOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DeviceServerRegistrationDefault registration = new DeviceServerRegistrationDefault();
		registration.registerDevice(app, "tok-1");
		registration.unregisterDevice(app, "tok-1");
		try {
			registration.unregisterDevice(app, "tok-1");
			fail();
		} catch (Exception e) {
			assertEquals("Http error code", e.getMessage());
		}
	}
}
