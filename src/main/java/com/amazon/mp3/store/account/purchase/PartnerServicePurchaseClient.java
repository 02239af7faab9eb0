/*
 * Buys a track or album from the purchase server through the Partner Service API and reports each
 * stage to a status listener through methods inherited from AbstractPurchaseClient. purchase is
 * the entry point: under the instance lock it sets the listener, posts onStarted and checks the
 * device token, then commitPurchase builds the request arguments and headers from Configuration
 * and sends them through the lazily created PartnerServiceHttpClient. PurchaseResponse parses the
 * XML body. A non-empty track list becomes a PartnerServicePurchaseResult that is posted as
 * completed and returned; in every other case purchase returns null.
 */
package com.amazon.mp3.store.account.purchase;

import android.content.Context;

import com.amazon.mp3.R;
import com.amazon.mp3.account.Credentials;
import com.amazon.mp3.account.PartnerServiceErrorResponse;
import com.amazon.mp3.account.RepurchaseCredentials;
import com.amazon.mp3.account.auth.AuthClient;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.PartnerServiceHttpClient;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.store.metadata.Xspf;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Purchases tracks/albums against the Amazon MP3 purchase server using the Partner Service API.
 */
public class PartnerServicePurchaseClient extends AbstractPurchaseClient {
    /**
     * Fallback error value for postOnPurchaseFailed when neither the server nor the network layer
     * gives a more specific one; commitPurchase starts from it and returns to it on an unexpected
     * HTTP status or an invalid result.
     */
    private static final int DEFAULT_ERROR_STRING = R.string.dmusic_purchase_partnersvc_error_11;
    /**
     * PurchaseResponse.parse uses these tag names, and the first of them met with usable content
     * decides whether the body is read as a failure or as a track list.
     */
    private static final String RESPONSE_NODE_ERROR = "error";
    private static final String RESPONSE_NODE_TRACKLIST = "trackList";
    private static final String TAG = "PartnerServicePurchaseClient";

    private Context mAppContext;
    private Configuration mConfig;
    /**
     * Created on first use by assureHttpClientCreated and then reused for every later purchase
     * made through this instance.
     */
    private PartnerServiceHttpClient mHttpClient;

    /**
     * Creates a purchase client with the given application context.
     * 
     * @param appContext Context to use when making the purchase request
     */
    public PartnerServicePurchaseClient(Context appContext) {
        mConfig = Configuration.getInstance();
        // The application context is kept rather than the caller's context, and it is the one
        // later handed to the HTTP client.
        mAppContext = appContext.getApplicationContext();
    }

    /**
     * Initializes the http client if it isn't already created.
     */
    private void assureHttpClientCreated() {
        // This check has no locking of its own; purchase calls it inside synchronized (this), and
        // commitPurchase is only reached from there.
        if (null == mHttpClient) {
            mHttpClient = new PartnerServiceHttpClient(mAppContext);
        }
    }

