package com.dratatro.jedonnemonavis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.model.PrefsManager;
import com.dratatro.jedonnemonavis.ui.TabsMainActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/**
 * Shared set-up of the app's tests: a fresh DataManager for each test, and the web API stand-in
 * (stubs/server) listening where the jedonnemonavis.server setting points the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected static ApiServer server;

	@Before
	public void resetApp() throws Exception {
		Field instance = DataManager.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		startServer();
	}

	public static void startServer() throws Exception {
		if (server == null) {
			int port = URI.create(System.getProperty("jedonnemonavis.server")).getPort();
			try {
				server = ApiServer.start(port, new File("stubs/server/data"));
			} catch (BindException e) {
				// already listening: started by hand, or by another Robolectric sandbox
			}
		}
	}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The pager's page at that tab position. */
	public static Fragment page(TabsMainActivity activity, int position) {
		return activity.getSupportFragmentManager().findFragmentByTag(TabsMainActivity.getTabFragmentTag(position));
	}

	/** A request straight to the web API stand-in; gives the HTTP status. */
	public static int stub(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("jedonnemonavis.server") + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		return c.getResponseCode();
	}

	/** Starts the launcher activity as the system would, with an optional ifbn:// link. */
	public static TabsMainActivity launch(String link) {
		Intent intent = new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
		if (link != null) {
			intent.setData(Uri.parse(link));
		}
		return Robolectric.buildActivity(TabsMainActivity.class, intent).setup().get();
	}

	/** A launch that is not the first one: the cookie was set once. */
	public static TabsMainActivity launchAgain(String link) {
		PrefsManager.getInstance().setCookieSet(RuntimeEnvironment.getApplication(), true);
		return launch(link);
	}

	/** Whether a shown view of the tree holds that text. */
	public static boolean shows(View view, String text) {
		if (view == null || !view.isShown()) {
			return false;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
