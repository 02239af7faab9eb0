/*
 * Stands in for the device's activity manager / host — not app code.
 *
 * Robolectric's Instrumentation records started intents but not the activity that started
 * them; the device sends a result back to that activity (a child of an ActivityGroup included).
 * This shadow tells {@link Host} the caller. Registered for every test through
 * src/test/resources/robolectric.properties (shadows=...).
 */
package host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/** Instrumentation that notes which activity starts each intent. */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    /** Notes the calling activity, then records the start as Robolectric does. */
    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who,
            IBinder contextThread, IBinder token, Activity target, Intent intent,
            int requestCode, Bundle options) {
        Host.noteCaller(intent, target);
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode,
                options);
    }
}
