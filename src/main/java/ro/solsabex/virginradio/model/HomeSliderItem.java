/*
 * Plain data record for one home slider entry, with public fields only.
 */
package ro.solsabex.virginradio.model;

public class HomeSliderItem {

	public int id;
	public String imagine;
	public String headline;
	public String link;

}
