/*
 * Plain data record for one artist entry, with public fields only.
 */
package ro.solsabex.virginradio.model;

public class ArtistData {

	public int id;
	public String headline;
	public String imagine;
	public String shortDescription;
	public String link;

}
