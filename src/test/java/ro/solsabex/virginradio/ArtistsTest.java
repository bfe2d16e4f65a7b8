/*
 * Walks the artists screen reached from the menu. A letter group expands into a nested list of its
 * artists. A drag that starts inside that nested list is not taken by the outer list. Clicking an
 * artist opens a details screen whose news and music rows expand one at a time. Expected names
 * come from AppState, so they match whatever the server sent. The helpers read views by adapter
 * position.
 */
package ro.solsabex.virginradio;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.ArtistDetailsFragment;
import ro.solsabex.virginradio.fragment.ArtistsFragment;
import ro.solsabex.virginradio.model.ArtistGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ArtistsTest extends AppHarness {

    @Test
    public void letterExpandsToArtistsAndAnArtistOpensItsArticleWithNewsAndMusicRows() {
        MainActivity main = startApp();
        openMenuItem(main, R.id.item_artists);
        RecyclerView groups = (RecyclerView) main.getSupportFragmentManager()
                .findFragmentByTag(ArtistsFragment.class.getName()).getView();
        // Read after the list has loaded, so the expected letter and artists are whatever the app
        // received.
        ArtistGroup group = AppState.instance().getArtistGroups()[0];
        TextView letter = groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textLetter);
        assertEquals(group.groupname, letter.getText().toString());
        letter.performClick();
        RecyclerView[] artists = new RecyclerView[1];
        // The nested list exists only after the click rebinds the row; the array lets the lambda
        // hand it out, and the count check waits until every artist of the group is laid out.
        waitFor(() -> (artists[0] = groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerArtists)) != null
                && artists[0].getChildCount() == group.artists.length);
        assertEquals(group.artists[0].title, title(artists[0], 0));

        // a drag that starts on the expanded letter's artists belongs to them: the letters' list does not take it
        int[] at = new int[2];
        // The touch starts 20 px inside the nested list's on-screen corner and then moves 100 px
        // down.
        artists[0].getLocationOnScreen(at);
        float x = at[0] + 20;
        float y = at[1] + 20;
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + 100, 0));
        // An idle outer list shows it did not intercept the drag.
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, groups.getScrollState());
        // Cancelling ends the gesture, so no half-finished touch affects the clicks that follow.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, x, y + 100, 0));

        artists[0].getChildAt(0).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof ArtistDetailsFragment);
        View details = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getView();
        TextView headline = details.findViewById(R.id.textHeadline);
        waitFor(() -> group.artists[0].title.equals(headline.getText().toString()));
        // Android's part: the WebView lays out at the height of the article it rendered; Robolectric's WebView keeps
        // no frame, so its layout listeners are told here as Android would tell them
        View web = details.findViewById(R.id.wvContent);
        // Reads the private listener list of View by reflection and iterates a copy, so a listener
        // that adds or removes listeners does not disturb the loop.
        List<View.OnLayoutChangeListener> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnLayoutChangeListeners");
        for (View.OnLayoutChangeListener listener : new ArrayList<>(listeners)) {
            // The old bounds are all zero and the new bottom is 400, so each listener sees the
            // height grow from 0 to 400.
            listener.onLayoutChange(web, 0, 0, web.getWidth(), 400, 0, 0, 0, 0);
        }

        ViewGroup content = (ViewGroup) headline.getParent();
        // The news and music rows are the last child of the headline's parent.
        RecyclerView rows = (RecyclerView) content.getChildAt(content.getChildCount() - 1);
        // Waits until the rows are visible and the first row, news, is expanded with its two
        // items; news starts expanded.
        waitFor(() -> rows.getVisibility() == View.VISIBLE && items(rows, 0) != null && items(rows, 0).getChildCount() == 2);
        assertEquals(main.getString(R.string.artist_news), letter(rows, 0));
        assertEquals(main.getString(R.string.artist_music), letter(rows, 1));
        assertEquals("Alexandra Stan, piesă nouă în colaborare", title(items(rows, 0), 0));
        // Music starts collapsed: its row has no nested list.
        assertNull(items(rows, 1));

        // Expanding music collapses news, as the assertNull below checks.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textLetter).performClick();
        waitFor(() -> items(rows, 1) != null && items(rows, 1).getChildCount() == 2);
        assertEquals("Mr. Saxobeat", title(items(rows, 1), 0));
        assertNull(items(rows, 0));
    }

    private static String title(RecyclerView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.textTitle)).getText().toString();
    }

    private static String letter(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textLetter)).getText().toString();
    }

    /**
     * Returns null both when the row is not laid out and when it is collapsed, since a collapsed
     * row has no nested list.
     */
    private static RecyclerView items(RecyclerView rows, int position) {
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(position);
        return row != null ? row.itemView.findViewById(R.id.recyclerArtists) : null;
    }

    /** The user's way to a screen: the toolbar's menu button, then the menu item. */
}
