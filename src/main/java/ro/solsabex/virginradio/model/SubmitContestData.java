package ro.solsabex.virginradio.model;

import java.io.Serializable;

/**
 * Serializable holder, and any field left unset stays null.
 */
public class SubmitContestData implements Serializable {

	public String name;
	public String phone;
	public String intrebare;

}
