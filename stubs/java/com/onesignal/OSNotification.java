// Stands in for the OneSignal 3.x SDK's OSNotification.
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
