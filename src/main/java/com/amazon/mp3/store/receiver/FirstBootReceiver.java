/*
 * Whatever broadcast arrives, starts LocaleService with the check-locale action and passes the
 * received intent along as an extra.
 */
package com.amazon.mp3.store.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.mp3.service.LocaleService;

public class FirstBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent("com.amazon.mp3.service.locale.ACTION_CHECK_LOCALE");
        // Setting the class makes the intent explicit, so it is delivered only to LocaleService.
        serviceIntent.setClass(context, LocaleService.class);
        serviceIntent.putExtra(
                "com.amazon.mp3.EXTRA_CALLING_INTENT", 
                intent);

        context.startService(serviceIntent);
    }
}
