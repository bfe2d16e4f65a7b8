/*
 * Response wrapper whose data payload is a single ChatUser object.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.chat.ChatUser;

public class CreateNicknameResponse extends BasicMessageResponse {
    public ChatUser data;
}
