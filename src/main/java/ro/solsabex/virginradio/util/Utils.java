/*
 * Stateless helpers for the app's views and data: equality and hashing that accept nulls, unit
 * conversion, HTML to styled text, intents for links, sharing and image picking, link and click
 * styling, error body parsing and bitmap encoding. Besides the bold typeface constant, nothing
 * here keeps state between calls.
 */
package ro.solsabex.virginradio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

public class Utils {

    public static final Typeface TYPEFACE_BOLD = Typeface.DEFAULT_BOLD;

    /**
     * Two nulls are equal, a null and a non-null are not, and otherwise a.equals(b) decides.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Zero for null, consistent with equals above, so equal values hash alike.
     */
    public static int hashCode(Object o) {
        return o != null ? o.hashCode() : 0;
    }

    /**
     * Scales by the display density, so 16dp on a density of 2.0 gives 32px.
     */
    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Uses the scaled density, which follows the user's font size setting as well as the display
     * density.
     */
    public static float sp2px(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static Spanned fromHtml(String html) {
        // Null input gives an empty span instead of throwing.
        if (html == null) {
            return new SpannedString("");
        }
        // FROM_HTML_MODE_LEGACY keeps the same paragraph spacing as the single-argument call used
        // below N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        //noinspection deprecation
        return Html.fromHtml(html);
    }

    // Html adds blank lines after the last paragraph; they are cut off here
    public static CharSequence fromHtmlTrimmed(String html) {
        CharSequence text = fromHtml(html);
        int start = 0;
        int end = text.length();
        // Trims both ends, so "Hi\n\n" becomes "Hi"; an all-whitespace text ends with start equal
        // to end and yields an empty sequence.
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static void openUrl(Context context, String url) {
        // Throws ActivityNotFoundException when no app can handle the URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void share(Context context, String text) {
        // A chooser with a null title shows the system default title and asks for a target each
        // time.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }

    // The API gives dates in seconds
    public static String getFormattedDate(long seconds, String pattern) {
        // The multiplication happens in long, and the result uses the default locale and zone; in
        // UTC, 86400 with "dd.MM" gives "02.01".
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    public static String newLine2Br(String text) {
        // Only \n is replaced, so "\r\n" keeps its \r in front of the <br>.
        return text.replace("\n", "<br>");
    }

    // Makes the bare addresses of the text into links, leaving those already in a tag
    public static String wrapLink(String text) {
        return text.replaceAll("(?<![\"'=>])\\b(https?://[^\\s<\"']*[^\\s<\"'.,;:!?)])", "<a href=\"$1\">$1</a>");
    }

    public static void setClickBackground(View view) {
        // Resolves the theme's selectableItemBackground attribute; true follows references so
        // resourceId holds the final drawable id.
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setBackgroundResource(value.resourceId);
    }

    // Toggles the checkable view, or the checkable views inside it
    public static void asCheckable(View view) {
        // Recurses depth-first; a Checkable ViewGroup is toggled itself and its children are left
        // alone, and views that are neither are ignored.
        if (view instanceof Checkable) {
            ((Checkable) view).toggle();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                asCheckable(group.getChildAt(i));
            }
        }
    }

    // Sets the string as text with the part between the two integer resources as an underlined link to the url
    public static void clickUnderlineColorSpannable(final Activity activity, TextView textView, @StringRes int text,
                                                    @IntegerRes int start, @IntegerRes int end, final String url) {
        // Start and end come from integer resources, so they must fall within the localized string
        // or setSpan throws; start 5 and end 12 cover characters 5 to 11.
        SpannableString spannable = new SpannableString(activity.getString(text));
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openUrl(activity, url);
            }
        }, activity.getResources().getInteger(start), activity.getResources().getInteger(end), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the text does
        // not react.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Any JSON syntax or type error gives null, and so do read failures, since JsonIOException
     * extends JsonParseException.
     */
    public static <T> T convertError(ResponseBody errorBody, Class<T> type) {
        try {
            return new Gson().fromJson(errorBody.charStream(), type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    // Base64 of the bitmap as JPEG
    public static String convertToString(Bitmap bitmap) {
        // Null in, null out; otherwise JPEG at quality 90 of 100, with NO_WRAP keeping the base64
        // on one line.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Intent makeImagePickIntent(Context context) {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Lets the user pick an image from the gallery or take a photo. The photo is written to the path given to
     * the callback before the activity starts; the gallery answers with the image in the result data.
     */
    public static void showPhotoDialogAndStartActivityForResult(Fragment fragment, int requestCode, OnPathCallback callback)
            throws NoWayToAttachImagesOrDocumentsException {
        // requireContext throws IllegalStateException when the fragment is not attached.
        Context context = fragment.requireContext();
        // The current time in the name gives each attempt its own file in the app's cache
        // directory.
        File photo = new File(context.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is declared and its paths cover the cache directory.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photo));
        // Without this grant the camera app could not write into the provider's URI.
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The path goes to the caller before the chooser starts, since a camera writing to
        // EXTRA_OUTPUT returns no data to recover it from; the file exists only after a photo is
        // taken.
        callback.onPath(photo.getAbsolutePath());

        // The gallery pick is the chooser's main target and the camera is added as an initial
        // option, so both appear in one list.
        Intent chooser = Intent.createChooser(makeImagePickIntent(context), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
        try {
            fragment.startActivityForResult(chooser, requestCode);
        } catch (ActivityNotFoundException e) {
            // No app could handle the chooser; callers must handle this checked exception.
            throw new NoWayToAttachImagesOrDocumentsException();
        }
    }

    public interface OnPathCallback {
        void onPath(String path);
    }

    public static class NoWayToAttachImagesOrDocumentsException extends Exception {
    }
}
