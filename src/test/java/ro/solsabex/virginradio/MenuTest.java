/*
 * Walks MainActivity's side menu. Each root item, opened from the toolbar's navigation button,
 * must hide the menu, put its fragment in the main container and set the toolbar title to the
 * item's text. The items opened over the menu go to the secondary container, must be drawn above
 * it, and return to it on back. After that, back closes the menu, a second back asks to exit, and
 * the dialog's positive button finishes the activity.
 */
package ro.solsabex.virginradio;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.ArtistsFragment;
import ro.solsabex.virginradio.fragment.ContactFragment;
import ro.solsabex.virginradio.fragment.HomeFragment;
import ro.solsabex.virginradio.fragment.Last5SongsFragment;
import ro.solsabex.virginradio.fragment.NewsFragment;
import ro.solsabex.virginradio.fragment.ScheduleFragment;
import ro.solsabex.virginradio.fragment.SendLiveMessageFragment;
import ro.solsabex.virginradio.fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest extends AppHarness {

    @Test
    public void menuItemsOpenTheirScreensAndBackClosesMenuThenAsksToExit() {
        MainActivity main = startApp();
        View menu = main.findViewById(R.id.fragmentMenu);
        // Parallel arrays: roots[i] opens rootScreens[i]. Home comes last, so the later back steps
        // start from the home screen.
        int[] roots = {R.id.item_schedule, R.id.item_artists, R.id.item_news, R.id.item_last_songs, R.id.item_home};
        Class<?>[] rootScreens = {ScheduleFragment.class, ArtistsFragment.class, NewsFragment.class, Last5SongsFragment.class, HomeFragment.class};
        for (int i = 0; i < roots.length; i++) {
            navigationButton(main).performClick();
            settle();
            assertEquals(View.VISIBLE, menu.getVisibility());
            main.findViewById(roots[i]).performClick();
            settle();
            assertEquals(View.GONE, menu.getVisibility());
            assertEquals(rootScreens[i], screen(main, R.id.mainContainer).getClass());
            // The toolbar title must equal the clicked menu item's own label.
            assertEquals(((TextView) main.findViewById(roots[i])).getText(), title(main));
        }

        int[] overMenu = {R.id.item_send_message, R.id.item_settings, R.id.item_contact};
        Class<?>[] overMenuScreens = {SendLiveMessageFragment.class, SettingsFragment.class, ContactFragment.class};
        // The menu is opened once. Back closes each screen opened over it and returns to the
        // still-open menu, from which the next item is clicked.
        navigationButton(main).performClick();
        settle();
        for (int i = 0; i < overMenu.length; i++) {
            main.findViewById(overMenu[i]).performClick();
            settle();
            Fragment screen = screen(main, R.id.secondaryContainer);
            assertEquals(overMenuScreens[i], screen.getClass());
            assertTrue(drawnAbove(screen.getView(), menu));
            assertEquals(((TextView) main.findViewById(overMenu[i])).getText(), title(main));
            main.onBackPressed();
            settle();
            assertEquals(View.VISIBLE, menu.getVisibility());
        }

        // With the menu open and nothing over it, back closes the menu and leaves the home title.
        main.onBackPressed();
        settle();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(main.getString(R.string.title_home), title(main));

        // A back press on home with the menu closed shows the exit dialog, which ShadowDialog then
        // returns.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.message_exit), ((TextView) exit.findViewById(R.id.alertTitle)).getText());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(main.isFinishing());
    }

    private static CharSequence title(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle();
    }

    private static Fragment screen(MainActivity main, int containerId) {
        return main.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** Whether the view is drawn above the other, a view in the same frame. */
    private static boolean drawnAbove(View view, View other) {
        // Precondition: view lies inside other's parent frame. The loop climbs until it reaches
        // that frame's direct child.
        ViewGroup frame = (ViewGroup) other.getParent();
        while (view.getParent() != frame) {
            view = (View) view.getParent();
        }
        // A later child is drawn after, and therefore over, an earlier one: the menu at index 1
        // and the screen's branch at 2 gives true.
        return frame.indexOfChild(view) > frame.indexOfChild(other);
    }
}
