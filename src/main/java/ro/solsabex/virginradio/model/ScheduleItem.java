/*
 * One day of the schedule with its shows; both levels are plain public-field records holding int
 * current markers.
 */
package ro.solsabex.virginradio.model;

public class ScheduleItem {

	public String day;
	public int current_day;
	public ScheduleShow[] shows;

	public static class ScheduleShow {
		public int current_show;
		public int id;
		public String title;
		public String schedule;
		public String imagine;
		public String description;
	}

}
