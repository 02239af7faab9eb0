/*
 * Parses a playlist-style XML document into this metadata map plus a TrackList, and derives
 * purchase flags from the stored metadata. Parsing first skips to a start tag whose name ends with
 * the root name. It then reads events until the matching end tag: a child tag ending in
 * "trackList" goes to TrackList.createFromXmlNode, and every other start tag goes to the inherited
 * parseCurrentElement. Values stored through setValue are filtered against a fixed set of ignored
 * keys. The free, deluxe and purchasable flags are computed together from the delivery
 * restrictions and the price the first time any of them is asked for, and are then cached.
 */
package com.amazon.mp3.store.metadata;

import com.amazon.mp3.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Xspf extends MetadataMap {
    private static final String TAG = "Xspf";
    private static final String NO_BUY_RESTRICTION = "NoBuy";
    private static final String IS_FREE_RESTRICTION = "IsFree";
    private static final String IS_DELUXE_ALBUM = "DeluxeAlbum";

    public static final class MetadataKey {
        public static final String DELIVERY_RESTRICTIONS = "deliveryRestrictions";
        public static final String ASIN = "ASIN";
        public static final String TITLE = "title";
        public static final String CREATOR = "creator";
        public static final String IMAGE = "image";
        public static final String COPYRIGHT = "copyright";
        public static final String PRODUCT_TYPE_NAME = "productTypeName";
        public static final String PRIMARY_GENRE = "primaryGenre";
        public static final String LABEL = "label";
        public static final String IMAGE_THUMB = "imageThumb";
        public static final String PRIMARY_GENRE_NODE = "primaryGenreNode";
        public static final String STREET_DATE = "streetDate";
        public static final String DMID = "DMID";
        public static final String CD_ASIN = "cdASIN";
        public static final String IMAGE_MEDIUM = "imageMedium";
        public static final String IMAGE_TINY = "imageTiny";
        public static final String ARTIST_ASIN = "artistASIN";
        public static final String PRICE = "price";
        public static final String IMAGE_LARGE = "imageLarge";
        public static final String ORIGINAL_RELEASE_DATE = "originalReleaseDate";
        public static final String AVERAGE_OVERALL_RATING = "averageOverallRating";
        public static final String TOTAL_REVIEW_COUNT = "totalReviewCount";
    }

    /**
     * setValue discards any key in this set, so the map never gains an entry for these keys
     * through setValue.
     */
    private static final HashSet<String> sBlacklistedKeys;
    static {
        sBlacklistedKeys = new HashSet<String>();
        sBlacklistedKeys.add(MetadataKey.IMAGE);
        sBlacklistedKeys.add(MetadataKey.COPYRIGHT);
        sBlacklistedKeys.add(MetadataKey.PRODUCT_TYPE_NAME);
        sBlacklistedKeys.add(MetadataKey.PRIMARY_GENRE);
        sBlacklistedKeys.add(MetadataKey.LABEL);
        sBlacklistedKeys.add(MetadataKey.IMAGE_THUMB);
        sBlacklistedKeys.add(MetadataKey.PRIMARY_GENRE_NODE);
        sBlacklistedKeys.add(MetadataKey.STREET_DATE);
        sBlacklistedKeys.add(MetadataKey.DMID);
        sBlacklistedKeys.add(MetadataKey.CD_ASIN);
        sBlacklistedKeys.add(MetadataKey.IMAGE_TINY);
        sBlacklistedKeys.add(MetadataKey.ARTIST_ASIN);
        sBlacklistedKeys.add(MetadataKey.IMAGE_LARGE);
        sBlacklistedKeys.add(MetadataKey.TOTAL_REVIEW_COUNT);
    }

    /**
     * Replaced when a trackList element is parsed; otherwise it stays the empty list created in
     * the constructor.
     */
    private TrackList mTrackList;

    /**
     * These flags are boxed so that null can mean "not computed yet". All three are filled by one
     * call to cachePurchasableAttributes.
     */
    private Boolean mFree;
    private Boolean mDeluxe;
    private Boolean mPurchasable;

    public Xspf() {
        super();
        mTrackList = new TrackList();
    }

    private void cachePurchasableAttributes() {
        try {
            final String delivery = getValue(MetadataKey.DELIVERY_RESTRICTIONS);
            // Entries are matched exactly and not trimmed. For "NoBuy,IsFree", mFree is true, but
            // for "NoBuy, IsFree" the second entry is " IsFree" and does not match.
            final List<String> deliveries = Arrays.asList(delivery.split(","));
            mFree = deliveries.contains(IS_FREE_RESTRICTION);
            mDeluxe = deliveries.contains(IS_DELUXE_ALBUM);

            // This local records reasons against buying, and mPurchasable is its inverse. With
            // restrictions "" and price "0.99", mPurchasable is true. With "DeluxeAlbum", or with
            // a price of "  " (empty after trim), it is false.
            boolean purchasable = false;
            purchasable |= deliveries.contains(NO_BUY_RESTRICTION);
            purchasable |= (getValue(MetadataKey.PRICE).trim().length() == 0);
            purchasable |= mDeluxe;
            mPurchasable = !purchasable;
        } catch (Exception e) {
            Log.warning(TAG, "cachePurchasableAttributes() failed", e);
        }
    }

    public static Xspf createFromString(String xml)
            throws XmlPullParserException, IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        // getBytes uses the platform default charset. Passing a null encoding to setInput leaves
        // the parser to determine the encoding itself.
        ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
        parser.setInput(bais, null);
        return createFromXmlDocument(parser);
    }

    public static Xspf createFromXmlDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Uses "playlist" as the root element name.
        return createFromXmlDocument(parser, "playlist");
    }

    public static Xspf createFromXmlDocument(XmlPullParser parser, String root) throws XmlPullParserException, IOException {
        // A null validAsin keeps every parsed track.
        return createFromXmlDocument(parser, root, null);
    }

    public static Xspf createFromXmlDocument(
        XmlPullParser parser, String root, String validAsin)
        throws XmlPullParserException, IOException {

        Xspf xspf = new Xspf();

        int event = parser.getEventType();

        // go to the root tag
        boolean foundRoot = false;
        // Names are matched with endsWith, so for root "playlist" a tag named "xspf:playlist" also
        // counts. The next() call after the match moves past the root start tag. If the root is
        // never found, event is END_DOCUMENT and the second loop does not run.
        while (!foundRoot && event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
            case XmlPullParser.START_TAG:
                if (parser.getName().endsWith(root)) {
                    foundRoot = true;
                }
                break;
            default:
                break;
            }

            event = parser.next();
        }

        boolean foundEndTag = false;
        while (!foundEndTag && event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (tagName.endsWith("trackList")) {
                        // The parser comes back positioned on the trackList end tag, and the
                        // next() below moves past it. If there is a later trackList element, it
                        // replaces this list.
                        xspf.mTrackList = TrackList.createFromXmlNode(parser, validAsin);
                    } else {
                        xspf.parseCurrentElement(parser);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().endsWith(root)) {
                        foundEndTag = true;
                    }
                    break;
                default:
                    break;
            }
            event = parser.next();
        }

        // The result is null when neither metadata nor any track was found, for example when the
        // root tag is missing. Callers must check for null.
        if (xspf.hasMetadata()) {
            return xspf;
        } else if (xspf.mTrackList.size() > 0) {
            return xspf;
        } else {
            return null;
        }
    }

    public String getPrice() {
        return getValue(MetadataKey.PRICE);
    }

    public TrackList getTrackList() {
        return mTrackList;
    }

    /**
     * Each accessor runs the shared computation only while its own flag is null. If that
     * computation fails, the flag stays null when it is unboxed.
     */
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
        // Ignored keys return early, so the superclass never sees them.
        if (sBlacklistedKeys.contains(key)) {
            return;
        }

        super.setValue(key, value);
    }
}
