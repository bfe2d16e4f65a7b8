/*
 * Event that may carry chat notification data; the shared DEFAULT instance carries null, so
 * receivers must check the field before use.
 */
package ro.solsabex.virginradio.event;

import ro.solsabex.virginradio.model.notifications.ChatNotificationData;

public class ChatCreateUserEvent {

    public static final ChatCreateUserEvent DEFAULT = new ChatCreateUserEvent(null);

    public final ChatNotificationData chatNotificationData;

    public ChatCreateUserEvent(ChatNotificationData chatNotificationData) {
        this.chatNotificationData = chatNotificationData;
    }
}
