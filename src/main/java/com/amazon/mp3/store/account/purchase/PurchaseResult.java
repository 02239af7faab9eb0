/*
 * Outcome of a purchase: the item, the tracks bought, the device token used, and whether it was a
 * repurchase.
 */
package com.amazon.mp3.store.account.purchase;

import com.amazon.mp3.store.metadata.TrackList;

public interface PurchaseResult {

    public abstract String getDeviceToken();

    public abstract Purchasable getPurchasable();

    public abstract TrackList getTrackList();

    public abstract boolean isRepurchase();

}
