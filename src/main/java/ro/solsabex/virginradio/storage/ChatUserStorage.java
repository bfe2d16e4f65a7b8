/*
 * Saves one chat user in a private SharedPreferences file under short keys, and rebuilds it on
 * load. save writes all five fields with apply, so the write finishes in the background. load
 * returns a user only when the token, user id and nickname are all present. containsUser uses that
 * same rule.
 */
package ro.solsabex.virginradio.storage;

import android.content.Context;
import android.content.SharedPreferences;

import ro.solsabex.virginradio.model.chat.ChatUser;

public class ChatUserStorage {

    private static final String KEY_NICKNAME = "n";
    private static final String KEY_TOKEN = "t";
    private static final String KEY_IMAGE = "i";
    private static final String KEY_UPDATED = "u";
    private static final String KEY_USER_ID = "ui";

    private static final String CHAT_USER = "sp_cu";

    private SharedPreferences mStorage;

    public ChatUserStorage(Context context) {
        mStorage = context.getSharedPreferences(CHAT_USER, Context.MODE_PRIVATE);
    }

    public void save(ChatUser user) {
        SharedPreferences.Editor editor = mStorage.edit();
        editor.putString(KEY_TOKEN, user.token);
        editor.putString(KEY_NICKNAME, user.nickname);
        editor.putString(KEY_USER_ID, user.user_id);
        editor.putString(KEY_IMAGE, user.image);
        editor.putBoolean(KEY_UPDATED, user.updated);
        // apply writes to the preferences in memory at once, so a load straight after save already
        // sees the new values.
        editor.apply();
    }

    public ChatUser load() {
        String token = mStorage.getString(KEY_TOKEN, null);
        String nickname = mStorage.getString(KEY_NICKNAME, null);
        String userId = mStorage.getString(KEY_USER_ID, null);
        String imageUrl = mStorage.getString(KEY_IMAGE, null);
        boolean updated = mStorage.getBoolean(KEY_UPDATED, false);
        // The image and updated fields are optional. A missing image stays null, and a missing
        // updated flag reads as false.
        if (token != null && userId != null && nickname != null) {
            ChatUser user = new ChatUser();
            user.token = token;
            user.nickname = nickname;
            user.user_id = userId;
            user.image = imageUrl;
            user.updated = updated;
            return user;
        } else {
            return null;
        }
    }

    public boolean containsUser() {
        return load() != null;
    }

}