    /**
     * Sends a purchase request to the Amazon MP3 purchase server.
     * 
     * @param asin Amazon Standard Identification Number of product to purchase
     * @param associateTag optional string used for tracking purposes
     * @param deviceId a user, device pair-specific unique identifier
     * @param deviceToken device-specific purchase and download token
     * @param purchaseAsOneClick whether the purchase was made as 1-Click or the purchase flow
     * @return the list of purchased tracks
     * @throws PurchaseFailedException when purchase failed
     */
    private TrackList commitPurchase(String asin,
                                     String associateTag,
                                     String deviceId,
                                     String deviceToken,
                                     boolean purchaseAsOneClick)
            throws PurchaseFailedException {
        TrackList tracks = null;
        // Value later handed to postOnPurchaseFailed; it is replaced by the server's error code or
        // a network message as each step below fails.
        int errorString = DEFAULT_ERROR_STRING;
        try {
            assureHttpClientCreated();
            Configuration config = Configuration.getInstance();

            String deviceTypeId = mConfig.getString("purchase_server_device_type_id");

            HashMap<String, String> args = new HashMap<String, String>();
            args.put("version", "1");
            args.put("firmware", "defaultFirmwareVersion");
            args.put("deviceTypeID", deviceTypeId);
            args.put("deviceID", deviceId);
            args.put("asin", asin);
            args.put("category", "Music");
            args.put("format", "xml");
            args.put("marketplaceID", config.getString("marketplace_id"));
            // The associate tag is optional, and the key is left out of the arguments entirely
            // when it is null.
            if (null != associateTag) {
                args.put("associatedLinkTag", associateTag);
            }

            HashMap<String, String> headers = new HashMap<String, String>();
            // Defaults to true when the key is absent from the configuration.
            boolean allowPartnerService = mConfig.getBoolean("purchase_server_allow_partner_svc", true);

            /*
             * "atv:dev" tokens are sent as a parameter when the partner service is allowed or for a 1-Click
             * purchase; otherwise the token is sent in the headers.
             */
            if ((deviceToken.startsWith("atv:dev")) && (allowPartnerService || purchaseAsOneClick)) {
                // Example: a token starting with "atv:dev" goes here as a parameter, even when the
                // partner service is disallowed, if the purchase is a repurchase.
                args.put("deviceServiceToken", deviceToken);
            } else {
                // A token without the "atv:dev" prefix always takes this branch, and so does a
                // prefixed token when the partner service is disallowed and the purchase is not a
                // repurchase.
                headers.put("Content-Type", "text/xml");
                headers.put("x-adp-token", deviceToken);
            }

            // The port defaults to 443 and HTTPS defaults to true when these keys are missing from
            // the configuration.
            HttpRequestBuilder purchaseRequest = new HttpRequestBuilder(
                    mConfig.getString("purchase_server_host"), mConfig.getInteger("purchase_server_port", 443),
                    mConfig.getString("purchase_server_purchase_path"));
            purchaseRequest.setUseHttps(mConfig.getBoolean("purchase_server_use_https", true));
            purchaseRequest.setArguments(args);
            purchaseRequest.setHeaders(headers);

            String purchaseResult = (String) mHttpClient.execute(purchaseRequest).getResult();

            PurchaseResponse response = new PurchaseResponse(purchaseResult);
            // succeeded means the parsed track list is non-null and holds at least one track.
            if (response.succeeded()) {
                tracks = response.getTrackList();
            } else {
                // Whenever succeeded is false, parse has left a non-null error object, so getError
                // can be used here without a null check.
                errorString = response.getError().getErrorCode();
            }
        } catch (AbstractHttpClient.UnexpectedHttpStatusException e) {
            errorString = DEFAULT_ERROR_STRING;
        } catch (AbstractHttpClient.CanceledException e) {
            // A cancellation is wrapped as unchecked instead of being turned into an error value,
            // but see the finally block below.
            throw new RuntimeException(e);
        } catch (AbstractHttpClient.InvalidResultException e) {
            errorString = DEFAULT_ERROR_STRING;
        } catch (AbstractHttpClient.IncompleteResultException e) {
            errorString = getNetworkErrorMessage(e);
        } catch (AbstractHttpClient.FailedException e) {
            errorString = getNetworkErrorMessage(e);
        } finally {
            // The finally block alone decides the outcome: a non-empty list posts onPurchased, and
            // anything else posts the current error value and throws. Because a throw inside
            // finally replaces any exception still propagating, the RuntimeException from a
            // cancel, or any other unchecked exception, reaches the caller as
            // PurchaseFailedException.
            if (null != tracks && tracks.size() > 0) {
                postOnPurchased();
            } else {
                postOnPurchaseFailed(errorString);
                throw new PurchaseFailedException();
            }
        }

        return tracks;
    }

    /**
     * Returns the same network error resource whatever exception is passed in.
     */
    private int getNetworkErrorMessage(Exception e) {
        return R.string.dmusic_purchase_network_error;
    }

    /**
     * Issues a purchase request to the Amazon MP3 purchase server
     * 
     * @param item Track/album item to purchase
     * @param credentials Credentials required for authentication
     * @param listener Listener for purchase state change notifications
     * @return the purchased PurchaseResult or null if the purchase failed
     */
    @Override
    public PurchaseResult purchase(Purchasable item,
                                   Credentials credentials,
                                   PurchaseStatusListener listener) {
        // Serializes purchases on this instance, because each call sets the status listener and
        // may create the shared HTTP client.
        synchronized (this) {
            assureHttpClientCreated();

            AuthClient authClient = AuthClient.getInstance();

            setPurchaseStatusListener(listener);
            postOnStarted();

            PartnerServicePurchaseResult result = null;

            // When AuthClient.getInstance returns null, nothing after onStarted is posted and the
            // method returns null.
            if (null != authClient) {
                try {
                    String token = credentials.getDeviceToken();
                    // A null token, or one that is empty after trimming, is treated as an
                    // authentication failure.
                    if (token != null && !"".equals(token.trim())) {
                        postOnAuthenticated(token);

                        // RepurchaseCredentials marks a 1-Click purchase. The flag decides where
                        // an "atv:dev" token is placed and is stored in the result as
                        // isRepurchase.
                        boolean isOneClick = credentials instanceof RepurchaseCredentials;
                        TrackList purchases = commitPurchase(item.getASIN(),
                                                             credentials.getAssociateTag(),
                                                             credentials.getDeviceId(),
                                                             token,
                                                             isOneClick);

                        // commitPurchase only returns normally with a non-empty list, so a normal
                        // return always produces a result.
                        if (null != purchases && purchases.size() > 0) {
                            result = new PartnerServicePurchaseResult(item, token, purchases, isOneClick);
                        }
                    } else {
                        throw new AuthClient.AuthenticationFailedException();
                    }
                } catch (AuthClient.AuthenticationFailedException e) {
                    Log.warning(TAG, "Purchase authentication failed", e);
                    // The exception message must be a decimal integer, which is parsed into the
                    // error code handed to the listener.
                    postOnAuthenticationFailed(Integer.parseInt(e.getMessage()));
                } catch (PurchaseFailedException e) {
                    // commitPurchase has already posted onPurchaseFailed before throwing, so the
                    // failure is only logged here.
                    Log.warning(TAG, "Purchase failed", e);
                }
            }

            if (null != result) {
                postOnCompleted(result);
            }

            return result;
        }
    }

