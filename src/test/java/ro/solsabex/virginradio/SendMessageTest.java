/*
 * Exercises the send-message form, opened from the menu and from the contact screen. The send
 * button stays disabled until text is entered, and the result read by shownMessage reports a sent
 * or a failed message depending on SERVER.down. Successful sends are counted in
 * SERVER.votingSuggestions. Any test that sets SERVER.down resets it in a finally block, so a
 * failure does not leave the server down for later tests.
 */
package ro.solsabex.virginradio;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ro.solsabex.virginradio.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SendMessageTest extends AppHarness {

    @Test
    public void menuSendsSongSuggestionToDj() {
        MainActivity main = startApp();
        openMenuItem(main, R.id.item_send_message);
        waitFor(() -> main.findViewById(R.id.editMessage) != null);
        EditText message = main.findViewById(R.id.editMessage);
        View send = main.findViewById(R.id.btnSend);
        int suggestions = SERVER.votingSuggestions.size();

        // The disabled button is clicked anyway, because View.performClick calls the click
        // listener without checking the enabled state; this is what produces the fill-fields
        // message.
        assertFalse(send.isEnabled());
        send.performClick();
        assertEquals(main.getString(R.string.message_fill_fields), shownMessage());

        message.setText("Coldplay - Yellow");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(() -> main.getString(R.string.message_message_sent).equals(shownMessage()));
        // One suggestion is appended with the text under suggestedSongName, and the field is
        // cleared after a successful send.
        assertEquals(suggestions + 1, SERVER.votingSuggestions.size());
        assertEquals("Coldplay - Yellow", SERVER.votingSuggestions.get(suggestions).get("suggestedSongName").getAsString());
        assertEquals("", message.getText().toString());
    }

    @Test
    public void contactSendMessageShowsFailedWhenServerRefuses() {
        MainActivity main = startApp();
        openMenuItem(main, R.id.item_contact);
        waitFor(() -> main.findViewById(R.id.textAddress) != null);
        // The send-message item inside the contact screen's secondaryContainer opens the same
        // form.
        main.findViewById(R.id.secondaryContainer).findViewById(R.id.item_send_message).performClick();
        waitFor(() -> main.findViewById(R.id.editMessage) != null);
        ((EditText) main.findViewById(R.id.editMessage)).setText("Smiley - Acasă");
        SERVER.down = true;
        try {
            main.findViewById(R.id.btnSend).performClick();
            waitFor(() -> main.getString(R.string.message_message_failed).equals(shownMessage()));
        } finally {
            SERVER.down = false;
        }
        // A failed send keeps the typed text, while a successful one clears it.
        assertEquals("Smiley - Acasă", ((EditText) main.findViewById(R.id.editMessage)).getText().toString());
    }

    @Test
    public void answersArrivingWhileTheAppIsAwayCloseTheProgressAndShowOnReturn() {
        // launchApp returns the controller so the test can drive the activity's lifecycle.
        ActivityController<MainActivity> controller = launchApp();
        MainActivity main = controller.get();
        openMenuItem(main, R.id.item_send_message);
        waitFor(() -> main.findViewById(R.id.editMessage) != null);
        ((EditText) main.findViewById(R.id.editMessage)).setText("Smiley - Acasă");
        SERVER.down = true;
        try {
            sendWhileAway(controller);
        } finally {
            SERVER.down = false;
        }
        // The first round fails with the server down and the second succeeds; each result must be
        // on screen after the activity comes back.
        assertEquals(main.getString(R.string.message_message_failed), shownMessage());
        sendWhileAway(controller);
        assertEquals(main.getString(R.string.message_message_sent), shownMessage());
    }

    /** Sends, leaves the app before the answer comes, and comes back once the progress is gone. */
    private static void sendWhileAway(ActivityController<MainActivity> controller) {
        controller.get().findViewById(R.id.btnSend).performClick();
        // The progress dialog is taken right after the click. Pausing and stopping the activity
        // before the answer arrives checks that the answer still closes it.
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.pause().stop();
        waitFor(() -> !progress.isShowing());
        controller.restart().resume();
    }

    @Test
    public void keyboardHeightChangeHidesAndRestoresPlayer() {
        MainActivity main = startApp();
        openMenuItem(main, R.id.item_send_message);
        waitFor(() -> main.findViewById(R.id.editMessage) != null);
        // The form's parent is resized directly, as a keyboard would shrink it. At half height the
        // player must be GONE, and going back to MATCH_PARENT must restore the full height and the
        // player.
        View screen = (View) main.findViewById(R.id.editMessage).getParent();
        View player = main.findViewById(R.id.fragmentPlayer);
        int fullHeight = screen.getHeight();
        assertEquals(View.VISIBLE, player.getVisibility());

        setHeight(screen, fullHeight / 2);
        waitFor(() -> screen.getHeight() == fullHeight / 2);
        assertEquals(View.GONE, player.getVisibility());

        setHeight(screen, ViewGroup.LayoutParams.MATCH_PARENT);
        waitFor(() -> screen.getHeight() == fullHeight);
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    /**
     * Setting the params again makes the new height take effect at the next layout.
     */
    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
