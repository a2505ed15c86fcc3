/*
 * Shows the Playing Now screen: cover, title, artist, rating, elapsed time, seek bar, and
 * transport, shuffle and repeat buttons. onCreateView inflates the layout. onViewCreated then
 * takes the playback and media controllers from the host MainActivity, registers MediaCallback,
 * wires the views and fills them through refreshNowPlaying. Button presses go to
 * PlaybackController or to native JNICaller calls. State changes come back through MediaCallback,
 * which sets playbackState. playbackState decides whether a one-second progress timer on the
 * main-thread handler runs.
 */
package app.support;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.quavavex.mediacenter.JNICaller;
import com.quavavex.mediacenter.MainActivity;
import com.quavavex.mediacenter.PlaybackController;
import com.quavavex.mediacenter.R;

public class PlaybackFragment extends Fragment {

    View rootView;
    ImageView coverView;
    TextView curTimeView, durationView;
    Handler handler;
    ImageButton stopButton, playPauseButton, nextButton, prevButton, repeatButton, shuffleButton;

    /**
     * Fields of the current file returned by getFileInfo; refreshNowPlaying reads entries 0, 1, 2,
     * 4, 8, 12 and 13 by position.
     */
    String[] trackInfo;
    SeekBar seekBar;
    /**
     * Holds a PlaybackState constant. refreshNowPlaying and MediaCallback set it.
     * updatePlayPauseIcon and the seek bar listener read it to decide whether the progress timer
     * runs.
     */
    public int playbackState;

    private MediaController mediaController;
    /**
     * Non-null while the progress timer is active; startProgressTimer and stopProgressTimer use it
     * as the running flag.
     */
    private Runnable progressRunnable;
    public PlaybackController playbackController;
    private MediaController.Callback mediaCallback;
    ImageView imageViewer;
    RatingBar ratingBar;

    /**
     * The callback is created once, so onViewCreated and onDestroy register and unregister the
     * same instance.
     */
    public PlaybackFragment() {
        mediaCallback = new MediaCallback();
    }

