/*
 * Response wrapper whose data payload is an array of HomeVideoItem entries.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.HomeVideoItem;

public class HomeVideoResponse extends BasicMessageResponse {
    public HomeVideoItem[] data;
}
