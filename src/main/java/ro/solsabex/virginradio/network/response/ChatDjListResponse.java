/*
 * Response wrapper adding a single ChatDjList payload to BasicMessageResponse.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.chat.ChatDjList;

public class ChatDjListResponse extends BasicMessageResponse {
    public ChatDjList data;
}
