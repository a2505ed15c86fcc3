/*
 * Runs a foreground service whose visible part is a custom media notification that mirrors the
 * native player and sends the notification's button taps back to it. A start intent with action
 * START_FOREGROUND_SERVICE creates the channel, the RemoteViews layout and its click intents,
 * fills in the play icon and track details, and promotes the service with startForeground. Each
 * button tap comes back into onStartCommand as a new intent carrying its action string, which
 * becomes a native command or stops the service. The builder, manager and views are static, so
 * refreshNotification reads whatever the last startForegroundNotification stored and does nothing
 * before that has run.
 */
package com.quavavex.mediacenter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.support.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaCenterService extends Service {

    /**
     * Static, so every instance of this class shares one notification; refreshNotification
     * rebuilds from this builder and posts the result again.
     */
    private static NotificationCompat.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    /**
     * Changes to these views only appear once the builder is built and posted again, as
     * refreshNotification does after each update.
     */
    private static RemoteViews notificationViews;

    private void startForegroundNotification() {
        // Stored before createNotificationChannel runs, because that method skips creating the
        // channel while the manager is null.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();

        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass no flags.
        int pendingIntentFlags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK makes a tap on the notification body open MainActivity in a
        // fresh task, clearing any activities already in it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlags);

        notificationViews = new RemoteViews(this.getPackageName(), R.layout.notification_window);
        // The channel id has to match the one registered in createNotificationChannel, which API
        // 26 and later require for posting.
        notificationBuilder = new NotificationCompat.Builder(this, "MC_Channel");

        // The same views serve as both the collapsed and the expanded layout, so both sizes show
        // identical content.
        notificationBuilder.setSmallIcon(R.mipmap.mc_logo)
                .setCustomContentView(notificationViews)
                .setCustomBigContentView(notificationViews)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent);

        // The views are filled before the first build, so the first posted notification already
        // shows the current button icon and track.
        setupButtons(notificationViews);
        this.updatePlayPauseButton(notificationViews);
        this.updateTrackInfo(notificationViews);

        // 1218 is the notification id; refreshNotification posts under the same id, which replaces
        // this notification instead of adding a second one.
        startForeground(1218, notificationBuilder.build());
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26 (O); earlier versions post without one. IMPORTANCE_LOW
        // with a null sound keeps each refresh silent, and re-creating an existing channel id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MC_Channel",
                    "Media_Channel",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setDescription("Channel for media notification");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /*
     * Sends a command to the native player; stops the service if the native library isn't available.
     */
    private void sendCommand(int command, int flag, boolean blocking) {
        // The blocking argument is passed through as the fourth parameter; every call from
        // onStartCommand passes false, so taps are sent without blocking.
        try {
            JNICaller.MCMakeMCC(command, flag, false, blocking);
        } catch (UnsatisfiedLinkError e) {
            stopForeground(true);
            stopSelf();
        }
    }

    // Sets up buttons for the notification
    private void setupButtons(RemoteViews rv) {

        int pendingIntentFlags = 0;
        // FLAG_UPDATE_CURRENT makes each rebuild update a matching existing PendingIntent instead
        // of keeping the old one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Every button uses request code 0, yet each gets its own PendingIntent because
        // PendingIntent matching compares the intent's action; two buttons given the same action
        // would share one.
        Intent intent = new Intent(this, MediaCenterService.class).setAction("NOTIFICATION_PREVIOUS");
        // getService delivers the tap to this service's onStartCommand as a start intent, not to
        // an activity.
        PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, intent, pendingIntentFlags);
        rv.setOnClickPendingIntent(R.id.notification_previousButton, pendingIntent);

        Intent playIntent = new Intent(this, MediaCenterService.class).setAction("NOTIFICATION_PLAY_PAUSE");
        PendingIntent playPendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, playIntent, pendingIntentFlags);
        rv.setOnClickPendingIntent(R.id.notification_playPauseButton, playPendingIntent);

        Intent stopIntent = new Intent(this, MediaCenterService.class).setAction("NOTIFICATION_STOP");
        PendingIntent stopPendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, stopIntent, pendingIntentFlags);
        rv.setOnClickPendingIntent(R.id.notification_stopButton, stopPendingIntent);

        Intent nextIntent = new Intent(this, MediaCenterService.class).setAction("NOTIFICATION_NEXT");
        PendingIntent nextPendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, nextIntent, pendingIntentFlags);
        rv.setOnClickPendingIntent(R.id.notification_nextButton, nextPendingIntent);

        // This action tells the native side to stop and then ends the service, unlike
        // NOTIFICATION_STOP, which only sends a command.
        Intent closeServiceIntent = new Intent(this, MediaCenterService.class).setAction("NOTIFICATION_STOP_MEDIA_SERVICE");
        PendingIntent closeServicePendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, closeServiceIntent, pendingIntentFlags);
        rv.setOnClickPendingIntent(R.id.notification_closeButton, closeServicePendingIntent);

        int settingsPendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsPendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        // This intent differs from the body's content intent only by its action string, which also
        // keeps the two PendingIntents apart even though both use request code 0.
        Intent settingsIntent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .setAction("LOAD_SETTINGS_PAGE");
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, settingsIntent, settingsPendingIntentFlags);
        rv.setOnClickPendingIntent(R.id.notification_settingsButton, settingsPendingIntent);

    }

    // Updates notification's track information
    private void updateTrackInfo(RemoteViews rv) {
        // Stays null when the native call cannot be linked, which leads into the nothing-playing
        // branch below.
        String[] fileInfo = null;

        try {
            fileInfo = JNICaller.MCGetCurrentPlayingFileInfo();
        } catch (UnsatisfiedLinkError e) {
        }

        // Indexes 0, 1 and 2 fill title, artist and album; index 12 is resolved and loaded as the
        // cover image.
        if (fileInfo != null) {
            rv.setTextViewText(R.id.notification_trackTitle, fileInfo[0]);
            rv.setTextViewText(R.id.notification_trackArtist, fileInfo[1]);
            rv.setTextViewText(R.id.notification_trackAlbum, fileInfo[2]);

            // Set cover art
            String coverArt = FileUtils.resolveUrl(fileInfo[12]);
            // A resolved value that passes URLUtil.isValidUrl is downloaded over a connection;
            // anything else is treated as a local file path.
            if (URLUtil.isValidUrl(coverArt)) {
                try {
                    URL imgUrl = new URL(coverArt);
                    HttpURLConnection urlConnection = (HttpURLConnection) imgUrl.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    Bitmap myBitmap;
                    // try-with-resources closes the stream even if decoding throws.
                    try (InputStream in = urlConnection.getInputStream()) {
                        myBitmap = BitmapFactory.decodeStream(in);
                    }
                    rv.setImageViewBitmap(R.id.notification_coverArt, myBitmap);
                    // Returning here skips the default icon at the end; an IOException from the
                    // download falls through to it.
                    return;
                } catch (IOException ignored) {
                }

            } else {
                File file = new File(coverArt);
                // A path that does not exist falls through to the default note icon below.
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    rv.setImageViewBitmap(R.id.notification_coverArt, bitmap);
                    return;
                }
            }
        } else {
            // nothing is playing
            rv.setTextViewText(R.id.notification_trackTitle, "");
            rv.setTextViewText(R.id.notification_trackArtist, "Nothing Playing");
            rv.setTextViewText(R.id.notification_trackAlbum, "");
        }

        // Reached when nothing is playing, when the download throws, or when the local file is
        // missing.
        rv.setImageViewResource(R.id.notification_coverArt, R.drawable.media_music_note_dark_24dp);
    }

    // Updates the State of the Play/Pause button
    private void updatePlayPauseButton(RemoteViews rv) {
        // The play icon is the default, kept both when the player is not playing and when the
        // native call cannot be linked.
        int playPauseButtonSrc = R.drawable.media_play_dark_24dp;

        try {
            if (JNICaller.MCGetIsPlaying(false)) {
                playPauseButtonSrc = R.drawable.media_pause_dark_24dp;
            }

        } catch (UnsatisfiedLinkError e) {
            Log.e("JNI link error", Log.getStackTraceString(e));
        }

        rv.setImageViewResource(R.id.notification_playPauseButton, playPauseButtonSrc);

    }

    /**
     * Called before the service stops itself; if it cannot be linked the error is only logged and
     * the stop continues.
     */
    public native void PostMCCStopFromServiceStop();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is driven only by start intents.
        return null;
    }

    // Refreshes the notification's contents for the given update action
    public void refreshNotification(final String action) {
        // Until startForegroundNotification has filled the static views there is nothing to
        // update, so earlier calls are ignored.
        if (notificationViews == null) {
            return;
        }
        // Metadata updates refresh both the icon and the track fields; playback-state updates
        // refresh only the icon. Any other action string returns without posting.
        switch (action) {
            case "UPDATE_NOTIFICATION_METADATA":
                updatePlayPauseButton(notificationViews);
                updateTrackInfo(notificationViews);
                break;

            case "UPDATE_NOTIFICATION_PLAYBACK_STATE":
                updatePlayPauseButton(notificationViews);
                break;

            default:
                return;
        }
        // Posting under 1218 replaces the notification that startForegroundNotification put in the
        // foreground.
        notificationManager.notify(1218, notificationBuilder.build());
    }

    // Handles the service start and the notification's button actions
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a sticky service with a null intent; that case is skipped and the
        // service keeps running.
        if (intent != null) {
            final String action = intent.getAction();

            switch (action) {
                case "START_FOREGROUND_SERVICE":
                    startForegroundNotification();
                    break;

                case "NOTIFICATION_PLAY_PAUSE":
                    sendCommand(10000, 0, false);
                    break;

                case "NOTIFICATION_STOP":
                    sendCommand(10002, 0, false);
                    break;

                case "NOTIFICATION_STOP_MEDIA_SERVICE":
                    // The native stop is tried first; a link failure is logged and the service
                    // still removes its notification and stops.
                    try {
                        PostMCCStopFromServiceStop();
                    } catch (UnsatisfiedLinkError e) {
                        Log.e("JNI link error", Log.getStackTraceString(e));
                    }

                    stopForeground(true);
                    stopSelf();
                    break;

                case "NOTIFICATION_PREVIOUS":
                    sendCommand(10004, 0, false);
                    break;

                case "NOTIFICATION_NEXT":
                    sendCommand(10003, 0, false);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering the
        // null intent handled above.
        return Service.START_STICKY;
    }
}
