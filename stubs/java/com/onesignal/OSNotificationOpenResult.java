// Stands in for the OneSignal 3.x SDK's OSNotificationOpenResult.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
