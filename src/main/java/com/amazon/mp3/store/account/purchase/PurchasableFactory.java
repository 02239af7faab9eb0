/*
 * Turns store metadata objects into Purchasable values. getInstance picks a subclass by the
 * object's runtime type, and each subclass only maps its source's fields into the PurchasableBase
 * constructor. PurchasableBase stores those fields, prints them and writes them to a Parcel, and
 * its CREATOR rebuilds one from a Parcel in the same field order. Any other input gives null.
 */
package com.amazon.mp3.store.account.purchase;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.store.metadata.Album;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.metadata.Xspf;

/**
 * Creates a Purchasable item from the given object that is an instance of Track, Album, Xspf or
 * DownloadLibraryType.DownloadItems.
 * 
 */
public class PurchasableFactory {

    /**
     * Generates a Purchasable for the given object.
     * 
     * @param sourceData Object to create the purchasable instance (Track, Album, Xspf or DownloadItems)
     * 
     * @return the appropriate Purchasable type, or null for any other object
     */
    public static Purchasable getInstance(Object sourceData) {
        // Types are tested in the order shown and the first match wins.
        if (sourceData instanceof Track) {
            return new TrackPurchasable((Track) sourceData);
        } else if (sourceData instanceof Album) {
            return new AlbumPurchasable((Album) sourceData);
        } else if (sourceData instanceof Xspf) {
            return new XSPFPurchasable((Xspf) sourceData);
        } else if (sourceData instanceof DownloadLibraryType.DownloadItems) {
            return new PurchasePurchasable((DownloadLibraryType.DownloadItems) sourceData);
        }

        // Also returned for null input, because instanceof is false for null.
        return null;
    }

    private static class AlbumPurchasable extends PurchasableBase {
        public AlbumPurchasable(Album item) {
            // For an album the artist comes from the creator, the album title is null and isAlbum
            // is true.
            super(item.getASIN(), item.getCreator(), item.getTitle(), item.getPrice(),
                    item.isFree(), item.getImageURL(), null /* album title */, true /* isAlbum */);
        }
    }

    private static class PurchasableBase implements Purchasable {
        private String mASIN;
        private String mArtist;
        private boolean mIsAlbum; // set to true if the item is not a track
        private boolean mIsFree;
        private String mTitle;
        private String mAlbumTitle; // may or may not be the same value as in mTitle
        private String mPrice;
        private String mImageUrl;

        /**
         * The parameter order is the order that writeToParcel writes and CREATOR reads, so all
         * three must change together.
         */
        public PurchasableBase(String asin,
                String artist,
                String title,
                String price,
                boolean isFree,
                String imageUrl,
                String albumTitle,
                boolean isAlbum) {
            mASIN = asin;
            mArtist = artist;
            mTitle = title;
            mPrice = price;
            mIsFree = isFree;
            mImageUrl = imageUrl;
            mAlbumTitle = albumTitle;
            mIsAlbum = isAlbum;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String getASIN() {
            return mASIN;
        }

        @Override
        public String getAlbumTitle() {
            return mAlbumTitle;
        }

        @Override
        public String getArtist() {
            return mArtist;
        }

        @Override
        public String getImageURL() {
            return mImageUrl;
        }

        @Override
        public String getPrice() {
            return mPrice;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public boolean isAlbumPurchase() {
            return mIsAlbum;
        }

        @Override
        public boolean isFree() {
            return mIsFree;
        }

        private static final String TO_STRING_ASIN_PREFIX = "[ASIN=";

        private static final String TO_STRING_ARTIST = " artist=";

        private static final String TO_STRING_TITLE = " title=";

        private static final String TO_STRING_PRICE = " price=";

        private static final String TO_STRING_IS_FREE = " isFree=";

        private static final String TO_STRING_IS_ALBUM = " isAlbum=";

        private static final String TO_STRING_ALBUM_TITLE = " albumTitle=";

        private static final String TO_STRING_IMAGE_URL = " imageUrl=";

        @Override
        public String toString() {
            // Example: ASIN "A1", artist "Ann", title "Song", price "0.99", not free, a track,
            // album title "LP" and no image gives "[ASIN=A1 artist=Ann title=Song price=0.99
            // isFree=false isAlbum=false albumTitle=LP imageUrl=null"; a null String appends as
            // "null".
            StringBuilder b = new StringBuilder(TO_STRING_ASIN_PREFIX);
            b.append(mASIN);
            b.append(TO_STRING_ARTIST).append(mArtist);
            b.append(TO_STRING_TITLE).append(mTitle);
            b.append(TO_STRING_PRICE).append(mPrice);
            b.append(TO_STRING_IS_FREE).append(mIsFree);
            b.append(TO_STRING_IS_ALBUM).append(mIsAlbum);
            b.append(TO_STRING_ALBUM_TITLE).append(mAlbumTitle);
            b.append(TO_STRING_IMAGE_URL).append(mImageUrl);

            return b.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in constructor order, and booleans are written as 1 or 0.
            dest.writeString(mASIN);
            dest.writeString(mArtist);
            dest.writeString(mTitle);
            dest.writeString(mPrice);
            dest.writeInt((mIsFree) ? 1 : 0);
            dest.writeString(mImageUrl);
            dest.writeString(mAlbumTitle);
            dest.writeInt((mIsAlbum) ? 1 : 0);
        }

        /**
         * CREATOR always builds a plain PurchasableBase, so after unparceling only the values
         * survive, not the subclass type; no subclass adds fields of its own.
         */
        public static final Parcelable.Creator<PurchasableBase> CREATOR = new Parcelable.Creator<PurchasableBase>() {
            @Override
            public PurchasableBase createFromParcel(Parcel source) {
                // Java evaluates arguments left to right, so these reads follow the order written
                // by writeToParcel.
                return new PurchasableBase(source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readByte() == 1,
                        source.readString(),
                        source.readString(),
                        source.readByte() == 1);
            }

            @Override
            public PurchasableBase[] newArray(int size) {
                return new PurchasableBase[size];
            }
        };
    }

    private static class PurchasePurchasable extends PurchasableBase {
        private static final String METADATA = "Expired download";

        public PurchasePurchasable(DownloadLibraryType.DownloadItems item) {
            // Only the ASIN comes from the download item. Artist, title, image URL and album title
            // all get the fixed text, price is "0", isFree is false and the item counts as a
            // track.
            super(item.getPurchaseASIN(), METADATA, METADATA, "0", false, METADATA, METADATA, false);
        }
    }

    private static class TrackPurchasable extends PurchasableBase {
        public TrackPurchasable(Track item) {
            // The album title is taken from the track's "album" value.
            super(item.getASIN(), item.getCreator(), item.getTitle(), item.getPrice(),
                    item.isFree(), item.getImageURL(), item.getValue("album"),
                    false /* isAlbum */);
        }
    }

    private static class XSPFPurchasable extends PurchasableBase {
        public XSPFPurchasable(Xspf item) {
            // The "title" value fills both title and album title, and the image URL comes from
            // "imageTiny".
            super(item.getValue("ASIN"),
                    item.getValue("creator"),
                    item.getValue("title"),
                    item.getValue("price"),
                    item.isFree(),
                    item.getValue("imageTiny"),
                    item.getValue("title"),
                    true /* isAlbum */);
        }
    }

}
