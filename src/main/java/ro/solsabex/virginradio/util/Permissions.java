/*
 * Asks for read external storage access only when the activity does not already hold it, so a
 * granted permission never brings up the system dialog. The answer comes back to the activity's
 * onRequestPermissionsResult under request code 100.
 */
package ro.solsabex.virginradio.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permissions {

    private static final int REQUEST_READ_EXTERNAL_STORAGE = 100;

    public static void requestReadExternalStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE);
        }
    }
}
