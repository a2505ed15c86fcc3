package enginestub;

import com.quavavex.mediacenter.TvLoadLibraryActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Stand-in for TvLoadLibraryActivity's native engine method SetLoadLibraryRef (see ShadowJNICaller). */
@Implements(TvLoadLibraryActivity.class)
public class ShadowTvLoadLibraryActivity extends ShadowActivity {
    @RealObject TvLoadLibraryActivity self;

    @Implementation
    protected void SetLoadLibraryRef() {
        ShadowJNICaller.registerLoadLibrary(self);
    }
}
