/*
 * Checks the News screen reached from the menu. Its ad view carries the app's banner unit and logs
 * a test-device request. A nested strip of three videos opens a video link from its play button
 * and the article from the rest of the item. A second test leaves News straight away and expects
 * Home to be shown.
 */
package ro.solsabex.virginradio;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.ArticleDetailsFragment;
import ro.solsabex.virginradio.fragment.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppHarness {

    @Test
    public void newsLoadsTheAdAndShowsVideoStripWhosePlayOpensTheVideoAndItemTheArticle() {
        MainActivity main = startApp();
        openMenuItem(main, R.id.item_news);
        View news = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getView();
        AdView ad = news.findViewById(R.id.adView);
        assertEquals(main.getString(R.string.banner_ad_unit_id), ad.getAdUnitId());
        // The first "Ads" log entry shows that an ad request was made for a test device.
        assertEquals("This request is sent from a test device.", ShadowLog.getLogsForTag("Ads").get(0).msg);

        RecyclerView list = news.findViewById(R.id.recyclerView);
        // Row 1 of the news list is itself a RecyclerView holding the video strip.
        RecyclerView strip = (RecyclerView) list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(3, strip.getAdapter().getItemCount());
        View video = strip.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Smiley – „Acasă” (live în studio)", ((TextView) video.findViewById(R.id.textTitle)).getText().toString());

        // The play button opens the video's URL through ACTION_VIEW rather than the article.
        video.findViewById(R.id.imgPlay).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://station.example/video/smiley-acasa-live/", play.getDataString());

        // A click on the rest of the item replaces the screen with the article; settle runs that
        // transaction.
        video.performClick();
        settle();
        Fragment article = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertEquals(201, article.getArguments().getInt(ArticleDetailsFragment.KEY_ID));
    }

    @Test
    public void leavingNewsBeforeItsAdIsAskedOpensTheNextScreen() {
        MainActivity main = startApp();
        navigationButton(main).performClick();
        settle();
        // each screen change is committed at once, so News is left well within its first 400 ms
        main.findViewById(R.id.item_news).performClick();
        // Commits the transaction now, without running posted delayed work.
        main.getSupportFragmentManager().executePendingTransactions();
        navigationButton(main).performClick();
        main.findViewById(R.id.item_home).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
        // Home must end up in the container even though News was left before its delayed work ran.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof HomeFragment);
    }
}
