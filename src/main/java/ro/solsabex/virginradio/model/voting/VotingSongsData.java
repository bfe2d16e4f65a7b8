/*
 * Voting payload holding a list of songs, stored by reference exactly as passed to the
 * constructor.
 */
package ro.solsabex.virginradio.model.voting;

import java.util.List;

import ro.solsabex.virginradio.network.voting.response.BasicVotingResponse;

public class VotingSongsData extends BasicVotingResponse.DynamicData {

	public List<VotingSong> songs;

	public VotingSongsData(List<VotingSong> songs) {
		this.songs = songs;
	}
}
