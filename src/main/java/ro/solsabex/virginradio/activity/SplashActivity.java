/*
 * Shows the splash while AppState loads network data, unless it is already loaded. It then waits
 * on the event bus for a done or failed event. Success forwards any notification extra to
 * MainActivity and finishes; failure shows an error dialog whose button closes the activity.
 */
package ro.solsabex.virginradio.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

import org.greenrobot.eventbus.Subscribe;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.event.RequestFailedEvent;
import ro.solsabex.virginradio.event.RequestsDoneEvent;

public class SplashActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When data is already loaded no layout is set and nothing is registered or requested;
        // MainActivity starts at once.
        if (AppState.instance().isLoaded()) {
            startMainActivity();
        } else {
            setContentView(R.layout.activity_splash);
            // Registering before getNetworkData means a done or failed event posted by it can
            // reach this activity.
            AppState.instance().bus.register(this);
            AppState.instance().getNetworkData();
        }
    }

    @Override
    protected void onDestroy() {
        AppState.instance().bus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("SplashActivity.onNewIntent");
        super.onNewIntent(intent);
        // Replacing the intent lets startMainActivity forward the newest notification extra.
        setIntent(intent);
    }

    /**
     * Left empty so back cannot leave the splash during loading.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        close();
    }

    @Subscribe
    public void onRequestsDone(RequestsDoneEvent event) {
        startMainActivity();
    }

    @Subscribe
    public void onRequestsFailed(RequestFailedEvent event) {
        new AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle)
                .setTitle(R.string.alert_title_network_error)
                .setMessage(R.string.alert_message_network_error)
                .setPositiveButton(R.string.ok, (dialog, which) -> close())
                .show();
    }

    private void close() {
        finish();
    }

    private void startMainActivity() {
        final Intent activityIntent = getIntent();
        System.out.println("SplashActivity.startMainActivity: " + activityIntent);
        final Intent mainIntent = new Intent(this, MainActivity.class);
        if (activityIntent != null) {
            // The extra is copied even when it is null; MainActivity ignores a null value.
            final Serializable extra = activityIntent.getSerializableExtra("notification_data");
            System.out.println("SplashActivity.startMainActivity: " + extra);
            mainIntent.putExtra("notification_data", extra);
        }
        startActivity(mainIntent);
        finish();
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity.
        finishAffinity();
    }
}
