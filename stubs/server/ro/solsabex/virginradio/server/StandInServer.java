// Stands in for the station's API server (station.example) and the voting partner's API (partner.ldrhub.com/v1).
package ro.solsabex.virginradio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {

    public static final int PAGE = 10;
    private static final int RATE = 8000;
    private static StandInServer sForApp;

    /** When set, every request answers 500. */
    public volatile boolean down;
    public volatile String votingMode;
    /** When set, no contest runs: the contest list comes empty. */
    public volatile boolean noContest;
    /** When set, a repeated contest entry is refused with status 200 and the error in the body. */
    public volatile boolean contestRefusalWithOk;
    /** Accepted contest entries: the form fields plus contest_id. */
    public final List<Map<String, String>> contestEntries = new CopyOnWriteArrayList<>();
    public final List<JsonObject> votingSuggestions = new CopyOnWriteArrayList<>();
    public final List<JsonObject> votingNotifications = new CopyOnWriteArrayList<>();
    /** Vote score by song id. */
    public final Map<String, Integer> votes = new ConcurrentHashMap<>();
    /** Chat users by user_id: user_id, token, nickname, image. */
    public final Map<String, JsonObject> chatUsers = new ConcurrentHashMap<>();
    /** Chat messages by DJ id, newest first. */
    public final Map<String, List<JsonObject>> chatMessages = new ConcurrentHashMap<>();

    private final HttpServer mServer;
    private final JsonObject mData;
    private final long mStart = System.currentTimeMillis();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private int mSkippedSongs;
    private int mNextId = 1000;

    private StandInServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("virginradio.stub_data", "stubs/data/station.json"))),
                StandardCharsets.UTF_8);
        mData = new JsonParser().parse(text.replace("{root}", rootUrl())).getAsJsonObject();
        votingMode = mData.getAsJsonObject("voting").get("mode").getAsString();
        for (JsonElement e : mData.getAsJsonArray("djs")) {
            JsonObject dj = e.getAsJsonObject();
            List<JsonObject> messages = new CopyOnWriteArrayList<>();
            for (JsonElement m : dj.getAsJsonArray("messages")) {
                JsonObject seed = m.getAsJsonObject();
                messages.add(0, message("dj" + dj.get("id").getAsString(), dj.get("dj_name").getAsString(), dj.get("image").getAsString(),
                        str(seed, "message"), str(seed, "image"), System.currentTimeMillis() / 1000 - seed.get("minutes_ago").getAsLong() * 60));
            }
            chatMessages.put(dj.get("id").getAsString(), messages);
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(executor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** One server per class loader, with the app's two server addresses pointed at it. */
    public static synchronized StandInServer startForApp() {
        if (sForApp == null) {
            try {
                sForApp = start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("virginradio.root_url", sForApp.rootUrl());
            System.setProperty("virginradio.voting_root_url", sForApp.votingRootUrl());
        }
        return sForApp;
    }

    public String rootUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
    }

    public String votingRootUrl() {
        return rootUrl() + "voting/v1/";
    }

    /** Moves the live stream on to the next song of the playlist. */
    public synchronized void nextSong() {
        mSkippedSongs++;
    }

    /** A DJ writes in their conversation, as from the station's own tools; returns the message id. */
    public synchronized String djMessage(String djId, String text) {
        JsonObject dj = find(mData.get("djs"), djId);
        JsonObject m = message("dj" + djId, str(dj, "dj_name"), str(dj, "image"), text, null, System.currentTimeMillis() / 1000);
        chatMessages.get(djId).add(0, m);
        return m.get("id").getAsString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (down) {
                error(ex, 500, "server_down", "Serviciul nu este disponibil");
            } else if (path.startsWith("/audio/live")) {
                streamLive(ex);
            } else {
                byte[] body = read(ex.getRequestBody());
                synchronized (this) {
                    route(ex, ex.getRequestMethod(), path.substring(1).split("/"), new String(body, StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                error(ex, 500, "server_error", String.valueOf(e));
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String[] p, String body) throws IOException {
        String userId = ex.getRequestHeaders().getFirst("X-User-Id");
        String first = p[0];
        if (method.equals("GET") && p.length == 1 && mData.has(first) && first.matches("home|home_video|home_slider|contact|artists|podcasts|votes_placeholders")) {
            data(ex, mData.get(first));
        } else if (first.equals("schedule")) {
            JsonArray days = new JsonArray();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -3);
            for (int i = -3; i <= 3; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                String name = new SimpleDateFormat("EEEE, d MMMM", new Locale("ro")).format(day.getTime());
                JsonObject item = new JsonObject();
                item.addProperty("day", Character.toUpperCase(name.charAt(0)) + name.substring(1));
                item.addProperty("current_day", i == 0 ? 1 : 0);
                JsonArray shows = showsOf(day).deepCopy();
                JsonObject current = i == 0 ? currentShow(shows) : null;
                for (JsonElement show : shows) {
                    show.getAsJsonObject().addProperty("current_show", show == current ? 1 : 0);
                }
                item.add("shows", shows);
                days.add(item);
            }
            data(ex, days);
        } else if (first.equals("player")) {
            JsonObject player = mData.getAsJsonObject("player").deepCopy();
            JsonObject show = currentShow(showsOf(Calendar.getInstance()));
            JsonObject song = song(0);
            player.add("title", show.get("title"));
            player.add("description", show.get("description"));
            player.add("schedule", show.get("schedule"));
            player.add("image", show.get("imagine"));
            player.add("track", song.get("track"));
            player.add("artist", song.get("artist"));
            player.add("song_img", song.get("img"));
            data(ex, player);
        } else if (first.equals("last_songs")) {
            JsonArray songs = new JsonArray();
            for (int i = 1; i < mData.getAsJsonArray("playlist").size(); i++) {
                songs.add(song(i));
            }
            data(ex, songs);
        } else if (first.equals("contest") && p.length == 1) {
            JsonObject contests = noContest ? new JsonObject() : mData.getAsJsonObject("contest").deepCopy();
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            for (Map.Entry<String, JsonElement> e : contests.entrySet()) {
                JsonObject contest = e.getValue().getAsJsonObject();
                contest.addProperty("date_start", today.getTimeInMillis() / 1000 + contest.remove("starts_in_days").getAsLong() * 86400);
                contest.addProperty("date_end", today.getTimeInMillis() / 1000 + contest.remove("ends_in_days").getAsLong() * 86400);
            }
            data(ex, contests);
        } else if (first.equals("contest") && method.equals("POST")) {
            submitContest(ex, p[1], form(body));
        } else if (first.equals("article")) {
            JsonObject article = mData.getAsJsonObject("articles").getAsJsonObject(p[1]);
            JsonObject item = null;
            for (String key : new String[] {"home", "home_slider", "home_video", "schedule", "artists"}) {
                item = item != null ? item : find(mData.get(key), p[1]);
            }
            if (article == null && item == null) {
                error(ex, 404, "not_found", "Articolul nu există");
                return;
            }
            if (article == null) {
                article = new JsonObject();
                article.addProperty("title", str(item, "headline", "title"));
                article.addProperty("date_created", item.has("date_created") ? item.get("date_created").getAsLong() : mStart / 1000);
                article.addProperty("image", str(item, "imagine", "image"));
                article.addProperty("content", str(item, "descriere", "content", "description"));
                article.addProperty("link", str(item, "link"));
                article.addProperty("video", str(item, "video"));
            }
            data(ex, article);
        } else if (first.equals("artist")) {
            JsonObject artist = find(mData.get("artists"), p[1]);
            JsonObject artistData = mData.getAsJsonObject("artist_data").getAsJsonObject(p[1]);
            if (artist == null) {
                error(ex, 404, "not_found", "Artistul nu există");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.add("artist_name", artist.get("title"));
            answer.add("data", artistData != null && artistData.has(p[2]) ? artistData.get(p[2]) : new JsonArray());
            json(ex, 200, answer);
        } else if (first.equals("chat")) {
            chat(ex, method, p, form(body), userId);
        } else if (first.equals("voting")) {
            voting(ex, p, body);
        } else if (first.equals("images")) {
            send(ex, 200, "image/png", image("images/" + p[1]));
        } else if (first.equals("uploads") && mFiles.containsKey(p[1])) {
            byte[] file = mFiles.get(p[1]);
            send(ex, 200, file[0] == (byte) 0xFF ? "image/jpeg" : "image/png", file);
        } else if (first.equals("audio")) {
            byte[] wav = wav(5 * RATE);
            System.arraycopy(tone(5 * RATE), 0, wav, 44, 5 * RATE);
            send(ex, 200, "audio/wav", wav);
        } else {
            error(ex, 404, "not_found", "Resursa nu există");
        }
    }

    private void submitContest(HttpExchange ex, String contestId, Map<String, String> entry) throws IOException {
        if (!mData.getAsJsonObject("contest").has(contestId)) {
            error(ex, 404, "not_found", "Concursul nu există");
            return;
        }
        for (String field : new String[] {"first_name", "last_name", "phone", "answer"}) {
            if (empty(entry.get(field))) {
                error(ex, 400, "missing_field", "Câmpul " + field + " este obligatoriu");
                return;
            }
        }
        for (Map<String, String> other : contestEntries) {
            if (contestId.equals(other.get("contest_id")) && entry.get("phone").equals(other.get("phone"))) {
                error(ex, contestRefusalWithOk ? 200 : 409, "already_participating", "Ești deja înscris în acest concurs");
                return;
            }
        }
        entry.put("contest_id", contestId);
        contestEntries.add(entry);
        JsonObject answer = new JsonObject();
        answer.addProperty("name", entry.get("first_name") + " " + entry.get("last_name"));
        answer.addProperty("phone", entry.get("phone"));
        answer.addProperty("intrebare", entry.get("answer"));
        data(ex, answer);
    }

    private void chat(HttpExchange ex, String method, String[] p, Map<String, String> form, String userId) throws IOException {
        JsonObject user = userId != null ? chatUsers.get(userId) : null;
        if (p[1].equals("user")) {
            if (empty(form.get("nickname"))) {
                error(ex, 400, "missing_field", "Alege un nume");
                return;
            }
            if (user == null) {
                user = new JsonObject();
                user.addProperty("user_id", "u" + mNextId++);
                user.addProperty("token", UUID.randomUUID().toString());
                chatUsers.put(user.get("user_id").getAsString(), user);
            }
            user.addProperty("nickname", form.get("nickname"));
            if (form.get("avatar") != null) {
                user.addProperty("image", upload(form.get("avatar")));
            }
            data(ex, user);
        } else if (p[1].equals("messages") && method.equals("DELETE")) {
            for (List<JsonObject> messages : chatMessages.values()) {
                for (JsonObject m : messages) {
                    if (m.get("id").getAsString().equals(p[2])) {
                        if (!m.get("user_id").getAsString().equals(userId)) {
                            error(ex, 403, "not_allowed", "Poți șterge doar mesajele tale");
                        } else {
                            messages.remove(m);
                            json(ex, 200, new JsonObject());
                        }
                        return;
                    }
                }
            }
            error(ex, 404, "not_found", "Mesajul nu există");
        } else if (p.length == 2) {
            JsonObject djs = new JsonObject();
            for (JsonElement e : mData.getAsJsonArray("djs")) {
                JsonObject dj = e.getAsJsonObject().deepCopy();
                String id = dj.remove("id").getAsString();
                dj.remove("messages");
                List<JsonObject> messages = chatMessages.get(id);
                dj.addProperty("total_messages", messages.size());
                if (!messages.isEmpty()) {
                    dj.add("last_message", messages.get(0));
                }
                JsonArray list = new JsonArray();
                list.add(dj);
                djs.add(id, list);
            }
            data(ex, djs);
        } else if (!chatMessages.containsKey(p[2])) {
            error(ex, 404, "not_found", "DJ-ul nu există");
        } else if (method.equals("POST")) {
            if (user == null) {
                error(ex, 403, "unknown_user", "Utilizator necunoscut");
            } else if (empty(form.get("message")) && form.get("image") == null) {
                error(ex, 400, "missing_field", "Mesajul este gol");
            } else {
                chatMessages.get(p[2]).add(0, message(userId, str(user, "nickname"), str(user, "image"), form.get("message"),
                        form.get("image") != null ? upload(form.get("image")) : null, System.currentTimeMillis() / 1000));
                messagePage(ex, p[2], null);
            }
        } else {
            messagePage(ex, p[2], query(ex).get("last_message_id"));
        }
    }

    /** Newest first: one page, or everything down to lastId and one page past it. */
    private void messagePage(HttpExchange ex, String djId, String lastId) throws IOException {
        List<JsonObject> messages = chatMessages.get(djId);
        int count = PAGE;
        for (int i = 0; lastId != null && i < messages.size(); i++) {
            if (messages.get(i).get("id").getAsString().equals(lastId)) {
                count = i + 1 + PAGE;
            }
        }
        JsonObject page = new JsonObject();
        for (int i = 0; i < count && i < messages.size(); i++) {
            page.add(messages.get(i).get("id").getAsString(), messages.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total_results", messages.size());
        answer.add("data", page);
        json(ex, 200, answer);
    }

    private void voting(HttpExchange ex, String[] p, String body) throws IOException {
        JsonObject voting = mData.getAsJsonObject("voting");
        JsonObject answer = new JsonObject();
        JsonElement data = null;
        String what = p.length > 2 ? p[2] : "";
        if (what.equals("song-suggestions") || what.equals("notifications")) {
            JsonObject request = new JsonParser().parse(body).getAsJsonObject();
            if (what.equals("notifications")) {
                votingNotifications.add(request);
                data = new JsonObject();
            } else if (!empty(str(request, "suggestedSongName"))) {
                votingSuggestions.add(request);
                request.addProperty("id", "s" + mNextId++);
                data = request;
            }
        } else if (what.equals("songs") && p[3].equals("voting-session")) {
            data = session(voting);
        } else if (what.equals("songs") && find(voting.get("songs"), p[3]) != null) {
            if (p.length > 5) {
                votes.merge(p[3], p[5].equals("takeover-vote-up") ? 1 : -1, Integer::sum);
                data = session(voting);
            } else {
                data = new JsonObject();
                data.getAsJsonObject().add("song", find(voting.get("songs"), p[3]));
            }
        }
        answer.addProperty("ok", data != null);
        answer.add("data", data);
        json(ex, 200, answer);
    }

    private JsonObject session(JsonObject voting) {
        List<String> ids = new ArrayList<>();
        for (JsonElement id : voting.getAsJsonArray("ranked_song_ids")) {
            ids.add(id.getAsString());
        }
        ids.sort((a, b) -> votes.getOrDefault(b, 0) - votes.getOrDefault(a, 0));
        JsonArray ranked = new JsonArray();
        ids.forEach(ranked::add);
        JsonObject session = new JsonObject();
        session.add("id", voting.get("session_id"));
        session.addProperty("mode", votingMode);
        session.add("ranked_song_ids", ranked);
        return session;
    }

    private JsonObject message(String userId, String nickname, String avatar, String text, String image, long created) {
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(mNextId++));
        m.addProperty("user_id", userId);
        m.addProperty("nickname", nickname);
        m.addProperty("avatar", avatar);
        m.addProperty("message", text);
        m.addProperty("image", image);
        m.addProperty("created", created);
        return m;
    }

    private String upload(String base64) {
        String name = (mNextId++) + ".png";
        mFiles.put(name, Base64.getMimeDecoder().decode(base64));
        return rootUrl() + "uploads/" + name;
    }

    /** The playlist song played `back` songs before the current one. */
    private JsonObject song(int back) {
        JsonArray playlist = mData.getAsJsonArray("playlist");
        long played = (System.currentTimeMillis() - mStart) / 1000 / mData.get("song_seconds").getAsLong() + mSkippedSongs - back;
        return playlist.get((int) ((played % playlist.size() + playlist.size()) % playlist.size())).getAsJsonObject();
    }

    private JsonArray showsOf(Calendar day) {
        int weekDay = day.get(Calendar.DAY_OF_WEEK);
        return mData.getAsJsonObject("schedule").getAsJsonArray(weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY ? "weekend" : "weekday");
    }

    private static JsonObject currentShow(JsonArray shows) {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (JsonElement e : shows) {
            String[] interval = e.getAsJsonObject().get("schedule").getAsString().split(" - ");
            int start = minutes(interval[0]);
            int end = minutes(interval[1]);
            if (start <= end ? minute >= start && minute < end : minute >= start || minute < end) {
                return e.getAsJsonObject();
            }
        }
        return shows.get(0).getAsJsonObject();
    }

    private static int minutes(String hourMinute) {
        String[] parts = hourMinute.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static JsonObject find(JsonElement e, String id) {
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) {
                JsonObject found = find(child, id);
                if (found != null) {
                    return found;
                }
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsString().equals(id)) {
                return o;
            }
            for (Map.Entry<String, JsonElement> child : o.entrySet()) {
                JsonObject found = find(child.getValue(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private byte[] image(String name) throws IOException {
        if (!mFiles.containsKey(name)) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = name.hashCode() & 0x7f7f7f;
            for (int i = 0; i < 64 * 64; i++) {
                image.setRGB(i % 64, i / 64, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            mFiles.put(name, out.toByteArray());
        }
        return mFiles.get(name);
    }

    /** Streams a WAV that claims hours of 8-bit mono audio, one second of tone a second. */
    private void streamLive(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.write(wav(2_000_000_000), 0, 44);
        byte[] second = tone(RATE);
        out.write(second);
        try {
            while (!down) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException listenerGone) {
            // the player closed the stream or the server stopped
        }
    }

    private static byte[] wav(int dataLength) {
        byte[] wav = new byte[44 + (dataLength > 10 * RATE ? 0 : dataLength)];
        int[] fields = {0x46464952, 36 + dataLength, 0x45564157, 0x20746d66, 16, 0x00010001, RATE, RATE, 0x00080001, 0x61746164, dataLength};
        for (int i = 0; i < fields.length; i++) {
            for (int b = 0; b < 4; b++) {
                wav[i * 4 + b] = (byte) (fields[i] >> (8 * b));
            }
        }
        return wav;
    }

    private static byte[] tone(int samples) {
        byte[] tone = new byte[samples];
        for (int i = 0; i < samples; i++) {
            tone[i] = (byte) (128 + 24 * Math.sin(2 * Math.PI * 400 * i / RATE));
        }
        return tone;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        return form(query != null ? query : "");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String str(JsonObject o, String... keys) {
        for (String key : keys) {
            if (o.has(key) && !o.get(key).isJsonNull()) {
                return o.get(key).getAsString();
            }
        }
        return null;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void data(HttpExchange ex, JsonElement data) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        json(ex, 200, answer);
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        json(ex, status, answer);
    }

    private static void json(HttpExchange ex, int status, JsonElement answer) throws IOException {
        send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

}
