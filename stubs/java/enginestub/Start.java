package enginestub;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavavex.mediacenter.MainActivity;
import com.quavavex.mediacenter.TvMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the two start commands (not a test; the plain test command does not run
 * it): runs the real launcher activity under Robolectric with the engine stand-in (catalog from
 * -Dcatalog=FILE, default stubs/catalog.json) and the HTTP stand-in, prints the texts on screen
 * and writes a PNG screenshot to target/.
 *   mvn test -Dtest=Start#phone
 *   mvn test -Dtest=Start#tv
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static final String TV = "w1280dp-h720dp-land-television-mdpi";
    static boolean androidContent;

    @Test
    public void phone() throws Exception {
        show(launch(MainActivity.class), "target/phone-start.png");
    }

    @Test
    @Config(qualifiers = TV)
    public void tv() throws Exception {
        show(launch(TvMainActivity.class), "target/tv-start.png");
    }

    /**
     * Prepares what the host provides (the native library folder, the storage permissions, the
     * HTTP stand-in and the Cloudplay setting pointing at it) and starts the activity.
     */
    public static <T extends Activity> T launch(Class<T> type) throws Exception {
        host();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        T activity = Robolectric.buildActivity(type).setup().get();
        settle(() -> false, 1000);
        return activity;
    }

    public static void host() throws Exception {
        if (!androidContent) {
            // As on Android, URL.getContent() gives the body's stream whatever its type.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
            androidContent = true;
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native-libs").getAbsolutePath();
        new File(app.getApplicationInfo().nativeLibraryDir).mkdirs();
        String server = LibraryServer.start();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("cloudplay_url", server).commit();
    }

    /** Runs the main looper until the condition holds or the time is up, letting other threads answer. */
    public static boolean settle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The texts a person sees: text views and web pages of the window, the latest dialog and toast. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        if (ShadowToast.getTextOfLatestToast() != null) texts.add("toast: " + ShadowToast.getTextOfLatestToast());
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof WebView) texts.add("web: " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); ++n) collect(((ViewGroup) view).getChildAt(n), texts);
        }
    }

    static void show(Activity activity, String png) throws Exception {
        for (String text : texts(activity)) System.out.println("screen: " + text);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(png).getAbsolutePath());
    }
}
