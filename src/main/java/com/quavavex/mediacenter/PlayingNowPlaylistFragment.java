/*
 * Shows the now-playing list in a RecyclerView and marks the row whose file key matches the one
 * from JNICaller.MCGetCurrentPlayingFileKey. onViewCreated gets the controllers from MainActivity,
 * registers a MediaController callback, loads the list and the current key, and then builds the
 * PlaylistAdapter over that list. On each metadata change the callback re-reads the key, reloads
 * only when the keys or the controller's list object differ, and redraws every row. playingKey and
 * items are shared between the fragment and the adapter's bind code, and tapping a row passes that
 * track's index to JNICaller.MCPlayByIndex.
 */
package com.quavavex.mediacenter;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.FileUtils;
import app.support.TrackInfo;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;

public class PlayingNowPlaylistFragment extends Fragment {

    /**
     * Set only in onViewCreated, and only when getActivity() is non-null; loadPlaylist and the
     * metadata callback both need it set.
     */
    PlaybackController playbackController;

    private MediaController mediaController;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Starts as an empty list so getItemCount works before anything is loaded; the callback
     * compares this reference, not its contents, with the controller's current list.
     */
    ArrayList<TrackInfo> items = new ArrayList<>();

    /**
     * File key of the track now playing; onBindViewHolder compares each row's getFileKey() with it
     * to decide which row shows the indicator.
     */
    int playingKey;
    /**
     * Key sequence from the last load, compared by value in the metadata callback to detect a
     * changed playlist.
     */
    public int[] playlistKeys;

    private View rootView;

    /**
     * Only updates the field; rows show the new key only after the adapter is notified, as the
     * metadata callback does.
     */
    public void readPlayingKey() {
        playingKey = JNICaller.MCGetCurrentPlayingFileKey();
    }

    public void loadPlaylist() {
        // Replaces the list reference and hands it to an adapter built earlier; the keys are kept
        // for the comparison on each metadata change.
        items = playbackController.getPlayingNowFiles();
        playlistKeys = playbackController.getPlayingNowList();
        if (adapter != null) ((PlaylistAdapter) adapter).tracks = items;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        MainActivity activity = (MainActivity)(getActivity());
        if(activity != null) {
            playbackController = activity.getPlaybackController();
            mediaController = activity.getMediaController();
            // The callback registered here is removed in onDestroy, so each view creation must pair
            // with that teardown.
            if(mediaController != null)
                mediaController.registerCallback(playbackCallback);
        }

        // recyclerView
        recyclerView = rootView.findViewById(R.id.playlist_recycler_view);
        // The RecyclerView's own size does not depend on how many rows it holds, so a change in
        // the rows does not force it to lay itself out again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);

        // Loads before the adapter is built so that the new adapter starts with this list; on a
        // first creation adapter is still null here, so loadPlaylist only stores the list.
        loadPlaylist();
        readPlayingKey();

        // A later loadPlaylist hands its new list to this adapter.
        adapter = new PlaylistAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.m_fragment_playingnow_playlist, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Checks for null in the same way as the registration, so teardown also works when no
        // controller was obtained.
        if(mediaController != null)
            mediaController.unregisterCallback(playbackCallback);

        super.onDestroy();
    }

    /**
     * Calls notifyDataSetChanged without checking, so adapter must already exist; that holds once
     * onViewCreated has finished.
     */
    private MediaController.Callback playbackCallback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            readPlayingKey();
            int[] newPlaylistKeys = playbackController.getPlayingNowList();
            // Reloads when the key sequence differs, or when the controller holds a newer list
            // for the same keys; Arrays.equals treats two null arrays as equal and null against
            // non-null as different.
            if(!Arrays.equals(playlistKeys, newPlaylistKeys) || items != playbackController.getPlayingNowFiles()) {
                loadPlaylist();
            };
            // Redraws every row even when the list is unchanged, because a new playing key moves
            // the indicator to a different row.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Binds TrackInfo rows from tracks, which loadPlaylist swaps for its new list, so the adapter
     * reads the list the fragment last handed it.
     */
    public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {
        private ArrayList<TrackInfo> tracks;

        public PlaylistAdapter(ArrayList<TrackInfo> tracks) {
            this.tracks = tracks;
        }

        public class PlaylistViewHolder extends RecyclerView.ViewHolder {

            public View playlistItem;
            public ImageView imageView;
            public TextView titleText;
            public TextView subHeadingText;
            public TextView bottomText;
            public TextView trackNrText;
            public TextView durationText;
            public ImageView playingIndicator;

            /**
             * Looks up each child view once per holder, so binding only sets text, visibility and
             * images.
             */
            public PlaylistViewHolder(View view) {

                super(view);

                playlistItem = view.findViewById(R.id.playlist_item);
                imageView = view.findViewById(R.id.imageView);
                titleText = view.findViewById(R.id.textView_title);
                subHeadingText = view.findViewById(R.id.textView_subHeading);
                bottomText = view.findViewById(R.id.textView_bottomText);
                trackNrText = view.findViewById(R.id.textView_trackNr);
                durationText = view.findViewById(R.id.textView_duration);
                playingIndicator = view.findViewById(R.id.imageView_curplaying);
            }
        }

        @Override
        public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.m_item_playlist, parent, false);

            return new PlaylistViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlaylistViewHolder holder, final int position) {

            // The click listener below captures this track, so each bind replaces a recycled
            // holder's listener with one for the track it now shows.
            TrackInfo track = tracks.get(position);

            holder.playlistItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JNICaller.MCPlayByIndex(track.getIndex());
                }
            });

            holder.titleText.setText(track.getTitle());
            holder.subHeadingText.setText(track.getAlbum());
            holder.bottomText.setText(track.getArtist());
            holder.trackNrText.setText(track.getTrackNumber());
            holder.durationText.setText(track.getDuration());

            // Showing current playing song by changing image
            if(playingKey == track.getFileKey()) {
                holder.playingIndicator.setVisibility(View.VISIBLE);
                holder.trackNrText.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            } else {
                // Both branches set all three views because holders are recycled: a row that once
                // showed the indicator must be reset.
                holder.playingIndicator.setVisibility(View.GONE);
                holder.trackNrText.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
            }

            // Only a non-empty image URL is resolved through FileUtils.resolveUrl and loaded, with
            // the logo as the placeholder until the image arrives.
            if (!track.getImageUrl().isEmpty()) {
                Glide.with(PlayingNowPlaylistFragment.this.requireContext())
                        .load(FileUtils.resolveUrl(track.getImageUrl()))
                        .fitCenter()
                        .placeholder(R.drawable.logo)
                        .dontAnimate()
                        .into(holder.imageView);
            }
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
