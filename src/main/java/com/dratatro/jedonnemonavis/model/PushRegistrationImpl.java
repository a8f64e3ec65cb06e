/*
 * Connects the push library's device registration callbacks to the app server. Both methods read
 * the device UUID through GeneralUtils and hand it, with the push token, to CommunicationManager,
 * which sends the request.
 */
package com.dratatro.jedonnemonavis.model;

import android.content.Context;

import com.arellomobile.android.push.request.DeviceServerRegistrationInterface;
import com.arellomobile.android.push.utils.GeneralUtils;
import com.dratatro.jedonnemonavis.model.CommunicationManager.WebserviceException;

public class PushRegistrationImpl implements DeviceServerRegistrationInterface {

	/**
	 * Registers the device and its push token on the app server.
	 */
	@Override
	public void registerDevice(Context context, String pushUniqueID)
			throws Exception {

		String deviceID = GeneralUtils.getDeviceUUID(context);

		CommunicationManager commMgr = CommunicationManager.getInstance();
        commMgr.requestRegisterPushDevice(context, pushUniqueID, deviceID);
	}

	/**
	 * Unregisters the device from the app server; a 404 answer is ignored.
	 */
	@Override
	public void unregisterDevice(Context context, String pushUniqueID)
			throws Exception {
		String deviceID = GeneralUtils.getDeviceUUID(context);

        // An empty token is sent as "-" instead of an empty value.
        if (pushUniqueID.length()==0)
            pushUniqueID = "-";

        try {
            CommunicationManager commMgr = CommunicationManager.getInstance();
            commMgr.requestUnregisterPushDevice(context, pushUniqueID, deviceID);
        }
        catch (WebserviceException e){
            // Only a 404 status is swallowed, so unregistering a device the server does not know
            // counts as success. A WebserviceException with any other status is rethrown to the
            // caller.
            if (e.statusCode != 404) {
                throw e;
            }
        }
	}
}
