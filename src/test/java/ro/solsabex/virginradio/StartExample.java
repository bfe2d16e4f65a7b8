package ro.solsabex.virginradio;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.model.HomeItem;

/**
 * The start: the stand-in server on 127.0.0.1, the launcher's SplashActivity, then Home's title and list.
 */
public class StartExample extends AppHarness {

    /**
     * Prints instead of asserting, so only a failing start makes it fail.
     */
    @Test
    public void start() {
        MainActivity main = startApp();
        System.out.println("Screen: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        for (HomeItem item : AppState.instance().getHomeData()) {
            System.out.println("  " + item.headline);
        }
    }
}
