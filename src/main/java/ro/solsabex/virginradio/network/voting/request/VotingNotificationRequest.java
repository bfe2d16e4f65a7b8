/*
 * Immutable holder of four package-visible fields: the constructor always fixes service to "push"
 * and copies the song id, repeat count and contact unchanged.
 */
package ro.solsabex.virginradio.network.voting.request;

public class VotingNotificationRequest {
    final String service;
    final String song_id;
    final int repeat;
    final String contact;

    public VotingNotificationRequest(String song_id, int repeat, String contact) {
        this.service = "push";
        this.song_id = song_id;
        this.repeat = repeat;
        this.contact = contact;
    }
}
