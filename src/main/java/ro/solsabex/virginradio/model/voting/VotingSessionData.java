/*
 * Voting session payload whose raw mode string is matched to a VotingMode by alias; isValid
 * requires an id and a known mode.
 */
package ro.solsabex.virginradio.model.voting;

import ro.solsabex.virginradio.network.voting.response.BasicVotingResponse;

public class VotingSessionData extends BasicVotingResponse.DynamicData {

	public String id;
	public String mode;
	public String[] ranked_song_ids;

	public VotingMode getVotingMode() {
		for (VotingMode votingMode : VotingMode.values()) {
			// Calling equals on the alias lets a null mode fall through to null without throwing;
			// "takeover" gives TAKEOVER, while "Takeover" gives null since the match is
			// case-sensitive.
			if (votingMode.alias.equals(mode)) {
				return votingMode;
			}
		}
		return null;
	}

	public boolean isValid() {
		return id != null && getVotingMode() != null;
	}

	/**
	 * Returns the array itself, not a copy, and it may be null.
	 */
	public String[] getRankedSongIds() {
		return ranked_song_ids;
	}

	public enum VotingMode {
		VOTE_SONG("vote_song"),
		TAKEOVER("takeover");

		public final String alias;

		VotingMode(String alias) {
			this.alias = alias;
		}
	}
}
