/*
 * Tests the contest form opened from the home list's banner: required fields, the answer choice,
 * the three agreement checkboxes, a photo from the gallery or the camera, and the server's
 * replies. mMain keeps the ActivityController, so the first test can stop and restart MainActivity
 * while an entry is being sent. SERVER.contestEntries records the fields of each accepted entry.
 * SERVER.down and SERVER.contestRefusalWithOk change the server's answers, and each is reset in
 * finally.
 */
package ro.solsabex.virginradio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import ro.solsabex.virginradio.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContestTest extends AppHarness {

    /**
     * Set by openContest; only the first test drives the lifecycle with it.
     */
    private ActivityController<MainActivity> mMain;

    @Test
    public void homeContestBannerSubmitsEntryWithPhoto() throws IOException {
        MainActivity main = openContest();
        assertEquals("Pe ce frecvență asculți Virgin Radio în București?", ((TextView) main.findViewById(R.id.contest_question)).getText().toString());
        // A phone number that differs between runs, because a repeated number is refused: nanoTime
        // 123456789012 gives 123456789012 % 100000000 = 56789012, so "0756789012"; leading zeros
        // of the remainder are dropped.
        String phone = "07" + System.nanoTime() % 100000000;
        fill(main, "Ana", "Pop", phone);
        ViewGroup options = main.findViewById(R.id.contest_question_selection);
        // The free-answer field is hidden while the answer options are shown.
        assertEquals(View.GONE, main.findViewById(R.id.contest_question_free_answer).getVisibility());
        options.getChildAt(0).performClick();
        // Clicking a second option leaves a single answer; the entry below carries only "102.2
        // FM".
        options.getChildAt(1).performClick();
        checkAgreements(main);

        main.findViewById(R.id.photo_1).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        File picture = new File(main.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Gallery path: the chooser's answer carries the picked file's Uri as data.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The remove button appears only once the picked photo is shown.
        waitFor(() -> main.findViewById(R.id.remove_photo_1).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.remove_photo_1).performClick();
        main.findViewById(R.id.photo_1).performClick();
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // Camera path: the photo is copied to the file named by the camera intent's output Uri,
        // and the result intent carries no data.
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picture.toPath(), new File(main.getCacheDir(), photo.getLastPathSegment()).toPath());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        waitFor(() -> main.findViewById(R.id.remove_photo_1).getVisibility() == View.VISIBLE);

        int entries = SERVER.contestEntries.size();
        main.findViewById(R.id.contest_reqister).performClick();
        // The button is disabled while the entry is being sent; the activity is then stopped
        // before the send finishes.
        assertFalse(main.findViewById(R.id.contest_reqister).isEnabled());
        mMain.pause().stop();
        // The entry still reaches the server while the activity is stopped.
        waitFor(() -> SERVER.contestEntries.size() == entries + 1);
        mMain.restart().resume();
        // After restart, the button comes back and no error dialog is shown.
        waitFor(() -> main.findViewById(R.id.contest_reqister).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.contest_lookup).getVisibility());
        assertNull(shownMessage());
        assertEquals(entries + 1, SERVER.contestEntries.size());
        Map<String, String> entry = SERVER.contestEntries.get(entries);
        // The contest id comes from the contest the server described, not from the form.
        assertEquals("12", entry.get("contest_id"));
        assertEquals("Ana", entry.get("first_name"));
        assertEquals("Pop", entry.get("last_name"));
        assertEquals(phone, entry.get("phone"));
        assertEquals("102.2 FM", entry.get("answer"));
        assertFalse(entry.get("image").isEmpty());
    }

    @Test
    public void contestRefusesIncompleteEntriesAndShowsServerErrors() {
        MainActivity main = openContest();
        View register = main.findViewById(R.id.contest_reqister);
        TextInputLayout firstName = main.findViewById(R.id.contest_firstname_layout);
        TextInputLayout lastName = main.findViewById(R.id.contest_lastname_layout);
        int entries = SERVER.contestEntries.size();

        register.performClick();
        // With everything empty, only the first missing field shows the error.
        assertEquals(main.getString(R.string.error_field_is_required), firstName.getError());
        ((EditText) main.findViewById(R.id.contest_firstname)).setText("Ion");
        register.performClick();
        // Filling the first name clears its error and the check moves on to the last name.
        assertNull(firstName.getError());
        assertEquals(main.getString(R.string.error_field_is_required), lastName.getError());

        String phone = "07" + System.nanoTime() % 100000000;
        fill(main, "Ion", "Ionescu", phone);
        register.performClick();
        // Text fields done but no answer picked: a dialog names the missing answer.
        assertEquals(main.getString(R.string.contest_error_answer), shownMessage());
        ((ViewGroup) main.findViewById(R.id.contest_question_selection)).getChildAt(2).performClick();
        register.performClick();
        // Answer picked but agreements unchecked; nothing has been sent so far.
        assertEquals(main.getString(R.string.contest_error_checkboxes), shownMessage());
        assertEquals(entries, SERVER.contestEntries.size());

        checkAgreements(main);
        register.performClick();
        // A full entry is accepted and the button comes back once the answer arrives.
        waitFor(() -> SERVER.contestEntries.size() == entries + 1 && register.isEnabled());
        register.performClick();
        // The same phone a second time is refused and no entry is added.
        waitFor(() -> main.getString(R.string.contest_error_server_2).equals(shownMessage()));
        assertEquals(entries + 1, SERVER.contestEntries.size());
        Dialog refused = ShadowDialog.getLatestDialog();
        SERVER.contestRefusalWithOk = true;
        try {
            register.performClick();
            // The refusal text is the same, so the wait is for a new dialog object rather than a
            // new message.
            waitFor(() -> ShadowDialog.getLatestDialog() != refused);
        } finally {
            SERVER.contestRefusalWithOk = false;
        }
        assertEquals(main.getString(R.string.contest_error_server_2), shownMessage());
        assertTrue(register.isEnabled());

        ((EditText) main.findViewById(R.id.contest_phone)).setText(phone + "1");
        SERVER.down = true;
        try {
            register.performClick();
            waitFor(() -> main.getString(R.string.contest_error_server).equals(shownMessage()));
        } finally {
            SERVER.down = false;
        }
        // After every failure the button is enabled again, so the user can retry.
        assertTrue(register.isEnabled());
    }

    private MainActivity openContest() {
        mMain = launchApp();
        MainActivity main = mMain.get();
        View banner = main.findViewById(R.id.recyclerView).findViewById(R.id.contest_title);
        ((View) banner.getParent()).performClick();
        // The form's register button exists only once the contest screen has opened.
        waitFor(() -> main.findViewById(R.id.contest_reqister) != null);
        return main;
    }

    private static void fill(MainActivity main, String firstName, String lastName, String phone) {
        ((EditText) main.findViewById(R.id.contest_firstname)).setText(firstName);
        ((EditText) main.findViewById(R.id.contest_lastname)).setText(lastName);
        ((EditText) main.findViewById(R.id.contest_phone)).setText(phone);
    }

    /**
     * performClick toggles each checkbox, so calling this twice would leave them unchecked.
     */
    private static void checkAgreements(MainActivity main) {
        for (int id : new int[] {R.id.checkbox_gdpr, R.id.checkbox_rules, R.id.checkbox_terms}) {
            ((CheckBox) main.findViewById(id)).performClick();
        }
    }
}
