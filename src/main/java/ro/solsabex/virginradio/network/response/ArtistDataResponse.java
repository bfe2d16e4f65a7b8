/*
 * Response wrapper adding an artist_name string and an ArtistData array payload.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.ArtistData;

public class ArtistDataResponse extends BasicMessageResponse {
    public String artist_name;
    public ArtistData[] data;
}
