/*
 * Holds the notification, its views and its title; the views come from the completed-notification
 * layout in the service's package.
 */
package com.amazon.mp3.service.download;

import android.app.Notification;
import android.widget.RemoteViews;

import com.amazon.mp3.R;

class NotificationCompletedStatus
{
  Notification mNotification;
  RemoteViews mViews;
  String mTitle;

  NotificationCompletedStatus(DownloadService service)
  {
    mViews = new RemoteViews(service.getPackageName(), R.layout.download_notification_completed);
  }
}
