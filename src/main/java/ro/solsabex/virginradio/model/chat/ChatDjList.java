/*
 * Map from DJ key to a list of entries, of which only the first is ever used. getDjs lazily
 * collects those first entries, stamping each with its key as id. getDjById reads a key's first
 * entry directly.
 */
package ro.solsabex.virginradio.model.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatDjList extends LinkedHashMap<String, List<ChatDjItem>> {

	private List<ChatDjItem> djs;

	public ChatDjList() {
		super();

		djs = new ArrayList<>();
	}

	public List<ChatDjItem> getDjs() {
		setupDjWithId();
		return djs;
	}

	public ChatDjItem getDjById(String id) {
		if (!isEmpty()) {
			List<ChatDjItem> items = get(id);

			if (items != null && !items.isEmpty()) {
				return items.get(0);
			}
		}

		return null;
	}

	/**
	 * Runs only while djs is empty, so once filled, later map changes are not picked up. Keys with
	 * null or empty lists are skipped.
	 */
	private void setupDjWithId() {
		if (djs.isEmpty()) {
			for (Map.Entry<String, List<ChatDjItem>> entry : entrySet()) {
				List<ChatDjItem> dj = entry.getValue();
				if (dj != null && !dj.isEmpty()) {
					dj.get(0).id = entry.getKey();
					djs.add(dj.get(0));
				}
			}
		}
	}

}
