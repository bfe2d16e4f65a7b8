/*
 * Voting payload holding an id and a suggested song name, as dynamic data.
 */
package ro.solsabex.virginradio.model.voting;

import ro.solsabex.virginradio.network.voting.response.BasicVotingResponse;

public class SuggestSong extends BasicVotingResponse.DynamicData {

	public String id;
	public String suggestedSongName;
}
