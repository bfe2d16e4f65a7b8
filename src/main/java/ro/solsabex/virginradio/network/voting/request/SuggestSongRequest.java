/*
 * Holds a single public, mutable song name that the constructor sets as given.
 */
package ro.solsabex.virginradio.network.voting.request;

public class SuggestSongRequest {
    public String suggestedSongName;

    public SuggestSongRequest(String suggestedSongName) {
        this.suggestedSongName = suggestedSongName;
    }
}
