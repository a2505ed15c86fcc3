package enginestub;

import com.quavavex.mediacenter.MediaCenterService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Stand-in for MediaCenterService's native engine method (see ShadowJNICaller): stops playback. */
@Implements(MediaCenterService.class)
public class ShadowMediaCenterService extends ShadowService {
    @Implementation
    protected void PostMCCStopFromServiceStop() {
        ShadowJNICaller.MCMakeMCC(10002, 0, false, false);
    }
}
