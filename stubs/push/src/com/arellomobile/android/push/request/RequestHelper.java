// Stand-in for the push library (no GCM here), written for this project.
package com.arellomobile.android.push.request;

import android.content.Context;

import com.arellomobile.android.push.utils.GeneralUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RequestHelper {

	/** Fields sent with registerDevice and unregisterDevice. */
	public static Map<String, Object> getRegistrationUnregistrationData(Context context, String deviceRegistrationID) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("application", context.getPackageName());
		data.put("push_token", deviceRegistrationID);
		data.put("hwid", GeneralUtils.getDeviceUUID(context));
		data.put("device_type", 3); // Android
		data.put("language", Locale.getDefault().getLanguage());
		data.put("timezone", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
		return data;
	}
}
