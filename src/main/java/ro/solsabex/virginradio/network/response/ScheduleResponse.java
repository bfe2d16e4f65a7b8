/*
 * Response wrapper whose data payload is an array of ScheduleItem entries.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.ScheduleItem;

public class ScheduleResponse extends BasicMessageResponse {

    public ScheduleItem[] data;

}
