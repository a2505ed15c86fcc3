package enginestub;

import com.quavavex.mediacenter.TvMainFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-in for TvMainFragment's native engine method SetMainRef (see ShadowJNICaller). */
@Implements(TvMainFragment.class)
public class ShadowTvMainFragment {
    @RealObject TvMainFragment self;

    @Implementation
    protected void SetMainRef() {
        ShadowJNICaller.registerMain(self);
    }
}
