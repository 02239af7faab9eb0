/*
 * Stands in for the device's content service — not app code.
 *
 * On the device a change notified for a uri reaches the observers of that uri, of its ancestors
 * that watch descendants, and of every uri below it (ContentService walks the whole subtree).
 * Robolectric's resolver leaves out the last group; this shadow delivers to it as well.
 * Registered for every test through src/test/resources/robolectric.properties (shadows=...).
 */
package host;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/** ContentResolver whose notifyChange also reaches the observers of uris below the one changed. */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        List<Object> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class,
                "contentObservers");
        String below = uri.getPath() + "/";
        for (Object entry : entries) {
            Uri watched = ReflectionHelpers.getField(entry, "uri");
            ContentObserver watcher = ReflectionHelpers.getField(entry, "observer");
            if (watcher != observer && uri.getAuthority().equals(watched.getAuthority())
                    && watched.getPath() != null && watched.getPath().startsWith(below)) {
                watcher.dispatchChange(false, uri);
            }
        }
    }
}
