/*
 * Shows a full-window background image behind a Leanback screen and debounces requests to change
 * it. The constructor attaches BackgroundManager to the activity window and loads the default
 * drawable. setBackgroundUrl records the latest URL and restarts a 500 ms Timer. When the timer
 * fires, UpdateTask moves to the main thread and calls updateBackground, which loads the URL with
 * Glide and passes each resulting drawable to BackgroundManager.
 */
package app.support;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.BackgroundManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quavavex.mediacenter.R;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundUpdater {

    final Handler handler = new Handler(Looper.getMainLooper());
    Timer timer;
    BackgroundManager backgroundManager;
    /**
     * Serves as both the Glide placeholder and the error image; it is static, so each new instance
     * replaces it.
     */
    private static Drawable defaultBackground;
    private DisplayMetrics metrics;
    private Activity activity;
    /**
     * Latest URL given to setBackgroundUrl; it is read only when the debounce timer fires, so
     * earlier URLs are simply overwritten.
     */
    String pendingUrl;

    public BackgroundUpdater(Activity activ) {
        this.activity = activ;
        defaultBackground = activ.getDrawable(R.drawable.van_gogh_starry_night);
        backgroundManager = BackgroundManager.getInstance(activ);
        backgroundManager.attach(activ.getWindow());
        metrics = new DisplayMetrics();
        activ.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Runs on the Timer's own thread, so it posts to the main-looper handler before touching the
     * background.
     */
    class UpdateTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingUrl != null) {
                        updateBackground(pendingUrl);
                    }
                }
            });
        }
    }

    // Debounces background changes by 500 ms
    private void scheduleUpdate() {
        // Cancelling the old Timer drops its pending task. Example: calls at 0, 200 and 400 ms
        // load only the third URL, at about 900 ms.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new UpdateTask(), 500);
    }

    public void updateBackground(String url) {
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        backgroundManager.clearDrawable();

        Glide.with(activity)
                .load(url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().placeholder(defaultBackground).error(defaultBackground)
                .into(new CustomTarget<Drawable>(){
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        backgroundManager.setDrawable(placeholder);
                    }
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        backgroundManager.setDrawable(errorDrawable);
                    }
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        backgroundManager.setDrawable(resource);
                    }
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });


        // Cancels any debounce Timer, so a direct call also discards a scheduled update that has
        // not fired yet.
        if (timer != null) {
            timer.cancel();
        }
    }

    public void setBackgroundUrl(String url) {

        pendingUrl = url;
        scheduleUpdate();
    }
}
