/*
 * Retrofit service for the voting backend; each method only builds a Call, which is sent when
 * enqueued or executed. The GETs return BasicVotingResponse wrappers for the session or one song
 * by id. The POSTs cast up or down votes, submit a suggestion, and register a notification whose
 * reply body is ignored as Void.
 */
package ro.solsabex.virginradio.network.voting;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import ro.solsabex.virginradio.model.voting.SuggestSong;
import ro.solsabex.virginradio.model.voting.VotingSessionData;
import ro.solsabex.virginradio.model.voting.VotingSongData;
import ro.solsabex.virginradio.network.voting.request.SuggestSongRequest;
import ro.solsabex.virginradio.network.voting.request.VotingNotificationRequest;
import ro.solsabex.virginradio.network.voting.response.BasicVotingResponse;

interface VotingNetworkInterface {

    /**
     * Must stay a compile-time constant because it is concatenated into the annotation values
     * below.
     */
    String KEY = "YOUR_API_KEY";

    @GET("songs/voting-session?key=" + KEY)
    Call<BasicVotingResponse<VotingSessionData>> votingSession();

    @GET("songs/{id}?key=" + KEY)
    Call<BasicVotingResponse<VotingSongData>> songById(@Path("id") String id);

    @POST("notifications/?key=" + KEY)
    Call<Void> requestVotingNotification(@Body VotingNotificationRequest bodyParams);

    @POST("songs/{id}/actions/takeover-vote-up?key=" + KEY)
    Call<BasicVotingResponse<VotingSessionData>> takeoverVoteUp(@Path("id") String id);

    @POST("songs/{id}/actions/takeover-vote-down?key=" + KEY)
    Call<BasicVotingResponse<VotingSessionData>> takeoverVoteDown(@Path("id") String id);

    @POST("song-suggestions/?key=" + KEY)
    Call<BasicVotingResponse<SuggestSong>> suggestSong(@Body SuggestSongRequest bodyParams);

}
