/*
 * Shows a details row for the CardItem in the activity's "Item" extra, with a Play All action plus
 * one action for each file of that view, and starts playback when an action is clicked. onCreate
 * reads the item, starts a LoadDetailsTask and sets the background from the card's image URL. The
 * task builds the row off the main thread, then on the main thread adds the actions, requests the
 * cover image through Glide, wires the action listener and installs the rows adapter. Clicking an
 * action plays the chosen files and opens the playback overlay screen.
 */
package com.quavavex.mediacenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;

import app.support.BackgroundUpdater;
import app.support.CardItem;
import app.support.TextPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class TvDetailsFragment extends DetailsSupportFragment {
    CardItem item;
    int itemId;
    FullWidthDetailsOverviewRowPresenter detailsPresenter;
    class LoadDetailsTask extends AsyncTask<CardItem, Integer, DetailsOverviewRow> {

        /**
         * Action id -10 is the Play All action created in onPostExecute and queues every file of
         * itemId; any other id is a file key, because each file action takes its key as its id.
         */
        private void playItem(Action action) {
            if(action.getId() == -10) {
                JNICaller.MCPlayFiles(JNICaller.MCGetViewFiles(itemId));
            } else {
                JNICaller.MCPlayFiles(new int[]{(int) action.getId()});
            }
            Intent intent = new Intent(getActivity(), TvPlaybackOverlayActivity.class);
            startActivity(intent);
        }

        @Override
        protected DetailsOverviewRow doInBackground(CardItem... params) {
            // Ignores params and wraps the item field; the row only holds the item, so this step
            // does no slow work.
            return new DetailsOverviewRow(item);
        }

        @Override
        protected void onPostExecute(DetailsOverviewRow detailsRow) {
            SparseArrayObjectAdapter actions = new SparseArrayObjectAdapter();

            try {
                // Play All takes slot 0 and file i goes to slot i + 1; for example, three files
                // fill slots 1 to 3, each titled from its fileInfo[0].
                actions.set(0, new Action(-10, "Play All"));
                int[] view_files = JNICaller.MCGetViewFiles(itemId);
                for(int i = 0; i < view_files.length; i++) {
                    String[] fileInfo = JNICaller.MCGetFileInfo(view_files[i]);
                    actions.set(i + 1, new Action(view_files[i], fileInfo[0]));
                }
            } catch (UnsatisfiedLinkError e) {

            }

            RequestBuilder<Bitmap> requestBuilder = Glide.with(requireActivity()).asBitmap().load(buildImageUrl(Integer.toString(itemId)));
            // Skips the memory cache but caches both the source data and the decoded result on
            // disk.
            requestBuilder = requestBuilder.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL);
            requestBuilder.into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    // The bitmap is applied whenever it arrives, which can be after the row is
                    // already showing.
                    detailsRow.setImageBitmap(requireActivity(), bitmap);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    // Do nothing.
                }
            });

            detailsRow.setActionsAdapter(actions);
            // Sets the listener on the shared presenter before it is registered for
            // DetailsOverviewRow below.
            detailsPresenter.setOnActionClickedListener((action) -> playItem(action));

            ClassPresenterSelector mapper = new ClassPresenterSelector();
            detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_SMALL);
            mapper.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
            mapper.addClassPresenter(ListRow.class, new ListRowPresenter());

            ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(mapper);
            rowsAdapter.add(detailsRow);

            TvDetailsFragment.this.setAdapter(rowsAdapter);
        }
    }

    private LoadDetailsTask loadTask;

    private String getBaseUrl(){
        return "http://localhost:52199/MCWS/v1/";
    }

    public String buildImageUrl(String key) {
        // Unlike the browse grid's URL, this requests no fixed size; for example, key 12 gives
        // Browse/Image?ID=12&Format=png&NoDefaultImage=1 after the base address.
        return String.format("%sBrowse/Image?ID=%s&Format=png&NoDefaultImage=1", getBaseUrl(), key);
    }

    @Override
    public void onStop() {
        // Assumes onCreate has already run; cancel interrupts only while the task is still running.
        loadTask.cancel(true);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Widget that presents content in view.
        detailsPresenter = new FullWidthDetailsOverviewRowPresenter(new TextPresenter());
        BackgroundUpdater backgroundHelper = new BackgroundUpdater(this.requireActivity());

        Intent intent = this.requireActivity().getIntent();
        // The intent must carry a CardItem under "Item", as TvBrowseFragment supplies; itemId then
        // drives the file lookups and the image URL.
        item = (CardItem) intent.getSerializableExtra("Item");
        itemId = item.getId();

        // The cast is needed because execute returns the task as its AsyncTask type, and keeping
        // the reference lets onStop cancel it.
        loadTask = (LoadDetailsTask) new LoadDetailsTask().execute(item);
        backgroundHelper.setBackgroundUrl(item.getImageUrl());
    }
}
