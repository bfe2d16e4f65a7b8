/*
 * Static front for the radio API, where every call goes through one Retrofit service built at
 * class load. Its Gson turns chat message times from epoch seconds into a date paired with an
 * HH:mm label. Each public method builds the matching call and enqueues it, returning at once, so
 * results reach the caller only through the given callback. Chat calls add the stored chat user's
 * id as a header, looked up at call time, which ties them to the app state being initialised.
 */
package ro.solsabex.virginradio.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.model.chat.ChatMessageItem;
import ro.solsabex.virginradio.model.chat.ChatUser;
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

public class NetworkManager {

    /**
     * Read once at class load from a JVM system property, with a fallback; Retrofit rejects a base
     * URL whose path does not end in a slash.
     */
    private static final String ROOT_URL = System.getProperty("virginradio.root_url", "https://station.example/");

    // Chat message times come as epoch seconds
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ChatMessageItem.ChatMessageDate.class,
                    (JsonDeserializer<ChatMessageItem.ChatMessageDate>) (json, type, context) -> {
                        // Multiplying by 1000L converts seconds to milliseconds, so 3600 becomes
                        // 3600000, an hour past the epoch, which the HH:mm label shows as 01:00 in
                        // a UTC zone.
                        Date created = new Date(json.getAsLong() * 1000L);
                        // A new SimpleDateFormat per value, because that class is not thread-safe
                        // and Retrofit parses responses on background threads; the label follows
                        // the device's default zone and locale.
                        return new ChatMessageItem.ChatMessageDate(created,
                                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(created));
                    })
            .create();

    /**
     * Built during class initialisation and shared by every static method; the chat date adapter
     * above is part of its converter.
     */
    private static final NetworkInterface SERVICE = new Retrofit.Builder()
            .baseUrl(ROOT_URL)
            .addConverterFactory(GsonConverterFactory.create(GSON))
            .build()
            .create(NetworkInterface.class);

    /**
     * Asks the chat user storage on every call rather than caching, so a user created later is
     * picked up; with no stored user it yields null and the header is left out.
     */
    private static String chatUserId() {
        ChatUser user = AppState.instance().getChatUserStorage().load();
        return user != null ? user.user_id : null;
    }

    /**
     * Enqueue runs the request asynchronously; on Android, Retrofit delivers the callback on the
     * main thread.
     */
    public static void home(Callback<HomeResponse> callback) {
        SERVICE.home().enqueue(callback);
    }

    public static void homeVideo(Callback<HomeVideoResponse> callback) {
        SERVICE.homeVideo().enqueue(callback);
    }

    public static void homeSlider(Callback<HomeSliderResponse> callback) {
        SERVICE.homeSlider().enqueue(callback);
    }

    public static void schedule(Callback<ScheduleResponse> callback) {
        SERVICE.schedule().enqueue(callback);
    }

    public static void contact(Callback<ContactResponse> callback) {
        SERVICE.contact().enqueue(callback);
    }

    public static void artists(Callback<ArtistsResponse> callback) {
        SERVICE.artists().enqueue(callback);
    }

    public static void podcasts(Callback<PodcastsResponse> callback) {
        SERVICE.podcasts().enqueue(callback);
    }

    public static void player(Callback<PlayerResponse> callback) {
        SERVICE.player().enqueue(callback);
    }

    public static void contest(Callback<ContestResponse> callback) {
        SERVICE.contest().enqueue(callback);
    }

    public static void votesPlaceholders(Callback<VotesPlaceholdersResponse> callback) {
        SERVICE.votesPlaceholders().enqueue(callback);
    }

    public static void article(int id, Callback<ArticleResponse> callback) {
        SERVICE.article(id).enqueue(callback);
    }

    public static void lastSongs(Callback<LastSongsResponse> callback) {
        SERVICE.lastSongs().enqueue(callback);
    }

    public static void artistNews(int artistId, Callback<ArtistDataResponse> callback) {
        SERVICE.artistNews(artistId).enqueue(callback);
    }

    public static void artistMusic(int artistId, Callback<ArtistDataResponse> callback) {
        SERVICE.artistMusic(artistId).enqueue(callback);
    }

    /**
     * The image travels as a base64 string form field; null leaves it out of the body.
     */
    public static void submitContest(String contestId, String firstName, String lastName, String phone,
                                     String answer, String imageBase64, Callback<SubmitContestResponse> callback) {
        SERVICE.submitContest(contestId, firstName, lastName, phone, answer, imageBase64).enqueue(callback);
    }

    public static void createNickname(String nickname, String avatarBase64, Callback<CreateNicknameResponse> callback) {
        // A null user id here sends the request without the header, since Retrofit omits null
        // header values.
        SERVICE.createNickname(chatUserId(), nickname, avatarBase64).enqueue(callback);
    }

    public static void djList(Callback<ChatDjListResponse> callback) {
        SERVICE.djList(chatUserId()).enqueue(callback);
    }

    public static void messageList(String djId, String lastMessageId, Callback<ChatMessageListResponse> callback) {
        SERVICE.messageList(chatUserId(), djId, lastMessageId).enqueue(callback);
    }

    /**
     * Text and image messages share one endpoint; each sends null for the other field, so only one
     * of them is posted.
     */
    public static void createChatTextMessage(String djId, String text, Callback<ChatMessageListResponse> callback) {
        SERVICE.createChatMessage(chatUserId(), djId, text, null).enqueue(callback);
    }

    public static void createChatImageMessage(String djId, String imageBase64, Callback<ChatMessageListResponse> callback) {
        SERVICE.createChatMessage(chatUserId(), djId, null, imageBase64).enqueue(callback);
    }

    /**
     * The ResponseBody handed to the callback must be closed by it.
     */
    public static void deleteMessage(String messageId, Callback<ResponseBody> callback) {
        SERVICE.deleteMessage(chatUserId(), messageId).enqueue(callback);
    }

}
