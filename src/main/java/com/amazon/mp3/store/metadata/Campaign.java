/*
 * Parses one campaign element into the text of its child elements, keyed by tag name, plus an
 * optional item list. createFromXmlNode must be called with the parser on the campaign start tag.
 * It reads forward to the matching end tag, so the caller's parser resumes right after the
 * campaign.
 */
package com.amazon.mp3.store.metadata;

import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Campaign {
    private static final String TAG = "Campign";

    private static final String CAMPAIGN_NODE = "campaign";
    private static final String DESCRIPTION_NODE = "description";
    private static final String FEATURED_PRICE_NODE = "featuredPrice";
    private static final String ITEM_LIST_NODE = "itemList";
    private static final String TITLE_NODE = "title";
    private static final String TYPE_NODE = "type";

    public static final String TYPE_DAILY_DEAL = "DailyDeal";
    public static final String TYPE_FSOD = "FSOD";

    /**
     * Text of each named child element, keyed by tag name; a repeated tag keeps its last text, and
     * the getters return null for tags that were not seen.
     */
    private HashMap<String, String> mValues;
    private MixedItemList mItemList;


    private Campaign() {
        mValues = new HashMap<String, String>();
        // Starts empty; an itemList element replaces it with whatever MixedItemList parses.
        mItemList = new MixedItemList();
    }

    public static Campaign createFromXmlNode(XmlPullParser parser) {
        Campaign campaign = new Campaign();

        try {
            if (!parser.getName().equals(CAMPAIGN_NODE)) {
                return null;
            }

            // Steps past the campaign start tag first, so the START_TAG branch does not try to
            // store the campaign tag itself as a value.
            int type = parser.next();
            boolean hasTerminated = false;
            while (!hasTerminated) {
                String name = parser.getName();
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (ITEM_LIST_NODE.equals(name)) {
                            campaign.mItemList = MixedItemList.createFromXmlNode(parser);
                        } else if (name != null && name.length() > 0) {
                            // Stores a value only when XmlUtil.advanceToElementText reports that
                            // it reached text; tags nested at any depth are stored flat under
                            // their own name.
                            if (XmlUtil.advanceToElementText(parser)) {
                                campaign.mValues.put(name, parser.getText());
                            }
                        }
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        hasTerminated = true;
                        break;

                    case XmlPullParser.END_TAG:
                        // Only the closing campaign tag stops the loop; other end tags are
                        // skipped.
                        hasTerminated = CAMPAIGN_NODE.equals(name);
                        break;
                }

                // Not advancing after termination leaves the parser on the closing campaign tag
                // for the caller.
                if (!hasTerminated) {
                    type = parser.next();
                }
            }

            return campaign;
        } catch (XmlPullParserException e) {
            Log.warning(TAG, "createFromXmlNode: parse failed", e);
        } catch (IOException e) {
            Log.warning(TAG, "createFromXmlNode: parse IO failed", e);
        }

        return null;
    }

    public String getDescription() {
        return mValues.get(DESCRIPTION_NODE);
    }

    public String getFeaturedPrice() {
        return mValues.get(FEATURED_PRICE_NODE);
    }

    public MixedItemList getItemList() {
        return mItemList;
    }

    public String getTitle() {
        return mValues.get(TITLE_NODE);
    }

    public String getType() {
        return mValues.get(TYPE_NODE);
    }
}
