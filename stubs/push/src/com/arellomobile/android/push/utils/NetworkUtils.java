// Stand-in for the push library (no GCM here), written for this project.
package com.arellomobile.android.push.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetworkUtils {

	public static class NetworkResult {
		private final int resultCode;
		private final int pushwooshCode;
		private final JSONObject resultData;

		NetworkResult(int resultCode, int pushwooshCode, JSONObject resultData) {
			this.resultCode = resultCode;
			this.pushwooshCode = pushwooshCode;
			this.resultData = resultData;
		}

		public int getResultCode() {
			return resultCode;
		}

		public int getPushwooshCode() {
			return pushwooshCode;
		}

		public JSONObject getResultData() {
			return resultData;
		}
	}

	/** POSTs {"request": data} as JSON to the push service address + methodName. */
	public static NetworkResult makeRequest(Map<String, Object> data, String methodName) throws Exception {
		String base = System.getProperty("push.service.url", "https://push-service.example/json/1.3/");
		if (!base.endsWith("/")) {
			base += "/";
		}
		JSONObject body = new JSONObject();
		body.put("request", new JSONObject(data));

		HttpURLConnection conn = (HttpURLConnection) new URL(base + methodName).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					answer.write(buf, 0, n);
				}
				in.close();
			}
			JSONObject json;
			try {
				json = new JSONObject(answer.toString("UTF-8"));
			} catch (JSONException e) {
				json = new JSONObject();
			}
			return new NetworkResult(code, json.optInt("status_code", 0), json);
		} finally {
			conn.disconnect();
		}
	}
}
