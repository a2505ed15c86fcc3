/*
 * A session is entered in the token map only by its first setCallback, setMetadata or
 * setPlaybackState. A controller made from its token before that is never linked, unlike the
 * platform, where any controller made from a live session's token reaches it.
 */
package enginestub;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of the system's media session service that Robolectric, this app's host,
 * leaves out: it links each MediaSession to the MediaControllers made from its token, so that the
 * session's metadata and playback state reach the controllers' callbacks and their transport
 * controls reach the session's callback (both posted to the main looper, as across processes).
 */
@Implements(MediaSession.class)
public class ShadowLinkedMediaSession extends ShadowMediaSession {
    static final Map<MediaSession.Token, ShadowLinkedMediaSession> sessions = new HashMap<>();
    @RealObject MediaSession session;
    MediaSession.Callback callback;
    MediaMetadata metadata;
    PlaybackState state;
    final List<MediaController> controllers = new ArrayList<>();

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    ShadowLinkedMediaSession register() {
        sessions.put(session.getSessionToken(), this);
        return this;
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        register().callback = callback;
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        register().metadata = metadata;
        for (MediaController c : controllers) {
            shadowOf(c).setMetadata(metadata);
            post(() -> shadowOf(c).executeOnMetadataChanged(metadata));
        }
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        register().state = state;
        for (MediaController c : controllers) {
            shadowOf(c).setPlaybackState(state);
            post(() -> shadowOf(c).executeOnPlaybackStateChanged(state));
        }
    }

    @Implementation
    protected void release() {
        sessions.remove(session.getSessionToken());
        controllers.clear();
    }

    /** The controller side: linked to its token's session when made. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            ShadowLinkedMediaSession s = sessions.get(token);
            if (s == null) return;
            s.controllers.add(controller);
            setMetadata(s.metadata);
            setPlaybackState(s.state);
        }
    }

    /** Transport controls call the session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject MediaController.TransportControls controls;

        void send(java.util.function.Consumer<MediaSession.Callback> action) {
            MediaController c = ReflectionHelpers.getField(controls, "this$0");
            ShadowLinkedMediaSession s = sessions.get(c.getSessionToken());
            if (s != null && s.callback != null) post(() -> action.accept(s.callback));
        }

        @Implementation protected void play() { send(MediaSession.Callback::onPlay); }
        @Implementation protected void pause() { send(MediaSession.Callback::onPause); }
        @Implementation protected void stop() { send(MediaSession.Callback::onStop); }
        @Implementation protected void skipToNext() { send(MediaSession.Callback::onSkipToNext); }
        @Implementation protected void skipToPrevious() { send(MediaSession.Callback::onSkipToPrevious); }
        @Implementation protected void fastForward() { send(MediaSession.Callback::onFastForward); }
        @Implementation protected void rewind() { send(MediaSession.Callback::onRewind); }
        @Implementation protected void seekTo(long position) { send(cb -> cb.onSeekTo(position)); }
    }
}
