/*
 * Starts SplashActivity with SERVER.down set and checks the network error dialog's title and
 * message. Its positive button must finish the splash without starting any activity. The @After
 * method puts the server back up even when an assertion fails.
 */
package ro.solsabex.virginradio;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ro.solsabex.virginradio.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppHarness {

    @After
    public void serverUp() {
        SERVER.down = false;
    }

    @Test
    public void failedRequestShowsNetworkErrorWhoseOkClosesTheApp() {
        SERVER.down = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.alert_title_network_error), ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
        assertEquals(splash.getString(R.string.alert_message_network_error), ((TextView) dialog.findViewById(android.R.id.message)).getText());

        // idle runs the work the click posted before isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
