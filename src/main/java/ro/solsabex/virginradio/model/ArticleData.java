/*
 * Plain data record for one article, with public fields and no behavior.
 */
package ro.solsabex.virginradio.model;

public class ArticleData {

	public String title;
	public long date_created;
	public String image;
	public String content;
	public String link;
	public String video;

}
