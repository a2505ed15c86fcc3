package enginestub;

import com.quavavex.mediacenter.PlaybackController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-in for PlaybackController's native engine method SetPlayerRef (see ShadowJNICaller). */
@Implements(PlaybackController.class)
public class ShadowPlaybackController {
    @RealObject PlaybackController self;

    @Implementation
    protected void SetPlayerRef() {
        ShadowJNICaller.registerPlayer(self);
    }
}
