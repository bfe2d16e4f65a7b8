/*
 * Plain data record for one artist item, with public fields only.
 */
package ro.solsabex.virginradio.model;

public class ArtistItem {

	public int id;
	public String title;
	public String description;
	public String imagine;
	public String shortDescription;

}
