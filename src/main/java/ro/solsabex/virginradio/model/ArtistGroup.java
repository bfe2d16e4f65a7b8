/*
 * Named group of artist items; a plain record with public fields.
 */
package ro.solsabex.virginradio.model;

public class ArtistGroup {

	public String groupname;
	public ArtistItem[] artists;

}
