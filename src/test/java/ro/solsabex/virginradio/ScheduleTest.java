/*
 * Checks the schedule screen's day list against AppState's schedule data. The day with current_day
 * == 1 must be coloured differently from the days before it and the days after it. Tapping that
 * day shows its shows in a nested list, and tapping the first show opens an article headed by that
 * show's title.
 */
package ro.solsabex.virginradio;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.ScheduleFragment;
import ro.solsabex.virginradio.model.ScheduleItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ScheduleTest extends AppHarness {

    @Test
    public void daysAreColouredAroundTodayAndTodayExpandsToShowsThatOpenTheirArticle() {
        MainActivity main = startApp();
        openMenuItem(main, R.id.item_schedule);
        RecyclerView days = (RecyclerView) main.getSupportFragmentManager()
                .findFragmentByTag(ScheduleFragment.class.getName()).getView();
        ScheduleItem[] schedule = AppState.instance().getScheduleData();
        int today = 0;
        // Stops at the first day whose current_day is 1; with none, the index runs past the array
        // and throws. The checks below also need two days after today, at today + 1 and today + 2.
        while (schedule[today].current_day != 1) {
            today++;
        }

        // Position 0 gives the past colour, so today must not be the first day: with today at 0,
        // past would be today's own colour and the assertNotEquals checks would fail.
        int past = colour(days, 0);
        int future = colour(days, today + 1);
        for (int i = 0; i < today; i++) {
            assertEquals(past, colour(days, i));
        }
        assertEquals(future, colour(days, today + 2));
        assertNotEquals(past, future);
        assertNotEquals(past, colour(days, today));
        assertNotEquals(future, colour(days, today));

        TextView todayView = day(days, today);
        assertEquals(schedule[today].day, todayView.getText().toString());
        todayView.performClick();
        // The lambda needs an effectively final copy of today, and the one-element array lets it
        // hand back the nested list it found.
        final int position = today;
        RecyclerView[] shows = new RecyclerView[1];
        waitFor(() -> (shows[0] = days.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recyclerSchedule)) != null
                && shows[0].getChildCount() > 0);
        ScheduleItem.ScheduleShow first = schedule[today].shows[0];
        assertEquals(schedule[today].shows.length, shows[0].getAdapter().getItemCount());
        assertEquals(first.title, ((TextView) shows[0].getChildAt(0).findViewById(R.id.textTitle)).getText().toString());

        shows[0].getChildAt(0).performClick();
        waitFor(() -> {
            TextView headline = main.findViewById(R.id.textHeadline);
            return headline != null && first.title.equals(headline.getText().toString());
        });
    }

    private static TextView day(RecyclerView days, int position) {
        return days.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textDay);
    }

    /**
     * Throws ClassCastException if a day's background is not a ColorDrawable.
     */
    private static int colour(RecyclerView days, int position) {
        return ((ColorDrawable) day(days, position).getBackground()).getColor();
    }

    /** The user's way to a screen: the toolbar's menu button, then the menu item. */
}
