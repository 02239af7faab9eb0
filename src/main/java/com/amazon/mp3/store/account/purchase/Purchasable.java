/*
 * Item that can be bought, giving its ASIN, display fields and album and free flags; it is
 * Parcelable so it can travel between Android components.
 */
package com.amazon.mp3.store.account.purchase;

import android.os.Parcelable;

public interface Purchasable extends Parcelable {

    public abstract String getASIN();

    public abstract String getAlbumTitle();

    public abstract String getArtist();

    public abstract String getImageURL();

    public abstract String getPrice();

    public abstract String getTitle();

    public abstract boolean isAlbumPurchase();

    public abstract boolean isFree();

}
