package ro.solsabex.virginradio.model;

import java.io.Serializable;

/**
 * Serializable holder, and any field left unset stays null.
 */
public class VotesPlaceholdersData implements Serializable {

	public String key;
	public String text;
	public String description;
	public String image;

}
