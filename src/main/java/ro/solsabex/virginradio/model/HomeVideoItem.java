/*
 * Plain data record for one home video entry, with public fields only.
 */
package ro.solsabex.virginradio.model;

public class HomeVideoItem {

	public int id;
	public String title;
	public String video;
	public String image;
	public String content;
	public String link;

}
