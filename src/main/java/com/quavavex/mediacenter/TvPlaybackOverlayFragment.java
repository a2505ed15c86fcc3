/*
 * Drives the leanback transport-controls row for the TV overlay and keeps it in step with
 * playback. onCreate calls SetPlayerRef, borrows the activity's TvMediaController and builds a row
 * of seven actions. Clicks go to the activity's MediaController transport controls, or to
 * JNICaller for shuffle and repeat. processNativeCommand, kept through @Keep, maps command ids
 * onto presenter calls. Session callbacks and updatePlaybackState then set the play/pause icon,
 * controls auto-hide, the shuffle and repeat indices and the progress position. A Handler on the
 * main looper runs a once-per-second progress runnable; it starts when playback is ready and stops
 * on pause, at the end of the media or on destroy.
 */
package com.quavavex.mediacenter;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.google.android.exoplayer2.Player;

import app.support.CardItem;
import app.support.TextPresenter;
import app.support.TvMediaController;

/**
 * Handles playback with media controls.
 */
public class TvPlaybackOverlayFragment extends PlaybackSupportFragment {

    PlaybackControlsRow controlsRow;
    private ArrayObjectAdapter rowsAdapter;
    private ArrayObjectAdapter primaryRows;
    Handler handler;

    MediaController mediaController;
    private MediaController.Callback mediaCallback = new MediaSessionCallback();
    TvMediaController presenter;


    PlaybackControlsRow.PlayPauseAction playPauseAction;
    PlaybackControlsRow.SkipNextAction skipNextAction;
    PlaybackControlsRow.SkipPreviousAction skipPreviousAction;
    PlaybackControlsRow.FastForwardAction fastForwardAction;
    PlaybackControlsRow.RewindAction rewindAction;
    PlaybackControlsRow.RepeatAction repeatAction;
    PlaybackControlsRow.ShuffleAction shuffleAction;

    public native void SetPlayerRef();


    @Keep
    public void processNativeCommand(int command_id, long data)
    {
        // Ids outside the ordinals of the first and last handled constants are dropped. Any id
        // between them is a valid index into values(), and a constant with no case below falls
        // through the switch with no effect.
        if (command_id < NativeCommand.ANDROID_NOTIFY_PRIORITY_CHANGE.ordinal() || command_id > NativeCommand.ANDROID_VIDEO_SEEK.ordinal())
            return;

        NativeCommand nativeCommand = NativeCommand.values()[command_id];

        switch (nativeCommand)
        {
            case ANDROID_NOTIFY_PRIORITY_CHANGE:
                break;
            case ANDROID_NOTIFY_PLAYER_STATE_CHANGE:
                presenter.updatePlaybackState();
                break;
            case ANDROID_NOTIFY_PLAYING_FILE_CHANGED:
                presenter.updateMetadata(null);
                break;
            case ANDROID_VIDEO_PLAY_PAUSE:
                // A data value of 1 means playing; every other value means paused.
                boolean isPlaying = (data == 1);
                presenter.setPlaying(isPlaying);
                break;
            case ANDROID_VIDEO_STOP:
                presenter.stop();
                break;
            case ANDROID_VIDEO_SEEK:
                presenter.seekTo(data);
                break;
        }

    }

    /**
     * Non-null only while a progress loop is scheduled; startProgressUpdate uses it as its guard,
     * and stopProgressUpdate clears it.
     */
    private Runnable progressRunnable;

