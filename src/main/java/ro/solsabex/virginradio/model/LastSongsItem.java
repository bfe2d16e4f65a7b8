/*
 * Plain data record for one recently played song, with public fields only.
 */
package ro.solsabex.virginradio.model;

public class LastSongsItem {

	public String track;
	public String artist;
	public String id;
	public String img;
	public String lnk;

}
