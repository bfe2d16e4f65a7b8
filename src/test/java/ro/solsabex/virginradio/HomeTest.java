/*
 * Checks the home screen against the harness's SERVER, whose contest and voting settings two of
 * the tests change. One test reads the voting, contest and news rows of the home RecyclerView and
 * clicks a news row to open its article. Another turns both banners off so that the headline
 * ViewPager leads the list, then follows it as it advances, opens its link and stops once the
 * screen is left. The last test recreates the activity and counts HomeFragment instances, and the
 * text that HomeItemView draws is read from its private fields through reflection.
 */
package ro.solsabex.virginradio;

import android.content.Intent;
import android.os.Looper;
import android.text.StaticLayout;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.ArticleDetailsFragment;
import ro.solsabex.virginradio.fragment.HomeFragment;
import ro.solsabex.virginradio.util.Utils;
import ro.solsabex.virginradio.view.HomeItemView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppHarness {

    /**
     * JUnit builds a fresh instance for each test, so this holds the voting mode as it stood
     * before the test ran.
     */
    private final String mVotingMode = SERVER.votingMode;

    /**
     * SERVER outlives a single test, so without this reset the tests that run later would get a
     * home screen without the banners.
     */
    @After
    public void contestAndVotingBack() {
        SERVER.noContest = false;
        SERVER.votingMode = mVotingMode;
    }

    @Test
    public void homeShowsVotingAndContestBannersAndNewsWhoseItemOpensTheArticle() {
        MainActivity main = startApp();
        RecyclerView home = main.findViewById(R.id.recyclerView);
        assertEquals("Preia controlul playlistului", ((TextView) item(home, 0).findViewById(R.id.voting_title)).getText().toString());
        assertEquals("Câștigă o invitație dublă la Virgin Radio Live",
                ((TextView) item(home, 1).findViewById(R.id.contest_title)).getText().toString());
        String[] headlines = {"INNA revine cu un album nou în această toamnă",
                "Virgin Radio Live: line-up-ul complet al concertului de vară", "Irina Rimes a lansat videoclipul piesei „Visele”"};
        // The two banner rows come first, voting at 0 and contest at 1, then one row per headline:
        // 2 + 3 = 5 items.
        assertEquals(2 + headlines.length, home.getAdapter().getItemCount());
        for (int i = 0; i < headlines.length; i++) {
            // News rows start at position 2, after the two banners.
            assertEquals(headlines[i], field(item(home, 2 + i), "mTitle").toString());
        }
        // The delta of 0 requires the date paint's size to equal 12 sp converted to pixels
        // exactly.
        assertEquals(Utils.sp2px(main, 12), ((StaticLayout) field(item(home, 2), "mDateLayout")).getPaint().getTextSize(), 0);

        // Position 3 is the second headline, which is expected to open the article with id 102.
        // Idling runs the queued fragment transaction before the container is read.
        item(home, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArticleDetailsFragment article = (ArticleDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertEquals(102, article.getArguments().getInt(ArticleDetailsFragment.KEY_ID));
    }

    @Test
    public void withoutContestAndVotingTheHeadlineSliderLeadsAdvancesOpensTheLinkAndStopsOnceLeft() {
        // With both banners off, the slider becomes row 0.
        SERVER.noContest = true;
        SERVER.votingMode = "closed";
        MainActivity main = startApp();
        RecyclerView home = main.findViewById(R.id.recyclerView);
        // One slider row plus the three news rows.
        assertEquals(1 + 3, home.getAdapter().getItemCount());
        ViewPager slider = (ViewPager) item(home, 0);
        assertEquals(3, slider.getAdapter().getCount());
        assertEquals("Virgin Morning Show, live din Brașov", sliderTitle(slider));

        // Five seconds of main-looper time are expected to move the slider exactly one page, from
        // 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, slider.getCurrentItem());
        assertEquals("Virgin Radio Live, pe 22 iunie", sliderTitle(slider));
        page(slider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records the started activity instead of launching it, so the link intent can
        // be read back.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://station.example/stiri/virgin-radio-live/", link.getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, slider.getCurrentItem());

        // After the user moves to News, another 10 s must leave the slider on page 0, which shows
        // that its timer no longer runs once home is left.
        openMenuItem(main, R.id.item_news);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, slider.getCurrentItem());
    }

    @Test
    public void recreatedActivityShowsHomeOnce() {
        ActivityController<MainActivity> controller = launchApp();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation, restored fragments sit next to any newly added ones, so a count of 1
        // proves that home is not added twice.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).count());
    }

    /** The page the slider shows. */
    private static View page(ViewPager slider) {
        // Lets the main looper's posted work run for 100 ms before the child positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < slider.getChildCount(); i++) {
            // A ViewPager lays page n out at left = n × width. For current item 1 and a width of
            // 1080, the child at left 1080 matches, and neighbouring pages kept as children are
            // skipped.
            if (slider.getChildAt(i).getLeft() == slider.getCurrentItem() * slider.getWidth()) {
                return slider.getChildAt(i);
            }
        }
        // Fails the test rather than returning a page that is not on screen.
        throw new AssertionError("no page at " + slider.getCurrentItem());
    }

    private static String sliderTitle(ViewPager slider) {
        return ((TextView) page(slider).findViewById(R.id.tvHomeSliderTitle)).getText().toString();
    }

    /** HomeItemView draws its texts and keeps them in private fields. */
    private static Object field(View view, String name) {
        try {
            // The field is looked up on HomeItemView, so the view passed in must be a
            // HomeItemView.
            Field field = HomeItemView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(view);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test, with no checked exception leaking into the test
            // methods.
            throw new AssertionError(e);
        }
    }
}
