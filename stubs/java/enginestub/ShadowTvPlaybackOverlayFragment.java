package enginestub;

import com.quavavex.mediacenter.TvPlaybackOverlayFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-in for TvPlaybackOverlayFragment's native engine method SetPlayerRef (see ShadowJNICaller). */
@Implements(TvPlaybackOverlayFragment.class)
public class ShadowTvPlaybackOverlayFragment {
    @RealObject TvPlaybackOverlayFragment self;

    @Implementation
    protected void SetPlayerRef() {
        ShadowJNICaller.registerPlayer(self);
    }
}
