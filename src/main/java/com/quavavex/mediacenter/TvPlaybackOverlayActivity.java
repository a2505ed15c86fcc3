/*
 * Hosts the TV playback screen and switches its content to match what the native side reports as
 * playing. onCreate builds a TvMediaController and gives it the audio container, artwork image and
 * player view from the layout. refreshPlayback reads the current item's string array and shows
 * audio details, artwork or video depending on the item's media-type field. The fragment reaches
 * the same controller through getPresenter. onDestroy closes the controller unless the current
 * item is audio.
 */
package com.quavavex.mediacenter;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;

import app.support.FileUtils;
import app.support.TvMediaController;

public class TvPlaybackOverlayActivity extends FragmentActivity {

    TvMediaController presenter;
    RatingBar ratingBar;
    private FrameLayout audioView;
    private ImageView imageView;
    private PlayerView playerView;

    public TvMediaController getPresenter() {
        return presenter;
    }

    /**
     * Can be called more than once, including by the fragment after each state update; each call
     * re-reads the current item and re-routes it, so calling it again with nothing changed repeats
     * the same play or artwork request.
     */
    public void refreshPlayback() {
        // Only refresh once all views have been looked up
        if (audioView == null || imageView == null || playerView == null) {
            return;
        }
        String[] playingItem = JNICaller.MCGetCurrentPlayingFileInfo();
        if (playingItem != null) {
            // Index 11 holds the media type. "Audio" and "Image" each get their own view, and any
            // other value is treated as video, with index 8 passed to play as the item to open.
            if (playingItem[11].equals("Audio")) {
                audioView = findViewById(R.id.audioView);
                showAudioInfo(playingItem);
            }
            else if (playingItem[11].equals("Image")) {
                imageView = findViewById(R.id.imageView);
                presenter.showArtwork(playingItem[8]);
            }
            else {
                playerView = findViewById(R.id.playerView);
                playerView.setFocusable(false);
                playerView.setFocusableInTouchMode(false);
                presenter.play(playingItem[8]);
            }
        }
    }

    /**
     * Needs all three views looked up, which refreshPlayback checks before calling it. Shows only
     * the audio container, then fills title, artists, album and genre from indices 0 to 3, the
     * rating from index 13 and cover art from index 12.
     */
    public void showAudioInfo(String[] playingItem) {
        audioView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);

        TextView audioTitle = findViewById(R.id.audioTitleTextView);
        audioTitle.setText(playingItem[0]);

        TextView audioArtists = findViewById(R.id.audioArtistsTextView);
        audioArtists.setText(playingItem[1]);

        TextView audioAlbum = findViewById(R.id.audioAlbumTextView);
        audioAlbum.setText(playingItem[2]);

        TextView audioGenre = findViewById(R.id.audioGenreTextView);
        audioGenre.setText(playingItem[3]);

        // A rating that is not an integer, such as "4.5", leaves the bar at 0 instead of throwing.
        int rating = 0;
        try {
            rating = Integer.parseInt(playingItem[13]);
        } catch (NumberFormatException ignored) {
        }
        ratingBar = findViewById(R.id.audioRatingBar);
        ratingBar.setRating(rating);
        ratingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the bar's rating, rounded to a whole number, against the presenter's
                // current file key; for example, 3.5 stars is stored as 4.
                JNICaller.MCSetFileRating(presenter.getFileKey(), Math.round(ratingBar.getRating()));
                // this is to stop it from getting focus
                v.clearFocus();
            }
        });

        ImageView cover = findViewById(R.id.audioCoverArtImageView);
        Glide.with(getApplicationContext())
                .load(FileUtils.resolveUrl(playingItem[12]))
                .into(cover);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is assigned before setContentView, so getPresenter already returns it
        // while the layout is inflated.
        presenter = new TvMediaController(this);

        setContentView(R.layout.tv_activity_playback_overlay);

        audioView = findViewById(R.id.audioView);
        imageView = findViewById(R.id.imageView);
        playerView = findViewById(R.id.playerView);

        presenter.setContainer(audioView);
        presenter.setArtwork(imageView);
        presenter.setPlayerView(playerView);

        // Runs after the views are set, so the null guard in refreshPlayback passes.
        refreshPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String[] playingItem = JNICaller.MCGetCurrentPlayingFileInfo();
        if (null != playingItem) {
            // Only a non-audio item closes the controller; an audio item, or no item at all,
            // leaves it open.
            if (!playingItem[11].equals("Audio")) {
                presenter.close();
            }
        }

    }
}
