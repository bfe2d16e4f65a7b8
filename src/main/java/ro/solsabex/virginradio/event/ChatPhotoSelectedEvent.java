/*
 * Immutable event carrying the URL string of a selected chat photo.
 */
package ro.solsabex.virginradio.event;

public class ChatPhotoSelectedEvent {

    private final String mPhotoUrl;

    public ChatPhotoSelectedEvent(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }
}
