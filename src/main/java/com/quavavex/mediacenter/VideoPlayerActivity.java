/*
 * Plays one video or stream full screen with ExoPlayer and reports playback to the native side
 * through MCMakeMCC. The player exists only between onResume and onPause: onResume builds it and
 * loads the current path, onPause records the position and path in static fields and releases it.
 * When the next player reaches the ready state on the same path, it seeks back to that position.
 * Outside callers reach the live activity through getInstance to switch paths or finish it.
 */
package com.quavavex.mediacenter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.google.android.exoplayer2.ui.PlayerView;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

public class VideoPlayerActivity extends Activity {

    private PlayerView playerView;
    /**
     * Null while paused; uses outside the listener check it or run after onResume has built it.
     */
    ExoPlayer player;
    /**
     * Last path from the intent or given to buildUri, before any scheme rewrite or token.
     */
    String path;

    /**
     * Static so the position outlives the released player and a new instance; reset to 0 once
     * restored.
     */
    static long savedPosition;
    /**
     * Path at the last pause; a saved position is only applied to the same path.
     */
    static String lastPath;
    /**
     * The most recently created instance until it is destroyed, for callers outside the activity.
     */
    static VideoPlayerActivity instance;
    /**
     * Set by finishPlayback so the pause it causes sends no paused report; onResume clears it.
     */
    private boolean finishing = false;
    /**
     * True between onResume and onPause.
     */
    public static boolean resumed = false;

    /**
     * playWhenReady is set before any media, so playback starts as soon as a later prepare
     * completes.
     */
    private void initPlayer(){
        player = new ExoPlayer.Builder(getApplicationContext()).build();
        player.addListener(new PlayerListener());
        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
    }

    public static VideoPlayerActivity getInstance(){
        return instance;
    }

    public static boolean isActive(){
        return resumed;
    }

    private Uri buildUri(String path){
        this.path = path;
        if (path.contains("m01p://") || path.contains("m01ps://")) {
            int startIndex = path.indexOf("://");
            startIndex += 3;
            String prefix = path.contains("m01ps://") ? "https://" : "http://";
            path = prefix + path.substring(startIndex);
        }

        if (URLUtil.isValidUrl(path)){
            try {
                String token = JNICaller.MCGetToken();
                if (!token.isEmpty()) {
                    path += "&Token=" + token;
                }
            } catch (UnsatisfiedLinkError e) {
            }
        }

        return Uri.parse(path);
    }

    /**
     * Reports the new state with different fixed MCMakeMCC arguments for playing and not playing.
     */
    public void sendPlaybackState(boolean playing){
        if (playing) {
            JNICaller.MCMakeMCC(10001, 0, false, true);
        } else {
            JNICaller.MCMakeMCC(10022, 1, false, true);
        }
    }

    public void onPlayStateChanged(boolean playing) {
    }

    public void onPathChanged(String path) {
        // Ignored while paused or when the path matches the current one; otherwise the new item
        // replaces the old one and starts playing.
        if (player != null && !path.equals(this.path)){
            MediaItem mediaItem = MediaItem.fromUri(buildUri(path));
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    public void finishPlayback(){
        // Marks the finish as deliberate before finishing, so onPause skips its paused report.
        this.finishing = true;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        path = getIntent().getStringExtra("strPath");

        setContentView(R.layout.m_activity_video_player);
        playerView = findViewById(R.id.player_view);
    }

    @Override
    protected void onPause() {
        resumed = false;
        lastPath = this.path;
        // Leaving without finishPlayback reports a pause to the native side.
        if(!finishing) JNICaller.MCMakeMCC(10022, 1, true, false);
        if(this.player!= null){
            // The position has to be read before release, since the released player is dropped
            // right after.
            savedPosition = this.player.getCurrentPosition();
            this.player.release();
            this.player = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        finishing = false;
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(this.player == null){
            initPlayer();
        }

        // Loads from the start; the seek to savedPosition happens later, in onPlaybackStateChanged
        // once the player is ready.
        if (this.path != null){
            MediaItem mediaItem = MediaItem.fromUri(buildUri(this.path));
            player.setMediaItem(mediaItem);
            player.prepare();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Only the current instance clears the field, so an older instance destroyed late does not
        // erase a newer one.
        if (instance == this) instance = null;
        super.onDestroy();
    }
    /**
     * Only onIsPlayingChanged and onPlaybackStateChanged add behaviour; every other override
     * forwards to the interface default.
     */
    class PlayerListener implements Player.Listener{

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Player.Listener.super.onSurfaceSizeChanged(width, height);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onMetadata(Metadata metadata) {
            Player.Listener.super.onMetadata(metadata);
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands commands) {
            Player.Listener.super.onAvailableCommandsChanged(commands);
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            Player.Listener.super.onEvents(player, events);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            Player.Listener.super.onTracksChanged(tracks);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
            Player.Listener.super.onDeviceInfoChanged(deviceInfo);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Fires on every start and stop, including stops while buffering, so the native side
            // sees each change.
            onPlayStateChanged(isPlaying);
            sendPlaybackState(isPlaying);
        }

        @Override
        public void onPlayerErrorChanged(PlaybackException playbackError) {
            Player.Listener.super.onPlayerErrorChanged(playbackError);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
        }

        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            Player.Listener.super.onDeviceVolumeChanged(volume, muted);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED){
                // End of media is reported to the native side.
                JNICaller.MCMakeMCC(10003, 0, false, false);
            }
            if (state == Player.STATE_READY){
                // Restores once: paused at 90000 ms on the same path, the first ready state seeks
                // to 90000 and clears the value, so later ready states after seeks or buffering do
                // not jump back.
                if (path.equals(lastPath) && savedPosition > 0){
                    player.seekTo(savedPosition);
                    savedPosition = 0;
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.Listener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.Listener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParams) {
            Player.Listener.super.onPlaybackParametersChanged(playbackParams);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Player.Listener.super.onVideoSizeChanged(videoSize);
        }

        @Override
        public void onPlayerError(PlaybackException playbackException) {
            Player.Listener.super.onPlayerError(playbackException);
        }

        @Override
        public void onRenderedFirstFrame() {
            Player.Listener.super.onRenderedFirstFrame();
        }

        @Override
        public void onCues(List list) {
            Player.Listener.super.onCues(list);
        }
    }
}
