// Stands in for the OneSignal 3.x SDK's OSNotificationPayload.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
