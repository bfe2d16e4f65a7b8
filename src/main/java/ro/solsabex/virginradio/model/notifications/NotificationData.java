/*
 * Serializable base for notification data, holding an id and a type string.
 */
package ro.solsabex.virginradio.model.notifications;

import java.io.Serializable;

public class NotificationData implements Serializable {

	public String id;
	public String type;
}
