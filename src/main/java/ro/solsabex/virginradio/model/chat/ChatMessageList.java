/*
 * Map from message key to message, in insertion order. getMessages lazily builds a list of the
 * non-null values and copies each key into the message's id.
 */
package ro.solsabex.virginradio.model.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageList extends LinkedHashMap<String, ChatMessageItem> {

	private List<ChatMessageItem> messages;

	public ChatMessageList() {
		super();

		messages = new ArrayList<>();
	}

	public List<ChatMessageItem> getMessages() {
		setupMessagesWithId();
		return messages;
	}

	/**
	 * Runs whenever the list is still empty. Once it is filled, messages added to the map later
	 * are not appended.
	 */
	private void setupMessagesWithId() {
		if (messages.isEmpty()) {
			for (Map.Entry<String, ChatMessageItem> entry : entrySet()) {
				ChatMessageItem message = entry.getValue();
				if (message != null) {
					message.id = entry.getKey();
					messages.add(message);
				}
			}
		}
	}

}
