/*
 * Serializable song record used in voting, with title, artist, album art and a purchase link.
 */
package ro.solsabex.virginradio.model.voting;

import java.io.Serializable;

public class VotingSong implements Serializable {

	public String id;
	public String title;
	public String artist;
	public String album_art;
	public String itunes_buy_url;
}
