/*
 * Response wrapper whose data payload is an array of HomeItem entries.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.HomeItem;

public class HomeResponse extends BasicMessageResponse {
    public HomeItem[] data;
}
