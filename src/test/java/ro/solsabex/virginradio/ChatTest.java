/*
 * Drives the chat as a user would. The toolbar's chat icon first asks for a user through
 * ChatCreateUserFragment and then shows ChatFragment with a DJ strip and a threads list; picking a
 * DJ opens ChatMessagesFragment. SERVER records the users and messages it receives, so the
 * assertions compare what the screens show with what the server stored. SERVER is static and
 * shared by every test, so SERVER.down is set only around the one click that should fail and is
 * reset in finally. The static helpers at the end reach the chat's screens and build a PNG for the
 * pickers.
 */
package ro.solsabex.virginradio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.chat.ChatCreateUserFragment;
import ro.solsabex.virginradio.fragment.chat.ChatFragment;
import ro.solsabex.virginradio.fragment.chat.ChatMessagesFragment;
import ro.solsabex.virginradio.fragment.chat.ChatPreviewImageFragment;
import ro.solsabex.virginradio.model.chat.ChatUser;
import ro.solsabex.virginradio.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppHarness {

    @Test
    public void chatAsksForUserOnceThenListsDjsAndThreads() throws IOException {
        MainActivity main = startApp();
        View icon = chatIcon(main);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        waitFor(() -> fragment(main, ChatCreateUserFragment.TAG) != null);
        View dialog = fragment(main, ChatCreateUserFragment.TAG).getView();

        // Saving with no nickname must neither create a user on the server nor close the dialog.
        int users = SERVER.chatUsers.size();
        dialog.findViewById(R.id.save_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(users, SERVER.chatUsers.size());
        assertNotNull(fragment(main, ChatCreateUserFragment.TAG));

        dialog.findViewById(R.id.avatar).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The content Uri gets a registered stream, so the app can read the picked picture once
        // receiveResult hands it back as the picker's answer.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        ((TextView) dialog.findViewById(R.id.nickname)).setText("Maria");
        // Reset in finally, so a timeout here cannot leave the server down for the steps and tests
        // that follow.
        SERVER.down = true;
        try {
            dialog.findViewById(R.id.save_action).performClick();
            waitFor(() -> shownMessage() != null);
        } finally {
            SERVER.down = false;
        }
        assertEquals(main.getString(R.string.title_error_creating_user), shownMessage());
        // With the server back, the same save succeeds and ChatFragment replaces the user dialog.
        dialog.findViewById(R.id.save_action).performClick();
        waitFor(() -> fragment(main, ChatFragment.TAG) != null && fragment(main, ChatCreateUserFragment.TAG) == null);
        // The stored user's id keys SERVER.chatUsers, and the token kept on the device must be the
        // one the server issued.
        ChatUser saved = AppState.instance().getChatUserStorage().load();
        JsonObject user = SERVER.chatUsers.get(saved.user_id);
        assertEquals("Maria", user.get("nickname").getAsString());
        assertEquals(user.get("token").getAsString(), saved.token);
        assertTrue(user.has("image"));

        View chat = fragment(main, ChatFragment.TAG).getView();
        RecyclerView djs = chat.findViewById(R.id.dj_recycler_view);
        RecyclerView threads = chat.findViewById(R.id.threads);
        // Both lists load from the server; the wait is on the DJ strip, after which the threads
        // list also holds 3 entries.
        waitFor(() -> djs.getAdapter().getItemCount() == 3);
        assertEquals(3, threads.getAdapter().getItemCount());
        // The DJ at position 2 is drawn at half opacity, unlike the others.
        assertEquals(0.5f, item(djs, 2).getAlpha(), 0);

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(main, ChatFragment.TAG));
        // A user is already saved, so with the server down the chat icon shows a loading error
        // instead of the user dialog, and the threads list stays hidden.
        SERVER.down = true;
        try {
            chatIcon(main).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            SERVER.down = false;
        }
        assertNull(fragment(main, ChatCreateUserFragment.TAG));
        TextView error = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.title_error_loading_djs), error.getText().toString());
        assertEquals(View.GONE, fragment(main, ChatFragment.TAG).getView().findViewById(R.id.threads).getVisibility());
    }

    @Test
    public void conversationShowsDjImageSendsTextAndImageAndPages() throws IOException {
        MainActivity main = startApp();
        createUser(main, "Radu");
        // Position 2 of the DJ strip opens the conversation the server keys "3".
        RecyclerView messages = openDj(main, R.id.dj_recycler_view, 2);
        View screen = fragment(main, ChatMessagesFragment.TAG).getView();
        // Position 0 of the message list holds the newest entry, here the DJ's.
        ImageView djImage = item(messages, 0).findViewById(R.id.image);
        assertEquals("Vlad", ((TextView) item(messages, 0).findViewById(R.id.name)).getText().toString());
        waitFor(() -> djImage.getDrawable() != null);

        EditText text = screen.findViewById(R.id.message);
        View send = screen.findViewById(R.id.send_message);
        // Send stays disabled while the message field is empty.
        assertFalse(send.isEnabled());
        // Sends PAGE + 1 messages one by one, capturing the count each round so every wait sees
        // its own message added; the last text is "Mesaj 11", which means PAGE is 10.
        for (int i = 1; i <= StandInServer.PAGE + 1; i++) {
            int count = messages.getAdapter().getItemCount();
            text.setText("Mesaj " + i);
            send.performClick();
            waitFor(() -> messages.getAdapter().getItemCount() > count);
        }
        // The field is cleared after each send, so the button is disabled again.
        assertFalse(send.isEnabled());
        assertEquals("Mesaj 11", ((TextView) item(messages, 0).findViewById(R.id.text_message)).getText().toString());
        // The server also keeps the newest message at index 0.
        assertEquals("Mesaj 11", SERVER.chatMessages.get("3").get(0).get("message").getAsString());
        text.setText("Mesaj 12");
        SERVER.down = true;
        try {
            send.performClick();
            waitFor(() -> shownMessage() != null);
        } finally {
            SERVER.down = false;
        }
        assertEquals(main.getString(R.string.title_error_messages), shownMessage());

        // The file button opens a chooser whose first initial intent is the camera, with an output
        // Uri; writing a PNG under that Uri's last path segment in the cache folder puts the photo
        // where the app will read it.
        screen.findViewById(R.id.send_file).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(main.getCacheDir(), photo.getLastPathSegment()).toPath(), png());
        int count = messages.getAdapter().getItemCount();
        // An empty result intent carries no data Uri, so the app takes the camera photo.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        waitFor(() -> messages.getAdapter().getItemCount() > count);
        JsonObject sent = SERVER.chatMessages.get("3").get(0);
        // The picture is uploaded first, and the sent message carries the address under the
        // server's uploads folder.
        assertTrue(sent.get("image").getAsString().startsWith(SERVER.rootUrl() + "uploads/"));
        assertNotNull(item(messages, 0).findViewById(R.id.image));

        main.onBackPressed();
        // Reopening loads only the first page; scrolling to its last item makes the list load more
        // until it holds every message the server has.
        RecyclerView reopened = openDj(main, R.id.dj_recycler_view, 2);
        assertEquals(StandInServer.PAGE, reopened.getAdapter().getItemCount());
        item(reopened, StandInServer.PAGE - 1);
        waitFor(() -> reopened.getAdapter().getItemCount() == SERVER.chatMessages.get("3").size());
    }

    @Test
    public void deletesOnlyOwnMessagesPreviewsImageAndEditsUser() {
        MainActivity main = startApp();
        createUser(main, "Ana");
        String userId = AppState.instance().getChatUserStorage().load().user_id;
        RecyclerView messages = openDj(main, R.id.threads, 0);
        View screen = fragment(main, ChatMessagesFragment.TAG).getView();
        // Captured before sending; after the send, the own message is at position 0 and position
        // count is the oldest one, the DJ's.
        int count = messages.getAdapter().getItemCount();
        ((EditText) screen.findViewById(R.id.message)).setText("De șters");
        screen.findViewById(R.id.send_message).performClick();
        waitFor(() -> messages.getAdapter().getItemCount() > count);
        String ownId = SERVER.chatMessages.get("1").get(0).get("id").getAsString();

        View djText = item(messages, count);
        assertEquals("Andrei", ((TextView) djText.findViewById(R.id.name)).getText().toString());
        Dialog shown = ShadowDialog.getLatestDialog();
        // A long click on someone else's message is not handled and shows no new dialog.
        assertFalse(djText.performLongClick());
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(item(messages, 0).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> SERVER.chatMessages.get("1").stream().noneMatch(m -> m.get("id").getAsString().equals(ownId)));
        // The deleted message leaves the list, so it is back to its size before the send.
        assertEquals(count, messages.getAdapter().getItemCount());

        // The message at count - 2 holds an image; clicking it puts the preview screen into the
        // main container.
        item(messages, count - 2).findViewById(R.id.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment preview = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertTrue(preview instanceof ChatPreviewImageFragment);
        ImageView photo = preview.getView().findViewById(R.id.photo_view);
        waitFor(() -> photo.getDrawable() != null);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // The user's picture in the conversation opens the user dialog as a child fragment of
        // ChatMessagesFragment, filled with the current nickname.
        screen.findViewById(R.id.user_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment edit = fragment(main, ChatMessagesFragment.TAG).getChildFragmentManager().findFragmentByTag(ChatCreateUserFragment.TAG);
        TextView nickname = edit.getView().findViewById(R.id.nickname);
        assertEquals("Ana", nickname.getText().toString());
        nickname.setText("Ana Maria");
        edit.getView().findViewById(R.id.save_action).performClick();
        waitFor(() -> ((TextView) screen.findViewById(R.id.user_name)).getText().toString().equals("Ana Maria"));
        assertEquals("Ana Maria", SERVER.chatUsers.get(userId).get("nickname").getAsString());
        // Editing renames the user on the server but keeps the same user_id on the device.
        assertEquals(userId, AppState.instance().getChatUserStorage().load().user_id);
    }

    /**
     * Expects no user to be saved yet, so the chat icon first shows the user dialog; returns once
     * ChatFragment is up.
     */
    static void createUser(MainActivity main, String nickname) {
        chatIcon(main).performClick();
        waitFor(() -> fragment(main, ChatCreateUserFragment.TAG) != null);
        View dialog = fragment(main, ChatCreateUserFragment.TAG).getView();
        ((TextView) dialog.findViewById(R.id.nickname)).setText(nickname);
        dialog.findViewById(R.id.save_action).performClick();
        waitFor(() -> fragment(main, ChatFragment.TAG) != null);
    }

    /** Clicks the DJ at the position of the chat's DJ strip or threads list and waits for the conversation's messages. */
    static RecyclerView openDj(MainActivity main, int listId, int position) {
        // listId picks the DJ strip or the threads list; the wait makes sure the position exists
        // before it is clicked.
        RecyclerView djs = fragment(main, ChatFragment.TAG).getView().findViewById(listId);
        waitFor(() -> djs.getAdapter().getItemCount() > position);
        item(djs, position).performClick();
        waitFor(() -> fragment(main, ChatMessagesFragment.TAG) != null);
        RecyclerView messages = fragment(main, ChatMessagesFragment.TAG).getView().findViewById(R.id.message_recycler_view);
        waitFor(() -> messages.getAdapter().getItemCount() > 0);
        return messages;
    }

    /**
     * The chat icon is the action view of a toolbar menu item, not a plain menu entry.
     */
    static View chatIcon(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.menu_item_open_chat).getActionView();
    }

    static Fragment fragment(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Builds a 32×32 RGB PNG with the JVM's ImageIO, usable both as a content stream and as a
     * file.
     */
    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
