/*
 * Checks the last-songs screen: opened from the menu, it lists five songs. The test then moves
 * SERVER to the next song and runs the app's now-playing request again. Afterwards the song that
 * was playing heads the list and the older entries shift down by one. A receiver on the app's
 * player-data broadcast tells the test which song was playing.
 */
package ro.solsabex.virginradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.Last5SongsFragment;
import ro.solsabex.virginradio.model.PlayerData;
import ro.solsabex.virginradio.player.CurrentSongTask;

import static org.junit.Assert.assertEquals;

public class LastSongsTest extends AppHarness {

    @Test
    public void showsTheFiveNewestSongsAndANewNowPlayingAnswerMovesThemOn() {
        MainActivity main = startApp();
        // A one-element array, because the anonymous receiver can't assign a captured local but
        // can write into an array the test reads.
        PlayerData[] nowPlaying = new PlayerData[1];
        // Listens for the broadcast the app sends with new player data, so the test learns the
        // current song before it switches.
        ContextCompat.registerReceiver(main, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                nowPlaying[0] = (PlayerData) intent.getSerializableExtra("EXTRA_PLAYER_DATA");
            }
        }, new IntentFilter("ro.solsabex.virginradio.NEW_PLAYER_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);
        openMenuItem(main, R.id.item_last_songs);
        LinearLayout list = (LinearLayout) main.getSupportFragmentManager()
                .findFragmentByTag(Last5SongsFragment.class.getName()).getView();
        // The rows arrive after the fragment is shown, so the test waits for them.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(5, list.getChildCount());
        List<String> before = songs(list);

        // the app's now-playing request, which PlayerService runs every 10 s while the live stream plays
        new CurrentSongTask(main).run();
        waitFor(() -> nowPlaying[0] != null);
        // Formatted like the rows that songs() builds, so it can be compared with them.
        String playing = nowPlaying[0].artist + " - " + nowPlaying[0].track;
        SERVER.nextSong();
        new CurrentSongTask(main).run();
        // Both conditions are needed: the list may briefly be empty or out of date while the
        // second answer is applied.
        waitFor(() -> songs(list).size() == 5 && songs(list).get(0).equals(playing));
        // The old rows 0–3 now sit at 1–4 and the fifth is dropped: [A,B,C,D,E] becomes
        // [P,A,B,C,D].
        assertEquals(before.subList(0, 4), songs(list).subList(1, 5));
    }

    private static List<String> songs(LinearLayout list) {
        List<String> songs = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // Each row is read as "artist - track".
            songs.add(((TextView) item.findViewById(R.id.textArtist)).getText() + " - " + ((TextView) item.findViewById(R.id.textSong)).getText());
        }
        return songs;
    }

    /** The user's way to a screen: the toolbar's menu button, then the menu item. */
}
