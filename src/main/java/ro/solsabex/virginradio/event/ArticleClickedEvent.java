/*
 * Immutable event carrying the integer id of a clicked article.
 */
package ro.solsabex.virginradio.event;

public class ArticleClickedEvent {

    private final int mId;

    public ArticleClickedEvent(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
