/*
 * Response wrapper with a total_results count and a ChatMessageList payload.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.chat.ChatMessageList;

public class ChatMessageListResponse extends BasicMessageResponse {
    public int total_results;
    public ChatMessageList data;
}
