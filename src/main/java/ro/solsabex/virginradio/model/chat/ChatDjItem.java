/*
 * Serializable chat DJ record; its nested last-message class is Serializable too, as Java
 * serialization needs for the whole object graph.
 */
package ro.solsabex.virginradio.model.chat;

import java.io.Serializable;

public class ChatDjItem implements Serializable {

	public String id;
	public String dj_name;
	public String image;
	public int online_status;
	public int total_messages;
	public LastMessage last_message;

	public static class LastMessage implements Serializable {
		public String message;
		public String image;
	}
}
