/*
 * Holds the notification, its title, a visibility flag that starts false, and views from the
 * ongoing-notification layout.
 */
package com.amazon.mp3.service.download;

import android.app.Notification;
import android.widget.RemoteViews;

import com.amazon.mp3.R;

class NotificationOngoingStatus
{
  Notification mNotification;
  boolean mVisible = false;
  RemoteViews mViews;
  String mTitle;

  NotificationOngoingStatus(DownloadService service)
  {
    mViews = new RemoteViews(service.getPackageName(), R.layout.download_notification_ongoing);
  }
}
