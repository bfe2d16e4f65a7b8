/*
 * One podcast episode as a public-field record. toString prints every field in quotes, so a null
 * shows as 'null'.
 */
package ro.solsabex.virginradio.model;

public class PodcastItem {

	public String id;
	public String name;
	public String description;
	public String imagine;
	public String url;

	@Override
	public String toString() {
		return "PodcastItem{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", description='" + description + '\'' +
				", imagine='" + imagine + '\'' +
				", url='" + url + '\'' +
				'}';
	}

}
