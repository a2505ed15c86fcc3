/*
 * Builds the home screen of a leanback browse fragment: a fixed now-playing row, one row for each
 * top-level view reported by native code with a card for each of its children, and fixed rows of
 * categories, stream channels and tools. One text-only CardPresenter renders every card.
 * ItemClickListener dispatches on the item's type, CardItem, CategoryItem or plain String, to
 * start an activity, play a channel through native code or show the about dialog. onCreate
 * registers the fragment with native code before building rows, and native code can call
 * playFileFromNative to open the playback screen.
 */
package com.quavavex.mediacenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.support.BackgroundUpdater;
import app.support.CardItem;

public class TvMainFragment extends BrowseSupportFragment
{
    /**
     * Each name becomes a CategoryItem card, and the same text is sent as the CATEGORY extra on
     * click.
     */
    private String categories[] = { "Favorites", "Latest", "Popular" };

    private ArrayObjectAdapter rowsAdapter;
    private BackgroundUpdater backgroundHelper;

    /**
     * A type of its own lets the presenter and click listener tell category cards from plain
     * String tags and CardItem cards.
     */
    public class CategoryItem
    {
        private String name;

        public String getName()
        {
            return this.name;
        }

        public void setName(String name)
        {
            this.name = name;
        }
    }

    private void buildRows()
    {
        ListRowPresenter selector = new ListRowPresenter();
        rowsAdapter = new ArrayObjectAdapter(selector);

        CardPresenter cardPresenter = new CardPresenter();

        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);

        // The "Player" string is both the card text and the tag the click listener compares
        // against.
        HeaderItem header = new HeaderItem(0, "Playing Now");
        listRowAdapter.add("Player");
        ListRow row = new ListRow(header, listRowAdapter);
        rowsAdapter.add(row);

        // The result for -1 lists the rows: each entry is read as [0] title and [1] numeric id,
        // and that id is queried again to get the row's cards.
        String[][] viewList = JNICaller.MCGetViewChildren(-1);

        if(viewList != null)
        {
            for (int i = 0; i < viewList.length; i++)
            {
                header = new HeaderItem(i, viewList[i][0]);

                cardPresenter = new CardPresenter();
                listRowAdapter = new ArrayObjectAdapter(cardPresenter);

                // parseInt throws if native code returns an id that is not a number.
                int id = Integer.parseInt(viewList[i][1]);

                String[][] viewSubList = JNICaller.MCGetViewChildren(id);

                // A null child list still adds the row, just with no cards.
                if (viewSubList != null)
                {
                    for (int j = 0; j < viewSubList.length; j++)
                    {
                        CardItem item = new CardItem();
                        item.setTitle(viewSubList[j][0]);
                        item.setId(Integer.parseInt(viewSubList[j][1]));

                        listRowAdapter.add(item);
                    }
                }

                row = new ListRow(header, listRowAdapter);
                rowsAdapter.add(row);
            }
        }
        
        header = new HeaderItem(0, "Cloudplay");

        cardPresenter = new CardPresenter();
        listRowAdapter = new ArrayObjectAdapter(cardPresenter);

        for(int i = 0; i < categories.length; i++)
        {
            CategoryItem categoryItem = new CategoryItem();
            categoryItem.setName(categories[i]);
            listRowAdapter.add(categoryItem);
        }

        row = new ListRow(header, listRowAdapter);
        rowsAdapter.add(row);

        header = new HeaderItem(0, "Services");

        cardPresenter = new CardPresenter();
        listRowAdapter = new ArrayObjectAdapter(cardPresenter);

        // The tags keep the shared prefix that onItemClicked tests with startsWith, and each whole
        // tag is passed to native code as the channel to play.
        listRowAdapter.add("Radio Paradise - Main");
        listRowAdapter.add("Radio Paradise - Mellow");
        listRowAdapter.add("Radio Paradise - Rocking");
        listRowAdapter.add("Radio Paradise - Eclectic");

        row = new ListRow(header, listRowAdapter);
        rowsAdapter.add(row);

        header = new HeaderItem(0, "Tools");

        cardPresenter = new CardPresenter();
        listRowAdapter = new ArrayObjectAdapter(cardPresenter);

        // These strings must equal the tags in onItemClicked exactly, or the click falls through
        // to the branch that does nothing.
        listRowAdapter.add("Import");
        listRowAdapter.add("Load Library");
        listRowAdapter.add("About");

        row = new ListRow(header, listRowAdapter);
        rowsAdapter.add(row);

