/*
 * Broadcast receiver that starts the download service with a matching action after a short delay
 * when network connectivity returns or storage media is mounted. enableReceiver switches the
 * receiver component on or off through the package manager. It makes the change on a new thread,
 * and only when the current state differs from the requested one. Switching the receiver on also
 * starts the service with the queue-pending action.
 */
package com.amazon.mp3.service.download;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.util.Log;

public class RetryDownloadsReceiver extends BroadcastReceiver
{
  private static final String sTAG = "RetryDownloadsReceiver";

  public static void enableReceiver(final Context context, final boolean enable)
  {
    final PackageManager packageManager = context.getPackageManager();
    final ComponentName componentName = new ComponentName(context, RetryDownloadsReceiver.class);

    final int componentEnabledSetting = packageManager.getComponentEnabledSetting(componentName);
    // The code treats the default state as enabled, so a component that was never changed counts
    // as on.
    final boolean currentEnabledState = componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            || componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;

    Log.debug(sTAG, "enableReceiver - currentEnabledState: " + currentEnabledState + "; enable: " + enable);

    // When the states already match, no thread is started and the service is not started.
    if (currentEnabledState != enable)
    {
      new Thread() {
        @Override
        public void run()
        {
          // DONT_KILL_APP keeps the running process alive across the change.
          packageManager.setComponentEnabledSetting(componentName, enable ?
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
          Log.debug(sTAG, "Thread -> enableReceiver - RetryDownloadsReceiver enabled: " + enable);

          if (enable)
          {
            // Enabling also starts the service.
            context.startService(DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_QUEUE_PENDING_DOWNLOADS));
          }
        }
      }.start();
    }
  }

  private static final long sSHORT_DELAY_MS = 2000L;
  private static final long sLONG_DELAY_MS = 10000L;

  @Override
  public void onReceive(final Context context, Intent intent)
  {
    // Broadcasts with any other action are ignored.
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
    {
      Bundle extras = intent.getExtras();
      if (extras != null)
      {
        NetworkInfo ni = (NetworkInfo) extras.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
        // Only a connected network leads to a restart; a missing extras bundle, missing network
        // info or a disconnected network does nothing.
        if ((ni != null) && ni.isConnected())
        {
          Log.debug(sTAG, "onReceive - attempting to resume incomplete downloads");

          // Waits sLONG_DELAY_MS (10 s) on the application's default handler before it starts the
          // service.
          AmazonApplication.getDefaultHandler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
              context.startService(DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_NETWORK_CONNECTIVITY_CHANGED));
            }
          }, sLONG_DELAY_MS);
        }
      }
    }
    else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
    {
      // A mount event waits only sSHORT_DELAY_MS (2 s) on the same handler.
      AmazonApplication.getDefaultHandler().postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          context.startService(DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_MEDIA_MOUNTED));
        }
      }, sSHORT_DELAY_MS);
    }
  }
}
