/*
 * Holds a store track's metadata, parsed from XML through MetadataMap but kept only for
 * whitelisted keys through the setValue override. String getters read their key once and cache it
 * in a field, and an absent key caches an empty string. The boolean flags all come from a single
 * pass, cachePurchasableAttributes, which reads the comma-separated delivery restrictions and the
 * price. Whichever flag getter first finds its field null runs that pass. A track from the
 * no-argument constructor has no values, so its getters return empty strings and every flag is
 * false.
 */
package com.amazon.mp3.store.metadata;

import com.amazon.mp3.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Track extends MetadataMap {
	private static final String LOGTAG = "Track";
	
	/**
	 * Constants for the element names, or rel suffixes, under which MetadataMap stores values.
	 * Only the whitelisted ones are ever kept.
	 */
	public static final class MetadataKey {
		public static final String TITLE = "title";
		public static final String PRODUCT_TYPE_NAME = "productTypeName";
		
		public static final String TRACK_NUM = "trackNum";
		public static final String DISC_NUM = "discNum";
		public static final String ALBUM = "album";
		
		public static final String FILE_SIZE = "fileSize";
		
		public static final String ASIN = "ASIN";
		public static final String DMID = "DMID";
		
		public static final String ALBUM_ASIN = "albumASIN";

		public static final String TOTAL_REVIEW_COUNT = "totalReviewCount";
		public static final String AVERAGE_OVERALL_RATING = "averageOverallRating";
				
		public static final String PRIMARY_GENRE = "primaryGenre";
		public static final String DURATION = "duration";
		public static final String CREATOR = "creator";
		public static final String ALBUM_ARTIST = "albumPrimaryArtist";
		public static final String ARTIST_ASIN = "artistASIN";
		
		public static final String LOCATION = "location";
		
		public static final String DELIVERY_RESTRICTIONS = "deliveryRestrictions";
		
		public static final String PRICE = "price";
		public static final String STREET_DATE = "streetDate";
		
		public static final String IMAGE = "image";
		public static final String IMAGE_LARGE = "imageLarge"; 
		public static final String IMAGE_MEDIUM = "imageMedium";
		public static final String IMAGE_THUMB = "imageThumb";
		public static final String IMAGE_THUMB_64 = "imageThumb64";
		public static final String IMAGE_TINY = "imageTiny";
	}
	
	private static final String NO_BUY_RESTRICTION = "NoBuy";
	private static final String DELUXE_BOOKLET_RESTRICTION = "DeluxeBooklet";
	private static final String DELUXE_VIDEO_RESTRICTION = "DeluxeVideo";
	private static final String NO_STREAM_RESTRICTION = "NoStream";
	private static final String IS_FREE_RESTRICTION = "IsFree";
	private static final String ALBUM_ONLY_RESTRICTION = "AlbumOnly";
	
	/**
	 * Maps each accepted XML key to the key it is stored under. All mappings are identities,
	 * filled by the static block at the end of the class.
	 */
	private static HashMap<String, String> sWhiteListedKeys;
	
	/**
	 * Null means not yet computed. cachePurchasableAttributes sets all six flags together.
	 */
	Boolean mAlbumOnly;
	Boolean mNoBuy;
	Boolean mDeluxe;
	Boolean mNoStream;
	Boolean mFree;
	Boolean mPurchasable;
	
	String mImageUrl;
	String mAlbumASIN;
	String mArtistASIN;
	String mAsin;
	String mTitle;
	String mCreator;
	String mPrice;
	String mTrackNum;
	
	public Track() {}
	
	private Track(final XmlPullParser xpp) {
		super(xpp);
	}
	
	/**
	 * Computes every flag in one pass. Example: restrictions "AlbumOnly,NoStream" with price
	 * "0.99" make albumOnly and noStream true, free and deluxe false, and purchasable false
	 * because albumOnly is set.
	 */
	private void cachePurchasableAttributes() {
		boolean albumOnly = false;
		boolean noBuy = false;
		boolean priceEmpty = false;
		boolean otherRestrictions = false;
		
		try {
			final String restrictions = getValue(MetadataKey.DELIVERY_RESTRICTIONS);
			
			// Tokens are compared exactly, without trimming, so " NoBuy" with a leading space
			// would not match. An empty restrictions string splits into one empty token, which
			// matches no flag.
			final List<String> restrictionItems = Arrays.asList(restrictions.split(","));
			if (restrictionItems.contains(ALBUM_ONLY_RESTRICTION)) {
			    albumOnly = true;
			    mAlbumOnly = true;
			} else {
			    mAlbumOnly = false;
			}
			
			if (restrictionItems.contains(NO_BUY_RESTRICTION)) {
			    noBuy = true;
			    mNoBuy = true;
			} else {
			    mNoBuy = false;
			}
			
			mFree = restrictionItems.contains(IS_FREE_RESTRICTION);
			mDeluxe = restrictionItems.contains(DELUXE_BOOKLET_RESTRICTION);
			mDeluxe |= restrictionItems.contains(DELUXE_VIDEO_RESTRICTION);
			mNoStream = restrictionItems.contains(NO_STREAM_RESTRICTION);
			
		} catch (final Exception e) {
			// The exception is logged, and the price check below still runs.
			Log.warning(LOGTAG, "Caught exception", e);
		}
	
		// A blank or missing price counts as a restriction, so a track without a price is never
		// purchasable.
		priceEmpty = (getValue(MetadataKey.PRICE).trim().length() == 0);
		
		// IsFree and NoStream do not affect purchasability. Only AlbumOnly, NoBuy, a blank price
		// or either deluxe restriction make a track unpurchasable.
		otherRestrictions = albumOnly || noBuy || priceEmpty || mDeluxe;
		
		mPurchasable = !otherRestrictions;
	}
	
	public static Track createFromXmlNode(final XmlPullParser xpp) {
		final Track track = new Track(xpp);
		// Returns null when no whitelisted key received a value, which lets MixedItemList drop the
		// item.
		return (track.hasMetadata()) ? track : null;
	}
	
	public String getASIN() {
		// The cached empty string for a missing key is non-null, so each of these getters looks up
		// its key at most once.
		if (mAsin == null) {
			mAsin = getValue(MetadataKey.ASIN);
		}
		return mAsin;
	}
	
	public String getAlbumASIN() {
		if (mAlbumASIN == null) {
			mAlbumASIN = getValue(MetadataKey.ALBUM_ASIN);
		}
		return mAlbumASIN;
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
			// The image URL comes from the tiny image key, not from image or imageMedium.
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
	
	public String getTitle() {
		if (mTitle == null) {
			mTitle = getValue(MetadataKey.TITLE);
		}
		return mTitle;
	}
	
	public String getTrackNum() {
		if (mTrackNum == null) {
			mTrackNum = getValue(MetadataKey.TRACK_NUM);
		}
		return mTrackNum;
	}
	
	public boolean isAlbumOnly() {
		// this is <- cached, lazy evaluated, so 'tis okay to load them here
		if (mAlbumOnly == null) {
			cachePurchasableAttributes();
		}
		return mAlbumOnly;
	}
	
	public boolean isDeluxe() {
		// this is <- cached, lazy evaluated, so 'tis okay to load them here
		if (mDeluxe == null) {
			cachePurchasableAttributes();
		}
		return mDeluxe;
	}
	
	
	public boolean isFree() {
		// this is <- cached, lazy evaluated, so 'tis okay to load them here
		if (mFree == null) {
			cachePurchasableAttributes();
		}
		return mFree;
	}
	
	
	public boolean isNoBuy() {
		// this is <- cached, lazy evaluated, so 'tis okay to load them here
		if (mNoBuy == null) {
			cachePurchasableAttributes();
		}
		return mNoBuy;
	}
	
	public boolean isNoStream() {
		// this is <- cached, lazy evaluated, so 'tis okay to load them here
		if (mNoStream == null) {
			cachePurchasableAttributes();
		}
		return mNoStream;
	}
	
	public boolean isPurchasable() {
		// this is <- cached, lazy evaluated, so 'tis okay to load them here
		if (mPurchasable == null) {
			cachePurchasableAttributes();
		}
		return mPurchasable;
	}
	
	protected void setValue(String key, String value) {
		// only allow white-listed tags
		key = sWhiteListedKeys.get(key);
		if (key != null) {
			super.setValue(key, value);
		}
	}
	
	static {
		// these are the elements we'll accept from the unfortunately mixed Track/Album list
		sWhiteListedKeys = new HashMap<String, String>();
		// This block runs during class initialization, before any constructor, so setValue always
		// sees a filled whitelist.
		sWhiteListedKeys.put(MetadataKey.ASIN, MetadataKey.ASIN);
		sWhiteListedKeys.put(MetadataKey.FILE_SIZE, MetadataKey.FILE_SIZE);
		sWhiteListedKeys.put(MetadataKey.ALBUM_ASIN, MetadataKey.ALBUM_ASIN);		
		sWhiteListedKeys.put(MetadataKey.ALBUM_ARTIST, MetadataKey.ALBUM_ARTIST);	
		sWhiteListedKeys.put(MetadataKey.ARTIST_ASIN, MetadataKey.ARTIST_ASIN);		
		sWhiteListedKeys.put(MetadataKey.AVERAGE_OVERALL_RATING, MetadataKey.AVERAGE_OVERALL_RATING);
		sWhiteListedKeys.put(MetadataKey.PRICE, MetadataKey.PRICE);	
		sWhiteListedKeys.put(MetadataKey.DELIVERY_RESTRICTIONS, MetadataKey.DELIVERY_RESTRICTIONS);
		sWhiteListedKeys.put(MetadataKey.IMAGE_MEDIUM, MetadataKey.IMAGE_MEDIUM);
		sWhiteListedKeys.put(MetadataKey.LOCATION, MetadataKey.LOCATION);			
		sWhiteListedKeys.put(MetadataKey.CREATOR, MetadataKey.CREATOR);	
		sWhiteListedKeys.put(MetadataKey.ALBUM, MetadataKey.ALBUM);	
		sWhiteListedKeys.put(MetadataKey.TITLE, MetadataKey.TITLE);	
		sWhiteListedKeys.put(MetadataKey.IMAGE, MetadataKey.IMAGE);	
		sWhiteListedKeys.put(MetadataKey.DURATION, MetadataKey.DURATION);	
		sWhiteListedKeys.put(MetadataKey.TRACK_NUM, MetadataKey.TRACK_NUM);	
		sWhiteListedKeys.put(MetadataKey.DISC_NUM, MetadataKey.DISC_NUM);			
		sWhiteListedKeys.put(MetadataKey.IMAGE_TINY, MetadataKey.IMAGE_TINY);	
	}
}
