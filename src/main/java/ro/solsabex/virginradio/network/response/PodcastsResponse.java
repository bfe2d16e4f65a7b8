/*
 * Response wrapper whose data payload is an array of PodcastGroup entries.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.PodcastGroup;

public class PodcastsResponse extends BasicMessageResponse {

    public PodcastGroup[] data;

}
