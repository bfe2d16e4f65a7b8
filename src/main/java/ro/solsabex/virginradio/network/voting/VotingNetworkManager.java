/*
 * Drives the song-voting flow through one shared Retrofit service. A voting session is fetched
 * first, and its ranked song ids are then resolved one by one on a background task; the resulting
 * list goes to the caller's callback. A vote replaces the cached session with the one the server
 * returns and reloads the songs. The last valid session is kept in a static cache, and a Handler
 * can schedule a single refresh whose result is posted on the app's event bus.
 */
package ro.solsabex.virginradio.network.voting;

import android.os.AsyncTask;
import android.os.Handler;

import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.event.VotingSessionEvent;
import ro.solsabex.virginradio.model.voting.SuggestSong;
import ro.solsabex.virginradio.model.voting.VotingSessionData;
import ro.solsabex.virginradio.model.voting.VotingSong;
import ro.solsabex.virginradio.model.voting.VotingSongData;
import ro.solsabex.virginradio.model.voting.VotingSongsData;
import ro.solsabex.virginradio.network.voting.exception.VotingRequestException;
import ro.solsabex.virginradio.network.voting.request.SuggestSongRequest;
import ro.solsabex.virginradio.network.voting.request.VotingNotificationRequest;
import ro.solsabex.virginradio.network.voting.response.BasicVotingResponse;

public class VotingNetworkManager {

