/*
 * Tests phone playback against the stubbed engine: the playback bar, the Playing Now screen and
 * its queue, the media session and audio focus, the foreground notification and the video player.
 * Each test works a control, such as a button, a transport call, a service intent or a direct
 * engine call, then checks both the engine's state through JNICaller and what the screen shows,
 * idling the main looper in between so posted updates run. Helpers read the drawable resource
 * behind a button or image, read a text view, open Playing Now, inflate a notification's content
 * view and fetch the video player's Player.
 */
package enginestub;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ui.PlayerView;
import com.quavavex.mediacenter.JNICaller;
import com.quavavex.mediacenter.MainActivity;
import com.quavavex.mediacenter.MediaCenterService;
import com.quavavex.mediacenter.PlaybackBarFragment;
import com.quavavex.mediacenter.PlayingNowPlaylistFragment;
import com.quavavex.mediacenter.R;
import com.quavavex.mediacenter.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.support.PlaybackFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone playback: playback bar, Playing Now, queue, media session, video player, engine-driven playback. */
public class PhonePlaybackTest extends AppTest {

    /**
     * Returns the resource id the button's drawable was created from, so icon state can be
     * compared with R.drawable ids.
     */
    static int icon(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens Playing Now from the toolbar and returns the view of the first PlaybackFragment found,
     * searching child fragments too.
     */
    static View playingNow(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.Nav_PlayingNow);
        idle();
        return fragment(activity.getSupportFragmentManager(), PlaybackFragment.class).getView();
    }

