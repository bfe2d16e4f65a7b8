/*
 * Immutable event wrapping the selected chat DJ item; the reference is kept as given, without a
 * copy.
 */
package ro.solsabex.virginradio.event;

import ro.solsabex.virginradio.model.chat.ChatDjItem;

public class ChatDjSelectedEvent {

    private final ChatDjItem mChatDjItem;

    public ChatDjSelectedEvent(ChatDjItem chatDjItem) {
        mChatDjItem = chatDjItem;
    }

    public ChatDjItem getChatDjItem() {
        return mChatDjItem;
    }
}
