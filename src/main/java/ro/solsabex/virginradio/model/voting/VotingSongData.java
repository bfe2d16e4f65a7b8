/*
 * Voting payload holding a single song, which may be null.
 */
package ro.solsabex.virginradio.model.voting;

import ro.solsabex.virginradio.network.voting.response.BasicVotingResponse;

public class VotingSongData extends BasicVotingResponse.DynamicData {

	public VotingSong song;
}
