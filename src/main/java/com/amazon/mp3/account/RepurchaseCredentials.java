/*
 * Credentials for re-purchasing a downloaded item. They take the device token stored with that
 * item instead of the base class's token and never require store authentication.
 */
package com.amazon.mp3.account;

import android.content.Context;

import com.amazon.mp3.library.download.DownloadLibraryType;

public class RepurchaseCredentials extends AccountCredentials {
    private DownloadLibraryType.DownloadItems mItem;

    public RepurchaseCredentials(Context context, DownloadLibraryType.DownloadItems item) {
        super(context);
        mItem = item;
    }

    @Override
    public String getDeviceToken() {
        return mItem.getPurchaseDeviceToken(); 
    }
    
    @Override
    public boolean storeAuthenticationRequired() {
        return false;
    }
}
