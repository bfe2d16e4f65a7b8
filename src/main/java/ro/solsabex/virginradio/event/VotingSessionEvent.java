/*
 * Event wrapping voting session data as given; isValid on that data tells whether its id and mode
 * can be used.
 */
package ro.solsabex.virginradio.event;

import ro.solsabex.virginradio.model.voting.VotingSessionData;

public class VotingSessionEvent {

    public final VotingSessionData sessionData;

    public VotingSessionEvent(VotingSessionData sessionData) {
        this.sessionData = sessionData;
    }
}