    /**
     * The base URL can be overridden through the virginradio.voting_root_url system property;
     * otherwise the built-in default is used.
     */
    private static final String ROOT_URL = System.getProperty("virginradio.voting_root_url", "https://partner.ldrhub.com/v1/");
    private static final Retrofit RETROFIT = new Retrofit.Builder()
            .baseUrl(ROOT_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(newClient())
            .build();

    private static final VotingNetworkInterface SERVICE = RETROFIT.create(VotingNetworkInterface.class);

    private static OkHttpClient newClient() {
        // Retries an unsuccessful request up to three more times
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(chain -> {
            // The same request is replayed while the response is unsuccessful (non-2xx). With
            // maxRetries 3, a server that always fails is called four times and the fourth
            // response is returned; two failures and then a success take three calls.
            Request request = chain.request();
            Response response = chain.proceed(request);
            int maxRetries = 3;
            for (int retries = 0; !response.isSuccessful() && retries < maxRetries; ++retries) {
                response.close();
                response = chain.proceed(request);
            }
            return response;
        });
        // Each timeout applies per attempt, so with retries a single call can last well beyond 90
        // seconds.
        builder.connectTimeout(90, TimeUnit.SECONDS);
        builder.readTimeout(90, TimeUnit.SECONDS);
        builder.writeTimeout(90, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Bound to the looper of the thread that loads this class; it is used only to schedule
     * sUpdateRunnable.
     */
    private static Handler sHandler = new Handler();
    /**
     * Refreshes the session with no callback, so the result is cached and broadcast as a
     * VotingSessionEvent.
     */
    private static Runnable sUpdateRunnable = () -> votingSession(null);

    /**
     * Holds the last valid session from votingSession or a vote, or null after an invalid one.
     */
    private static VotingSessionData cachedSessionData;

    public static VotingSessionData getCachedSessionData() {
        return cachedSessionData;
    }

    /**
     * Updates the cache before notifying anyone, setting it to null when isValid is false. With a
     * callback, the raw data goes to it even if invalid; without one, a VotingSessionEvent
     * carrying the cached value, possibly null, is posted.
     */
    public static void votingSession(final VotingResponseCallback<VotingSessionData> callback) {
        SERVICE.votingSession().enqueue(new VotingResponseCallback<VotingSessionData>() {
            @Override
            public void onResponse(VotingSessionData data) {
                if (data.isValid()) {
                    cachedSessionData = data;
                } else {
                    cachedSessionData = null;
                }
                if (callback != null) {
                    callback.onResponse(data);
                } else {
                    AppState.instance().bus.post(new VotingSessionEvent(cachedSessionData));
                }
            }

            @Override
            public void onError(Throwable error) {
                // Without a callback, failures are dropped: no event is posted and the cache keeps
                // its previous value.
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public static void songs(VotingResponseCallback<VotingSongsData> callback) {
        songs(callback, null);
    }

    /**
     * When no session is given, one is fetched first, which also updates the cache. An invalid
     * session, whether fetched or given, ends in VotingRequestException and no songs are
     * requested.
     */
    public static void songs(VotingResponseCallback<VotingSongsData> callback, VotingSessionData sessionData) {
        if (sessionData == null) {
            votingSession(new VotingResponseCallback<VotingSessionData>() {
                @Override
                public void onResponse(VotingSessionData data) {
                    if (data.isValid()) {
                        makeSongsRequest(data, callback);
                    } else {
                        callback.onError(new VotingRequestException());
                    }
                }

                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
            });
        } else {
            if (sessionData.isValid()) {
                makeSongsRequest(sessionData, callback);
            } else {
                callback.onError(new VotingRequestException());
            }
        }
    }

    public static void upVote(String songId, VotingResponseCallback<VotingSongsData> callback) {
        Call<BasicVotingResponse<VotingSessionData>> call = SERVICE.takeoverVoteUp(songId);
        if (call != null) {
            handleVote(call, callback);
        }
    }

    public static void downVote(String songId, VotingResponseCallback<VotingSongsData> callback) {
        Call<BasicVotingResponse<VotingSessionData>> call = SERVICE.takeoverVoteDown(songId);
        if (call != null) {
            handleVote(call, callback);
        }
    }

    /**
     * The refresh is scheduled before the vote is sent, so the bus gets an updated session
     * afterwards even if this callback fails. A valid returned session replaces the cache and
     * drives the song reload; an invalid one clears the cache and reports VotingRequestException.
     */
    private static void handleVote(Call<BasicVotingResponse<VotingSessionData>> call, VotingResponseCallback<VotingSongsData> callback) {
        startAutoUpdate();
        call.enqueue(new VotingResponseCallback<VotingSessionData>() {
            @Override
            public void onResponse(VotingSessionData data) {
                if (data.isValid()) {
                    cachedSessionData = data;
                    makeSongsRequest(data, callback);
                } else {
                    cachedSessionData = null;
                    callback.onError(new VotingRequestException());
                }
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    /**
     * A null id array counts as success with an empty list. A non-null but empty array goes
     * through SongsAsyncTask instead and ends in an error there.
     */
    private static void makeSongsRequest(VotingSessionData sessionData, VotingResponseCallback<VotingSongsData> callback) {
        String[] songIds = sessionData.getRankedSongIds();
        if (songIds != null) {
            new SongsAsyncTask(songIds, callback).execute();
        } else {
            VotingSongsData songsData = new VotingSongsData(Collections.emptyList());
            callback.onResponse(songsData);
        }
    }

    /**
     * Waits for the OneSignal user id, then registers the song id, spot and that id with the
     * server; both the reply and any failure are ignored.
     */
    public static void requestVotingNotification(String songId, int spot) {
        OneSignal.idsAvailable((userId, registrationId) -> SERVICE.requestVotingNotification(new VotingNotificationRequest(songId, spot, userId)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                // Do nothing
            }

            @Override
            public void onFailure(Call<Void> call, Throwable throwable) {
                // Do nothing
            }
        }));
    }

    /**
     * Removing first keeps at most one refresh pending: calls at 0 s and at 10 s leave a single
     * run at 25 s. The runnable does not reschedule itself, so each call yields one refresh.
     */
    public static void startAutoUpdate() {
        sHandler.removeCallbacks(sUpdateRunnable);
        sHandler.postDelayed(sUpdateRunnable, 15000);
    }

    public static void stopAutoUpdate() {
        sHandler.removeCallbacks(sUpdateRunnable);
    }

    public static void suggestSong(String musicLinkUrl, VotingResponseCallback<SuggestSong> callback) {
        SERVICE.suggestSong(new SuggestSongRequest(musicLinkUrl)).enqueue(callback);
    }

    /**
     * Resolves song ids to VotingSong objects with blocking requests on the AsyncTask worker
     * thread, keeping the ranked order of the ids.
     */
    private static class SongsAsyncTask extends AsyncTask<Void, Void, VotingSongsData> {

        private final String[] songIds;
        private final VotingResponseCallback<VotingSongsData> callback;

        SongsAsyncTask(String[] songIds, VotingResponseCallback<VotingSongsData> callback) {
            this.songIds = songIds;
            this.callback = callback;
        }

        @Override
        protected VotingSongsData doInBackground(Void... params) {
            List<VotingSong> songs = new ArrayList<>(songIds.length * 2);
            for (String id : songIds) {
                try {
                    retrofit2.Response<BasicVotingResponse<VotingSongData>> response = SERVICE.songById(id).execute();
                    if (response != null && response.isSuccessful()) {
                        BasicVotingResponse<VotingSongData> basicRes = response.body();
                        if (basicRes != null && basicRes.ok) {
                            songs.add(basicRes.data.song);
                        } else {
                            // One failed song aborts the whole list, so callers get either every
                            // ranked song or an error.
                            return null; // Failure
                        }
                    } else {
                        return null; // Failure
                    }
                } catch (IOException e) {
                    return null; // Failure
                }
            }
            // An empty result is reported as failure: three ids all fetched give a three-song
            // list, but zero ids give null and thus VotingRequestException.
            return songs.isEmpty() ? null : new VotingSongsData(songs);
        }

        /**
         * Runs on the main thread, where a null result from doInBackground becomes
         * VotingRequestException for the callback.
         */
        @Override
        protected void onPostExecute(VotingSongsData data) {
            if (callback != null) {
                if (data != null) {
                    callback.onResponse(data);
                } else {
                    callback.onError(new VotingRequestException());
                }
            }
        }

    }

}