    /**
     * Checked signal from commitPurchase to purchase. It carries no message because the listener
     * has already been told why the purchase failed.
     */
    private static class PurchaseFailedException extends Exception {
        private static final long serialVersionUID = -5467803987294616316L;
    }

    /**
     * Encapsulates the response received for a purchase and is capable of parsing the XML response.
     * 
     */
    private static class PurchaseResponse {
        /**
         * After parsing, either succeeded is true and mError is null, or mError is non-null.
         */
        private TrackList mTrackList = null;
        private PartnerServiceErrorResponse mError = null;

        public PurchaseResponse(String responseXml) {
            parse(responseXml);
        }

        private void parse(String responseXml) {
            XmlPullParser parser = XmlUtil.xmlParserFromString(responseXml);
            try {
                int eventType = parser.next();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getEventType returns the event that the preceding parser.next call just
                    // advanced to.
                    switch (parser.getEventType()) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();

                            if (RESPONSE_NODE_ERROR.equals(name)) {
                                // The error element is read from the current parser position and
                                // parsing stops at once; a track list seen earlier, even an empty
                                // one, is left as it was.
                                mError = new PartnerServiceErrorResponse(parser);
                                return;
                            } else if (RESPONSE_NODE_TRACKLIST.equals(name)) {
                                // The track list comes from parsing the whole response again from
                                // its start with Xspf, not from the current position. If the list
                                // is empty, the scan continues looking for an error element.
                                mTrackList = Xspf.createFromXmlDocument(
                                        XmlUtil.xmlParserFromString(responseXml)).getTrackList();
                                if (succeeded()) {
                                    return;
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                Log.warning(TAG, "Xml exception: unable to parse PurchaseResponse", e);
            } catch (IOException e) {
                Log.warning(TAG, "IO Exception: unable to parse PurchaseResponse", e);
            }
            // in all error paths, making sure there's always "error" values to report
            mTrackList = null;
            // Also reached when a well-formed document ends without an error element or a
            // non-empty track list, for example a trackList with zero tracks followed by the end
            // of the document.
            mError = new PartnerServiceErrorResponse();
        }

        public PartnerServiceErrorResponse getError() {
            return mError;
        }

        public TrackList getTrackList() {
            return mTrackList;
        }

        public boolean succeeded() {
            return (mTrackList != null && mTrackList.size() > 0);
        }
    }

    /**
     * Encapsulates the result of a successful purchase and all of the relevant information thereof.
     * 
     */
    public static class PartnerServicePurchaseResult implements PurchaseResult {
        private String mDeviceToken;
        private boolean mIsRepurchase;
        private Purchasable mPurchasable;
        private TrackList mTrackList;

        public PartnerServicePurchaseResult(Purchasable purchasable,
                                            String deviceToken,
                                            TrackList trackList,
                                            boolean isOneClick) {
            mPurchasable = purchasable;
            mDeviceToken = deviceToken;
            mTrackList = trackList;
            // The 1-Click flag passed in is what isRepurchase reports.
            mIsRepurchase = isOneClick;
        }

        @Override
        public String getDeviceToken() {
            return mDeviceToken;
        }

        @Override
        public Purchasable getPurchasable() {
            return mPurchasable;
        }

        @Override
        public TrackList getTrackList() {
            return mTrackList;
        }

        @Override
        public boolean isRepurchase() {
            return mIsRepurchase;
        }
    }
}
