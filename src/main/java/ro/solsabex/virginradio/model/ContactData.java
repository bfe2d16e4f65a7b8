/*
 * Plain record of contact details and social links, with public fields only.
 */
package ro.solsabex.virginradio.model;

public class ContactData {

	public String adresa;
	public String telefon;
	public String facebook;
	public String twitter;
	public String snapchat;
	public String instagram;
	public String youtube;

}
