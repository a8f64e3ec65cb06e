// Stand-in for the push library (no GCM here), written for this project.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.arellomobile.android.push.request.DeviceServerRegistrationDefault;
import com.arellomobile.android.push.request.DeviceServerRegistrationInterface;

import java.util.UUID;

/**
 * Registers the device on the push server with a token made on the device (a random UUID kept in
 * the preferences), then tells the app by broadcast.
 */
public class PushManager {
	private static final String TOKEN_KEY = "push_stand_in_token";
	private static DeviceServerRegistrationInterface requestInterface;

	private final Context context;

	/**
	 * senderId and appId are ignored in this stub, unlike the push library, which uses them to
	 * register with GCM and its service.
	 */
	public PushManager(Context context, String senderId, String appId) {
		this.context = context.getApplicationContext();
	}

	public static void setRequestInterface(DeviceServerRegistrationInterface ri) {
		requestInterface = ri;
	}

	public void onStartup(Context context) {
		send(context.getApplicationContext(), true);
	}

	public void unregister() {
		send(context, false);
	}

	private static void send(final Context ctx, final boolean register) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = getToken(ctx);
				DeviceServerRegistrationInterface ri = requestInterface != null ? requestInterface
						: new DeviceServerRegistrationDefault();
				Intent intent = new Intent(ctx.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
				intent.setPackage(ctx.getPackageName());
				try {
					if (register) {
						ri.registerDevice(ctx, token);
					} else {
						ri.unregisterDevice(ctx, token);
					}
					intent.putExtra(register ? "REGISTER_EVENT" : "UNREGISTER_EVENT", token);
				} catch (Exception e) {
					intent.putExtra(register ? "REGISTER_ERROR_EVENT" : "UNREGISTER_ERROR_EVENT",
							e.getMessage() != null ? e.getMessage() : e.toString());
				}
				ctx.sendBroadcast(intent);
			}
		}).start();
	}

	private static synchronized String getToken(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String token = prefs.getString(TOKEN_KEY, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(TOKEN_KEY, token).commit();
		}
		return token;
	}
}
