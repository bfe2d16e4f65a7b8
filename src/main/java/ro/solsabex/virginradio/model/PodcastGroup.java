/*
 * Named group of podcast items; a plain record with public fields.
 */
package ro.solsabex.virginradio.model;

public class PodcastGroup {

	public String groupname;
	public PodcastItem[] podcasts;

}
