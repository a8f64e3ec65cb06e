/*
 * Registers or unregisters a device ID with a remote push service. Both public methods build the
 * same payload through makeRequest and differ only in the remote method name. Each call throws
 * after logging the response data unless the HTTP code and then the service code in the result
 * both equal 200.
 */
package com.arellomobile.android.push.request;

import android.content.Context;
import android.util.Log;

import com.arellomobile.android.push.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceServerRegistrationDefault implements DeviceServerRegistrationInterface 
{
	static final String TAG = "DeviceServerRegistrationDefault";
		
	private static final String REGISTER_PATH = "registerDevice";
	private static final String UNREGISTER_PATH = "unregisterDevice";

	
	@Override
	public void registerDevice(Context context, String deviceRegistrationID) throws Exception
	{
		// The HTTP status is checked first and the service-level code second, so a failed
		// transport is reported before the service code is read.
		NetworkUtils.NetworkResult result = makeRequest(context, deviceRegistrationID, REGISTER_PATH);
		if(200 != result.getResultCode())
		{
			String errorMessage = result.getResultData().toString();
			Log.e(TAG, "Registration error " + errorMessage);
			
			throw new Exception("Http error code");
		}
		
		if(200 != result.getPushwooshCode())
		{
			String errorMessage = result.getResultData().toString();
			Log.e(TAG, "Registration error " + errorMessage);
			
			throw new Exception("Http error code");
		}
	}
	
	@Override
	public void unregisterDevice(Context context, String deviceRegistrationID) throws Exception
	{
		NetworkUtils.NetworkResult result = makeRequest(context, deviceRegistrationID, UNREGISTER_PATH);
		if(200 != result.getResultCode())
		{
			String errorMessage = result.getResultData().toString();
			Log.e(TAG, "Registration error " + errorMessage);
			
			throw new Exception("Http error code");
		}
		if(200 != result.getPushwooshCode())
		{
			String errorMessage = result.getResultData().toString();
			Log.e(TAG, "Registration error " + errorMessage);
			
			throw new Exception("Http error code");
		}
	}
	
	/////////////////////////////
	// Actual network operations
	/////////////////////////////
	private static NetworkUtils.NetworkResult makeRequest(Context context, String deviceRegistrationID, String methodName) throws Exception
	{
		// gather post values
		Map<String, Object> data = new HashMap<String, Object>();
		// The payload comes from RequestHelper for this context and ID, so register and unregister
		// send identical data.
		data.putAll(RequestHelper.getRegistrationUnregistrationData(context, deviceRegistrationID));
		
		NetworkUtils.NetworkResult response =  NetworkUtils.makeRequest(data, methodName);

		return response;
	}
}
