/*
 * Tests the phone screens of MainActivity from start to exit: the engine environment set at
 * launch, the storage-permission refusal, toolbar and drawer actions, sign-in against the library
 * server, incoming settings and play-audio intents, and the Load Library screen. Most tests launch
 * through Start, act through menus, drawer items and dialogs, then check the embedded browser's
 * last URL, the navigation destination, the next started intent or the stubbed engine's state.
 * url, destination and drawer read and drive those parts of MainActivity, AudioProvider answers
 * the content query behind the play-audio intent, and pick opens a row on the Load Library screen.
 */
package enginestub;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;
import com.quavavex.mediacenter.JNICaller;
import com.quavavex.mediacenter.LoadLibraryActivity;
import com.quavavex.mediacenter.MainActivity;
import com.quavavex.mediacenter.MediaCenterService;
import com.quavavex.mediacenter.R;
import com.quavavex.mediacenter.TvSystemBrowserActivity;
import com.quavavex.mediacenter.VideoPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Base64;

import app.support.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone screens: start, toolbar, drawer, library-server sign-in, intents, Load Library. */
public class PhoneAppTest extends AppTest {
    /**
     * Gives each test its own folder for music files, removed afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static String url(MainActivity activity) {
        // The embedded browser is a WebView whose shadow keeps the last loaded URL, which is how
        // panel navigation is checked.
        return shadowOf((WebView) activity.findViewById(R.id.UI_EmbeddedBrowser)).getLastLoadedUrl();
    }

    static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_fragment).getCurrentDestination().getId();
    }

    /**
     * Runs a drawer menu item as if tapped, then idles so the work it posts has run before the
     * caller checks anything.
     */
    static void drawer(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.UI_NavMenu)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void startSetsTheEngineUpAndOpensTheHomePanel() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        assertEquals(activity.getFilesDir().getAbsolutePath(), ShadowJNICaller.environment.get("MC_PATH"));
        assertEquals(activity.getApplicationInfo().nativeLibraryDir + "/", ShadowJNICaller.environment.get("MC_INSTALL"));
        assertTrue(ShadowJNICaller.environment.containsKey("MC_ANDROID_DEVICE_MAC_ADDRESS"));
        assertEquals(35, ShadowJNICaller.sdkVersion);
        // The engine gets the SDK level and a reference to the activity, and the home panel loads
        // at the engine's local web address.
        assertSame(activity, ShadowJNICaller.mainRef);
        assertEquals("http://localhost:52199/", url(activity));
        assertTrue(Start.texts(activity).contains("John Coltrane - Blue Train"));
    }

    @Test
    public void refusedStoragePermissionIsExplained() throws Exception {
        Start.host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 225 is the storage request code; answering it with -1, PERMISSION_DENIED, must bring up
        // the explaining dialog.
        assertEquals(225, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(225, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals("This app will not work properly if storage permission is not accepted.", dialogText());
    }

    @Test
    public void toolbarOpensPanelsDrawerAndPlayingNow() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.Nav_Search);
        idle();
        assertEquals("http://localhost:52199/Panel/#/search", url(activity));
        // Back from a panel returns to the home URL, and the home button leaves it there.
        activity.onBackPressed();
        idle();
        assertEquals("http://localhost:52199/", url(activity));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals("http://localhost:52199/", url(activity));

        DrawerLayout drawer = activity.findViewById(R.id.Drawer_Layout);
        // The drawer opens from the end side and slides over several frames, so frames draws
        // enough of them for it to settle before isDrawerOpen is checked; back then closes it.
        shadowOf(activity).clickMenuItem(R.id.Nav_Menu);
        frames(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.END));

        shadowOf(activity).clickMenuItem(R.id.Nav_PlayingNow);
        idle();
        assertEquals(R.id.nav_playingnow_fragment, destination(activity));

        // With mainRef cleared and file 201 put in Playing Now, pressing Playing Now starts the
        // video player with the file's m01p URL as strPath instead of showing the fragment.
        ShadowJNICaller.mainRef = null;
        JNICaller.MCPlayFiles(new int[]{201});
        shadowOf(activity).clickMenuItem(R.id.Nav_PlayingNow);
        Intent video = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("m01p://localhost:52200/MCWS/v1/File/GetFile?File=201", video.getStringExtra("strPath"));
    }

    @Test
    public void drawerToolsReachTheEngine() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        // Each check reads the next started intent, so Import Folder, which opens the system
        // folder browser, must come before Load Library.
        drawer(activity, R.id.Tools_ImportFolder);
        assertEquals(TvSystemBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawer(activity, R.id.Tools_LoadLibrary);
        assertEquals(LoadLibraryActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawer(activity, R.id.Settings_PanelSettings);
        assertEquals("http://localhost:52199/Panel/#/settings", url(activity));
        drawer(activity, R.id.Help_AboutDialog);
        assertEquals("Harbor Player for Android 28.0.96 64-bit", dialogText());

        // Clear Library asks first: the negative button leaves all three files of view 111, and
        // only confirming empties it.
        drawer(activity, R.id.Tools_ClearLibrary);
        assertEquals(activity.getString(R.string.confirm_message_clearlibrary), dialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, JNICaller.MCGetViewFiles(111).length);
        drawer(activity, R.id.Tools_ClearLibrary);
        confirm();
        assertEquals(0, JNICaller.MCGetViewFiles(111).length);

        // Auto import scans the folder given to MCConfigureImportFolder; the imported file is
        // reached through the fourth root child view, whose id is in column 1, and its title is
        // the file name without the extension.
        File music = folder.newFolder("Music");
        JNICaller.MCConfigureImportFolder(music.getPath());
        new File(music, "Night Train.mp3").createNewFile();
        drawer(activity, R.id.Tools_RunAutoImport);
        String[] imported = JNICaller.MCGetFileInfo(JNICaller.MCGetViewFiles(Integer.parseInt(JNICaller.MCGetViewChildren(-1)[3][1]))[0]);
        assertEquals("Night Train", imported[0]);

        // Exit stops the media center service, tells the engine to stop and finishes the activity.
        drawer(activity, R.id.App_Exit);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MediaCenterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowJNICaller.stopped);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInHandsTheServerTokenToTheEngine() throws Exception {
        Start.launch(MainActivity.class);
        // Sign-in finishes on another thread, so settle is given 5000 ms for a token to appear;
        // the server must have logged a POST to Authenticate with Basic credentials.
        assertTrue(Start.settle(() -> !JNICaller.MCGetToken().isEmpty(), 5000));
        assertEquals(LibraryServer.mcwsToken, JNICaller.MCGetToken());
        String basic = Base64.getEncoder().encodeToString("admin:secret".getBytes());
        assertTrue(LibraryServer.log.contains("POST /MCWS/v1/Authenticate auth=Basic " + basic));
        // resolveUrl turns the engine's m01p cover URL into an http URL with the token added as a
        // Token parameter.
        assertEquals("http://localhost:52200/MCWS/v1/File/GetImage?File=101&Token=" + LibraryServer.mcwsToken,
                FileUtils.resolveUrl(JNICaller.MCGetCurrentPlayingFileInfo()[12]));
    }

    @Test
    public void wrongServerCredentialsLeaveNoToken() throws Exception {
        // With a wrong password in the catalog, the test waits for the Authenticate request and
        // then 300 ms more, so a late reply has time to land, before requiring an empty token.
        ShadowJNICaller.catalog().getJSONObject("server").put("password", "wrong");
        Start.launch(MainActivity.class);
        assertTrue(Start.settle(() -> LibraryServer.log.stream().anyMatch(l -> l.startsWith("POST /MCWS/v1/Authenticate")), 5000));
        Start.settle(() -> false, 300);
        assertEquals("", JNICaller.MCGetToken());
    }

    public static class AudioProvider extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DATA});
            if (uri.getLastPathSegment().equals("1")) cursor.addRow(new Object[]{path});
            return cursor;
        }
        /**
         * Every URI reports audio/mpeg; insert, delete and update change nothing and return null
         * or 0.
         */
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void intentsOpenSettingsAndPlayAudio() throws Exception {
        Start.host();
        // LOAD_SETTINGS_PAGE opens the activity straight on the settings panel.
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("LOAD_SETTINGS_PAGE");
        assertEquals("http://localhost:52199/Panel/#/settings", url(Robolectric.buildActivity(MainActivity.class, settings).setup().get()));

        File song = folder.newFile("Alabama.mp3");
        AudioProvider.path = song.getAbsolutePath();
        Robolectric.setupContentProvider(AudioProvider.class, "media.test");
        // The activity resolves the content URI through the provider to a file path and hands that
        // to the engine, which starts playing it.
        Intent play = new Intent("android.intent.action.PLAY_AUDIO", Uri.parse("content://media.test/audio/1"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, play).setup();
        assertEquals(song.getAbsolutePath(), JNICaller.MCGetCurrentPlayingFileInfo()[8]);
        assertTrue(JNICaller.MCGetIsPlaying(false));
        // A URI with no row plays nothing new.
        Robolectric.buildActivity(MainActivity.class, new Intent(play).setData(Uri.parse("content://media.test/audio/2"))).setup();
        assertEquals(song.getAbsolutePath(), JNICaller.MCGetCurrentPlayingFileInfo()[8]);
    }

    /**
     * Taps a row and confirms; the loading screen must be VISIBLE (0) at once, and 100 ms of
     * looper time lets the load begin.
     */
    static LoadLibraryActivity pick(int row) {
        LoadLibraryActivity activity = Robolectric.buildActivity(LoadLibraryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        confirm();
        assertEquals(0, activity.findViewById(R.id.loading_screen).getVisibility());
        idleFor(100);
        return activity;
    }

    @Test
    public void loadLibraryAsksForCredentialsAndLoads() throws Exception {
        LoadLibraryActivity activity = Robolectric.buildActivity(LoadLibraryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        // Row 0 shows the loaded icon (VISIBLE, 0) and row 1 hides it (INVISIBLE, 4), matching
        // which library is loaded.
        assertEquals(0, list.getChildAt(0).findViewById(R.id.loaded_icon).getVisibility());
        assertEquals(4, list.getChildAt(1).findViewById(R.id.loaded_icon).getVisibility());

        // Row 1 needs credentials: a user name alone is refused and the same prompt returns; with
        // a password too the load succeeds and library 1 is marked loaded.
        activity = pick(1);
        assertEquals("Office Server requires authentication", dialogText());
        ((android.widget.EditText) dialog().findViewById(R.id.username)).setText("office");
        confirm();
        idleFor(100);
        assertEquals("Office Server requires authentication", dialogText());
        ((android.widget.EditText) dialog().findViewById(R.id.username)).setText("office");
        ((android.widget.EditText) dialog().findViewById(R.id.password)).setText("secret");
        confirm();
        idleFor(100);
        assertEquals("Library loaded successfully.", dialogText());
        // Column 1 of a library row is its loaded flag as text.
        assertEquals("true", JNICaller.MCGetLibraryList()[1][1]);
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unavailableLibraryFailsWithAToast() throws Exception {
        // Row 2 fails: within 500 ms the failure toast shows, the loading screen is GONE (8) and
        // library 0 stays loaded.
        LoadLibraryActivity activity = pick(2);
        idleFor(500);
        assertEquals("Failed to load library", ShadowToast.getTextOfLatestToast());
        assertEquals(8, activity.findViewById(R.id.loading_screen).getVisibility());
        assertEquals("true", JNICaller.MCGetLibraryList()[0][1]);

        // After an authentication prompt, a failed load still hides the loading screen.
        ListView list = activity.findViewById(R.id.list_view);
        // The prompt for row 1 is dismissed unanswered before row 2 is tried, so the failed load
        // follows an authentication prompt.
        shadowOf(list).performItemClick(1);
        confirm();
        idleFor(100);
        dialog().dismiss();
        shadowOf(list).performItemClick(2);
        confirm();
        idleFor(600);
        assertEquals(8, activity.findViewById(R.id.loading_screen).getVisibility());
    }
}
