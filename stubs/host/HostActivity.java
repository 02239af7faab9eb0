/*
 * Stands in for the device's activity manager / host — not app code.
 *
 * Robolectric's ShadowActivity answers getParent() from a field that only a test sets, so the
 * child activities of an ActivityGroup (the app's tab screens) see no parent. On the device
 * getParent() is the group that LocalActivityManager attached the child to. Registered for every
 * test through src/test/resources/robolectric.properties (shadows=...).
 */
package host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Activity whose getParent() is the parent it was attached to, as on the device. */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

    /** The activity group a child activity was attached to, or null. */
    @Implementation
    @Override
    protected Activity getParent() {
        return ReflectionHelpers.getField(realActivity, "mParent");
    }
}
