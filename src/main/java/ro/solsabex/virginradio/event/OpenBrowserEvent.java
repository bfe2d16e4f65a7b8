/*
 * Immutable event carrying a link string, kept exactly as given.
 */
package ro.solsabex.virginradio.event;

public class OpenBrowserEvent {

    private final String mLink;

    public OpenBrowserEvent(String link) {
        mLink = link;
    }

    public String getLink() {
        return mLink;
    }
}
