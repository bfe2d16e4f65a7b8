/*
 * Response wrapper whose data payload is an array of ArtistGroup entries.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.ArtistGroup;

public class ArtistsResponse extends BasicMessageResponse {

    public ArtistGroup[] data;

}
