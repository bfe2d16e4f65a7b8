/*
 * Robolectric shadows that connect MediaSession, MediaController and TransportControls in process.
 * A session registers itself under its token when its callback is set. A controller finds the
 * session by that token, joins its controller list with its first callback and reads state and
 * metadata back from it. Transport calls and commands reach the session through MediaSession's own
 * dispatch methods, called by reflection. Every playback state is also logged in STATES; SESSIONS
 * and STATES are static, so tests clear both first.
 */
package ro.solsabex.virginradio;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Android's media session service, which Robolectric leaves out (its TransportControls only record the calls):
 * hands a controller's commands to its session, and the session's state and metadata to the session's controllers.
 */
public class MediaSessionService {

    @Implements(MediaSession.class)
    public static class SystemSession {
        /**
         * Keyed by token because a controller holds only its session's token. No entries are
         * removed here.
         */
        static final Map<MediaSession.Token, SystemSession> SESSIONS = new HashMap<>();
        /**
         * The state codes in the order setPlaybackState received them, across every session.
         */
        static final List<Integer> STATES = new ArrayList<>();
        /**
         * Controllers that have registered at least one callback.
         */
        final List<SystemController> mControllers = new ArrayList<>();
        @RealObject MediaSession mReal;
        PlaybackState mState;
        MediaMetadata mMetadata;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Registered here rather than at construction, so only a session that has a callback
            // can be found.
            SESSIONS.put(mReal.getSessionToken(), this);
            // The @Direct reflector calls the real setCallback, so the session still delivers to
            // the callback instead of re-entering this shadow.
            reflector(SessionReflector.class, mReal).setCallback(callback, handler);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            mState = state;
            STATES.add(state.getState());
            for (SystemController controller : mControllers) {
                // Posted to each callback's handler, so the change reaches the callbacks only when
                // that looper runs, not during this call.
                controller.post(callback -> callback.onPlaybackStateChanged(state));
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            for (SystemController controller : mControllers) {
                controller.post(callback -> callback.onMetadataChanged(metadata));
            }
        }

        void dispatch(String method, ClassParameter<?>... args) {
            // The dispatch methods take the caller's RemoteUserInfo first:
            // dispatch("dispatchPlayFromUri", uri, extras) calls dispatchPlayFromUri(info, uri,
            // extras).
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                new MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            // The method is found by name and by the declared parameter classes, so each
            // ClassParameter's class must match the real signature.
            ReflectionHelpers.callInstanceMethod(MediaSession.class, mReal, method, all);
        }

        static SystemSession of(MediaController controller) {
            // Returns null for a token whose session has not set a callback yet.
            return SESSIONS.get(controller.getSessionToken());
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    @Implements(MediaController.class)
    public static class SystemController {
        @RealObject MediaController mReal;
        /**
         * Insertion order fixes the order of the posts. Registering the same callback again
         * replaces its handler.
         */
        final Map<MediaController.Callback, Handler> mCallbacks = new LinkedHashMap<>();

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            // Only the first callback adds this controller, so it appears once in the session's
            // list.
            if (mCallbacks.isEmpty()) {
                SystemSession.of(mReal).mControllers.add(this);
            }
            // A null handler falls back to the calling thread's looper.
            mCallbacks.put(callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            mCallbacks.remove(callback);
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            // Reads the session's latest state, so a controller also sees states that were set
            // before it registered.
            return SystemSession.of(mReal).mState;
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            return SystemSession.of(mReal).mMetadata;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            SystemSession.of(mReal).dispatch("dispatchCommand", ClassParameter.from(String.class, command),
                ClassParameter.from(Bundle.class, args), ClassParameter.from(ResultReceiver.class, cb));
        }

        void post(Consumer<MediaController.Callback> call) {
            for (Map.Entry<MediaController.Callback, Handler> e : new ArrayList<>(mCallbacks.entrySet())) {
                // Each entry is captured so that its callback runs on its own handler.
                e.getValue().post(() -> call.accept(e.getKey()));
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class SystemControls {
        @RealObject MediaController.TransportControls mReal;

        private SystemSession session() {
            // "this$0" is the MediaController that encloses this inner TransportControls, whose
            // token leads to the session.
            return SystemSession.of(ReflectionHelpers.getField(mReal, "this$0"));
        }

        /**
         * Each transport call maps to the session's dispatch method of the matching name.
         */
        @Implementation
        protected void play() {
            session().dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            session().dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            session().dispatch("dispatchStop");
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            session().dispatch("dispatchPlayFromUri", ClassParameter.from(Uri.class, uri), ClassParameter.from(Bundle.class, extras));
        }
    }
}
