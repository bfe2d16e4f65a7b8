/*
 * Immutable event naming a clicked artist by id and name, the same pair the artist section
 * controllers take.
 */
package ro.solsabex.virginradio.event;

public class ArtistClickedEvent {

    private final int mId;
    private final String mName;

    public ArtistClickedEvent(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
