package com.amazon.mp3.view;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.amazon.mp3.R;

/**
 * Use this class to easily create a progress notification using a visually
 * customized layout
 */
public class ProgressNotification extends BaseNotification {

    /**
     * Constructor, create a progress notification that launches <code>intentToLaunch</code>
     *
     * @param context {@link Context} to load resources from
     * @param iconId  icon resource id
     * @param titleResId  string resource id for notification bar title
     * @param messageResId  string resource id for notification message in view
     * @param progress  amount of progress
     * @param intentToLaunch  {@link Intent} to launch when the notification is clicked
     */
    public ProgressNotification(Context context, int iconId, int titleResId,
            int messageResId, int progress, Intent intentToLaunch) {
        // getString() throws Resources.NotFoundException for an unknown resource id.
        this(context, iconId, context.getString(titleResId),
                context.getString(messageResId), progress, intentToLaunch);
    }

    /**
     * Constructor, create a progress notification that launches <code>intentToLaunch</code>
     *
     * @param context {@link Context} to load resources from
     * @param iconId  icon resource id
     * @param title  {@link String} for notification bar title
     * @param message  {@link String} message in view
     * @param progress  amount of progress
     * @param intentToLaunch  {@link Intent} to launch when the notification is clicked
     */
    public ProgressNotification(Context context, int iconId, String title,
            String message, int progress, Intent intentToLaunch) {
        super(context);

        // If null intent was sent
        if (intentToLaunch == null) {
            // Create an empty pending intent that is set to do nothing
            this.contentIntent = PendingIntent.getActivity(context, 0, new Intent("Null"), 0);
        } else {
            // Use the given intent
            Intent classIntent = intentToLaunch;

            // Request code 0 with FLAG_UPDATE_CURRENT means an equal pending intent is reused,
            // with its extras replaced by the latest ones.
            this.contentIntent = PendingIntent.getActivity(context, 0, classIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Create a new view to add to the notification view/
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.common_progress_notification_bar_item);
        // The same icon id is also stored in this.icon below.
        view.setImageViewResource(R.id.notification_bar_icon, iconId);

        // We will have a default title when we created the layout
        if (title != null) {
            // A null title keeps the layout's default text and color; the color is set only when
            // the text is replaced.
            view.setTextViewText(R.id.notification_bar_title, title);
            view.setTextColor(R.id.notification_bar_title,
                    BaseNotification.getPrimaryTextColor(mContext));
        }

        // We will have a default message when we created the layout
        if (message != null) {
            // Same rule as the title: a null message keeps the layout's default text and color.
            view.setTextViewText(R.id.notification_progress_text, message);
            view.setTextColor(R.id.notification_progress_text,
                    BaseNotification.getSecondaryTextColor(mContext));
        }

        // make sure the progress is within range
        progress = Math.min(100, Math.max(0, progress));
        // Max is 100, so progress is a percentage. Example: 150 becomes 100 and -5 becomes 0.
        // Indeterminate is false, so the bar shows this value.
        view.setProgressBar(R.id.notification_progress_bar, 100, progress, false);

        this.contentView = view;
        this.icon = iconId;

    }
}
