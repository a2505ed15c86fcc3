/*
 * Keeps a MediaSession in step with the native player and ties playback to audio focus, the
 * audio-becoming-noisy broadcast and the notification service. Native events enter through
 * processNativeCommand and fan out to updatePlaybackState, updateMetadata, refreshPlaylist or
 * closing the video player, while session transport callbacks reuse the public transport methods.
 * updateMetadata is the central refresh: it re-reads type, file key, play state and playing-now
 * list before publishing metadata and cover art. The cached mediaType gates fast-forward, rewind,
 * skip, stop and toggle, and updatePlaybackState drives setPlaybackActive, which requests focus
 * and starts or refreshes the notification service.
 */
package com.quavavex.mediacenter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.webkit.URLUtil;

import androidx.annotation.Keep;

import app.support.FileUtils;
import app.support.TrackInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class PlaybackController {
    private MediaSession mediaSession;
    private AudioManager audioManager;

    private MediaSessionCallback mediaSessionCallback;
    private AudioFocusHandler focusHandler;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;
    private Activity activity;

    private boolean resumeAfterFocusGain = false;
    private boolean receiverRegistered = false;
    private boolean suppressNextUpdate = false;

    /**
     * Field initializers such as the noisy receiver, its filter and the service object run before
     * this body even though they appear further down; updateMetadata comes last because it writes
     * to the session created just before it.
     */
    public PlaybackController(Activity activity) {
        SetPlayerRef();
        this.activity = activity;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.focusHandler = new AudioFocusHandler();

        if (mediaSession == null) {
            initMediaSession(this.activity);
        }

        updateMetadata(null);
    }

    // Metadata information
    private String[] fileInfo;
    private int currentFileKey;
    private String mediaType;
    /**
     * Stays STATE_NONE, and duration stays -1, until the first updatePlaybackState and
     * updateDuration calls.
     */
    private int playbackState = PlaybackState.STATE_NONE;
    private int duration = -1;

    private void setFileInfo(String[] fileInfo) {
        this.fileInfo = fileInfo;
    }

    private void updateMediaType(){
        this.mediaType = JNICaller.MCGetCurrentPlayingMediaType();
    }

    /**
     * The last list read from the native player; refreshPlaylist compares against it to decide
     * whether to reload.
     */
    public int[] playingNowList;
    private void setPlayingNowList(int[] playingNowList){
        this.playingNowList = playingNowList;
    }

    /**
     * Replaced wholesale by the loader's results and set to null when a load fails, so callers of
     * getPlayingNowFiles can receive null.
     */
    ArrayList<TrackInfo> playingNowFiles = new ArrayList<>();

    // Calls native function SetPlayerRef()
    public native void SetPlayerRef();

    private long getPlaybackActions() {
        // The same action set is attached to every state that updatePlaybackState publishes,
        // whatever the media type.
        return PlaybackState.ACTION_PLAY |
                PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_PLAY_PAUSE |
                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                PlaybackState.ACTION_SKIP_TO_NEXT |
                PlaybackState.ACTION_REWIND |
                PlaybackState.ACTION_FAST_FORWARD |
                PlaybackState.ACTION_STOP;
    }

    //start audiobecomingnoisy event receiver
    private IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private AudioBecomingNoisyReceiver noisyReceiver = new AudioBecomingNoisyReceiver();

    private class AudioBecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check ignores any other broadcast; the command sent is the same one sent
            // on loss of audio focus.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                JNICaller.MCMakeMCC(10022, 1, true, false);
            }
        }
    }

    /**
     * An inner class so it can read and write the controller's resumeAfterFocusGain, focusListener
     * and focusRequest.
     */
    private final class AudioFocusHandler {
        private void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Example: audio is playing and a transient loss arrives, so the flag becomes
                    // true and 10022 is sent; on the later gain 10000 is sent and the flag is
                    // cleared. A gain with the flag false sends nothing.
                    if (resumeAfterFocusGain) {
                        JNICaller.MCMakeMCC(10000, 0, true, false);
                    }
                    resumeAfterFocusGain = false;
                    break;
                // A duck request is handled like a full transient loss rather than by lowering the
                // volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    resumeAfterFocusGain = JNICaller.MCGetIsPlaying(false);
                    JNICaller.MCMakeMCC(10022, 1, true, false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss sends the same command and rules out resuming on a later
                    // gain.
                    resumeAfterFocusGain = false;
                    JNICaller.MCMakeMCC(10022, 1, true, false);
                    break;
            }
        }

        private boolean requestAudioFocus() {
            // Kept once created, so abandonAudioFocus in setPlaybackActive hands back the same
            // listener the request used.
            if (focusListener == null) {
                // Lazily creates the focus listener
                focusListener = focusChange -> onAudioFocusChange(focusChange);
            }

            // Remote zones skip the local audio focus request
            if (JNICaller.MCGetIsRemoteZone()) {
                return true;
            }

            int result;
            // API 26 and later require an AudioFocusRequest; refusing delayed gain means the
            // result is either granted or failed. Older versions register the listener directly on
            // the music stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                focusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(audioAttributes)
                                .setOnAudioFocusChangeListener(focusListener)
                                .setAcceptsDelayedFocusGain(false)
                                .build();
                result = audioManager.requestAudioFocus(focusRequest);
            } else {
                result = audioManager.requestAudioFocus(
                        focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN
                );
            }

            // Any result other than granted counts as not obtained, and setPlaybackActive then
            // neither starts nor refreshes the notification service.
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    // Begins Media session
    private void initMediaSession(Activity activity) {
        // The flags let the session receive hardware media buttons and transport controls, and
        // setActive makes it eligible for them.
        mediaSession = new MediaSession(activity, "PlaybackControllerMediaSession");
        mediaSessionCallback = new MediaSessionCallback();

        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);

        // Attaching a controller for this session to the activity routes its media and volume keys
        // to the session.
        activity.setMediaController(new MediaController(activity, mediaSession.getSessionToken()));
    }

    //Checks if the service is running
    private static boolean isServiceRunning(Context context, Class<?> serviceClass, boolean isForeground) {
        // All running services are requested; a match needs the same class name and, when
        // isForeground is true, the foreground flag. requireNonNull throws if no ActivityManager
        // is returned.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : Objects.requireNonNull(manager).getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (!isForeground || service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    public void refreshPlaylist(){
        // Arrays.equals compares element by element and treats two nulls as equal, so an unchanged
        // list, or null both times, starts no load.
        int[] latestList = JNICaller.MCGetPlayingNowList();
        if (!Arrays.equals(this.playingNowList, latestList)){
            setPlayingNowList(latestList);
            // Only one load runs at a time; a newer list cancels the running load before starting
            // its own.
            if (playlistLoadTask != null) { playlistLoadTask.cancel(true); }
            playlistLoadTask = new PlayingNowLoader(activity, new PlayingNowLoader.PlayingNowCallback() {
                @Override
                public void onLoadFinished() {
                    // updateMetadata calls refreshPlaylist again, but the stored list now matches,
                    // so no new load starts and the chain ends there.
                    updateMetadata(null);
                }

                @Override
                public void onLoadFailed() {
                    playingNowFiles = null;
                }

                @Override
                public void onItemsLoaded(ArrayList<TrackInfo> results) {
                    playingNowFiles = results;
                }

            });
            playlistLoadTask.execute();
        }
    }

    //Uses MediaSessionCallback interface to send message to the MCC
    private class MediaSessionCallback extends MediaSession.Callback {

        //Fast Forwards the content
        @Override
        public void onFastForward() {
            fastForward();
        }

        //Pauses the content
        @Override
        public void onPause() {

            // Both onPause and onPlay send the toggle command, each only when the native player
            // is not already in the requested state.
            if (JNICaller.MCGetIsPlaying(false))
                togglePlayPause();
        }

        //Plays the content
        @Override
        public void onPlay() {
            if (!JNICaller.MCGetIsPlaying(false))
                togglePlayPause();
        }

        //Rewinds the content
        @Override
        public void onRewind() {
            rewind();
        }

        //Seek within the content
        @Override
        public void onSeekTo(long pos) {
            seekTo((int) pos);
        }

        //Skips to the next piece of content
        @Override
        public void onSkipToNext() {
            skipNext();
        }

        //Skips to the previous piece of content
        @Override
        public void onSkipToPrevious() {
            skipPrevious();
        }

        @Override
        public void onStop (){
            stopPlayback();
        }
    }

    //Seek within the content
    public void seekTo(int pos) {
        logPlaybackTime(pos);

        // Reads fresh file info instead of the cached field and passes it on, so updateMetadata
        // does not read it a second time.
        String[] fileInfo = JNICaller.MCGetCurrentPlayingFileInfo();
        // fileInfo is null when nothing is playing, and every transport method returns early then.
        if (fileInfo == null) {
            return;
        }
        // Only audio is seeked, decided by the type string at index 11; the position goes as the
        // command's second argument.
        if (fileInfo[11] != null && fileInfo[11].equals("Audio")) {
            JNICaller.MCMakeMCC(10048, pos, false, true);
            updateMetadata(fileInfo);
        }
    }

    public void updateCurrentFileKey() {
        currentFileKey =  JNICaller.MCGetCurrentPlayingFileKey();
    }

    public void updateDuration() {
        duration = JNICaller.MCGetCurrentDuration();
    }

    //Fast Forwards the Content
    public void fastForward() {
        // Relies on mediaType cached by the last updateMetadata; before the first read, or when
        // the native call returns null, these transport methods do nothing.
        if (mediaType == null) {
            return;
        }

        if (mediaType.equals("Audio")) {
            // rewind sends its own code with the same flag 5 and blocking set.
            JNICaller.MCMakeMCC(10008, 5, false, true);
        }
    }

    //Rewinds the Content
    public void rewind() {
        if (mediaType == null) {
            return;
        }

        if (mediaType.equals("Audio")) {
            JNICaller.MCMakeMCC(10009, 5, false, true);
        }
    }

    //Skips to the previous piece of content unless a video is playing
    public void skipPrevious() {
        if (mediaType == null) {
            return;
        }

        // Every type except video, including images, sends the skip.
        if (!mediaType.equals("Video")) {
            JNICaller.MCMakeMCC(10004, 0, false, true);
        }
    }

    //Skips to the next piece of content unless a video is playing
    public void skipNext() {
        if (mediaType == null) {
            return;
        }

        if (!mediaType.equals("Video")) {
            JNICaller.MCMakeMCC(10003, 0, false, true);
        }
    }

    // Stops audio playback and the notification service
    public void stopPlayback() {
        if (mediaType == null) {
            return;
        }

        if (mediaType.equals("Audio")) {
            JNICaller.MCMakeMCC(10002, 0, false, true);

            // Only a service running in the foreground is stopped; a service not in the foreground
            // is left as it is.
            if (isServiceRunning(activity, MediaCenterService.class, true)) {
                activity.stopService(new Intent(activity, MediaCenterService.class));
            }

        }
    }

    //Handles the play/pause of content based on the type of content
    @SuppressWarnings("ConstantConditions")
    public void togglePlayPause() {
        // The session's onPlay and onPause both end here, so only audio responds to them.
        if (mediaType == null) {
            return;
        }

        if (mediaType.equals("Audio")) {
            JNICaller.MCMakeMCC(10000, 0, false, true);
        }
    }

    public void closeVideoPlayer() {
        // Finishes the video activity through its static instance, and only while it reports
        // itself active.
        if (VideoPlayerActivity.isActive()) {
            VideoPlayerActivity.getInstance().finish();
        }
    }

    // Updates metadata for mediasession
    public void updateMetadata(String[] fileInfo) {
        // These steps run before any early return below, so the media type, file key, session
        // playback state and playlist are current even when no metadata is built;
        // updatePlaybackState can also start the notification service.
        updateMediaType();
        updateCurrentFileKey();
        updatePlaybackState();

        refreshPlaylist();

        if (suppressNextUpdate && mediaType.equals("Video")) {
            suppressNextUpdate = false;
            return;
        }

        // A null argument means the info is read now; a null answer means nothing is playing, and
        // the session keeps its previous metadata.
        if (fileInfo == null) {
            if ((fileInfo = JNICaller.MCGetCurrentPlayingFileInfo()) == null) {
                return;
            }
        }

        setFileInfo(fileInfo);
        MediaMetadata.Builder meta = new MediaMetadata.Builder();

        meta.putString(MediaMetadata.METADATA_KEY_MEDIA_ID,
                Long.toString(JNICaller.MCGetCurrentPlayingFileKey()));
        meta.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, fileInfo[0]);
        meta.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, fileInfo[1]);
        meta.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, fileInfo[2]);
        // The unresolved value goes in as the icon URI; only the art bitmap below uses the
        // resolved form.
        meta.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, fileInfo[12]);
        meta.putLong(MediaMetadata.METADATA_KEY_DURATION, JNICaller.MCGetCurrentDuration());
        meta.putString(MediaMetadata.METADATA_KEY_TITLE, fileInfo[0]);
        meta.putString(MediaMetadata.METADATA_KEY_ARTIST, fileInfo[1]);
        meta.putString(MediaMetadata.METADATA_KEY_ALBUM, fileInfo[2]);

        //Album art
        Bitmap albumArt = null;

        // An empty value uses the app logo; otherwise a valid URL is fetched with URL.getContent
        // and anything else is decoded as a file path. A failed fetch or an unreadable file leaves
        // the bitmap null, so the metadata carries no art.
        if (fileInfo[12].isEmpty()){
            albumArt = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo);
        } else {

            String artUri = FileUtils.resolveUrl(fileInfo[12]);

            // adds album art to the metadata
            if (URLUtil.isValidUrl(artUri)) {
                URL url;
                try {
                    url = new URL(artUri);
                    // try-with-resources closes the stream once decoding finishes or fails.
                    try (InputStream in = (InputStream) url.getContent()) {
                        albumArt = BitmapFactory.decodeStream(in);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                albumArt = BitmapFactory.decodeFile(artUri);
            }
        }

        meta.putBitmap(MediaMetadata.METADATA_KEY_ART, albumArt);

        mediaSession.setMetadata(meta.build());
        // The duration field is stored only after publishing; the metadata itself reads the
        // duration directly from the native call.
        updateDuration();

        // The notification is only refreshed when the service is already in the foreground;
        // starting it is left to setPlaybackActive.
        if (isServiceRunning(activity, MediaCenterService.class, true)) {
            mediaCenterService.refreshNotification("UPDATE_NOTIFICATION_METADATA");
        }
    }

    private void logPlaybackTime(int newPosition){
        if (newPosition <= duration) {
            if (newPosition < 0){
                System.currentTimeMillis();
            }
        } else {
            System.currentTimeMillis();
        }
    }


    // Updates playback state for mediasession
    public void updatePlaybackState() {

        PlaybackState.Builder state = new PlaybackState.Builder()
                .setActions(getPlaybackActions());

        // Reset on each call, so non-audio media reports STATE_NONE with position -1 and never
        // reaches setPlaybackActive. For audio, playing gives STATE_PLAYING with
        // setPlaybackActive(true), paused gives STATE_PAUSED with setPlaybackActive(false).
        playbackState = PlaybackState.STATE_NONE;

        // Uses mediaType as cached by the last updateMediaType; a call coming straight from
        // processNativeCommand does not re-read it.
        if ((mediaType != null) && (mediaType.equals("Audio"))) {
            playbackState = JNICaller.MCGetIsPlaying(false)
                    ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;

            setPlaybackActive(playbackState == PlaybackState.STATE_PLAYING);
        }
        // A speed of 1f lets controllers advance the position from this snapshot at normal speed.
        state.setState(playbackState, getPlaybackPosition(), 1f);
        mediaSession.setPlaybackState(state.build());

        if (isServiceRunning(activity, MediaCenterService.class, true)) {
            mediaCenterService.refreshNotification("UPDATE_NOTIFICATION_PLAYBACK_STATE");
        }

    }

    // Returns the current file info
    public String[] getFileInfo() {
        return fileInfo;
    }

    public int getCurrentFileKey() {
        return this.currentFileKey;
    }

    // Returns the current media type
    public String getMediaType() {
        return mediaType;
    }

    // Returns playback state
    public int getPlaybackState() {
        return playbackState;
    }

    // Returns the current Playback Position (-1 unless the current media is audio)
    public int getPlaybackPosition() {
        if ((mediaType != null) && (mediaType.equals("Audio"))) {
            return JNICaller.MCGetCurrentPlaybackPosition();
        }
        return -1;
    }

    // Returns the duration
    public int getDuration() {
        return duration;
    }

    PlayingNowLoader playlistLoadTask;

    @Keep
    public void processNativeCommand(int command, long commandData) {
        // Only numbers between the two ordinals inclusive are indexed into values(), so
        // out-of-range numbers cannot throw. Numbers map to constants by declaration order, so
        // reordering NativeCommand changes which event each number means; in-range constants
        // without a case are ignored.
        if (command >= NativeCommand.ANDROID_NOTIFY_PRIORITY_CHANGE.ordinal() && command <= NativeCommand.ANDROID_VIDEO_SEEK.ordinal()) {
            NativeCommand nativeCommand = NativeCommand.values()[command];
            switch (nativeCommand) {
                case ANDROID_NOTIFY_PLAYER_STATE_CHANGE: {
                    updatePlaybackState();
                }
                break;

                // A zone change and a file change are handled the same way: a full metadata
                // refresh that reads fresh file info.
                case ANDROID_NOTIFY_CURRENT_ZONE_CHANGED:
                case ANDROID_NOTIFY_PLAYING_FILE_CHANGED: {
                    updateMetadata(null);
                }
                break;

                case ANDROID_VIDEO_STOP: {
                    closeVideoPlayer();
                }
                break;

                case ANDROID_NOTIFY_PLAYLIST_CHANGED: {
                    refreshPlaylist();
                }
                break;
            }
        }
    }

    public int[] getPlayingNowList() {
        return playingNowList;
    }

    public ArrayList<TrackInfo> getPlayingNowFiles() {
        return playingNowFiles;
    }


    /**
     * refreshNotification on this object reads and posts through the static builder, manager and
     * views that the running service set up.
     */
    private final MediaCenterService mediaCenterService = new MediaCenterService();

    // Handles the noisy receiver, audio focus and notification service when playback starts or stops
    public void setPlaybackActive(boolean state) {
        if (state) {
            // Registered while playback is active, so the becoming-noisy broadcast is only heard
            // then.
            activity.registerReceiver(noisyReceiver, noisyIntentFilter);
            receiverRegistered = true;

            // Notification work happens only when focus is granted, or in a remote zone, where
            // requestAudioFocus returns true without asking.
            if (focusHandler.requestAudioFocus()) {
                if (isServiceRunning(activity, MediaCenterService.class, true)) {
                    mediaCenterService.refreshNotification("UPDATE_NOTIFICATION_PLAYER_STATE_CHANGED");
                } else {
                    Intent intent = new Intent(activity, MediaCenterService.class);
                    intent.setAction("START_FOREGROUND_SERVICE");
                    // On API 26 and later, startForegroundService requires the service to call
                    // startForeground soon after, which its START_FOREGROUND_SERVICE handling
                    // does.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        activity.startService(intent);
                    } else {
                        activity.startForegroundService(intent);
                    }
                }
            }

        } else {
            if (receiverRegistered) {
                try {
                    activity.unregisterReceiver(noisyReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // A transient loss keeps the focus request, so its later gain still arrives.
            if (!resumeAfterFocusGain)
                audioManager.abandonAudioFocus(this.focusListener);
        }
    }

    // Releases the mediasession
    public void releaseSession() {
        if (mediaSession != null) {
            mediaSession.release();
        }
    }
}
