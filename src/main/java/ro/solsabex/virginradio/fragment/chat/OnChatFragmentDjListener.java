/*
 * Callback contract for reacting to a chosen DJ and to a loaded DJ list.
 */
package ro.solsabex.virginradio.fragment.chat;

import ro.solsabex.virginradio.model.chat.ChatDjItem;
import ro.solsabex.virginradio.model.chat.ChatDjList;

public interface OnChatFragmentDjListener {
    void onChatDjSelected(ChatDjItem item);
    void onChatDjsAvailable(ChatDjList data);
}
