/*
 * Chat user's identity and token as a serializable record; updated starts as false.
 */
package ro.solsabex.virginradio.model.chat;

import java.io.Serializable;

public class ChatUser implements Serializable {

	public String user_id;
	public String nickname;
	public String image;
	public String token;

	public boolean updated = false;

}
