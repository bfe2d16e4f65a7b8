/*
 * Response wrapper whose data payload is an array of VotesPlaceholdersData entries.
 */
package ro.solsabex.virginradio.network.response;

import ro.solsabex.virginradio.model.VotesPlaceholdersData;

public class VotesPlaceholdersResponse extends BasicMessageResponse {
    public VotesPlaceholdersData []data;
}
