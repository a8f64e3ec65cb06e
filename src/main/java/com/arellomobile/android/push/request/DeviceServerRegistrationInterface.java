/*
 * Contract for adding or removing a device's registration ID on a server, with failures thrown.
 */
package com.arellomobile.android.push.request;

import android.content.Context;

public interface DeviceServerRegistrationInterface 
{
	void registerDevice(Context context, String deviceRegistrationID) throws Exception;
	void unregisterDevice(Context context, String deviceRegistrationID) throws Exception;
}
