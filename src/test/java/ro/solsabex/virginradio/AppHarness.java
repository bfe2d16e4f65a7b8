package ro.solsabex.virginradio;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.core.content.FileProvider;
import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.activity.SplashActivity;
import ro.solsabex.virginradio.player.PlayerService;
import ro.solsabex.virginradio.server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server before the app's network classes load, and drives the app as its launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Set when the class loads, so the server is running before any test of a subclass starts the
     * app.
     */
    protected static final StandInServer SERVER = startServer();

    private static StandInServer startServer() {
        // Retrofit and OkHttp tell Android by this name, and deliver callbacks on the main thread there
        System.setProperty("java.vm.name", "Dalvik");
        return StandInServer.startForApp();
    }

    /** Each test has its own data directory, and FileProvider keeps the roots of the first one it saw. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field of FileProvider; if the library renames it,
        // getDeclaredField throws and every test fails here.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, while the network answers arrive. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time, because network answers come on real threads
        // that the looper's clock does not drive.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles before each check so that callbacks the network threads posted to the main
            // looper run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // A short real sleep lets the server and client threads make progress, since the
                // shadow clock does not move here.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown as an AssertionError so the test fails instead of losing the interrupt.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits while the clock moves on, which ExoPlayer's playback thread needs. */
    public static void await(BooleanSupplier condition) {
        waitFor(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Moves the looper clock 20 ms per round so that delayed messages come due; waitFor
            // alone only runs what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Launches SplashActivity and waits for the intent that opens MainActivity. */
    public static Intent splashToMain(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        // The array carries the intent out of the lambda. getNextStartedActivity removes the
        // intent from the queue, so a second call would return null.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        return next[0];
    }

    /** Android's part of the media browser: binds PlayerService for the player's MediaBrowser. */
    public static PlayerService bindPlayerService() {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        // Without this registration, bindService for PlayerService connects nothing and the
        // player's MediaBrowser never connects.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class),
            service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** The app as a user opens it: splash, then MainActivity on Home. */
    public static MainActivity startApp() {
        return launchApp().get();
    }

    /** As startApp, with the controller that takes MainActivity through its lifecycle. */
    public static ActivityController<MainActivity> launchApp() {
        // Bound before MainActivity is built so that its MediaBrowser finds the service when it
        // connects.
        bindPlayerService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, splashToMain(null)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Lets the animations run out. */
    public static void settle() {
        // One second on the looper clock, so animations must end within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static View navigationButton(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        // fail throws, so the return below is never reached; it is there only for the compiler.
        fail("no navigation button in the toolbar");
        return null;
    }

    /** Opens the menu with the toolbar's button and picks the item. */
    public static void openMenuItem(MainActivity main, int itemId) {
        navigationButton(main).performClick();
        settle();
        main.findViewById(itemId).performClick();
        settle();
    }

    /** The list's item view at the position, scrolled into view. */
    public static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null when the row is not laid out, and then
        // this line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The message of the dialog on screen. */
    public static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing or when the dialog has no standard message view.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }
}
