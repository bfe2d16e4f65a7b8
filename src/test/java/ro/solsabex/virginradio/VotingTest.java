/*
 * Tests the song voting screen reached from Home's voting banner, with votes held in SERVER.votes
 * keyed by song id. The first test votes songs up and down, checks that the ranking reorders, then
 * registers a push reminder through a number picker and checks the request SERVER received. The
 * second test changes server state between 15-second refreshes and checks that the list follows,
 * and that clearing votingMode removes a row from Home. Titles are read only from rows
 * RecyclerView has laid out.
 */
package ro.solsabex.virginradio;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.solsabex.virginradio.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VotingTest extends AppHarness {

    @Test
    public void homeVotingBannerOpensRankedSongsThatVotesReorder() {
        // Votes are cleared first so the ranking starts in the server's default order of Miracle,
        // As It Was, Matame.
        SERVER.votes.clear();
        MainActivity main = startApp();
        RecyclerView songs = openVoting(main);
        // The voting screen must open on the tab at position 1.
        assertEquals(1, ((TabLayout) main.findViewById(R.id.voting_tab_layout)).getSelectedTabPosition());
        waitFor(() -> titles(songs).size() >= 3);
        assertEquals(Arrays.asList("Miracle", "As It Was", "Matame"), titles(songs).subList(0, 3));

        // An up vote moves Matame from third to first, and the other two keep their order behind
        // it.
        row(songs, "Matame").findViewById(R.id.up_vote).performClick();
        waitFor(() -> titles(songs).get(0).equals("Matame"));
        assertEquals(Arrays.asList("Matame", "Miracle", "As It Was"), titles(songs).subList(0, 3));
        assertEquals(main.getString(R.string.vote_registered), ShadowToast.getTextOfLatestToast());

        row(songs, "Miracle").findViewById(R.id.down_vote).performClick();
        waitFor(() -> titles(songs).get(1).equals("As It Was"));
        // The down vote on Miracle is recorded as -1 under id 7 and drops it below As It Was.
        assertEquals(-1, (int) SERVER.votes.get("7"));

        int notifications = SERVER.votingNotifications.size();
        row(songs, "As It Was").findViewById(R.id.register_notification).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.number_picker) != null);
        ViewGroup picker = ShadowDialog.getLatestDialog().findViewById(R.id.number_picker);
        // Two clicks on the picker's third child are expected to give the repeat count of 3
        // checked below.
        picker.getChildAt(2).performClick();
        picker.getChildAt(2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save_action).performClick();
        waitFor(() -> SERVER.votingNotifications.size() == notifications + 1);
        JsonObject request = SERVER.votingNotifications.get(notifications);
        String[] installId = new String[1];
        // The request's contact must equal the user id that OneSignal passes to the idsAvailable
        // callback.
        OneSignal.idsAvailable((userId, registrationId) -> installId[0] = userId);
        assertEquals("push", request.get("service").getAsString());
        assertEquals("3", request.get("song_id").getAsString());
        assertEquals(3, request.get("repeat").getAsInt());
        assertEquals(installId[0], request.get("contact").getAsString());
    }

    @Test
    public void sessionRefreshesFifteenSecondsAfterOpeningAndAfterEachVote() {
        SERVER.votes.clear();
        MainActivity main = startApp();
        RecyclerView home = main.findViewById(R.id.recyclerView);
        int homeRows = home.getAdapter().getItemCount();
        RecyclerView songs = openVoting(main);
        waitFor(() -> titles(songs).size() >= 3 && titles(songs).get(0).equals("Miracle"));
        try {
            // Five server votes for song 9 must put Acasă first once the 15-second refresh has
            // run.
            SERVER.votes.put("9", 5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            waitFor(() -> titles(songs).get(0).equals("Acasă"));

            row(songs, "As It Was").findViewById(R.id.up_vote).performClick();
            waitFor(() -> titles(songs).get(1).equals("As It Was"));
            // A vote restarts the 15-second wait; with votingMode null, the next refresh must end
            // the session, leaving Home one row shorter and the song list empty.
            SERVER.votingMode = null;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            waitFor(() -> home.getAdapter().getItemCount() == homeRows - 1);
            assertEquals(0, songs.getAdapter().getItemCount());
        } finally {
            // Restores votingMode to takeover and clears votes so other tests start from the
            // default session.
            SERVER.votingMode = "takeover";
            SERVER.votes.clear();
        }
    }

    /** Clicks Home's voting banner and answers the song list of the tab on screen. */
    private static RecyclerView openVoting(MainActivity main) {
        // findViewById on the Home list searches its laid-out rows for the banner's voting_action
        // view.
        main.findViewById(R.id.recyclerView).findViewById(R.id.voting_action).performClick();
        waitFor(() -> main.findViewById(R.id.voting_view_pager) != null);
        ViewPager pager = main.findViewById(R.id.voting_view_pager);
        waitFor(() -> pager.getChildCount() > 0 && shownPage(pager) != null);
        return shownPage(pager).findViewById(R.id.vote_songs);
    }

    /**
     * ViewPager also lays out neighbouring pages, so the page on screen is the child whose left
     * edge equals the scroll offset and whose width is non-zero. Gives null until layout has run.
     */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getChildAt(i).getWidth() > 0) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Children without a song_name view add nothing, so the list holds song titles only, in
     * on-screen order.
     */
    private static List<String> titles(RecyclerView songs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getChildCount(); i++) {
            TextView title = songs.getChildAt(i).findViewById(R.id.song_name);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Gives the first laid-out row with exactly that title, and throws AssertionError if no such
     * row is on screen.
     */
    private static View row(RecyclerView songs, String title) {
        for (int i = 0; i < songs.getChildCount(); i++) {
            TextView name = songs.getChildAt(i).findViewById(R.id.song_name);
            if (name != null && name.getText().toString().equals(title)) {
                return songs.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not shown");
    }
}
