package enginestub;

import com.quavavex.mediacenter.TvMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stand-in for TvMainActivity's native engine methods (see ShadowJNICaller). */
@Implements(TvMainActivity.class)
public class ShadowTvMainActivity extends ShadowActivity {
    @Implementation
    protected void Initialize(int sdkVersion) {
        ShadowJNICaller.sdkVersion = sdkVersion;
    }

    @Implementation
    protected void SetEnvironment(String name, String value) {
        ShadowJNICaller.environment.put(name, value);
    }
}
