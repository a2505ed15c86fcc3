/*
 * Shows a compact playback bar that reads the current item and play state from the native player
 * and lets the user toggle playback, skip ahead or open the full now-playing screen. onViewCreated
 * reads the play state first and the current item second, so the item's rules win; both paths end
 * in updatePlayPauseIcon, which wires up the click listeners on its first call. The media type
 * read in updateNowPlayingInfo is kept in a field and decides what the play/pause button does.
 */
package com.quavavex.mediacenter;

import android.media.session.PlaybackState;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.support.FileUtils;

import com.bumptech.glide.Glide;

public class PlaybackBarFragment extends Fragment {

    /**
     * Set in onCreateView; every lookup and listener here depends on it, so the update methods
     * must not run before the view exists.
     */
    private View rootView;

    private int playbackState;
    private String mediaType;

    //Buttons
    ImageButton playPauseButton;
    ImageButton nextButton;

    //Sets up the onClickListeners
    private void setupClickListeners() {
        // Tapping the bar anywhere outside its buttons opens the now-playing screen.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showPlayingNow();
            }
        });

        playPauseButton = rootView.findViewById(R.id.imageButton_playpause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayPause(view);
            }
        });
        nextButton = rootView.findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNext(view);
            }
        });
    }

    //Updates the play pause icon based on playback state
    public void updatePlayPauseIcon() {
        // The first icon update, reached from onViewCreated, finds the buttons and attaches all
        // listeners; later calls skip this.
        if (playPauseButton == null) {
            setupClickListeners();
        }

        // Only STATE_PLAYING shows the pause icon; paused and none both show play.
        if (playbackState == PlaybackState.STATE_PLAYING) {
            playPauseButton.setImageResource(R.drawable.control_small_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.control_small_play);
        }
    }

    //This updates the playback bar to reflect the currently playing information
    public void updateNowPlayingInfo() {
        // On a link error mediaType keeps its earlier value, or stays null on the first call,
        // which then becomes "None" below.
        try {
            mediaType = JNICaller.MCGetCurrentPlayingMediaType();
        } catch (UnsatisfiedLinkError e) {
        }

        //No media type means nothing is playing
        if (mediaType == null) {
            mediaType = "None";
        }

        ImageView cover = rootView.findViewById(R.id.imageView_cover);
        TextView title = rootView.findViewById(R.id.textView_title);
        TextView artistAlbum = rootView.findViewById(R.id.textView_artist_album);

        // For "Video" neither inner branch runs, so playbackState keeps the value set by the last
        // refresh.
        if (!mediaType.equals("None")) {
            if (mediaType.equals("Audio")) {
                if (JNICaller.MCGetIsPlaying(false)) {
                    playbackState = PlaybackState.STATE_PLAYING;
                } else {
                    playbackState = PlaybackState.STATE_PAUSED;
                }
            } else if (mediaType.equals("Image")) {
                playbackState = PlaybackState.STATE_NONE;
            }

            int[] playingNowList = JNICaller.MCGetPlayingNowList();
            // A missing or empty playing-now list leaves the cover and text as they were, even
            // though a media type was reported.
            if (playingNowList != null && playingNowList.length > 0) {
                String[] fileInfo = JNICaller.MCGetCurrentPlayingFileInfo();
                // Index 12 of the file info is resolved and handed to Glide, which loads it into
                // the cover view.
                Glide.with(requireContext())
                        .load(FileUtils.resolveUrl(fileInfo[12]))
                        .into(cover);

                title.setText(fileInfo[0]);
                if (mediaType.equals("Audio")) {
                    // For example, artist "A" and album "B" show as "A - B"; other media types
                    // clear this line.
                    artistAlbum.setText(String.format("%s - %s", fileInfo[1], fileInfo[2]));
                } else {
                    artistAlbum.setText("");
                }
            }

        } else {
            playbackState = PlaybackState.STATE_NONE;
            Glide.with(requireContext())
                    .load(R.drawable.logo)
                    .into(cover);
            title.setText("Nothing in Playing Now");
            artistAlbum.setText("");
        }

        updatePlayPauseIcon();
    }

    // Refreshes the state of playback
    public void refreshPlaybackState() {
        // Any not-playing answer becomes paused here; updateNowPlayingInfo is what sets STATE_NONE
        // when nothing is loaded.
        if (JNICaller.MCGetIsPlaying(false)) {
            playbackState = PlaybackState.STATE_PLAYING;
        } else {
            playbackState = PlaybackState.STATE_PAUSED;
        }
        updatePlayPauseIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.m_fragment_playbackbar, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshPlaybackState();
        updateNowPlayingInfo();
    }

    //Skips to the next item
    public void onNext(View view) {
        // Sends 10003 with blocking set to true, while the notification sends the same code
        // without blocking.
        JNICaller.MCMakeMCC(10003, 0, false, true);
    }

    //Handles the play/pause of content based on the type of content
    public void onPlayPause(View view) {
        // Depends on mediaType having been set by updateNowPlayingInfo; images and "None" do
        // nothing, and video opens the now-playing screen instead of sending a command.
        if (mediaType.equals("Audio")) {
            JNICaller.MCMakeMCC(10000, 0, false, true);
        } else if (mediaType.equals("Video")) {
            ((MainActivity) getActivity()).showPlayingNow();
        }
    }
}
