/*
 * Event carrying one voting mode; a null mode is accepted and passed on unchanged.
 */
package ro.solsabex.virginradio.event;

import ro.solsabex.virginradio.model.voting.VotingSessionData;

public class VotingClickedEvent {

    public final VotingSessionData.VotingMode mode;

    public VotingClickedEvent(VotingSessionData.VotingMode mode) {
        this.mode = mode;
    }
}
