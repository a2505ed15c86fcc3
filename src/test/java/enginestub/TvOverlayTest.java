/*
 * Opens the TV playback overlay against ShadowJNICaller's playing-now list and checks each media
 * type. Audio shows track details and a rating bar, images show artwork, and video plays in an
 * ExoPlayer PlayerView. Control buttons are pressed by calling the controls row presenter's action
 * listener, with the fragment's private actions reached by reflection. Results are read back from
 * the engine through JNICaller, from the commands the shadow recorded, and from the player's own
 * state. processNativeCommand is called directly to feed the fragment engine messages.
 */
package enginestub;

import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.quavavex.mediacenter.JNICaller;
import com.quavavex.mediacenter.R;
import com.quavavex.mediacenter.TvPlaybackOverlayActivity;
import com.quavavex.mediacenter.TvPlaybackOverlayFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** TV playback overlay over the engine (audio, images) and ExoPlayer (video). */
@Config(qualifiers = Start.TV)
public class TvOverlayTest extends AppTest {

    /**
     * Both fields are replaced on every open(), so after a reopen, click and processNativeCommand
     * act on the new fragment.
     */
    ActivityController<TvPlaybackOverlayActivity> controller;
    TvPlaybackOverlayFragment overlay;

    /**
     * Builds the activity through create, start and resume, then idles so work the fragment posted
     * during setup has run before any assertion.
     */
    TvPlaybackOverlayActivity open() throws Exception {
        Start.host();
        controller = Robolectric.buildActivity(TvPlaybackOverlayActivity.class).setup();
        overlay = fragment(controller.get().getSupportFragmentManager(), TvPlaybackOverlayFragment.class);
        idle();
        return controller.get();
    }

    PlaybackControlsRow.MultiAction action(String name) {
        return ReflectionHelpers.getField(overlay, name);
    }

    /**
     * Looks up the presenter that draws the controls row and passes it the named action, as a
     * button press would. It then idles so the resulting engine calls and UI updates finish.
     */
    void click(String name) {
        PlaybackControlsRow row = ReflectionHelpers.getField(overlay, "controlsRow");
        PlaybackControlsRowPresenter presenter = (PlaybackControlsRowPresenter) overlay.getAdapter().getPresenter(row);
        presenter.getOnActionClickedListener().onActionClicked((Action) ReflectionHelpers.getField(overlay, name));
        idle();
    }

    long position() {
        return ((PlaybackControlsRow) ReflectionHelpers.getField(overlay, "controlsRow")).getCurrentPosition();
    }

    static Player player(TvPlaybackOverlayActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void audioShowsTheTrackAndTheControlsDriveTheEngine() throws Exception {
        TvPlaybackOverlayActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playerView).getVisibility());
        assertEquals("John Coltrane", ((TextView) activity.findViewById(R.id.audioArtistsTextView)).getText().toString());
        assertEquals("Jazz", ((TextView) activity.findViewById(R.id.audioGenreTextView)).getText().toString());
        RatingBar rating = activity.findViewById(R.id.audioRatingBar);
        assertEquals(5f, rating.getRating(), 0f);
        rating.setRating(3f);
        rating.performClick();
        // Rating 3 set on the bar is written to field 13 of the current file, 101.
        assertEquals("3", JNICaller.MCGetFileInfo(101)[13]);

        click("playPauseAction");
        assertTrue(JNICaller.MCGetIsPlaying(false));
        // Index 1 of the play/pause action is the state shown while playing.
        assertEquals(1, action("playPauseAction").getIndex());
        long before = position();
        idleFor(2000);
        // During playback the row's position advances by at least the 2000 ms idled.
        assertTrue(position() >= before + 2000);
        click("skipNextAction");
        assertEquals("Moment's Notice", ((TextView) activity.findViewById(R.id.audioTitleTextView)).getText().toString());
        assertNotNull(activity.getMediaController().getMetadata().getBitmap(android.media.MediaMetadata.METADATA_KEY_ART));
        click("fastForwardAction");
        click("rewindAction");
        click("skipPreviousAction");
        assertEquals(0, JNICaller.MCGetPlayingNowIndex());
        // The transport buttons reach the engine as these recorded command strings.
        assertTrue(ShadowJNICaller.commands.containsAll(java.util.Arrays.asList("10008:0", "10009:0", "10004:0")));
        click("repeatAction");
        click("shuffleAction");
        idleFor(200);
        // Repeat and shuffle states only show after 200 ms of idling.
        assertEquals(1, action("repeatAction").getIndex());
        assertEquals(1, action("shuffleAction").getIndex());
        click("playPauseAction");
        assertFalse(JNICaller.MCGetIsPlaying(false));
        assertEquals(0, action("playPauseAction").getIndex());

