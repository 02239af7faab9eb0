package com.amazon.mp3.view;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.amazon.mp3.R;

/**
 * Use this class to easily create a simple notification using customized
 * <code>RemoteViews</code>
 */
public class SimpleNotification extends BaseNotification {

    /**
     * Constructor, create a simple notification that launches <code>intentToLaunch</code>
     *
     * @param context {@link Context} to load resources from
     * @param iconId  icon resource id
     * @param title  {@link String} for notification bar title
     * @param message  {@link String} message in view
     * @param intentToLaunch  {@link Intent} to launch when the notification is clicked
     */
    public SimpleNotification(Context context, int iconId, String title,
            String message, Intent intentToLaunch) {
        // Same construction as ProgressNotification, using a layout without a progress bar.
        super(context);

        // If null intent was sent
        if (intentToLaunch == null) {
            // Create an empty pending intent that is set to do nothing
            this.contentIntent = PendingIntent.getActivity(context, 0, new Intent("Null"), 0);
        } else {
            // Use the given intent
            Intent classIntent = intentToLaunch;

            // Request code 0 with FLAG_UPDATE_CURRENT reuses an equal pending intent and replaces
            // its extras.
            this.contentIntent = PendingIntent.getActivity(context, 0, classIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Save the icon id to create the notification with
        this.icon = iconId;

        // Create a new view to add to the notification view/
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.common_custom_notification_bar_item);
        view.setImageViewResource(R.id.notification_bar_icon, iconId);

        // We will have a default title when we created the layout
        if (title != null) {
            // A null title keeps the layout's default text and color.
            view.setTextViewText(R.id.notification_bar_title, title);
            view.setTextColor(R.id.notification_bar_title,
                    BaseNotification.getPrimaryTextColor(mContext));
        }

        // We will have a default message when we created the layout
        if (message != null) {
            // A null message keeps the layout default. Its text id differs from the one in the
            // progress layout.
            view.setTextViewText(R.id.notification_bar_text, message);
            view.setTextColor(R.id.notification_bar_text,
                    BaseNotification.getSecondaryTextColor(mContext));
        }

        // No progress value here; only the view, icon and content intent are set.
        this.contentView = view;

    }
}
