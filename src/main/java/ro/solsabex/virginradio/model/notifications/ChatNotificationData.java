/*
 * Notification data that adds a DJ id and a message id to the inherited id and type, both set by
 * its constructor.
 */
package ro.solsabex.virginradio.model.notifications;

public class ChatNotificationData extends NotificationData {

	public String djId;
	public String messageId;

	public ChatNotificationData(String djId, String messageId) {
		this.djId = djId;
		this.messageId = messageId;
	}
}
