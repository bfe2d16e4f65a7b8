/*
 * Response wrapper whose data payload is an array of HomeSliderItem entries.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.HomeSliderItem;

public class HomeSliderResponse extends BasicMessageResponse {
    public HomeSliderItem[] data;
}
