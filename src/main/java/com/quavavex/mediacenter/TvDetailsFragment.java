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
import androidx.leanback.widget.w_2;

import app.support.BackgroundUpdater;
import app.support.CardItem;
import support.DetailsDescriptionPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/**
 * Details screen for the "Item" extra, with a "Play All" action followed by one action per file.
 */
public class TvDetailsFragment extends DetailsSupportFragment {
    CardItem item;
    int itemId;
    w_2 detailsPresenter;
    class LoadDetailsTask extends AsyncTask<CardItem, Integer, DetailsOverviewRow> {

        private void playItem(Action row) {
            // The -10 id marks "Play All"; any other id is a file key, so file keys must never
            // equal -10.
            if(row.c() == -10) {
                JNICaller.MCPlayFiles(JNICaller.MCGetViewFiles(itemId));
            } else {
                JNICaller.MCPlayFiles(new int[]{(int) row.c()});
            }
            Intent intent = new Intent(l(), TvPlaybackOverlayActivity.class);
            L1(intent);
        }

        @Override
        protected DetailsOverviewRow doInBackground(CardItem... params) {
            DetailsOverviewRow detailsRow = new DetailsOverviewRow(item);
            return detailsRow;
        }

        @Override
        protected void onPostExecute(DetailsOverviewRow detailsRow) {
            SparseArrayObjectAdapter actions = new SparseArrayObjectAdapter();

            try {
                // Slot 0 holds "Play All" and files take slots 1 to n, so they keep their list
                // order.
                actions.p(0, new Action(-10, "Play All"));
                int[] view_files = JNICaller.MCGetViewFiles(itemId);
                for(int i = 0; i < view_files.length; i++) {
                    String[] fileInfo = JNICaller.MCGetFileInfo(view_files[i]);
                    actions.p(i + 1, new Action(view_files[i], fileInfo[0]));
                }
            } catch (UnsatisfiedLinkError e) {

            }

            RequestBuilder<Bitmap> requestBuilder = Glide.v(s1()).m().y0(buildImageUrl(Integer.toString(itemId)));
            requestBuilder = requestBuilder.d0(true).e(i1.j_2.a);
            requestBuilder.r0(new z1.c_2<Bitmap>() {
                @Override
                public void f(Bitmap bitmap, a2.b_2<? super Bitmap> transition) {
                    // The image arrives asynchronously and updates the row after it is shown.
                    detailsRow.l(s1(), bitmap);
                }

                @Override
                public void j(Drawable placeholder) {
                    // Do nothing.
                }
            });

            detailsRow.k(actions);
            // The listener is set before the adapter is attached, so the actions are live as soon
            // as they appear.
            detailsPresenter.R((row) -> playItem(row));

            ClassPresenterSelector mapper = new ClassPresenterSelector();
            detailsPresenter.Q(2);
            mapper.c(DetailsOverviewRow.class, detailsPresenter);
            mapper.c(ListRow.class, new ListRowPresenter());

            ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(mapper);
            rowsAdapter.q(detailsRow);

            TvDetailsFragment.this.s2(rowsAdapter);
        }
    }

    private LoadDetailsTask loadTask;

    private String getBaseUrl(){
        return String.format("http://localhost:52199/MCWS/v1/");
    }

    public String buildImageUrl(String key) {
        return String.format("%sBrowse/Image?ID=%s&Format=png&NoDefaultImage=1", getBaseUrl(), key);
    }

    @Override
    public void R0() {
        // Assumes t0 has already run; cancel interrupts only while the task is still running.
        loadTask.cancel(true);
        super.R0();
    }

    @Override
    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);

        // Widget that presents content in view.
        detailsPresenter = new w_2(new DetailsDescriptionPresenter());
        BackgroundUpdater backgroundHelper = new BackgroundUpdater(this.s1());

        Intent intent = this.s1().getIntent();
        item = (CardItem) intent.getSerializableExtra("Item");
        itemId = item.getId();

        // The id and item must be set before execution, because the task reads the fields rather
        // than its parameter.
        loadTask = (LoadDetailsTask) new LoadDetailsTask().execute(item);
        backgroundHelper.setBackgroundUrl(item.getImageUrl());
    }
}