    @Test
    public void playbackBarFollowsTheEngine() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        View bar = fragment(activity.getSupportFragmentManager(), PlaybackBarFragment.class).getView();
        // The bar shows the current title and an artist - album line built from the file's info.
        assertEquals("Blue Train", text(bar, R.id.textView_title));
        assertEquals("John Coltrane - Blue Train", text(bar, R.id.textView_artist_album));
        // Play/pause starts the engine and swaps the icon to pause; next moves the bar on to the
        // second queued track.
        bar.findViewById(R.id.imageButton_playpause).performClick();
        idle();
        assertTrue(JNICaller.MCGetIsPlaying(false));
        assertEquals(R.drawable.control_small_pause, icon(bar.findViewById(R.id.imageButton_playpause)));
        bar.findViewById(R.id.imageButton_next).performClick();
        idle();
        assertEquals("Moment's Notice", text(bar, R.id.textView_title));
        // Tapping the bar itself navigates to Playing Now.
        bar.performClick();
        idle();
        assertEquals(R.id.nav_playingnow_fragment, PhoneAppTest.destination(activity));
    }

    @Test
    public void emptyPlayingNowIsSaid() throws Exception {
        // An empty queue with index -1 leaves nothing current: the home panel and Playing Now both
        // say so, and a seek with nothing to seek must run without throwing.
        ShadowJNICaller.playingNow.clear();
        ShadowJNICaller.index = -1;
        MainActivity activity = Start.launch(MainActivity.class);
        assertTrue(Start.texts(activity).contains("Nothing in Playing Now"));
        assertEquals("Nothing in Playing Now", text(playingNow(activity), R.id.textView_title));
        activity.getMediaController().getTransportControls().seekTo(1000);
        idle();
    }

    @Test
    public void playingNowScreenShowsAndControlsTheTrack() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        View screen = playingNow(activity);
        assertEquals("Blue Train", text(screen, R.id.textView_title));
        assertEquals("John Coltrane - Blue Train", text(screen, R.id.textView_artist));
        // 10:43 is 643 seconds, so the seek bar's maximum is 643000 ms.
        assertEquals("10:43", text(screen, R.id.textView_duration));
        RatingBar rating = screen.findViewById(R.id.ratingBar);
        assertEquals(5f, rating.getRating(), 0f);
        // Calls the listener as a user change (fromUser true); the engine stores the new rating 2
        // as text in column 13.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 2f, true);
        assertEquals("2", JNICaller.MCGetFileInfo(101)[13]);

        screen.findViewById(R.id.imageButton_playpause).performClick();
        idle();
        assertEquals(R.drawable.play_control_pause, icon(screen.findViewById(R.id.imageButton_playpause)));
        // Three seconds of looper time move the progress tick to 00:03.
        idleFor(3000);
        assertEquals("00:03", text(screen, R.id.textView_curTime));

        SeekBar seek = screen.findViewById(R.id.seekBar_progress);
        assertEquals(643000, seek.getMax());
        // A seek is sent only when the touch ends, so onStopTrackingTouch follows setProgress; the
        // engine position becomes 60000 ms.
        seek.setProgress(60000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(60000, JNICaller.MCGetCurrentPlaybackPosition());

        // One tap each gives the plain repeat icon and shuffle on, and a second repeat tap gives
        // repeat-one; 200 ms of looper time lets the icons update.
        screen.findViewById(R.id.imageButton_repeat).performClick();
        screen.findViewById(R.id.imageButton_shuffle).performClick();
        idleFor(200);
        assertEquals(R.drawable.play_repeat, icon(screen.findViewById(R.id.imageButton_repeat)));
        assertEquals(R.drawable.play_shuffle_on, icon(screen.findViewById(R.id.imageButton_shuffle)));
        screen.findViewById(R.id.imageButton_repeat).performClick();
        idleFor(200);
        assertEquals(R.drawable.play_repeat_one, icon(screen.findViewById(R.id.imageButton_repeat)));

        // Next sets index 1; stop leaves the engine not playing and the icon back on play.
        screen.findViewById(R.id.imageButton_next).performClick();
        idle();
        assertEquals(1, JNICaller.MCGetPlayingNowIndex());
        screen.findViewById(R.id.imageButton_prev).performClick();
        idle();
        screen.findViewById(R.id.imageButton_stop).performClick();
        idle();
        assertFalse(JNICaller.MCGetIsPlaying(false));
        assertEquals(R.drawable.play_control_play, icon(screen.findViewById(R.id.imageButton_playpause)));
    }

    @Test
    public void progressStopsTickingAtTheEndOfATrack() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        // Playback starts near the end of file 104; the time stops at 09:22, and even with the
        // engine position reset to 0 a further three seconds change nothing, so the tick has
        // stopped.
        JNICaller.MCPlayFiles(new int[]{104});
        JNICaller.MCMakeMCC(10048, 560000, false, true);
        idle();
        View screen = playingNow(activity);
        idleFor(3000);
        assertEquals("09:22", text(screen, R.id.textView_curTime));
        ShadowJNICaller.position = 0;
        idleFor(3000);
        assertEquals("09:22", text(screen, R.id.textView_curTime));
    }

    @Test
    public void imageCoverOpensTheFullSizeViewer() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        // With mainRef cleared, 301 and 302 are queued; tapping the cover shows the full-size
        // viewer and tapping the viewer hides it (GONE).
        ShadowJNICaller.mainRef = null;
        JNICaller.MCPlayFiles(new int[]{301, 302});
        idle();
        View screen = playingNow(activity);
        screen.findViewById(R.id.imageView_cover).performClick();
        View viewer = screen.findViewById(R.id.playerImageViewer);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        viewer.performClick();
        assertEquals(View.GONE, viewer.getVisibility());
    }

    @Test
    public void playingNowListMarksAndPlaysRows() throws Exception {
        // File 102's cover points at the library server, so binding its row makes the server log a
        // GetImage request for 102, which run waits up to 3000 ms for.
        ShadowJNICaller.files.get(102)[12] = "m01p://localhost:52200/MCWS/v1/File/GetImage?File=102";
        MainActivity activity = Start.launch(MainActivity.class);
        playingNow(activity);
        ((ViewPager2) activity.findViewById(R.id.playingnow_pager)).setCurrentItem(1, false);
        idle();
        PlayingNowPlaylistFragment list = fragment(activity.getSupportFragmentManager(), PlayingNowPlaylistFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.playlist_recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 800);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Moment's Notice", text(rows.getChildAt(1), R.id.textView_title));
        assertTrue(run(() -> LibraryServer.log.toString().contains("GetImage?File=102"), 3000));
        // Only the current row shows the now-playing mark; clicking row 2 plays it, and after a
        // fresh layout the mark has moved from row 0 to row 2.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.imageView_curplaying).getVisibility());
        rows.getChildAt(2).performClick();
        idle();
        assertEquals(2, JNICaller.MCGetPlayingNowIndex());
        rows.layout(0, 0, 400, 800);
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.imageView_curplaying).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.imageView_curplaying).getVisibility());

        // Replacing the queue from the engine updates the list with no user action; once it holds
        // two items the first row is file 104.
        JNICaller.MCPlayFiles(new int[]{104, 102});
        assertTrue(run(() -> rows.getAdapter().getItemCount() == 2, 3000));
        rows.layout(0, 0, 400, 800);
        assertEquals("So What", text(rows.getChildAt(0), R.id.textView_title));
    }

    @Test
    public void mediaSessionFollowsAndDrivesTheEngine() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        MediaController session = activity.getMediaController();
        // Session metadata comes from the current file: its title and a duration of 643000 ms.
        assertEquals("Blue Train", session.getMetadata().getString(android.media.MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(643000, session.getMetadata().getLong(android.media.MediaMetadata.METADATA_KEY_DURATION));
        // Playing through the session also starts the media service with START_FOREGROUND_SERVICE.
        session.getTransportControls().play();
        idle();
        assertEquals(PlaybackState.STATE_PLAYING, session.getPlaybackState().getState());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("START_FOREGROUND_SERVICE", service.getAction());

        session.getTransportControls().skipToNext();
        idle();
        assertEquals("Moment's Notice", session.getMetadata().getString(android.media.MediaMetadata.METADATA_KEY_TITLE));
        session.getTransportControls().seekTo(30000);
        session.getTransportControls().fastForward();
        session.getTransportControls().rewind();
        session.getTransportControls().skipToPrevious();
        idle();
        // The engine must have received a command for each transport call, with the 30000 ms seek
        // passed through unchanged as its parameter.
        assertTrue(ShadowJNICaller.commands.containsAll(java.util.Arrays.asList("10000:0", "10003:0", "10048:30000", "10008:5", "10009:5", "10004:0")));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses without abandoning focus, and regaining focus resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(JNICaller.MCGetIsPlaying(false));
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(JNICaller.MCGetIsPlaying(false));
        // The becoming-noisy broadcast pauses, and a transient loss and gain that follow leave
        // playback paused; a full loss pauses as well.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(JNICaller.MCGetIsPlaying(false));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertFalse(JNICaller.MCGetIsPlaying(false));
        session.getTransportControls().play();
        idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(JNICaller.MCGetIsPlaying(false));

        session.getTransportControls().stop();
        idle();
        // Stop must be the last command the engine received.
        assertEquals("10002:0", ShadowJNICaller.commands.get(ShadowJNICaller.commands.size() - 1));
    }

    @Test
    public void recreatedActivityLetsGoOfItsSession() throws Exception {
        Start.host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MediaController old = controller.get().getMediaController();
        // recreate destroys the activity and builds a new one; the old controller must have no
        // callbacks left and its session must be gone from ShadowLinkedMediaSession, while the new
        // session still reports the current title.
        controller.recreate();
        assertTrue(shadowOf(old).getCallbacks().isEmpty());
        assertFalse(ShadowLinkedMediaSession.sessions.containsKey(old.getSessionToken()));
        assertEquals("Blue Train", controller.get().getMediaController().getMetadata().getString(android.media.MediaMetadata.METADATA_KEY_TITLE));
    }

    /**
     * Inflates the notification's RemoteViews into a new FrameLayout so its texts and images can
     * be read.
     */
    static View notification(android.app.Notification n) {
        return n.contentView.apply(RuntimeEnvironment.getApplication(), new android.widget.FrameLayout(RuntimeEnvironment.getApplication()));
    }

    static int image(View root, int id) {
        // A result of 0 or less means the image was not set from a resource, as the cover check
        // expects.
        return shadowOf(((android.widget.ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationFollowsTheEngineAndSendsItsButtons() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The START_FOREGROUND_SERVICE command makes the service post its notification for the
        // current track, showing play since nothing plays yet.
        org.robolectric.android.controller.ServiceController<MediaCenterService> controller = Robolectric.buildService(
                MediaCenterService.class, new Intent("START_FOREGROUND_SERVICE")).create().startCommand(0, 1);
        MediaCenterService service = controller.get();
        View view = notification(shadowOf(service).getLastForegroundNotification());
        assertEquals("Blue Train", text(view, R.id.notification_trackTitle));
        assertEquals("John Coltrane", text(view, R.id.notification_trackArtist));
        assertEquals("Blue Train", text(view, R.id.notification_trackAlbum));
        assertTrue(image(view, R.id.notification_coverArt) <= 0);
        assertEquals(R.drawable.media_play_dark_24dp, image(view, R.id.notification_playPauseButton));

        // The service is reported as running in the foreground before the button intents are sent.
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, MediaCenterService.class);
        running.foreground = true;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(running));
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Play/pause, next, next, previous leave the engine playing at index 1, and notification
        // 1218 shows the second track with the pause icon.
        for (String action : new String[]{"NOTIFICATION_PLAY_PAUSE", "NOTIFICATION_NEXT", "NOTIFICATION_NEXT", "NOTIFICATION_PREVIOUS"}) {
            controller.withIntent(new Intent(action)).startCommand(0, 2);
            idle();
        }
        assertEquals(1, JNICaller.MCGetPlayingNowIndex());
        view = notification(shadowOf(manager).getNotification(1218));
        assertEquals("Moment's Notice", text(view, R.id.notification_trackTitle));
        assertEquals(R.drawable.media_pause_dark_24dp, image(view, R.id.notification_playPauseButton));
        // Stop pauses, and the notification's button returns to play.
        controller.withIntent(new Intent("NOTIFICATION_STOP")).startCommand(0, 3);
        idle();
        assertFalse(JNICaller.MCGetIsPlaying(false));
        assertEquals(R.drawable.media_play_dark_24dp, image(notification(shadowOf(manager).getNotification(1218)), R.id.notification_playPauseButton));

        // Playback restarts so the stop-service intent can be seen to stop it; the service then
        // stops itself, and FLAG_NO_CREATE makes getActivity return null unless a matching
        // settings PendingIntent exists.
        JNICaller.MCMakeMCC(10000, 0, false, true);
        controller.withIntent(new Intent("NOTIFICATION_STOP_MEDIA_SERVICE")).startCommand(0, 4);
        assertFalse(JNICaller.MCGetIsPlaying(false));
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent settings = new Intent(app, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).setAction("LOAD_SETTINGS_PAGE");
        assertNotNull(android.app.PendingIntent.getActivity(app, 0, settings, android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE));
        assertNotNull(activity);
    }

    /**
     * Returns the Player set on the activity's PlayerView.
     */
    static com.google.android.exoplayer2.Player player(VideoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    @Test
    public void videoPlayerPlaysAndTellsTheEngine() throws Exception {
        Start.host();
        // The token must be set before the activity starts, since the m01p path is turned into an
        // http URL with Token=tok added.
        JNICaller.MCSetToken("tok");
        JNICaller.MCPlayFiles(new int[]{201, 202});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("strPath", "m01p://localhost:52200/MCWS/v1/File/GetFile?File=201");
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();
        assertEquals("http://localhost:52200/MCWS/v1/File/GetFile?File=201&Token=tok",
                player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        // The player runs on its own thread, so run waits for it to play, which sends 10001:0 to
        // the engine; it is then given time to reach 1.5 s.
        assertTrue(run(() -> player(activity).isPlaying(), 5000));
        assertTrue(ShadowJNICaller.commands.contains("10001:0"));
        run(() -> player(activity).getCurrentPosition() >= 1500, 5000);

        // Pausing the activity sends 10022:1; after resume the player is ready again at 1.5 s or
        // later, so the place is kept.
        controller.pause();
        assertTrue(ShadowJNICaller.commands.contains("10022:1"));
        controller.resume();
        assertTrue(run(() -> player(activity).getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY, 5000));
        assertTrue(player(activity).getCurrentPosition() >= 1500);

        // When file 201 ends the engine gets 10003:0 and moves to file 202.
        assertTrue(run(() -> ShadowJNICaller.commands.contains("10003:0"), 8000));
        assertEquals(202, JNICaller.MCGetCurrentPlayingFileKey());

        // onPathChanged loads the new path into the same player, again with the token added.
        activity.onPathChanged("m01p://localhost:52200/MCWS/v1/File/GetFile?File=202");
        assertEquals("http://localhost:52200/MCWS/v1/File/GetFile?File=202&Token=tok",
                player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        // After finishPlayback, pausing no longer sends 10022:1, and the activity is finishing.
        ShadowJNICaller.commands.clear();
        activity.finishPlayback();
        controller.pause();
        assertFalse(ShadowJNICaller.commands.contains("10022:1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void engineDrivenPlaybackOpensSwitchesAndClosesTheVideoPlayer() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class);
        // Queuing video files makes MainActivity start the video player by itself.
        JNICaller.MCPlayFiles(new int[]{201, 202, 301});
        idle();
        Intent intent = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        assertSame(controller.get(), VideoPlayerActivity.getInstance());

        // The first 10003 loads file 202 into the same player; the second closes the player and
        // MainActivity shows Playing Now.
        JNICaller.MCMakeMCC(10003, 0, false, false);
        idle();
        assertTrue(player(controller.get()).getCurrentMediaItem().localConfiguration.uri.toString()
                .startsWith("http://localhost:52200/MCWS/v1/File/GetFile?File=202"));
        JNICaller.MCMakeMCC(10003, 0, false, false);
        idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(R.id.nav_playingnow_fragment, PhoneAppTest.destination(activity));

        JNICaller.MCPlayFiles(new int[]{201});
        idle();
        ActivityController<VideoPlayerActivity> again = Robolectric.buildActivity(VideoPlayerActivity.class, nextStarted()).setup();
        // 10002 while a lone video plays also closes the player.
        JNICaller.MCMakeMCC(10002, 0, false, false);
        idle();
        assertTrue(again.get().isFinishing());
        assertNotNull(activity);
    }
}