    /**
     * Needs rootView from onCreateView. It looks up each control, attaches its listener, and sets
     * the shuffle and repeat icons from the current native modes.
     */
    private void setupViews() {
        ratingBar = rootView.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user changes are sent, so setRating in refreshNowPlaying does not write the
                // rating back. The float is rounded, so 3.5 stars becomes 4.
                if (fromUser) {
                    JNICaller.MCSetFileRating(playbackController.getCurrentFileKey(), Math.round(rating));
                }
            }
        });
        seekBar = rootView.findViewById(R.id.seekBar_progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the timer so its periodic setProgress calls do not move the thumb while
                // the user drags it.
                stopProgressTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A max of 0 leaves no range to seek in, so the seek is skipped.
                if (PlaybackFragment.this.seekBar.getMax() == 0)
                    return;

                int progress = PlaybackFragment.this.seekBar.getProgress();
                // The progress uses the units of getDuration, because refreshNowPlaying sets the
                // bar's max from it. The timer restarts only while playing.
                playbackController.seekTo(progress);
                PlaybackFragment.this.seekBar.setProgress(progress);

                if (playbackState == PlaybackState.STATE_PLAYING) {
                    startProgressTimer();
                }
            }
        });

        curTimeView = rootView.findViewById(R.id.textView_curTime);
        durationView = rootView.findViewById(R.id.textView_duration);

        prevButton = rootView.findViewById(R.id.imageButton_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevious(v);
            }
        });

        playPauseButton =  rootView.findViewById(R.id.imageButton_playpause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPause(v);
            }
        });

        stopButton =  rootView.findViewById(R.id.imageButton_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStop(v);
            }
        });

        nextButton =  rootView.findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext(v);
            }
        });

        shuffleButton =  rootView.findViewById(R.id.imageButton_shuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShuffleClick(v);
            }
        });

        // Called once shuffleButton is assigned; updateShuffleIcon returns early while the button
        // is still null.
        updateShuffleIcon();

        repeatButton =  rootView.findViewById(R.id.imageButton_repeat);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRepeatClick(v);
            }
        });

        updateRepeatIcon();
    }

    /**
     * Asks the native side to change the repeat mode. It then re-reads the mode after 200 ms on
     * the clicking thread's looper to update the icon.
     */
    public void onRepeatClick(View view){
        JNICaller.MCSetRepeatMode();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRepeatIcon();
            }
        }, 200);
    }

    /**
     * Same pattern as onRepeatClick, for the shuffle mode and icon.
     */
    public void onShuffleClick(View view){
        JNICaller.MCSetShuffleMode();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateShuffleIcon();
            }
        }, 200);
    }

    /**
     * Does nothing if a timer is already active, so repeated calls from updatePlayPauseIcon never
     * stack runnables. Each tick updates the time label and seek bar from the controller and
     * reposts itself 1000 ms later.
     */
    public void startProgressTimer() {
        if (progressRunnable == null) {
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    int curTime = playbackController.getPlaybackPosition();
                    int duration = playbackController.getDuration();
                    curTimeView.setText(TimeFormat.format(curTime));
                    seekBar.setProgress(curTime);
                    // At the end of the track the timer is stopped and not posted again.
                    if (duration > 0 && duration <= curTime) {
                        // Example: a duration of 180000 and a position of 180400 stop here; a
                        // duration of 0 never ends the timer at this check.
                        stopProgressTimer();
                        return;
                    }
                    handler.postDelayed(this, 1000);
                }
            };

            handler.postDelayed(progressRunnable, 1000);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before setupViews and refreshNowPlaying, because the progress timer and
        // MediaCallback post to it.
        handler = new Handler(Looper.getMainLooper());

        // Both controllers come from the host activity; without one they stay null.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            playbackController = mainActivity.getPlaybackController();
            mediaController = mainActivity.getMediaController();
            if (mediaController != null) {
                mediaController.registerCallback(mediaCallback);
            }
        }

        setupViews();
        refreshNowPlaying();
    }

    /**
     * Clearing progressRunnable lets the next startProgressTimer build a fresh runnable. The
     * method does nothing when no timer is running.
     */
    public void stopProgressTimer() {
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Reloads every Playing Now view from the controller; a null media type is treated as "None".
     * Audio takes its state from a native call. Image sets STATE_NONE and makes the cover open a
     * full-screen viewer. Any other type uses the controller's state.
     */
    void refreshNowPlaying() {
        String mediaType = playbackController.getMediaType();
        if (mediaType == null) {
            mediaType = "None";
        }
        coverView = rootView.findViewById(R.id.imageView_cover);

        if ( ! mediaType.equals("None")) {

            int[] selectedItems = playbackController.getPlayingNowList();
            trackInfo = playbackController.getFileInfo();

            if (mediaType.equals("Audio")){
                playbackController.refreshPlaylist();
                boolean isPlaying = JNICaller.MCGetIsPlaying(false);
                // Audio state is read natively.
                playbackState = isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            } else if (mediaType.equals("Image")) {
                playbackController.refreshPlaylist();
                playbackState = PlaybackState.STATE_NONE;
                // A tap on the cover loads entry 8 through resolveUrl into the full-screen viewer;
                // a tap on the viewer hides it again.
                coverView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        imageViewer =  rootView.findViewById(R.id.playerImageViewer);

                        Glide.with(PlaybackFragment.this.requireContext())
                                .load(FileUtils.resolveUrl(trackInfo[8]))
                                .fitCenter()
                                .into(imageViewer);
                        imageViewer.setVisibility(View.VISIBLE);
                        imageViewer.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                imageViewer.setVisibility(View.GONE);
                            }
                        });
                    }
                });

            } else {
                playbackState = playbackController.getPlaybackState();
            }

            // The views are filled only when the Playing Now list is non-empty; otherwise they
            // keep their earlier content.
            if (selectedItems != null && selectedItems.length > 0) {
                rootView.findViewById(R.id.playingNowTitleFull).setVisibility(View.GONE);
                rootView.findViewById(R.id.ratingBarLayout).setVisibility(View.VISIBLE);
                int playingNowRating;
                try {
                    // A null or non-numeric rating entry raises NumberFormatException and shows 0
                    // stars.
                    playingNowRating = Integer.parseInt(trackInfo[13]);
                } catch (NumberFormatException e) {
                    playingNowRating = 0;
                }
                ratingBar.setRating(playingNowRating);
                Glide.with(PlaybackFragment.this.requireContext())
                        .load(FileUtils.resolveUrl(trackInfo[12]))
                        .into(coverView);
                TextView title = rootView.findViewById(R.id.textView_title);
                title.setText(trackInfo[0]);
                TextView artist = rootView.findViewById(R.id.textView_artist);
                // Example: entries "Artist" and "Album" display as "Artist - Album".
                artist.setText(String.format("%s - %s", trackInfo[1], trackInfo[2]));
                curTimeView.setText(TimeFormat.format(playbackController.getPlaybackPosition()));
                durationView.setText(trackInfo[4]);

                int curTime = playbackController.getPlaybackPosition();
                int duration = playbackController.getDuration();
                // The max is set before the progress, so a position is never clamped against an
                // older, smaller max.
                seekBar.setMax(duration);
                seekBar.setProgress(curTime);
            }
        } else {
            // With nothing playing, the rating row is hidden, the logo is shown and both times
            // read 0:00.
            rootView.findViewById(R.id.playingNowTitleFull).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ratingBarLayout).setVisibility(View.GONE);
            playbackState = PlaybackState.STATE_NONE;

            Glide.with(PlaybackFragment.this.requireContext())
                    .load(R.drawable.logo)
                    .into(coverView);
            TextView title = rootView.findViewById(R.id.textView_title);
            title.setText("Nothing in Playing Now");
            TextView artist = rootView.findViewById(R.id.textView_artist);
            artist.setText("");
            curTimeView.setText("0:00");
            durationView.setText("0:00");
        }

        // Runs last, so the icon and the progress timer follow the playbackState chosen above.
        updatePlayPauseIcon();
    }

    /**
     * Shows the pause icon and runs the timer while playing; in any other state it shows play and
     * stops the timer.
     */
    void updatePlayPauseIcon() {
        if (playbackState == PlaybackState.STATE_PLAYING) {
            startProgressTimer();
            playPauseButton.setImageResource(R.drawable.play_control_pause);
        } else {

            stopProgressTimer();
            playPauseButton.setImageResource(R.drawable.play_control_play);
        }
    }

    /**
     * Mode 1 selects play_repeat, mode 2 selects play_repeat_one, and any other value selects
     * play_repeat_off.
     */
    void updateRepeatIcon() {
        if (repeatButton == null) return;
        int mode = JNICaller.MCGetRepeatMode();
        if (mode == 1) {
            repeatButton.setImageResource(R.drawable.play_repeat);
        } else if (mode == 2) {
            repeatButton.setImageResource(R.drawable.play_repeat_one);
        } else {
            repeatButton.setImageResource(R.drawable.play_repeat_off);
        }
    }

    void updateShuffleIcon() {
        if (shuffleButton == null) return;
        int mode = JNICaller.MCGetShuffleMode();
        if (mode == 1) {
            shuffleButton.setImageResource(R.drawable.play_shuffle_on);
        } else {
            shuffleButton.setImageResource(R.drawable.play_shuffle_off);
        }
    }

    /**
     * Transport handlers only forward to PlaybackController and do not touch the views themselves.
     */
    public void onNext(View view) {
        playbackController.skipNext();
    }

    public void onPlayPause(View view) {
        playbackController.togglePlayPause();
    }

    public void onPrevious(View view) {
        playbackController.skipPrevious();
    }

    public void onStop(View view) {
        playbackController.stopPlayback();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every later view lookup goes through this stored root.
        rootView = inflater.inflate(R.layout.m_fragment_playingnow, container, false);

        return rootView;
    }

    /**
     * Stops the timer and unregisters the callback, so no posted tick or state change reaches the
     * views after destruction.
     */
    @Override
    public void onDestroy() {
        stopProgressTimer();
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        super.onDestroy();
    }

    /**
     * Registered in onViewCreated and unregistered in onDestroy.
     */
    class MediaCallback extends MediaController.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            // The state is applied on the main-looper handler, the same one the progress timer
            // uses.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playbackState = state.getState();
                    updatePlayPauseIcon();
                }
            });
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            // Any metadata change reloads the whole screen through refreshNowPlaying.
            refreshNowPlaying();
        }
    }
}
