/*
 * Response wrapper whose data payload is an array of LastSongsItem entries.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.LastSongsItem;

public class LastSongsResponse extends BasicMessageResponse {
    public LastSongsItem[] data;
}
