package enginestub;

import com.quavavex.mediacenter.LoadLibraryActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Stand-in for LoadLibraryActivity's native engine method SetLoadLibraryRef (see ShadowJNICaller). */
@Implements(LoadLibraryActivity.class)
public class ShadowLoadLibraryActivity extends ShadowActivity {
    @RealObject LoadLibraryActivity self;

    @Implementation
    protected void SetLoadLibraryRef() {
        ShadowJNICaller.registerLoadLibrary(self);
    }
}
