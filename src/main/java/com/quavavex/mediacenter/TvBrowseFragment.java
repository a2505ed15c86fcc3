/*
 * Lays out a grid of cards for one view, taken from the "Item" CardItem in the activity's intent.
 * onCreate reads the item, builds the cards through JNICaller calls and installs the listeners,
 * and the item's title decides both how cards are gathered and which image URL each gets. For
 * "Movies" each file of the view becomes a card titled from its file info; otherwise each child of
 * the view becomes a card. Selecting a card sets the background to its image, and clicking one
 * opens a nested browse screen or a details screen, starts playback, or shows a notice.
 */
package com.quavavex.mediacenter;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import app.support.BackgroundUpdater;
import app.support.CardItem;
import app.support.CardPresenter;

public class TvBrowseFragment extends VerticalGridSupportFragment {
    private BackgroundUpdater backgroundHelper;
    private ArrayObjectAdapter rowsAdapter;

    private String serverUrl;

    private int viewId;
    /**
     * The card this screen was opened for; its id becomes viewId and its title chooses the
     * branches in loadRows, buildImageUrl and the click handler.
     */
    private CardItem item;

        /**
         * Movies cards get a whole-file image request and other cards a 300 by 300 PNG browse
         * image; serverUrl must be set first, as onCreate does before loadRows.
         */
        private String buildImageUrl(String key) {
            if(item.getTitle().equals("Movies"))
                return String.format("%sFile/GetImage?File=%s", serverUrl, key);
            else
                return String.format("%sBrowse/Image?ID=%s&Width=%d&Height=%d&Format=png&NoDefaultImage=1", serverUrl, key, 300, 300);
        }

    private String getBaseUrl(){
        return "http://localhost:52199/MCWS/v1/";
    }

    private void setupListeners() {
        setOnItemViewSelectedListener(new ItemSelectedListener());
        setOnItemViewClickedListener(new ItemClickListener());
    }

    private void loadRows() {

        // Number of columns that fit the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenWidthPixels = metrics.widthPixels;
        float cardWidth = 300;
        // Example: a 1920-pixel-wide display gives 1920 / 300 = 6.4, truncated to 6, minus one,
        // for 5 columns.
        int colsTillScroll = (int) ((screenWidthPixels) / cardWidth) - 1;

        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(colsTillScroll);
        setGridPresenter(gridPresenter);

        // Render rows...
        rowsAdapter = new ArrayObjectAdapter(new CardPresenter());

        if(item.getTitle().equals("Movies")) {
            // Each file key becomes one card: fileInfo[0] gives the title, and the key serves as
            // both the card id and the image key.
            int[] view_keys = JNICaller.MCGetViewFiles(viewId);
            for(int i = 0; i < view_keys.length; i++) {
                String[] fileInfo = JNICaller.MCGetFileInfo(view_keys[i]);
                CardItem row = new CardItem();
                row.setTitle(fileInfo[0]);
                row.setId(view_keys[i]);
                row.setImageUrl(buildImageUrl(String.valueOf(view_keys[i])));
                rowsAdapter.add(row);
            }
        } else {
            String[][] view_children = null;
            // If the native method is missing, view_children stays null and the grid is left empty
            // instead of crashing.
            try {
                view_children = JNICaller.MCGetViewChildren(viewId);
            } catch (UnsatisfiedLinkError e) {}
            if(view_children != null) {
                for(int i = 0; i < view_children.length; i++) {
                    CardItem row = new CardItem();
                    row.setTitle(view_children[i][0]);
                    // Each child entry is read as [title, numeric id]; an id that is not a number
                    // makes parseInt throw NumberFormatException.
                    row.setId(Integer.parseInt(view_children[i][1]));
                    row.setImageUrl(buildImageUrl(view_children[i][1]));
                    rowsAdapter.add(row);
                }
            }
        }

        setAdapter(rowsAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backgroundHelper = new BackgroundUpdater(getActivity());

        Intent intent = getActivity().getIntent();
        // The launching intent must carry a CardItem under "Item", as this fragment's click
        // handler supplies when it opens a nested screen.
        item = (CardItem) intent.getSerializableExtra("Item");
        viewId = item.getId();

        serverUrl = getBaseUrl();

        setTitle(item.getTitle());

        // loadRows needs item, viewId and serverUrl, which are all set above.
        loadRows();
        setupListeners();
    }

    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            if (item instanceof CardItem) {
                CardItem cardItem = (CardItem) item;
                Intent intent;

                // A view with children opens another browse screen. Otherwise its files decide:
                // one file plays at once, several open the details screen, and none either plays
                // the card id itself on a Movies screen or shows a toast.
                String[][] view_children = JNICaller.MCGetViewChildren(cardItem.getId());
                if(view_children == null) {
                    int[] view_files = JNICaller.MCGetViewFiles(cardItem.getId());
                    if(view_files.length == 1) {
                        JNICaller.MCPlayFiles(view_files);
                        intent = new Intent(getActivity(), TvPlaybackOverlayActivity.class);
                        startActivity(intent);
                    } else if(view_files.length > 1) {
                        intent = new Intent(getActivity(), TvDetailsActivity.class);
                        intent.putExtra("Item", cardItem);
                        startActivity(intent);
                    } else {
                        // On a Movies screen the card id is a file key, because loadRows set it
                        // from view_keys, so an empty file list means the id is played directly as
                        // a file.
                        if(TvBrowseFragment.this.item.getTitle().equals("Movies")) {
                            JNICaller.MCPlayFiles(new int[]{cardItem.getId()});
                            intent = new Intent(getActivity(), TvPlaybackOverlayActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "View is empty", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    intent = new Intent(getActivity(), TvBrowseActivity.class);
                    intent.putExtra("Item", cardItem);
                    startActivity(intent);
                }
            }
        }
    }

    private final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {

            if (item != null) {
                // The cast relies on every grid item being a CardItem, which holds because
                // loadRows adds nothing else.
                backgroundHelper.setBackgroundUrl(((CardItem) item).getImageUrl());
            }
        }
    }
}
