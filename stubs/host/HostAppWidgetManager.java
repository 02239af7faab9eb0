/*
 * Stands in for the device's app widget service — not app code.
 *
 * On the device an update sent with a provider's component name reaches every widget of that
 * provider on the home screen. Robolectric's AppWidgetManager takes updates by widget id only;
 * this shadow hands a provider's update to the ids of its widgets.
 * Registered for every test through src/test/resources/robolectric.properties (shadows=...).
 */
package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** AppWidgetManager whose update by provider updates each widget of the provider. */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
