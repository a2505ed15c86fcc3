/*
 * Base for the app's Robolectric tests: before each test it resets static state by reflection,
 * reloads the stubbed engine and clears the library server's log, so nothing from one test reaches
 * the next. The helpers drive the paused main looper, draw frames, find fragments, read and press
 * the latest alert dialog, and fetch the next started activity.
 */
package enginestub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quavavex.mediacenter.MainActivity;
import com.quavavex.mediacenter.MediaCenterService;
import com.quavavex.mediacenter.TvMainActivity;
import com.quavavex.mediacenter.VideoPlayerActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.support.TvMediaController;

import static org.robolectric.Shadows.shadowOf;

/** What the app tests share: a fresh app and engine per test, and a few ways to act as a person. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static fields outlive an activity, so each is set back to its starting value; without this a
     * later test would see firstLaunch already cleared or an old video player instance.
     */
    @Before
    public void freshApp() throws Exception {
        set(MainActivity.class, "firstLaunch", true);
        set(TvMainActivity.class, "firstLaunch", true);
        set(VideoPlayerActivity.class, "instance", null);
        set(VideoPlayerActivity.class, "resumed", false);
        set(VideoPlayerActivity.class, "lastPath", null);
        set(VideoPlayerActivity.class, "savedPosition", 0L);
        set(TvMediaController.class, "lastPath", null);
        set(MediaCenterService.class, "notificationViews", null);
        ShadowJNICaller.load();
        LibraryServer.log.clear();
    }

    /**
     * Passing null as the target works only for static fields; private fields are reached through
     * setAccessible, and a misspelled name throws NoSuchFieldException and fails the setup.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock, so delayed posts
     * still wait.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward and runs each task that falls due, which drives timers such
     * as the progress tick.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws frames of the window, which moves animations that step on each draw (a drawer). */
    static void frames(android.app.Activity activity) {
        // 60 frames 16 ms apart give about one second of animation, drawn into a 400 by 800
        // bitmap.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int n = 0; n < 60; ++n) {
            activity.getWindow().getDecorView().draw(canvas);
            idleFor(16);
        }
    }

    /** The first fragment of the type among the fragments and their children. */
    static <T> T fragment(androidx.fragment.app.FragmentManager manager, Class<T> type) {
        // Depth first: a fragment is tested before its children, the first match wins, and null
        // means no match.
        for (androidx.fragment.app.Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T child = fragment(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    /** Lets the clock and the main looper run while other threads (a player, the network) work. */
    static boolean run(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        // Each round moves the looper clock 10 ms and sleeps 5 ms of real time so other threads
        // can progress; millis counts looper time, so 3000 allows at most 300 rounds.
        for (long n = 0; n < millis && !done.getAsBoolean(); n += 10) {
            idleFor(10);
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogText() {
        AlertDialog dialog = dialog();
        // Dialogs built on a custom layout have no message and show their text in alert_message
        // instead.
        CharSequence message = shadowOf(dialog).getMessage();
        if (message != null && message.length() > 0) return message.toString();
        TextView alert = dialog.findViewById(com.quavavex.mediacenter.R.id.alert_message);
        return alert.getText().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
