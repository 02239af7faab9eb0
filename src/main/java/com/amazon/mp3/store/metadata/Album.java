/*
 * Holds one album's store metadata parsed from XML and keeps only the whitelisted keys, because
 * setValue filters each key the parent map offers it. Each getter reads its key once and keeps the
 * result in a field, so later calls skip the map lookup. The three purchase flags are derived
 * together by cachePurchasableAttributes from the comma-separated delivery restrictions and the
 * price, and the first call to isDeluxe, isFree or isPurchasable triggers that.
 */
package com.amazon.mp3.store.metadata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Generic UI-oriented album abstraction 
 */
public final class Album extends MetadataMap {
    /**
     * Key names as they are stored in the map; only those put in sWhiteListedKeys are kept, so
     * setValue drops the rest, such as the larger image keys.
     */
    public static final class MetadataKey {
        public static final String ARTIST_ASIN = "artistASIN";
        public static final String ASIN = "ASIN";
        public static final String AVERAGE_OVERALL_RATING = "averageOverallRating";
        public static final String COPYRIGHT = "copyright";
        public static final String CREATOR = "creator";
        public static final String DELIVERY_RESTRICTIONS = "deliveryRestrictions";
        public static final String DMID = "DMID";
        public static final String IMAGE_LARGE = "imageLarge";
        public static final String IMAGE_MEDIUM = "imageMedium";
        public static final String IMAGE_THUMB = "imageThumb";
        public static final String IMAGE_THUMB_64 = "imageThumb64";
        public static final String IMAGE_TINY = "imageTiny";
        public static final String LABEL = "label";
        public static final String ORIGINAL_RELEASE_DATE = "originalReleaseDate";
        public static final String PRICE = "price";
        public static final String PRIMARY_GENRE = "primaryGenre";
        public static final String PRODUCT_TYPE_NAME = "productTypeName";
        public static final String STREET_DATE = "streetDate";
        public static final String TITLE = "title";
        public static final String TOTAL_REVIEW_COUNT = "totalReviewCount";
    }

    /**
     * Maps each accepted incoming key to the key it is stored under; every entry here maps a key
     * to itself, so in effect it is an allow list.
     */
    private static final HashMap<String, String> sWhiteListedKeys = new HashMap<String, String>();

    /* list of keys to introspect on when populating the map */
    static {
        sWhiteListedKeys.put(MetadataKey.ASIN, Album.MetadataKey.ASIN);
        sWhiteListedKeys.put(MetadataKey.CREATOR, Album.MetadataKey.CREATOR);
        sWhiteListedKeys.put(MetadataKey.TITLE, Album.MetadataKey.TITLE);
        sWhiteListedKeys.put(MetadataKey.PRICE, Album.MetadataKey.PRICE);
        sWhiteListedKeys.put(MetadataKey.DELIVERY_RESTRICTIONS, 
                Album.MetadataKey.DELIVERY_RESTRICTIONS);
        sWhiteListedKeys.put(MetadataKey.AVERAGE_OVERALL_RATING, 
                Album.MetadataKey.AVERAGE_OVERALL_RATING);
        sWhiteListedKeys.put(MetadataKey.ORIGINAL_RELEASE_DATE, 
                Album.MetadataKey.ORIGINAL_RELEASE_DATE);
        sWhiteListedKeys.put(MetadataKey.ARTIST_ASIN, MetadataKey.ARTIST_ASIN);
        sWhiteListedKeys.put(MetadataKey.IMAGE_TINY, Album.MetadataKey.IMAGE_TINY);
    }

    private static final String IS_FREE_RESTRICTION = "IsFree";
    private static final String NO_BUY_RESTRICTION = "NoBuy";
    private static final String DELUXE_ALBUM_RESTRICTION = "DeluxeAlbum";

    private String mASIN;
    private String mCreator;
    private String mPrice;
    private String mTitle;
    private Boolean mDeluxe;
    private Boolean mFree;
    private Boolean mPurchasable;
    private Double mRating;
    private String mImageUrl;
    private String mArtistASIN;

    private Album() {
        super();
    }

    private Album(XmlPullParser parser) {
        super(parser);
    }

    /**
     * Splits on commas without trimming, so an entry must match exactly; for example
     * "IsFree,DeluxeAlbum" makes deluxe and free true. An empty restriction string splits into one
     * empty entry and matches nothing.
     */
    private void cachePurchasableAttributes() {
        List<String> restrictions = Arrays.asList(getValue(MetadataKey.DELIVERY_RESTRICTIONS).split(
                ","));
        mDeluxe = restrictions.contains(DELUXE_ALBUM_RESTRICTION);
        mFree = restrictions.contains(IS_FREE_RESTRICTION);

        // not purchasable if marked NoBuy, without a price, or deluxe
        boolean purchasable = false;
        purchasable |= restrictions.contains(NO_BUY_RESTRICTION);
        purchasable |= (getValue(MetadataKey.PRICE).trim().length() == 0);
        purchasable |= mDeluxe;
        mPurchasable = !purchasable;
    }

    /**
     * Returns null instead of an album when parsing stored no metadata, so callers must check the
     * result.
     */
    public static Album createFromXmlNode(XmlPullParser parser) {
        Album album = new Album(parser);
        return album.hasMetadata() ? album : null;
    }

    public String getASIN() {
        // Caches lazily; if getValue yields null, the field stays null and the lookup repeats on
        // the next call.
        if (mASIN == null) {
            mASIN = getValue(MetadataKey.ASIN);
        }

        return mASIN;
    }

    public String getArtistASIN() {
        if (mArtistASIN == null) {
            mArtistASIN = getValue(MetadataKey.ARTIST_ASIN);
        }
        return mArtistASIN;
    }

    public String getCreator() {
        if (mCreator == null) {
            mCreator = getValue(MetadataKey.CREATOR);
        }

        return mCreator;
    }

    public String getImageURL() {
        if (mImageUrl == null) {
            mImageUrl = getValue(MetadataKey.IMAGE_TINY);
        }

        return mImageUrl;
    }

    public String getPrice() {
        if (mPrice == null) {
            mPrice = getValue(MetadataKey.PRICE);
        }
        return mPrice;
    }

    public double getRating() {
        // Starts at 0.0 so that a rating which does not parse as a number reads as zero; either
        // way the result is cached.
        if (mRating == null) {
            mRating = 0.0d;
            try {
                mRating = Double.parseDouble(getValue(MetadataKey.AVERAGE_OVERALL_RATING));
            } catch (NumberFormatException nfe) {

            }
        }

        return mRating;
    }

    public String getTitle() {
        if (mTitle == null) {
            mTitle = getValue(MetadataKey.TITLE);
        }
        return mTitle;
    }

    public boolean isDeluxe() {
        if (mDeluxe == null) {
            cachePurchasableAttributes();
        }
        return mDeluxe;
    }

    public boolean isFree() {
        if (mFree == null) {
            cachePurchasableAttributes();
        }
        return mFree;
    }

    public boolean isPurchasable() {
        if (mPurchasable == null) {
            cachePurchasableAttributes();
        }
        return mPurchasable;
    }

    @Override
    protected void setValue(String key, String value) {
        // Unlisted keys are silently ignored; listed ones are stored under their mapped name.
        String whitelisted = sWhiteListedKeys.get(key);

        if (whitelisted != null) {
            super.setValue(whitelisted, value);
        }
    }
}
