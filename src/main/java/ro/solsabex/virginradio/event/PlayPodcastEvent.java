/*
 * Immutable event wrapping one podcast item; the reference is stored as given, so later changes to
 * the item show through.
 */
package ro.solsabex.virginradio.event;

import ro.solsabex.virginradio.model.PodcastItem;

public class PlayPodcastEvent {

    private final PodcastItem mPodcast;

    public PlayPodcastEvent(PodcastItem podcast) {
        mPodcast = podcast;
    }

    public PodcastItem getPodcast() {
        return mPodcast;
    }
}
