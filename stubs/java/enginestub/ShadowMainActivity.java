package enginestub;

import com.quavavex.mediacenter.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Stand-in for MainActivity's native engine methods (see ShadowJNICaller). */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    @RealObject MainActivity activity;

    @Implementation
    protected void Initialize(int sdkVersion) {
        ShadowJNICaller.sdkVersion = sdkVersion;
    }

    @Implementation
    protected void SetMainRef() {
        ShadowJNICaller.registerMain(activity);
    }

    @Implementation
    protected void SetEnvironment(String name, String value) {
        ShadowJNICaller.environment.put(name, value);
    }
}
