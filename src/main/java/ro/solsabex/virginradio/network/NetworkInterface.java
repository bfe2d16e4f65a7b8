/*
 * Declares the HTTP endpoints of the radio API as Retrofit calls, resolved against the base URL
 * that the manager in this package supplies. Plain content endpoints take no parameters, while
 * article and artist paths take an integer id. Chat endpoints identify the user through the
 * X-User-Id header, and the form-encoded posts send their fields as url-encoded bodies. The
 * interface is package-private, so code outside the package reaches these calls through the
 * manager's static methods.
 */
package ro.solsabex.virginradio.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ro.solsabex.virginradio.network.response.ArticleResponse;
import ro.solsabex.virginradio.network.response.ArtistDataResponse;
import ro.solsabex.virginradio.network.response.ArtistsResponse;
import ro.solsabex.virginradio.network.response.ChatDjListResponse;
import ro.solsabex.virginradio.network.response.ChatMessageListResponse;
import ro.solsabex.virginradio.network.response.ContactResponse;
import ro.solsabex.virginradio.network.response.ContestResponse;
import ro.solsabex.virginradio.network.response.CreateNicknameResponse;
import ro.solsabex.virginradio.network.response.HomeResponse;
import ro.solsabex.virginradio.network.response.HomeSliderResponse;
import ro.solsabex.virginradio.network.response.HomeVideoResponse;
import ro.solsabex.virginradio.network.response.LastSongsResponse;
import ro.solsabex.virginradio.network.response.PlayerResponse;
import ro.solsabex.virginradio.network.response.PodcastsResponse;
import ro.solsabex.virginradio.network.response.ScheduleResponse;
import ro.solsabex.virginradio.network.response.SubmitContestResponse;
import ro.solsabex.virginradio.network.response.VotesPlaceholdersResponse;

interface NetworkInterface {

    String USER_ID = "X-User-Id";

    /**
     * Paths have no leading slash, so Retrofit resolves them under the base URL's path instead of
     * replacing that path.
     */
    @GET("home")
    Call<HomeResponse> home();

    @GET("home_video")
    Call<HomeVideoResponse> homeVideo();

    @GET("home_slider")
    Call<HomeSliderResponse> homeSlider();

    @GET("schedule")
    Call<ScheduleResponse> schedule();

    @GET("contact")
    Call<ContactResponse> contact();

    @GET("artists")
    Call<ArtistsResponse> artists();

    @GET("podcasts")
    Call<PodcastsResponse> podcasts();

    @GET("player")
    Call<PlayerResponse> player();

    @GET("contest")
    Call<ContestResponse> contest();

    @GET("votes_placeholders")
    Call<VotesPlaceholdersResponse> votesPlaceholders();

    /**
     * The int id is written into the path as text, so 42 gives article/42.
     */
    @GET("article/{id}")
    Call<ArticleResponse> article(@Path("id") int id);

    @GET("last_songs")
    Call<LastSongsResponse> lastSongs();

    @GET("artist/{id}/news")
    Call<ArtistDataResponse> artistNews(@Path("id") int id);

    @GET("artist/{id}/music")
    Call<ArtistDataResponse> artistMusic(@Path("id") int id);

    /**
     * The contest id is URL-encoded into the path, and each null field, such as an absent image,
     * is dropped from the form body.
     */
    @FormUrlEncoded
    @POST("contest/{contestId}/submit")
    Call<SubmitContestResponse> submitContest(@Path("contestId") String contestId,
                                              @Field("first_name") String firstName,
                                              @Field("last_name") String lastName,
                                              @Field("phone") String phone,
                                              @Field("answer") String answer,
                                              @Field("image") String image);

    /**
     * Creates the chat profile from a nickname and an avatar string, both sent as form fields.
     */
    @FormUrlEncoded
    @POST("chat/user")
    Call<CreateNicknameResponse> createNickname(@Header(USER_ID) String userId,
                                                @Field("nickname") String nickname,
                                                @Field("avatar") String avatar);

    @GET("chat/djs")
    Call<ChatDjListResponse> djList(@Header(USER_ID) String userId);

    /**
     * A null lastMessageId drops the query parameter, so one call serves both with and without a
     * last message id.
     */
    @GET("chat/djs/{djId}/messages")
    Call<ChatMessageListResponse> messageList(@Header(USER_ID) String userId,
                                              @Path("djId") String djId,
                                              @Query("last_message_id") String lastMessageId);

    /**
     * Same path as the list but POST, and it answers with the same list type; text and image are
     * each optional since null fields are omitted.
     */
    @FormUrlEncoded
    @POST("chat/djs/{djId}/messages")
    Call<ChatMessageListResponse> createChatMessage(@Header(USER_ID) String userId,
                                                    @Path("djId") String djId,
                                                    @Field("message") String message,
                                                    @Field("image") String image);

    /**
     * Answers with the raw ResponseBody because nothing typed is parsed; Retrofit requires whoever
     * receives a body to close it.
     */
    @DELETE("chat/messages/{messageId}")
    Call<ResponseBody> deleteMessage(@Header(USER_ID) String userId, @Path("messageId") String messageId);

}
