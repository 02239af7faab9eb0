package com.amazon.mp3.store.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.mp3.service.LocaleService;

/**
 * Hands application starts and configuration changes to the locale-check service, passing the
 * received intent along as an extra.
 */
public class CheckLocaleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(LocaleService.ACTION_CHECK_LOCALE);
        serviceIntent.setClass(context, LocaleService.class);
        serviceIntent.putExtra(LocaleService.EXTRA_CALLING_INTENT, intent);

        context.startService(serviceIntent);
    }
}