        // Assigned after every row is added, so the screen gets the full list at once.
        setAdapter(rowsAdapter);
    }

    private void setupClickListener()
    {
        setOnItemViewClickedListener(new ItemClickListener());
    }

    private void setupUi()
    {
        setTitle(getString(R.string.app_name_full));
        setHeadersState(HEADERS_ENABLED);
        // With headers enabled, back from the rows returns to the header list instead of leaving
        // at once.
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.fastlane_background));
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.search_opaque));
    }

    private final class ItemClickListener implements OnItemViewClickedListener
    {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
        {
            Intent intent = null;

            if(item instanceof CardItem)
            {
                CardItem cardItem = (CardItem) item;

                String[][] viewChildren = JNICaller.MCGetViewChildren(cardItem.getId());

                // A view with at least one child view opens the browse screen. Otherwise its files
                // decide: none shows a toast, "Movies" goes to the browse screen and any other
                // title opens the details screen.
                if(viewChildren != null && viewChildren.length >= 1)
                {
                    intent = new Intent(getActivity(), TvBrowseActivity.class);
                    intent.putExtra("Item", cardItem);
                }
                else
                {
                    int[] viewFiles = JNICaller.MCGetViewFiles(cardItem.getId());

                    if(viewFiles.length > 0)
                    {
                        // Compared by exact title, so only a view titled "Movies" with files and
                        // no child views gets the browse screen.
                        if(cardItem.getTitle().equals("Movies"))
                        {
                            intent = new Intent(getActivity(), TvBrowseActivity.class);
                            intent.putExtra("Item", cardItem);
                        }
                        else
                        {
                            intent = new Intent(getActivity(), TvDetailsActivity.class);
                            intent.putExtra("Item", cardItem);
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "View is empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            else if(item instanceof CategoryItem)
            {
                CategoryItem categoryItem = (CategoryItem) item;
                intent = new Intent(getActivity(), TvCloudplayActivity.class);
                intent.putExtra("CATEGORY", categoryItem.getName());
            }
            else
            {
                // All remaining cards were added as Strings, so their text is the tag.
                String tag = item.toString();

                if(tag.equals("Player"))
                {
                    intent = new Intent(getActivity(), TvPlaybackOverlayActivity.class);
                }
                else if(tag.startsWith("Radio Paradise - "))
                {
                    JNICaller.MCPlayRadioParadiseChannel(tag);
                    return;
                }
                else if(tag.equals("Import"))
                {
                    intent = new Intent(getActivity(), TvSystemBrowserActivity.class);
                }
                else if(tag.equals("Load Library"))
                {
                    intent = new Intent(getActivity(), TvLoadLibraryActivity.class);
                }
                else if(tag.equals("About"))
                {
                    showAboutDialog();
                    return;
                }
                else
                {
                    // An unknown tag returns here, so startActivity below is never reached with a
                    // null intent.
                    return;
                }
            }

            startActivity(intent);
        }
    }

    private class CardPresenter extends Presenter
    {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent)
        {
            TextView view = new TextView(parent.getContext());
            // The size is in pixels, not density-independent units, so cards look smaller on
            // denser screens.
            view.setLayoutParams(new ViewGroup.LayoutParams(300, 200));
            // Cards must take focus so a remote's directional keys can move between them and
            // select them.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setBackgroundColor(getResources().getColor(R.color.default_background));
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item)
        {
            if(item instanceof CardItem)
            {
                CardItem cardItem = (CardItem) item;
                ((TextView) viewHolder.view).setText(cardItem.getTitle());
            }
            else if(item instanceof CategoryItem)
            {
                CategoryItem categoryItem = (CategoryItem) item;
                ((TextView) viewHolder.view).setText(categoryItem.getName());
            }
            else
            {
                ((TextView) viewHolder.view).setText((String) item);
            }
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {}
    }

    private void showAboutDialog()
    {
        String message = "Sample Player for Android 28.0.96 64-bit";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }
        );
        builder.show();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        String packageName = getActivity().getPackageName();
        backgroundHelper.updateBackground(Uri.parse("android.resource://" + packageName + "/" + R.drawable.video_cover).toString());
    }

    public native void SetMainRef();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registers this fragment with native code before buildRows queries it and before native
        // code can call playFileFromNative.
        SetMainRef();
        backgroundHelper = new BackgroundUpdater(getActivity());
        setupUi();
        buildRows();
        setupClickListener();
    }

    @Keep
    public void playFileFromNative(int command, String fileName)
    {
        // The range check keeps values()[command] from indexing past the enum for codes from
        // native code; ordinals lying between the two bounds fall to default and do nothing.
        if(command >= NativeCommand.ANDROID_IMAGE_PLAY_FILE.ordinal() && command <= NativeCommand.ANDROID_VIDEO_PLAY_FILE.ordinal())
        {
            NativeCommand nativeCommand = NativeCommand.values()[command];

            switch (nativeCommand)
            {
                case ANDROID_IMAGE_PLAY_FILE:
                case ANDROID_VIDEO_PLAY_FILE:
                    Intent intent = new Intent(getActivity(), TvPlaybackOverlayActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }
}
