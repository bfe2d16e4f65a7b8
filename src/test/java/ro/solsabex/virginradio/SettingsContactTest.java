/*
 * Checks the settings and contact screens. In settings, the notifications item toggles its check
 * mark and the terms item opens a VIEW intent. Contact shows the address and phone, and its items
 * start intents for a map, a dialer and several web pages. Map, dial and the fb scheme only
 * resolve once installApp registers a matching activity in ShadowPackageManager, so whether an
 * intent appears depends on which installs come before which clicks.
 */
package ro.solsabex.virginradio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.SendLiveMessageFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsContactTest extends AppHarness {

    @Test
    public void settingsItemsToggleAndTermsOpenTheirPage() {
        MainActivity main = startApp();
        openMenuItem(main, R.id.item_settings);
        CheckedTextView notifications = main.findViewById(R.id.item_notifications);
        // Notifications start checked; two clicks turn them off and back on.
        assertTrue(notifications.isChecked());
        notifications.performClick();
        assertFalse(notifications.isChecked());
        notifications.performClick();
        assertTrue(notifications.isChecked());

        main.findViewById(R.id.item_terms_conditions).performClick();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://station.example/termeni-si-conditii/", terms.getDataString());
    }

    @Test
    public void contactShowsAddressAndPhoneAndItsItemsOpenTheirApps() {
        MainActivity main = startApp();
        openMenuItem(main, R.id.item_contact);
        assertEquals("Str. Ion Brezoianu nr. 23-25, București", ((TextView) main.findViewById(R.id.textAddress)).getText().toString());
        assertEquals("+40 21 000 1048", ((TextView) main.findViewById(R.id.textPhone)).getText().toString());

        main.findViewById(R.id.item_map).performClick();
        // With no app handling geo intents yet, the map item starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        installApp("com.android.dialer", Intent.ACTION_DIAL, "tel");
        // The map query carries the address text exactly as shown, spaces and all.
        assertEquals("geo:0,0?q=Str. Ion Brezoianu nr. 23-25, București", open(main, R.id.item_map).getDataString());
        // open is called twice for the call item because each call pops the single intent its
        // click started.
        assertEquals(Intent.ACTION_DIAL, open(main, R.id.item_call).getAction());
        assertEquals("tel:+40 21 000 1048", open(main, R.id.item_call).getDataString());
        assertEquals("https://www.facebook.com/virginradioromania", open(main, R.id.item_facebook).getDataString());
        assertEquals("https://twitter.com/virginradioro", open(main, R.id.item_twitter).getDataString());
        assertEquals("https://www.instagram.com/virginradioro", open(main, R.id.item_instagram).getDataString());
        assertEquals("https://www.snapchat.com/add/virginradioro", open(main, R.id.item_snapchat).getDataString());
        assertEquals("https://www.youtube.com/virginradioromania", open(main, R.id.item_youtube).getDataString());
        assertEquals("https://www.youtube.com/virginradioromania", open(main, R.id.item_google).getDataString());
        // Once an app handles the fb scheme, item_facebook switches to a facewebmodal URI that
        // wraps the web page it opened before.
        installApp("com.facebook.katana", Intent.ACTION_VIEW, "fb");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/virginradioromania", open(main, R.id.item_facebook).getDataString());

        main.findViewById(R.id.item_send_message).performClick();
        // idle runs the posted fragment transaction before secondaryContainer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.secondaryContainer) instanceof SendLiveMessageFragment);
        assertEquals(main.getString(R.string.title_send_message), main.getSupportActionBar().getTitle());
    }

    /**
     * Clicks an item and pops the activity intent it started, or null if it started none.
     */
    private static Intent open(MainActivity main, int itemId) {
        main.findViewById(itemId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Android's part: an installed app whose activity handles the action on the scheme. */
    private static void installApp(String packageName, String action, String scheme) {
        ShadowPackageManager packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        // Each app gets one activity named after its package; addActivityIfNotPresent keeps a
        // repeated install from adding that activity twice.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents only match filters that carry CATEGORY_DEFAULT, so without it
        // the installed app would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(activity, filter);
    }
}
