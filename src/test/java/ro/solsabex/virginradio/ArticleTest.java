/*
 * Tests the article screen that opens from the home list. Each test starts the app, then
 * openHomeItem clicks a list position and waits until the headline text has arrived. The test then
 * checks the HTML loaded into the WebView, the cover and its play icon, and the intents that
 * clicks start. The default time zone is captured when the instance is built and restored after
 * each test, so one test's zone never carries into another.
 */
package ro.solsabex.virginradio;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.TimeZone;

import ro.solsabex.virginradio.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ArticleTest extends AppHarness {

    /**
     * Captured per test instance before any test changes it, so zoneBack can put back the
     * machine's zone.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void zoneBack() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void articleShowsDateTitleContentCoverPlaysVideoAndSharesLink() {
        // The article's date is formatted in the default zone, so fixing it here makes the
        // expected "04.06.2024 / 12:00" independent of the machine running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bucharest"));
        MainActivity main = startApp();
        // Home position 3 is the article that has a video; the other test uses position 2, which
        // has none.
        View article = openHomeItem(main, 3);
        assertEquals("04.06.2024 / 12:00", ((TextView) article.findViewById(R.id.textDate)).getText().toString());
        ShadowWebView.LoadData content = shadowOf((WebView) article.findViewById(R.id.wvContent)).getLastLoadData();
        assertEquals("<p>Concertul Virgin Radio Live are loc pe 22 iunie, în Piața Constituției, cu intrare liberă.</p><br>"
                + "Pe scenă: INNA, Smiley, Irina Rimes, Subcarpați, Antonia și Alexandra Stan.", content.data);
        assertEquals("text/html; charset=utf-8", content.mimeType);
        ImageView cover = article.findViewById(R.id.imgCover);
        // The cover loads asynchronously, so the play icon is checked only after a drawable has
        // been set.
        waitFor(() -> cover.getDrawable() != null);
        assertEquals(View.VISIBLE, article.findViewById(R.id.imgPlay).getVisibility());

        cover.performClick();
        // getNextStartedActivity removes the intent it returns, so the share step below sees only
        // its own chooser.
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://station.example/video/virgin-radio-live-teaser/", video.getDataString());

        article.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://station.example/stiri/virgin-radio-live/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void articleWithoutVideoHidesPlayAndLinksBareAddresses() {
        MainActivity main = startApp();
        View article = openHomeItem(main, 2);
        String content = shadowOf((WebView) article.findViewById(R.id.wvContent)).getLastLoadData().data;
        // A bare address in the body text comes out wrapped in an anchor whose href and text are
        // both the address.
        assertEquals("<p>INNA a confirmat că noul album va apărea în octombrie, cu 12 piese noi.</p><br>"
                + "Primul single ajunge la Virgin Radio chiar din această săptămână. Detalii pe "
                + "<a href=\"https://station.example/inna\">https://station.example/inna</a>", content);
        assertEquals(View.GONE, article.findViewById(R.id.imgPlay).getVisibility());
        article.findViewById(R.id.imgCover).performClick();
        // Without a video, clicking the cover starts no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Clicks the home list's item and returns the article screen once its title arrived. */
    private static View openHomeItem(MainActivity main, int position) {
        RecyclerView home = main.findViewById(R.id.recyclerView);
        home.scrollToPosition(position);
        // Gives the list time to lay out the scrolled-to row; findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        home.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View article = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getView();
        TextView title = article.findViewById(R.id.textHeadline);
        // The headline is filled once the network answer arrives, so waiting on it means the other
        // views checked afterwards are filled too.
        waitFor(() -> title.getText().length() > 0);
        assertEquals(main.getString(R.string.title_article_details), main.getSupportActionBar().getTitle());
        return article;
    }
}
