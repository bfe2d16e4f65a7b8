/*
 * Map from string key to Contest entries, kept in insertion order by LinkedHashMap. isValid only
 * reports whether at least one entry is present.
 */
package ro.solsabex.virginradio.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class ContestData extends LinkedHashMap<String, ContestData.Contest> implements Serializable {

	/**
	 * Serializable record of one contest, so the whole map can be serialized with its entries.
	 */
	public static class Contest implements Serializable {
		public String title;
		public String description;
		public long date_start;
		public long date_end;
		public String rules;
		public boolean image_contest;
		public String share_url;
		public String extra_question;
		public String[] question_options;
		public String image;
	}

	public boolean isValid() {
		return !isEmpty();
	}

}
