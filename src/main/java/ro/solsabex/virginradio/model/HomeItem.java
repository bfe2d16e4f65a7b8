/*
 * Plain data record for one home feed item, with public fields only.
 */
package ro.solsabex.virginradio.model;

public class HomeItem {

	public int id;
	public long date_created;
	public String headline;
	public String shortDescription;
	public String imagine;
	public String descriere;

}
