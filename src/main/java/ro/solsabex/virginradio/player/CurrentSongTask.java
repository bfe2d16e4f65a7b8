/*
 * Polls the player endpoint at a fixed rate on a one-thread scheduler and rebroadcasts each usable
 * result as an intent. start schedules this Runnable with no initial delay, and each run passes
 * mCallback to NetworkManager.player. On a successful response with a non-null body and data, the
 * callback sends the data extra on the NEW_PLAYER_DATA action through the stored context. stop
 * cancels the schedule and shuts the executor down, after which start builds a fresh executor.
 */
package ro.solsabex.virginradio.player;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.response.PlayerResponse;

/**
 * This class is responsible for making a request to the server every 10 seconds.
 */
public class CurrentSongTask implements Runnable {

    private final Context mContext;
    private ScheduledExecutorService mExecutor;
    private ScheduledFuture<?> mFuture;
    /**
     * Failures and non-2xx responses are dropped silently, and a missing body or missing data
     * sends nothing; exceptions while broadcasting are only printed.
     */
    private final Callback<PlayerResponse> mCallback = new Callback<PlayerResponse>() {
        @Override
        public void onResponse(Call<PlayerResponse> call, Response<PlayerResponse> response) {
            try {
                if (!response.isSuccessful()) {
                    return;
                }

                PlayerResponse playerResponse = response.body();
                if (playerResponse != null && playerResponse.data != null) {
                    Intent intent = new Intent("ro.solsabex.virginradio.NEW_PLAYER_DATA");
                    intent.putExtra("EXTRA_PLAYER_DATA", playerResponse.data);

                    mContext.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<PlayerResponse> call, Throwable t) {

        }
    };

    public CurrentSongTask(Context context) {
        mContext = context;
    }

    public void start() {
        // This guard stops a second schedule while one is active. After stop sets mFuture to null,
        // a new executor is created, because the old one has been shut down and cannot take tasks.
        if (mFuture == null || mFuture.isCancelled()) {
            mExecutor = Executors.newScheduledThreadPool(1);
            mFuture = mExecutor.scheduleAtFixedRate(this, 0, 10000L,
                    TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        if (mFuture != null) {
            // cancel(false) lets a poll that is already running finish instead of interrupting it.
            mFuture.cancel(false);
            mFuture = null;
            mExecutor.shutdown();
        }
    }

    @Override
    public void run() {
        NetworkManager.player(mCallback);
    }
}
