/*
 * Checks that after startApp the splash has loaded player, contact and voting data into AppState
 * and that Home shows its title. Home's list holds two more rows than there are home items: with 5
 * items, for example, the adapter must report 7.
 */
package ro.solsabex.virginradio;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ro.solsabex.virginradio.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppHarness {

    @Test
    public void splashLoadsContentAndOpensHome() {
        MainActivity main = startApp();
        AppState app = AppState.instance();
        assertNotNull(app.getPlayerData());
        assertNotNull(app.getContactData());
        assertNotNull(app.getVotingSessionData());
        assertEquals(main.getString(R.string.title_home), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        RecyclerView home = main.findViewById(R.id.recyclerView);
        assertEquals(app.getHomeData().length + 2, home.getAdapter().getItemCount());
    }
}
