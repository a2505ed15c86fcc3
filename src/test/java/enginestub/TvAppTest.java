/*
 * Drives the TV activities and fragments under Robolectric, with ShadowJNICaller standing in for
 * the engine and LibraryServer answering HTTP. Each test builds or launches a screen, then calls
 * the leanback click and selection listeners directly with null view holders. It checks the result
 * through the queue of started activities (nextStarted), toasts, dialogs, engine state read back
 * through JNICaller, and the server's request log. Asynchronous work is awaited with Start.settle
 * or run, which poll a condition up to a time limit. Row and item indices in the click tests
 * depend on the row order asserted in the start test.
 */
package enginestub;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.quavavex.mediacenter.JNICaller;
import com.quavavex.mediacenter.MediaCenterService;
import com.quavavex.mediacenter.R;
import com.quavavex.mediacenter.TvBrowseActivity;
import com.quavavex.mediacenter.TvBrowseFragment;
import com.quavavex.mediacenter.TvCloudplayActivity;
import com.quavavex.mediacenter.TvCloudplayFragment;
import com.quavavex.mediacenter.TvDetailsActivity;
import com.quavavex.mediacenter.TvDetailsFragment;
import com.quavavex.mediacenter.TvLoadLibraryActivity;
import com.quavavex.mediacenter.TvMainActivity;
import com.quavavex.mediacenter.TvMainFragment;
import com.quavavex.mediacenter.TvPlaybackOverlayActivity;
import com.quavavex.mediacenter.TvSystemBrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.CardItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TV screens: start and rows, row clicks, browse grid, details, Cloudplay, folder import, Load Library. */
@Config(qualifiers = Start.TV)
public class TvAppTest extends AppTest {
    /**
     * Gives the folder import test a real directory tree on disk that JUnit deletes after each
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reduces each adapter entry to the text it shows: header name for a row, title for a card,
     * name for a main-screen category, otherwise toString. One list comparison then checks main
     * rows, row contents and grids alike.
     */
    static List<String> titles(ObjectAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < adapter.size(); ++n) {
            Object item = adapter.get(n);
            titles.add(item instanceof ListRow ? ((ListRow) item).getHeaderItem().getName()
                    : item instanceof CardItem ? ((CardItem) item).getTitle()
                    : item instanceof TvMainFragment.CategoryItem ? ((TvMainFragment.CategoryItem) item).getName() : item.toString());
        }
        return titles;
    }

    /**
     * Only the id and title are set, so screens opened from this card work from the id alone.
     */
    static CardItem card(int id, String title) {
        CardItem item = new CardItem();
        item.setId(id);
        item.setTitle(title);
        return item;
    }

    /**
     * Puts the card under the "Item" extra, the same key the start test reads back from the intent
     * that opens the browse screen.
     */
    static Intent with(Class<?> type, CardItem item) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("Item", item);
    }

    /**
     * Each call takes the next queued started activity, so consecutive calls check consecutive
     * launches in order.
     */
    static String started() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void startShowsTheRowsAndStartsTheService() throws Exception {
        TvMainActivity activity = Start.launch(TvMainActivity.class);
        // The engine environment gets the app's files directory as MC_PATH when the main activity
        // starts.
        assertEquals(activity.getFilesDir().getAbsolutePath(), ShadowJNICaller.environment.get("MC_PATH"));
        assertEquals(35, ShadowJNICaller.sdkVersion);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MediaCenterService.class.getName(), service.getComponent().getClassName());
        assertEquals("START_FOREGROUND_SERVICE", service.getAction());
        // The token is set asynchronously after startup, so this polls for up to five seconds
        // instead of reading it once.
        assertTrue(Start.settle(() -> !JNICaller.MCGetToken().isEmpty(), 5000));

        TvMainFragment main = fragment(activity.getSupportFragmentManager(), TvMainFragment.class);
        ObjectAdapter rows = main.getAdapter();
        // The click tests address rows by these positions: 0 Playing Now, 1 Audio, 2 Video, 4
        // Cloudplay, 5 Services, 6 Tools.
        assertEquals(Arrays.asList("Playing Now", "Audio", "Video", "Images", "Cloudplay", "Services", "Tools"), titles(rows));
        assertEquals(Arrays.asList("Albums", "Singles"), titles(((ListRow) rows.get(1)).getAdapter()));
        assertEquals(Arrays.asList("Favorites", "Latest", "Popular"), titles(((ListRow) rows.get(4)).getAdapter()));
        assertEquals(4, ((ListRow) rows.get(5)).getAdapter().size());
        assertEquals(Arrays.asList("Import", "Load Library", "About"), titles(((ListRow) rows.get(6)).getAdapter()));
        assertEquals(activity.getColor(R.color.fastlane_background), main.getBrandColor());
        // The background drawable loads asynchronously, so its arrival is polled for.
        assertTrue(Start.settle(() -> BackgroundManager.getInstance(activity).getDrawable() != null, 5000));
    }

    @Test
    public void rowClicksOpenScreensAndPlay() throws Exception {
        TvMainActivity activity = Start.launch(TvMainActivity.class);
        TvMainFragment main = fragment(activity.getSupportFragmentManager(), TvMainFragment.class);
        ObjectAdapter rows = main.getAdapter();
        // Arguments are (row index, item index). The item is taken from that row's own adapter and
        // the row is passed along, so the listener can tell which row was clicked; both view
        // holders are null.
        java.util.function.BiConsumer<Integer, Integer> click = (row, n) ->
                main.getOnItemViewClickedListener().onItemClicked(null, ((ListRow) rows.get(row)).getAdapter().get(n), null, (ListRow) rows.get(row));

        click.accept(0, 0);
        assertEquals(TvPlaybackOverlayActivity.class.getName(), started());
        click.accept(1, 0);
        Intent browse = nextStarted();
        assertEquals(TvBrowseActivity.class.getName(), browse.getComponent().getClassName());
        // The Audio row's first card (Albums) carries id 11, the same id the browse grid later
        // uses in its image URL.
        assertEquals(11, ((CardItem) browse.getSerializableExtra("Item")).getId());
        click.accept(1, 1);
        assertEquals(TvDetailsActivity.class.getName(), started());
        click.accept(2, 0);
        assertEquals(TvBrowseActivity.class.getName(), started());
        click.accept(2, 1);
        // An empty view produces a toast and starts no activity.
        assertEquals("View is empty", ShadowToast.getTextOfLatestToast());
        // Item 2 of the Cloudplay row is "Popular", and its name travels as the CATEGORY extra.
        click.accept(4, 2);
        Intent cloudplay = nextStarted();
        assertEquals(TvCloudplayActivity.class.getName(), cloudplay.getComponent().getClassName());
        assertEquals("Popular", cloudplay.getStringExtra("CATEGORY"));
        // A Services card starts playback in the engine directly instead of opening a screen.
        click.accept(5, 1);
        assertEquals("Radio Paradise - Mellow", JNICaller.MCGetCurrentPlayingFileInfo()[0]);
        assertTrue(JNICaller.MCGetIsPlaying(false));
        click.accept(6, 0);
        assertEquals(TvSystemBrowserActivity.class.getName(), started());
        click.accept(6, 1);
        assertEquals(TvLoadLibraryActivity.class.getName(), started());
        click.accept(6, 2);
        // About shows a dialog rather than starting an activity.
        assertEquals("Sample Player for Android 28.0.96 64-bit", dialogText());

        // Starting playback through the engine, outside any click, also brings up the overlay once
        // the main looper has run.
        JNICaller.MCPlayFiles(new int[]{301});
        idle();
        assertEquals(TvPlaybackOverlayActivity.class.getName(), started());
    }

    @Test
    public void browseGridShowsCardsAndGoesDeeper() throws Exception {
        Start.host();
        TvBrowseActivity activity = Robolectric.buildActivity(TvBrowseActivity.class, with(TvBrowseActivity.class, card(1, "Audio"))).setup().get();
        TvBrowseFragment grid = fragment(activity.getSupportFragmentManager(), TvBrowseFragment.class);
        assertEquals(Arrays.asList("Albums", "Singles"), titles(grid.getAdapter()));
        // Card images come from the Browse/Image endpoint with the card id and a fixed 300×300 png
        // request.
        assertEquals("http://localhost:52199/MCWS/v1/Browse/Image?ID=11&Width=300&Height=300&Format=png&NoDefaultImage=1",
                ((CardItem) grid.getAdapter().get(0)).getImageUrl());
        assertEquals(3, ((VerticalGridPresenter) grid.getGridPresenter()).getNumberOfColumns());

        ((androidx.leanback.widget.OnItemViewSelectedListener) org.robolectric.util.ReflectionHelpers.getField(grid, "mOnItemViewSelectedListener")).onItemSelected(null, grid.getAdapter().get(1), null, null);
        android.graphics.drawable.Drawable before = BackgroundManager.getInstance(activity).getDrawable();
        Thread.sleep(300);
        idle();
        // After 300 ms plus an idle pass the background is still the old one, so the change is not
        // applied at selection time.
        assertEquals(before, BackgroundManager.getInstance(activity).getDrawable());
        // The new background does appear later, and the log shows it was fetched for id 12.
        assertTrue(Start.settle(() -> BackgroundManager.getInstance(activity).getDrawable() != before, 5000));
        assertTrue(LibraryServer.log.contains("GET /MCWS/v1/Browse/Image?ID=12&Width=300&Height=300&Format=png&NoDefaultImage=1"));

        grid.getOnItemViewClickedListener().onItemClicked(null, grid.getAdapter().get(0), null, null);
        // A view card (Albums) opens another browse grid one level deeper, whereas a file card
        // (Singles) plays its file, key 104, and opens the overlay.
        assertEquals(TvBrowseActivity.class.getName(), started());
        grid.getOnItemViewClickedListener().onItemClicked(null, grid.getAdapter().get(1), null, null);
        assertEquals(TvPlaybackOverlayActivity.class.getName(), started());
        assertEquals(104, JNICaller.MCGetCurrentPlayingFileKey());
        grid.getOnItemViewClickedListener().onItemClicked(null, card(111, "Blue Train"), null, null);
        assertEquals(TvDetailsActivity.class.getName(), started());
        // Id 22 is the empty Clips view, so the grid shows the same empty-view toast as the main
        // screen.
        grid.getOnItemViewClickedListener().onItemClicked(null, card(22, "Clips"), null, null);
        assertEquals("View is empty", ShadowToast.getTextOfLatestToast());

        TvBrowseActivity movies = Robolectric.buildActivity(TvBrowseActivity.class, with(TvBrowseActivity.class, card(21, "Movies"))).setup().get();
        TvBrowseFragment movieGrid = fragment(movies.getSupportFragmentManager(), TvBrowseFragment.class);
        assertEquals(Arrays.asList("Harbour at Dawn", "City Lights"), titles(movieGrid.getAdapter()));
        // File cards use File/GetImage with the file key instead of Browse/Image with a view id.
        assertEquals("http://localhost:52199/MCWS/v1/File/GetImage?File=202", ((CardItem) movieGrid.getAdapter().get(1)).getImageUrl());
        movieGrid.getOnItemViewClickedListener().onItemClicked(null, movieGrid.getAdapter().get(1), null, null);
        assertEquals(202, JNICaller.MCGetCurrentPlayingFileKey());
        assertEquals(TvPlaybackOverlayActivity.class.getName(), started());
    }

    @Test
    public void detailsPlayAllOrOneFile() throws Exception {
        Start.host();
        TvDetailsActivity activity = Robolectric.buildActivity(TvDetailsActivity.class, with(TvDetailsActivity.class, card(111, "Blue Train"))).setup().get();
        TvDetailsFragment details = fragment(activity.getSupportFragmentManager(), TvDetailsFragment.class);
        // Details load asynchronously, so this waits up to three seconds for the adapter to be
        // set.
        assertTrue(run(() -> details.getAdapter() != null, 3000));
        DetailsOverviewRow row = (DetailsOverviewRow) details.getAdapter().get(0);
        List<String> labels = new ArrayList<>();
        for (int n = 0; n < row.getActionsAdapter().size(); ++n) labels.add(((Action) row.getActionsAdapter().get(n)).getLabel1().toString());
        // Play All comes first, followed by one action per track.
        assertEquals(Arrays.asList("Play All", "Blue Train", "Moment's Notice", "Locomotion"), labels);

        FullWidthDetailsOverviewRowPresenter presenter = (FullWidthDetailsOverviewRowPresenter) details.getAdapter().getPresenter(row);
        presenter.getOnActionClickedListener().onActionClicked((Action) row.getActionsAdapter().get(2));
        // Action 2 ("Moment's Notice") replaces the playing-now list with just its file, 102.
        assertEquals(102, JNICaller.MCGetPlayingNowList()[0]);
        assertEquals(1, JNICaller.MCGetPlayingNowList().length);
        assertEquals(TvPlaybackOverlayActivity.class.getName(), started());
        presenter.getOnActionClickedListener().onActionClicked((Action) row.getActionsAdapter().get(0));
        // Play All queues all three tracks.
        assertEquals(3, JNICaller.MCGetPlayingNowList().length);
        assertEquals(TvPlaybackOverlayActivity.class.getName(), started());
    }

    /**
     * Starts the host, then builds the Cloudplay screen for one category through create, start and
     * resume.
     */
    static ActivityController<TvCloudplayActivity> cloudplay(String category) throws Exception {
        Start.host();
        return Robolectric.buildActivity(TvCloudplayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TvCloudplayActivity.class).putExtra("CATEGORY", category)).setup();
    }

    /**
     * Fills both fields of the sign-in dialog shown at that moment, then confirms it.
     */
    static void signIn(String password) throws Exception {
        ((EditText) dialog().findViewById(R.id.username)).setText("listener@example.com");
        ((EditText) dialog().findViewById(R.id.password)).setText(password);
        confirm();
    }

    @Test
    public void cloudplaySignsInListsAndPlays() throws Exception {
        TvCloudplayActivity activity = cloudplay("Popular").get();
        TvCloudplayFragment grid = fragment(activity.getSupportFragmentManager(), TvCloudplayFragment.class);
        assertEquals("You must sign in to Cloudplay before continuing.", dialogText());
        signIn("wrong");
        assertTrue(Start.settle(() -> dialogText().endsWith("Login Failed."), 5000));
        // A failed login stores no Cloudplay token.
        assertNull(JNICaller.CloudplayGetToken());
        signIn("cloudpass");
        // Two playlists appear once a sign-in succeeds, and the stored token is the one the server
        // issued.
        assertTrue(Start.settle(() -> grid.getAdapter().size() == 2, 5000));
        assertEquals(LibraryServer.cloudplayToken, JNICaller.CloudplayGetToken());
        assertEquals(Arrays.asList("All Time Classics", "Top Jazz"), titles(grid.getAdapter()));

        // Clicking a playlist fetches its .mpl file with the token and queues its files, here 101
        // and 104 first.
        grid.getOnItemViewClickedListener().onItemClicked(null, grid.getAdapter().get(1), null, null);
        assertEquals(Arrays.asList(101, 104), Arrays.asList(JNICaller.MCGetPlayingNowList()[0], JNICaller.MCGetPlayingNowList()[1]));
        assertTrue(LibraryServer.log.contains("GET /api/v1/playlists/play/5/playlist.mpl?api_token=" + LibraryServer.cloudplayToken));

        // This second screen does not sign in again; the token stored above is enough for it to
        // list favorites.
        TvCloudplayActivity favorites = cloudplay("Favorites").get();
        TvCloudplayFragment favoritesGrid = fragment(favorites.getSupportFragmentManager(), TvCloudplayFragment.class);
        assertTrue(Start.settle(() -> favoritesGrid.getAdapter().size() == 2, 5000));
        assertEquals(Arrays.asList("Road Trip", "Evening Jazz"), titles(favoritesGrid.getAdapter()));

        ActivityController<TvCloudplayActivity> latest;
        // The screen is created, paused and stopped while this thread holds the lock on
        // LibraryServer.log. Any server code that synchronizes on that list has to wait until the
        // screen has stopped.
        synchronized (LibraryServer.log) {
            latest = cloudplay("Latest");
            latest.pause().stop();
        }
        TvCloudplayFragment latestGrid = fragment(latest.get().getSupportFragmentManager(), TvCloudplayFragment.class);
        // The condition is never true, so this simply waits one second while events run. The grid
        // stays empty, meaning a list arriving after stop is not shown.
        Start.settle(() -> false, 1000);
        assertEquals(0, latestGrid.getAdapter().size());
    }

    @Test
    public void folderImportBrowsesAndImports() throws Exception {
        File root = folder.getRoot();
        File music = folder.newFolder("Music");
        new File(music, "Giant Steps.flac").createNewFile();
        folder.newFolder("Empty");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvSystemBrowserActivity.class).putExtra("PATH", root.getPath());
        TvSystemBrowserActivity activity = Robolectric.buildActivity(TvSystemBrowserActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.folder_list_view);
        shadowOf(list).populateItems();
        // The order of the two folders in the list is not fixed, so Music's position is looked up.
        // 1 - musicRow is then the Empty folder.
        int musicRow = ((TvSystemBrowserActivity.FolderEntry) list.getItemAtPosition(0)).getName().equals("Music") ? 0 : 1;

        list.requestFocus();
        list.setSelection(1 - musicRow);
        idle();
        // DPAD_RIGHT opens the selected folder. On the empty one it only shows a toast.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Folder is empty", ShadowToast.getTextOfLatestToast());
        list.setSelection(musicRow);
        idle();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(music.getPath(), nextStarted().getStringExtra("PATH"));
        // This key-down has a repeat count of 1; together with the key-up that follows, it starts
        // nothing new.
        list.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertNull(nextStarted());

        shadowOf(list).performItemClick(musicRow);
        assertEquals("Import files from " + music.getPath() + " ?", dialogText());
        // Declining the import prompt leaves the engine's import list empty.
        press(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowJNICaller.importFolders.isEmpty());
        shadowOf(list).performItemClick(musicRow);
        confirm();
        assertEquals(Arrays.asList(music.getPath()), ShadowJNICaller.importFolders);
        String[][] top = JNICaller.MCGetViewChildren(-1);
        // Row 3 of the top-level view children holds the id, at index 1, of the view that now
        // contains the imported file. Its first file's name is the file name without extension.
        assertEquals("Giant Steps", JNICaller.MCGetFileInfo(JNICaller.MCGetViewFiles(Integer.parseInt(top[3][1]))[0])[0]);

        // DPAD_LEFT from the root folder finishes the browser.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageVolumesAreLabelled() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // With external storage mounted, the first volume is the device's own storage.
        List<TvSystemBrowserActivity.StorageVolume> volumes = TvSystemBrowserActivity.getStorageVolumes();
        assertEquals("Local Storage", volumes.get(0).getLabel());
        // The constructor is called by reflection with a mount path, two flags and a number. The
        // label drops the /mnt/media_rw prefix and, for these arguments, adds "(Read only)".
        assertEquals("/usb1 (Read only)", org.robolectric.util.ReflectionHelpers.callConstructor(TvSystemBrowserActivity.StorageVolume.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "/mnt/media_rw/usb1"), org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 2)).getLabel());
    }

    @Test
    public void loadLibraryReturnsToTheMainScreen() throws Exception {
        TvLoadLibraryActivity activity = Robolectric.buildActivity(TvLoadLibraryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        assertEquals("Load library: Office Server?", dialogText());
        confirm();
        // Loading runs asynchronously, so each dialog is checked only after 100 ms of idling.
        idleFor(100);
        assertEquals("Office Server requires authentication", dialogText());
        ((EditText) dialog().findViewById(R.id.username)).setText("office");
        ((EditText) dialog().findViewById(R.id.password)).setText("secret");
        confirm();
        idleFor(100);
        assertEquals("Library loaded successfully.", dialogText());
        confirm();
        Intent main = nextStarted();
        assertEquals(TvMainActivity.class.getName(), main.getComponent().getClassName());
        // Success returns to the main screen with CLEAR_TOP instead of finishing this activity.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(activity.isFinishing());

        // After a sign-in, a later failed load still ends in its toast.
        shadowOf(list).performItemClick(2);
        confirm();
        idleFor(600);
        assertEquals("Failed to load library", ShadowToast.getTextOfLatestToast());
        // On failure the loading screen is hidden again, not just covered by the toast.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_screen).getVisibility());
    }
}
