/*
 * Builds the merchandising request URL from the configured base URL plus a fixed client id query,
 * fetches it as XML and turns the parsed document into a CampaignList. The result is null when the
 * client yields no parser, and HTTP failures reach the caller as HttpClientException.
 */
package com.amazon.mp3.store.metadata.provider;

import android.net.Uri;

import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.store.metadata.CampaignList;
import com.amazon.mp3.util.IoUtil;

import org.xmlpull.v1.XmlPullParser;

public class PromotionsProvider {
    public static CampaignList getPromotions() throws AbstractHttpClient.HttpClientException {
        StringBuilder builder = new StringBuilder();
        builder.append(Configuration.getInstance().getString("url_merchandising"));
        builder.append('?');
        builder.append("clientid=");
        builder.append("android");

        CampaignList list = null;
        final Uri uri = Uri.parse(builder.toString());
        XmlHttpClient client = null;
        try {
            client = new XmlHttpClient();
            client.execute(uri);
            final XmlPullParser parser = client.getResult();      
            if (parser != null) {
                list = CampaignList.createFromXmlDocument(parser);
            }
        } finally {
            // Runs whether or not execute throws, so the client is closed on both the success and
            // the exception path.
            IoUtil.close(client);
        }

        return list;
    }
}
