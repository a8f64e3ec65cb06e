package com.dratatro.jedonnemonavis.model;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.arellomobile.android.push.request.DeviceServerRegistrationDefault;
import com.dratatro.jedonnemonavis.AppTestSupport;
import com.dratatro.jedonnemonavis.model.CommunicationManager.WebserviceException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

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

	/** J14: the library's own registration, against a push service listening on this machine. */
	@Test
	public void defaultRegistrationPostsToThePushServiceAndThrowsUnlessBothCodesAre200() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		List<String> asked = new ArrayList<>();
		Object[] answer = { 200, "{\"status_code\":200}" };
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
			byte[] out = ((String) answer[1]).getBytes(UTF_8);
			ex.sendResponseHeaders((Integer) answer[0], out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		http.start();
		System.setProperty("push.service.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/json/1.3");
		DeviceServerRegistrationDefault registration = new DeviceServerRegistrationDefault();
		try {
			registration.registerDevice(app, "token-1");
			registration.unregisterDevice(app, "token-1");
			assertTrue(asked.get(0), asked.get(0).startsWith("/json/1.3/registerDevice {\"request\":{"));
			assertTrue(asked.get(0), asked.get(0).contains("\"push_token\":\"token-1\""));
			assertTrue(asked.get(1), asked.get(1).startsWith("/json/1.3/unregisterDevice "));

			for (Object[] bad : new Object[][] { { 500, "{\"status_code\":200}" }, { 200, "{\"status_code\":210}" } }) {
				answer[0] = bad[0];
				answer[1] = bad[1];
				for (int unregister = 0; unregister < 2; unregister++) {
					try {
						if (unregister == 0) {
							registration.registerDevice(app, "token-1");
						} else {
							registration.unregisterDevice(app, "token-1");
						}
						fail();
					} catch (Exception e) {
						assertEquals("Http error code", e.getMessage());
					}
				}
			}
		} finally {
			System.clearProperty("push.service.url");
			http.stop(0);
		}
	}
}