        JNICaller.MCMakeMCC(10000, 0, false, true);
        controller.pause().stop().destroy();
        // After this engine command, destroying the overlay leaves audio playing.
        assertTrue(JNICaller.MCGetIsPlaying(false));
    }

    @Test
    public void imagesShowTheArtworkAndCloseWithTheOverlay() throws Exception {
        // Queuing image files makes the overlay show the image view only.
        JNICaller.MCPlayFiles(new int[]{301, 302});
        TvPlaybackOverlayActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.audioView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playerView).getVisibility());
        click("skipNextAction");
        assertEquals(302, JNICaller.MCGetCurrentPlayingFileKey());
        // Skipping to file 302 fetches its image from the server asynchronously, so the log is
        // polled.
        assertTrue(Start.settle(() -> LibraryServer.log.stream().anyMatch(l -> l.startsWith("GET /MCWS/v1/File/GetImage?File=302")), 5000));
        controller.pause().stop().destroy();
        // Closing the overlay sends this command last.
        assertEquals("10002:0", ShadowJNICaller.commands.get(ShadowJNICaller.commands.size() - 1));
    }

    @Test
    public void videoPlaysInTheOverlayAndResumesWhereItWasClosed() throws Exception {
        JNICaller.MCSetToken("tok");
        JNICaller.MCPlayFiles(new int[]{202, 201});
        TvPlaybackOverlayActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerView).getVisibility());
        Player player = player(activity);
        // The video URL uses port 52200 and carries the token set above.
        assertEquals("http://localhost:52200/MCWS/v1/File/GetFile?File=202&Token=tok", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(run(player::isPlaying, 5000));
        // The screen is kept on while video plays.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        long at = player.getCurrentPosition();
        // Refreshing neither stops the player nor moves its position back.
        activity.refreshPlayback();
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= at);

        run(() -> player.getCurrentPosition() >= 1000, 5000);
        click("fastForwardAction");
        // Starting from at least 1000 ms, fast forward moves the position to at least 11000 ms and
        // keeps play-when-ready set.
        assertTrue(player.getCurrentPosition() >= 11000);
        assertTrue(player.getPlayWhenReady());
        click("rewindAction");
        click("rewindAction");
        // Two rewinds bring the position back below 1000 ms.
        assertTrue(player.getCurrentPosition() < 1000);

        overlay.processNativeCommand(8, 0);
        run(() -> false, 100);
        // Command 8 stops the player; command 12 then seeks it to exactly its argument.
        assertFalse(player.isPlaying());
        overlay.processNativeCommand(12, 5000);
        assertEquals(5000, player.getCurrentPosition());
        activity.finish();
        controller.pause().stop().destroy();
        assertEquals("10002:0", ShadowJNICaller.commands.get(ShadowJNICaller.commands.size() - 1));

        TvPlaybackOverlayActivity again = open();
        assertTrue(run(() -> player(again).getPlaybackState() == Player.STATE_READY, 5000));
        // The reopened overlay resumes from at least the 5000 ms where the previous one was
        // closed.
        assertTrue(player(again).getCurrentPosition() >= 5000);
        assertTrue(run(() -> player(again).isPlaying(), 1000));
        run(() -> false, 100);
        overlay.processNativeCommand(12, 19500);
        // A seek to 19500 ms leads to this recorded command and to the next queued file, 201,
        // becoming current.
        assertTrue(run(() -> ShadowJNICaller.commands.contains("10003:0"), 5000));
        assertEquals(201, JNICaller.MCGetCurrentPlayingFileKey());
        overlay.processNativeCommand(11, 0);
        // Command 11 releases the presenter's player.
        assertNull(ReflectionHelpers.getField(again.getPresenter(), "player"));
        ShadowJNICaller.playingNow.clear();
        overlay.processNativeCommand(2, 0);
        // With the playing-now list cleared, command 2 leaves the presenter with no media type.
        assertNull(again.getPresenter().getMediaType());
    }
}
