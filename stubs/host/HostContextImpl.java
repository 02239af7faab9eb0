/*
 * Stands in for the device's activity manager / host — not app code.
 *
 * Robolectric's ContextImpl records bindService and connects nothing useful. On the device the
 * activity manager creates the service, calls onBind and hands the binder to the connection;
 * this shadow has {@link Host} do that. Registered for every test through
 * src/test/resources/robolectric.properties (shadows=...).
 */
package host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** ContextImpl whose bindService and unbindService go to {@link Host}. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

    /** Creates (or reuses) the service and later hands onBind's binder to the connection. */
    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return Host.bind(service, conn, flags);
    }

    /** Forgets the connection; nothing is posted to it. */
    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        Host.unbind(conn);
    }
}
