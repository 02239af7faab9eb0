/*
 * Scans an XML document for campaign elements and collects, in document order, each one that
 * parses. Campaign.createFromXmlNode consumes an element up to its closing tag before the scan
 * advances. Parse or IO errors are logged, and the campaigns read so far are still returned.
 */
package com.amazon.mp3.store.metadata;

import com.amazon.mp3.store.metadata.util.ReadOnlyIterator;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Generalized Amazon XML object for scanning and returning a campaign list
 */
public class CampaignList extends AbstractCollection<Campaign> {
    private static final String TAG = "CampaignList";
    private static final String CAMPAIGN_NODE = "campaign";

    private ArrayList<Campaign> mCampaigns;

    public CampaignList() {
        super();

        mCampaigns = new ArrayList<Campaign>();
    }

    public static CampaignList createFromXmlDocument(XmlPullParser parser) {
        CampaignList list = new CampaignList();

        try {
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && parser.getName().equals(CAMPAIGN_NODE)) {
                    Campaign campaign = Campaign.createFromXmlNode(parser);
                    // A campaign that fails to parse is skipped rather than ending the scan.
                    if (campaign != null) {
                        list.add(campaign);
                    }
                }

                type = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.warning(TAG, "createFromXmlDocument: parse failed", e);
        } catch (IOException e) {
            Log.warning(TAG, "createFromXmlDocument: parse IO failed", e);
        }

        return list;
    }

    @Override
    public boolean add(Campaign campaign) {
        return mCampaigns.add(campaign);
    }

    /**
     * Returns the first campaign in document order whose type equals the argument, such as
     * TYPE_DAILY_DEAL, or null. The type must not be null; campaigns without a type are passed
     * over.
     */
    public Campaign findByType(String type) {
        for (Campaign campaign : this) {
            if (type.equals(campaign.getType())) {
                return campaign;
            }
        }

        return null;
    }

    /**
     * NOTE: this will throw an exception if the requested item does not exist.
     */
    public Campaign get(int position) {
        return mCampaigns.get(position);
    }

    @Override
    public Iterator<Campaign> iterator() {
        // The for-each in findByType also iterates through this wrapper over the backing list.
        return new ReadOnlyIterator<Campaign>(mCampaigns.iterator());
    }

    @Override
    public int size() {
        return mCampaigns.size();
    }
}
