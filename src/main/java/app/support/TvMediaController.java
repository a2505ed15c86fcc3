/*
 * Connects a native media core, reached through JNICaller, to an Android MediaSession, with an
 * ExoPlayer playing video in this process while audio and images are driven through numeric
 * commands to the core. Transport requests arrive through SessionCallback and branch on the cached
 * mediaType: Audio goes to the core, Video to the player. Each branch ends by republishing
 * playback state or metadata to the session. mediaType and fileKey are refreshed only by
 * updateMetadata, so other methods act on whatever was last read. setContainer, setArtwork and
 * setPlayerView must be called before play, showArtwork or the first player build, because those
 * touch the views directly.
 */
package app.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.quavavex.mediacenter.JNICaller;
import com.quavavex.mediacenter.R;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class TvMediaController {
    private MediaSession mediaSession;
    private FrameLayout container;
    private ImageView artworkView;
    private Activity activity;
    private PlayerView playerView;
    /**
     * Null until play first builds it through initPlayer, and null again after stop releases it;
     * each Video branch checks it before use.
     */
    ExoPlayer player;
    private SessionCallback sessionCallback;
    /**
     * Last PlaybackState constant published to the session; seekTo reads it to decide whether to
     * keep playing across a jump.
     */
    private int playbackState = 0;
    private long lastSeekTime = -1;
    /**
     * Mirrors ExoPlayer's onIsPlayingChanged and is read only when building Video state.
     */
    boolean isPlaying = false;

    /**
     * The session is created and the first state and metadata are published here, before any view
     * has been attached.
     */
    public TvMediaController(Activity activity) {
        this.activity = activity;
        initSession(activity);
    }

    /**
     * Needs playerView already set; the listener is attached before any media item is loaded, so
     * no state change is missed.
     */
    private void initPlayer() {
        player = new ExoPlayer.Builder(activity).build();
        player.addListener(new PlayerListener());
        playerView.setPlayer(player);
    }

    private void initSession(Activity activity) {
        // The guard keeps repeated calls from creating a second session, while the metadata
        // refresh below still runs every time.
        if (mediaSession == null) {
            mediaSession = new MediaSession(activity, "TvMediaSession");
            sessionCallback = new SessionCallback();
            mediaSession.setCallback(sessionCallback);
            // These flags let the session receive hardware media keys and transport controls,
            // which are delivered to SessionCallback.
            mediaSession
                    .setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            // Registering the session's controller on the activity routes the activity's media key
            // events to this session.
            activity.setMediaController(new MediaController(activity, mediaSession.getSessionToken()));
        }
        updateMetadata(null);
    }

    private long getSupportedActions() {
        return (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND
                | PlaybackState.ACTION_PLAY_PAUSE);
    }

    /**
     * Forwards each transport callback to the matching public method; only onSeekTo holds logic of
     * its own.
     */
    class SessionCallback extends MediaSession.Callback {
        public void onPlay() {
            setPlaying(true);
        }

        public void onPause() {
            setPlaying(false);
        }

        public void onSkipToNext() {
            skipNext();
        }

        public void onSkipToPrevious() {
            skipPrevious();
        }

        public void onFastForward() {
            fastForward();
        }

        public void onRewind() {
            rewind();
        }

        /**
         * Reads the current file's type fresh instead of trusting mediaType. Audio seeks go to the
         * core with the position cast to int, which truncates values above Integer.MAX_VALUE;
         * Video seeks use seekTo; any other type returns without publishing metadata.
         */
        public void onSeekTo(long pos) {
            noteSeek(pos);
            String[] data = JNICaller.MCGetCurrentPlayingFileInfo();
            if (data[11].equals("Audio")) {
                JNICaller.MCMakeMCC(10048, (int) pos, false, true);
            } else if (data[11].equals("Video")) {
                seekTo(pos);
            } else
                return;
            updateMetadata(data);
        }
    }

    /**
     * Clearing currentPath makes the next play of the same path load again instead of returning
     * early. Callers check player for null first.
     */
    private void releasePlayer() {
        currentPath = "";
        player.release();
        player = null;
    }

    /**
     * The position is saved before stop, because stop nulls the player and savePosition could then
     * no longer read it.
     */
    public void release() {
        savePosition();
        stop();
    }

    /**
     * suppressReload makes the next updateMetadata, if the type is still Video, return before
     * publishing anything.
     */
    public void stop() {
        if (player != null) {
            suppressReload = true;
            player.stop();
            releasePlayer();
        }
    }

    /**
     * Refreshes mediaType and fileKey, then publishes state and a metadata record. Index 0 is used
     * for title, 1 for subtitle and artist, 2 for description and album, 12 for the artwork
     * location. An empty artwork entry uses the app logo, a valid URL is fetched synchronously,
     * and anything else is decoded as a file.
     */
    public void updateMetadata(String[] data) {
        updateMediaType();
        updateFileKey();
        // The flag is consumed only on a Video update; for Audio it stays set until a later Video
        // update.
        if (suppressReload && "Video".equals(mediaType)) {
            suppressReload = false; // disengage
            return;
        }
        updatePlaybackState();
        // Retrieve metadata
        if (data == null) {
            // Callers such as skipNext pass the target file's info, while the media id and
            // duration below always come from the core's current file.
            data = JNICaller.MCGetCurrentPlayingFileInfo();
        }
        if (data == null) {
            return;
        }
        MediaMetadata.Builder mmb = new MediaMetadata.Builder();
        mmb.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, Long.toString(JNICaller.MCGetCurrentPlayingFileKey()));
        mmb.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, data[0]);
        mmb.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, data[1]);
        mmb.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, data[2]);
        mmb.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, data[12]);
        mmb.putLong(MediaMetadata.METADATA_KEY_DURATION, JNICaller.MCGetCurrentDuration());
        mmb.putString(MediaMetadata.METADATA_KEY_TITLE, data[0]);
        mmb.putString(MediaMetadata.METADATA_KEY_ARTIST, data[1]);
        mmb.putString(MediaMetadata.METADATA_KEY_ALBUM, data[2]);
        Bitmap albumArt;
        if (data[12].isEmpty()) {
            albumArt = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo);
        } else {
            String path = FileUtils.resolveUrl(data[12]);
            if (URLUtil.isValidUrl(path)) {
                try {
                    URL url = new URL(path);
                    try (InputStream in = (InputStream) url.getContent()) {
                        albumArt = BitmapFactory.decodeStream(in);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed fetch leaves no artwork; BitmapFactory also returns null for data
                    // it cannot decode, so the art entry may be null.
                    albumArt = null;
                }
            } else {
                albumArt = BitmapFactory.decodeFile(path);
            }
        }
        mmb.putBitmap(MediaMetadata.METADATA_KEY_ART, albumArt);
        mediaSession.setMetadata(mmb.build());
    }

    /**
     * Starts from STATE_NONE. Audio asks the core whether it is playing; Video uses the isPlaying
     * mirror and toggles keep-screen-on with it. Video without a player stays NONE.
     */
    public void updatePlaybackState() {
        PlaybackState.Builder psb = new PlaybackState.Builder().setActions(getSupportedActions());
        playbackState = PlaybackState.STATE_NONE;
        if (mediaType != null) {
            if (mediaType.equals("Audio")) {
                playbackState = JNICaller.MCGetIsPlaying(false) ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            } else if (mediaType.equals("Video") && player != null) {
                playbackState = isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
                Window window = activity.getWindow();
                if (playbackState == PlaybackState.STATE_PLAYING) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
        // The position is -1 when the type is unknown, and the speed is always reported as 1.
        psb.setState(playbackState, getPosition(), 1F);
        mediaSession.setPlaybackState(psb.build());
    }

    /**
     * Audio sends a core command and republishes state; Video jumps 10 s ahead through seekTo, for
     * example from 42000 ms to 52000 ms.
     */
    public void fastForward() {
        if (mediaType == null) {
            return;
        }
        if (mediaType.equals("Audio")) {
            JNICaller.MCMakeMCC(10008, 0, false, true);
            updatePlaybackState();
        } else if (mediaType.equals("Video") && player != null) {
            long pos = player.getCurrentPosition();
            seekTo(pos + 10000L);
        }
    }

    /**
     * The core is told first, then the artwork is cleared and the video player released.
     */
    public void close() {
        JNICaller.MCMakeMCC(10002, 0, false, false);
        if (artworkView != null) {
            artworkView.setImageBitmap(null);
        }
        stop();
    }

    public long getDuration() {
        long duration = -1;
        if (mediaType != null) {
            if (mediaType.equals("Audio")) {
                duration = JNICaller.MCGetCurrentDuration();
            } else if (mediaType.equals("Video") && player != null) {
                // An unknown duration (C.TIME_UNSET) reads as -1 too.
                duration = Math.max(player.getDuration(), -1);
            }
        }
        return duration;
    }

    public int getFileKey() {
        return fileKey;
    }

    public String getMediaType() {
        return mediaType;
    }

    /**
     * A cache written only by updateFileKey and updateMediaType.
     */
    private int fileKey;
    private String mediaType;

    public int getPlaybackState() {
        return playbackState;
    }

    public long getPosition() {
        long pos = -1;
        if (mediaType != null) {
            if (mediaType.equals("Audio")) {
                pos = JNICaller.MCGetCurrentPlaybackPosition();
            } else if (mediaType.equals("Video") && player != null) {
                pos = player.getCurrentPosition();
            }
        }
        return pos;
    }

    /**
     * Decides from the next entry in the core's now-playing list. With five entries and index 4,
     * next is 5 and nothing happens. Audio sends a core command; Image sends the same command,
     * shows data[8] and pauses; other types advance the player. Metadata is then published with
     * the next file's info.
     */
    public void skipNext() {
        int playlist[] = JNICaller.MCGetPlayingNowList();
        int next = JNICaller.MCGetPlayingNowIndex() + 1;
        if (next >= playlist.length) {
            return;
        }
        String data[] = JNICaller.MCGetFileInfo(playlist[next]);
        if (data[11].equals("Audio")) {
            JNICaller.MCMakeMCC(10003, 0, false, true);
        } else if (data[11].equals("Image")) {
            JNICaller.MCMakeMCC(10003, 0, false, true);
            showArtwork(data[8]);
            setPlaying(false);
        } else if (player != null) {
            player.seekToNextMediaItem();
        }
        updateMetadata(data);
    }

    /**
     * Both branches compare the request with the core's playing flag. Video always sets the
     * player, but tells the core only when the flag differs, using separate commands for play and
     * pause.
     */
    public void setPlaying(boolean playing) {
        if (mediaType == null) {
            return;
        }
        boolean isAlreadyPlaying = JNICaller.MCGetIsPlaying(false);
        if (mediaType.equals("Audio")) {
            // For Audio, the same toggle command serves play and pause, so it is sent only when
            // the core's playing flag differs from the requested state.
            if (isAlreadyPlaying != playing)
                JNICaller.MCMakeMCC(10000, 0, false, true);
            updatePlaybackState();
        } else if (mediaType.equals("Video") && player != null) {
            player.setPlayWhenReady(playing);
            if (isAlreadyPlaying != playing) {
                if (playing) {
                    JNICaller.MCMakeMCC(10001, 0, false, false);
                } else {
                    JNICaller.MCMakeMCC(10022, 1, false, false);
                }
            }
        }
    }

    /**
     * Mirror of skipNext: at index 0, previous becomes -1 and nothing happens.
     */
    public void skipPrevious() {
        int playlist[] = JNICaller.MCGetPlayingNowList();
        int previous = JNICaller.MCGetPlayingNowIndex() - 1;
        if (previous < 0) {
            return;
        }
        String data[] = JNICaller.MCGetFileInfo(playlist[previous]);
        if (data[11].equals("Audio")) {
            JNICaller.MCMakeMCC(10004, 0, false, true);
        } else if (data[11].equals("Image")) {
            JNICaller.MCMakeMCC(10004, 0, false, true);
            showArtwork(data[8]);
            setPlaying(false);
        } else if (player != null) {
            player.seekToPreviousMediaItem();
        }
        updateMetadata(data);
    }

    /**
     * For Video, a jump below zero is clamped by seekTo, for example 4000 ms becomes -6000 and
     * then 0.
     */
    public void rewind() {
        if (mediaType == null) {
            return;
        }
        if (mediaType.equals("Audio")) {
            JNICaller.MCMakeMCC(10009, 0, false, true);
            updatePlaybackState();
        } else if (mediaType.equals("Video") && player != null) {
            long pos = player.getCurrentPosition();
            seekTo(pos - 10000L);
        }
    }

    /**
     * Set by stop and consumed by the next Video updateMetadata.
     */
    private boolean suppressReload = false;

    /**
     * Only Video positions are saved. Without a player, lastPath is still updated but lastPosition
     * keeps its older value.
     */
    public void savePosition() {
        if (mediaType == null) {
            return;
        }
        if (mediaType.equals("Video")) {
            lastPath = currentPath;
            if (player != null) {
                lastPosition = player.getCurrentPosition();
            }
        }
    }

    /**
     * Has no effect without a player. Negative targets are clamped to 0 first.
     */
    public void seekTo(long pos) {
        if (pos < 0) {
            pos = 0;
        }
        if (player != null) {
            // The seek reports a pause at once, so the state published before the jump is kept.
            boolean playing = playbackState == PlaybackState.STATE_PLAYING;
            player.seekTo(pos);
            player.setPlayWhenReady(playing);
            updatePlaybackState();
        }
    }

    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    public void updateFileKey() {
        fileKey = JNICaller.MCGetCurrentPlayingFileKey();
    }

    public void updateMediaType() {
        mediaType = JNICaller.MCGetCurrentPlayingMediaType();
    }

    public void setPlaybackState(int playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * Hides the container and player and shows the image view; Glide loads the resolved path
     * asynchronously.
     */
    public void showArtwork(String filePath) {
        container.setVisibility(View.GONE);
        artworkView.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.GONE);
        // Load the image using Glide
        Glide.with(activity).load(FileUtils.resolveUrl(filePath)).into(artworkView);
    }

    public void setArtwork(ImageView artwork) {
        artworkView = artwork;
    }

    public void setPlayerView(PlayerView playerView) {
        this.playerView = playerView;
    }

    /**
     * Static, so a resume position survives the creation of a new controller.
     */
    static long lastPosition;
    static String lastPath;
    String currentPath;
    /**
     * Set by play when resuming and cleared once the saved position has been applied.
     */
    boolean pendingSeek = false;

    void noteSeek(long pos) {
        if (pos <= lastSeekTime && pos < 0) {
            System.currentTimeMillis();
        }
        System.currentTimeMillis();
    }

    /**
     * Shows the player view and builds the player lazily. A path that resolves to the one already
     * loaded returns after the view swap without reloading. Otherwise the item is prepared with
     * playWhenReady set, so it starts once buffered.
     */
    public void play(String path) {
        container.setVisibility(View.GONE);
        artworkView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        if (player == null) {
            initPlayer();
        }
        if (FileUtils.resolveUrl(path).equals(currentPath))
            return;
        currentPath = FileUtils.resolveUrl(path);
        // Only a path equal to lastPath resumes; any other path zeroes lastPosition so a stale
        // offset is never applied.
        if (currentPath.equals(lastPath)) {
            pendingSeek = true; // resuming
        } else {
            lastPosition = 0;
        }
        player.setPlayWhenReady(true);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(currentPath));
        player.setMediaItem(mediaItem);
        player.prepare();
    }


    /**
     * Reports player events back to the core and the session.
     */
    class PlayerListener implements Player.Listener {
        @Override
        public void onPlayerError(PlaybackException error) {
            // Errors whose cause is a DataSourceException close playback in the core. Other errors
            // are ignored here.
            if (error.getCause() instanceof com.google.android.exoplayer2.upstream.DataSourceException) {
                // close player
                JNICaller.MCMakeMCC(10002, 0, false, false);
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // When the listener reports STATE_ENDED and getPlayWhenReady() is true, the core is told
            // to move on. lastPosition is zeroed so the next file does not start at the old offset.
            if (player.getPlayWhenReady() && state == Player.STATE_ENDED) {
                // skip next
                JNICaller.MCMakeMCC(10003, 0, false, false);
                lastPosition = 0;
            }
            // READY can be reported again after rebuffering, so pendingSeek limits the resume seek
            // to the first READY.
            if (state == Player.STATE_READY && currentPath.equals(lastPath)) {
                if (pendingSeek) {
                    player.seekTo(lastPosition);
                    pendingSeek = false;
                }
            }
        }

        /**
         * Republishes state on each change, so the session follows buffering and seeks.
         */
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            TvMediaController.this.isPlaying = isPlaying;
            updatePlaybackState();
        }
    }
}