    /**
     * Must run after rowsAdapter is created. The order of the adds sets the left-to-right order of
     * the buttons.
     */
    private void setupRowsAdapter() {
        final FragmentActivity activity = getActivity();
        controlsRow = new PlaybackControlsRow(new CardItem());
        rowsAdapter.add(controlsRow);

        primaryRows = new ArrayObjectAdapter(new ControlButtonPresenterSelector());
        controlsRow.setPrimaryActionsAdapter(primaryRows);

        playPauseAction = new PlaybackControlsRow.PlayPauseAction(activity);
        fastForwardAction = new PlaybackControlsRow.FastForwardAction(activity);
        rewindAction = new PlaybackControlsRow.RewindAction(activity);
        skipNextAction = new PlaybackControlsRow.SkipNextAction(activity);
        skipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(activity);
        repeatAction = new PlaybackControlsRow.RepeatAction(activity);
        shuffleAction = new PlaybackControlsRow.ShuffleAction(activity);

        primaryRows.add(skipPreviousAction);
        primaryRows.add(rewindAction);
        primaryRows.add(playPauseAction);
        primaryRows.add(fastForwardAction);
        primaryRows.add(skipNextAction);
        primaryRows.add(repeatAction);
        primaryRows.add(shuffleAction);

    }

    /**
     * Maps each row class to its presenter and creates rowsAdapter before setupRowsAdapter adds
     * the controls row to it. It then wires clicks and installs the adapter last.
     */
    private void setupPlaybackRows() {

        ClassPresenterSelector objectAdapterMapper = new ClassPresenterSelector();

        // Presenter for the playback controls row, with its description presenter
        PlaybackControlsRowPresenter ps = new PlaybackControlsRowPresenter(new TextPresenter());
        objectAdapterMapper.addClassPresenter( PlaybackControlsRow.class, ps);
        objectAdapterMapper.addClassPresenter(ListRow.class, new ListRowPresenter());

        rowsAdapter = new ArrayObjectAdapter(objectAdapterMapper);

        setupRowsAdapter();

        ps.setOnActionClickedListener(new OnActionClickedListener() {

            @Override
            public void onActionClicked(Action action) {

                // Play/pause acts on the icon being shown: INDEX_PLAY sends play and INDEX_PAUSE
                // sends pause. The index is not flipped here; the session's state callback or
                // updatePlaybackState switches it once the state really changes.
                if (action.getId() == playPauseAction.getId()) {
                    if (playPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.INDEX_PLAY) {
                        mediaController.getTransportControls().play();
                    } else if (playPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE) {
                        mediaController.getTransportControls().pause();
                    }
                } else if (action.getId() == skipNextAction.getId()) {
                    mediaController.getTransportControls().skipToNext();
                } else if (action.getId() == skipPreviousAction.getId()) {
                    mediaController.getTransportControls().skipToPrevious();
                } else if (action.getId() == fastForwardAction.getId()) {
                    mediaController.getTransportControls().fastForward();
                } else if (action.getId() == rewindAction.getId()) {
                    mediaController.getTransportControls().rewind();
                } else if (action.getId() == shuffleAction.getId()) {
                    JNICaller.MCSetShuffleMode();
                } else if (action.getId() == repeatAction.getId()) {
                    JNICaller.MCSetRepeatMode();
                }

                // Multi-state buttons are redrawn at once. For shuffle and repeat, the new mode is
                // read back from native code 200 ms later through updatePlaybackState, which
                // resets each button's index to the stored mode.
                if (action instanceof PlaybackControlsRow.MultiAction) {
                    notifyRowChanged(action);
                    if (action instanceof PlaybackControlsRow.ShuffleAction ||
                            action instanceof PlaybackControlsRow.RepeatAction)
                    {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Skipped once the fragment has left its activity.
                                if (isAdded()) updatePlaybackState();
                            }
                        }, 200);
                    }

                }
            }
        });

        setAdapter(rowsAdapter);
    }

    /**
     * Metadata changes run a full updatePlaybackState. State changes are posted to the main-looper
     * handler before any view or progress work.
     */
    class MediaSessionCallback extends MediaController.Callback {

        @Override
        public void onMetadataChanged(final MediaMetadata metadata) {
            updatePlaybackState();
        }

        @Override
        public void onPlaybackStateChanged(final PlaybackState state) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Playing marks the presenter STATE_READY, starts progress and shows pause.
                    // Paused uses STATE_BUFFERING as the paused marker, stops progress and shows
                    // play. Any other state only moves the position and redoes auto-hide, and
                    // returns early so the play/pause button is not redrawn.
                    if (state.getState() == PlaybackState.STATE_PLAYING) {
                        presenter.setPlaybackState(Player.STATE_READY);
                        startProgressUpdate();
                        playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE);
                        playPauseAction.setIcon(playPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE));
                    } else if (state.getState() == PlaybackState.STATE_PAUSED) {
                        presenter.setPlaybackState(Player.STATE_BUFFERING);
                        stopProgressUpdate();
                        playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.INDEX_PLAY);
                        playPauseAction.setIcon(playPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.INDEX_PLAY));
                    } else {
                        controlsRow.setCurrentPosition(state.getPosition());
                        updateBackground();
                        return;
                    }

                    notifyRowChanged(playPauseAction);

                    controlsRow.setCurrentPosition(state.getPosition());
                    updateBackground();
                }


            });
        }


    }


    @Override
    public void onDetach() {
        if (mediaController != null) {
            // Unregisters the callback that onAttach registered, so it stops receiving session events.
            mediaController.unregisterCallback(mediaCallback);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // The presenter is released only when the activity is finishing; a pause for any other
        // reason keeps it.
        if (this.requireActivity().isFinishing()) {
            presenter.release();
        }
        super.onPause();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = this.requireActivity();
        // The activity may have no MediaController. In that case no callback is registered, and
        // onDetach has nothing to unregister.
        mediaController = activity.getMediaController();

        if (mediaController != null) {
            mediaController.registerCallback(mediaCallback);
        }

    }

    // ======================= helper methods ==========================================================================


    void notifyRowChanged(Action row) {

        // An action that is not in the primary row gives -1 and is ignored. Otherwise only that
        // one slot is redrawn, so the button picks up its new icon.
        int index = primaryRows.indexOf(row);

        if (index >=0) {
            primaryRows.notifyArrayItemRangeChanged(index, 1);
        }
    }

    /**
     * Auto-hide is on when the state is ready and the type is not Audio, or when the state is not
     * ready and the type is Image. A null type counts as "None": ready gives true, and any other
     * state gives false.
     */
    void updateBackground() {

        String type = presenter.getMediaType();

        if (type == null)
            type = "None";

        boolean autoHide = false;

        if (presenter.getPlaybackState() == Player.STATE_READY ) {
            autoHide = !type.equals("Audio");
        }
        else {
            if (type.equals("Image")) {
                autoHide = true;
            }
        }

        setControlsOverlayAutoHideEnabled(autoHide);
    }

    void startProgressUpdate() {
        // Calling it again while a loop runs does nothing. The first tick comes one second after
        // the start.
        if (progressRunnable == null ) {

            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    long position = presenter.getPosition();

                    // query the duration from the presenter when the row has none yet
                    long totalTime = controlsRow.getDuration();

                    // A negative duration is taken as not yet known. The presenter's duration is
                    // then copied into the row once and reused on later ticks.
                    if (totalTime < 0) {
                        totalTime = presenter.getDuration();
                        controlsRow.setDuration(totalTime);
                    }

                    controlsRow.setCurrentPosition(position);

                    // The loop ends once the position reaches a positive duration; for example, a
                    // duration of 180000 with a position of 180000 stops it. A zero duration never
                    // ends the loop this way.
                    if (totalTime >0 && totalTime <= position) {
                        stopProgressUpdate();
                        return;
                    }
                    // Reposts this same runnable, so one loop instance keeps ticking each second
                    // until it is removed.
                    handler.postDelayed(this, 1000);
                }
            };

            handler.postDelayed(progressRunnable,1000);
        }
    }

    void stopProgressUpdate() {
        // The handler check covers calls made before onCreate. Clearing the field lets the next
        // startProgressUpdate schedule a fresh loop.
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * A null type does nothing. Row 0 is the controls row, the first one added. Images show zero
     * duration and position, while other types take both from the presenter.
     */
    private void updateProgressTimes(String type) {
        if (type == null)
            return;
        rowsAdapter.notifyArrayItemRangeChanged(0, 1);

        if (type.equals("Image")) {
            controlsRow.setDuration(0);
            controlsRow.setCurrentPosition(0);
        }
        else {
            controlsRow.setDuration(presenter.getDuration());
            controlsRow.setCurrentPosition(presenter.getPosition());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SetPlayerRef();

        handler = new Handler(Looper.getMainLooper());

        // The hosting activity must be TvPlaybackOverlayActivity; the cast fails for any other
        // host.
        presenter = ((TvPlaybackOverlayActivity)requireActivity()).getPresenter();

        setBackgroundType(BG_LIGHT);
        setControlsOverlayAutoHideEnabled(true);
        // The rows must be built before updatePlaybackState, which uses the actions and
        // controlsRow.
        setupPlaybackRows();
        updatePlaybackState();
    }

    @Override
    public void onDestroy() {
        // Removes any pending progress tick so it does not fire after the fragment is gone.
        stopProgressUpdate();
        super.onDestroy();
    }

    /**
     * If the native methods are not linked, the type stays null and nothing is updated. For audio
     * and image, the presenter's own player is stopped: audio readiness comes from native
     * MCGetIsPlaying, and images stay not-ready. Any other type uses the presenter's playback
     * state.
     */
    public void updatePlaybackState() {

        String type = null;
        int shuffleMode = 0;
        int repeatMode = 0;

        try {
            type = JNICaller.MCGetCurrentPlayingMediaType();
            shuffleMode =JNICaller.MCGetShuffleMode();
            repeatMode =JNICaller.MCGetRepeatMode();

        } catch (UnsatisfiedLinkError err){
            //Defaults
        }

        if (type != null) {

            int playbackState = Player.STATE_BUFFERING;

            if (type.equals("Audio")) {
                presenter.stop();
                playbackState = (JNICaller.MCGetIsPlaying(false)) ? Player.STATE_READY : Player.STATE_BUFFERING;
            } else if (type.equals("Image")) {
                presenter.stop();
            }
            else {
                playbackState = presenter.getPlaybackState();
            }

            if (playbackState == Player.STATE_READY) {
                startProgressUpdate();
                setControlsOverlayAutoHideEnabled(!type.equals("Audio"));
                playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE);
                playPauseAction.setIcon(playPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE));

            } else {
                stopProgressUpdate();

                setControlsOverlayAutoHideEnabled((type.equals("Image")));
                playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.INDEX_PLAY);
                playPauseAction.setIcon(playPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.INDEX_PLAY));
            }

            notifyRowChanged(playPauseAction);

            // Update shuffle and repeat buttons

            shuffleAction.setIndex(shuffleMode);
            // The native shuffle mode set just above is used directly as the action's index and
            // drawable index, so it must fall within that action's range; the same holds for the
            // repeat mode below.
            shuffleAction.setIcon(shuffleAction.getDrawable(shuffleMode));
            notifyRowChanged(shuffleAction);

            repeatAction.setIndex(repeatMode);
            repeatAction.setIcon(repeatAction.getDrawable(repeatMode));
            notifyRowChanged(repeatAction);

            // Refresh the position for video
            if (type.equals("Video")) {
                // Video also gets its position refreshed straight from the presenter.
                long position = presenter.getPosition();
                controlsRow.setCurrentPosition(position);

            }

            // Row times are set before the activity switches its view, and refreshPlayback does
            // nothing until the activity has looked up its views.
            updateProgressTimes(type);
            ((TvPlaybackOverlayActivity) getActivity()).refreshPlayback();

        }

    }

}
