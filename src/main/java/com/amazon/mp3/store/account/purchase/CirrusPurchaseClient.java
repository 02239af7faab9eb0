/*
 * Buys an item through the Cirrus service in two blocking requests on the caller's thread. A
 * purchase request for the item's ASIN returns an order id. Unless the client is marked as a
 * repurchase, the fulfillment preference and terms-of-use checks follow. A fulfill order request
 * for that id then returns file contents, which are parsed as XSPF into the returned result. The
 * steps pass the order id, purchasable, credentials and result through instance fields, so one
 * instance serves one purchase at a time. Progress and errors reach the listener through the base
 * class's posted callbacks.
 */
package com.amazon.mp3.store.account.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.account.Credentials;
import com.amazon.mp3.account.PartnerServiceErrorResponse;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.store.metadata.Xspf;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class CirrusPurchaseClient extends AbstractPurchaseClient {
    static private final String TAG = "CirrusPurchaseClient";
    /**
     * One day in milliseconds, 86,400,000, which still fits in int arithmetic before widening to
     * long.
     */
    static private final long APP_REFERRAL_DEFAULT_TIME_LIMIT_MS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Result of a completed fulfillment; it always reports not a repurchase, whatever
     * setRepurchase was given.
     */
    public static class CirrusPurchaseResult implements PurchaseResult {
        private Purchasable mPurchasable;
        private String mDeviceToken;
        private TrackList mTrackList;

        public CirrusPurchaseResult(final Purchasable purchasable, final String deviceToken, final TrackList list) {
            mPurchasable = purchasable;
            mDeviceToken = deviceToken;
            mTrackList = list;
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
            return false;
        }
    }

    /**
     * The application context, taken from the caller's context in the constructor.
     */
    private Context mContext;

    private Purchasable mPurchasable;

    private AccountCredentials mCredentials;

    private Configuration mConfig;

    /**
     * Set by parsePurchaseResult and read by fulfillOrder; it is not reset between calls, so a
     * reply without an order id leaves the previous value.
     */
    private String mOrderId;

    /**
     * Set only when fulfillment returns file contents; not reset between calls, so purchase() can
     * return the previous result.
     */
    private PurchaseResult mPurchaseResult;

    private boolean mRepurchase;

    public CirrusPurchaseClient(final Context context) {
        mContext = context.getApplicationContext();
        mConfig = Configuration.getInstance();
        // Default credentials, replaced in purchase() when AccountCredentials are passed in.
        mCredentials = new AccountCredentials(mContext);
        mRepurchase = false;
    }

    private void fulfillOrder() throws JSONException, AbstractHttpClient.HttpClientException,
            CirrusExceptions.CirrusException {
        // Posted before the request, so the listener sees fulfillment start even if the request
        // then fails.
        postOnFulfillmentStarted();

        JSONObject fulfillOrderRequest = new JSONObject()
            .put("orderId", mOrderId)
            .put("asin", mPurchasable.getASIN())
            .put("marketplaceId", Integer.parseInt(mConfig.getString("marketplace_id")));

        CirrusHttpClient client = new CirrusHttpClient();
        client.execute(RequestUtil.createAwsRequest(mContext, CirrusRequest.FulfillOrder, fulfillOrderRequest, mCredentials));
        JSONObject response = client.getResult();

        try {
            // Each known Cirrus error posts its own message and is then rethrown, so the caller
            // also sees it; other subclasses are rethrown with no message posted.
            CirrusExceptions.validateAwsResponse(client);

        } catch (CirrusExceptions.CirrusException ex) {
            if (ex instanceof CirrusExceptions.StorageException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_57);

            } else if (ex instanceof CirrusExceptions.InvalidParameterException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_59);

            } else if (ex instanceof CirrusExceptions.AccountNotFoundException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_60);

            } else if (ex instanceof CirrusExceptions.InvalidCustomerException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_62);

            } else if (ex instanceof CirrusExceptions.MetadataNotFoundException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_63);

            } else if (ex instanceof CirrusExceptions.StorageLimitException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_66);

            } else if (ex instanceof CirrusExceptions.OrderNotFoundException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_61);

            } else if (ex instanceof CirrusExceptions.CirrusGeneralException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_58);
            }
            throw ex;
        }

        parseFulfillmentResult(response);
    }

    /**
     * Returns null when the contents cannot be parsed as XSPF; the failure is only logged.
     */
    private PurchaseResult generatePurchaseResult(final String PurchaseResponse) {
        Xspf xspf = null;

        try {
            xspf = Xspf.createFromString(PurchaseResponse);

        } catch (XmlPullParserException ex) {
            Log.warning(TAG, "Xml exception: unable to parse PurchaseResponse", ex);

        } catch (IOException ex) {
            Log.warning(TAG, "Xml exception: unable to parse PurchaseResponse", ex);
        }

        if (xspf == null) {
            return null;
        }

        return new CirrusPurchaseResult(mPurchasable, mCredentials.getDeviceToken(), xspf.getTrackList());
    }

    /**
     * The key is the preference key, a dot, then the account email, so the setting is per account.
     * True if the value is "NO", or if the user opted into the player and the value is anything
     * but "NONE" or "SEEN", null included. For example, opted in with "SEEN" gives false, and not
     * opted in with null gives false.
     */
    private boolean isFulfillmentPreferenceSet() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final StringBuilder pref = new StringBuilder(mContext.getString(R.string.setting_key_fulfillment_preference))
            .append(".")
            .append(mCredentials.getEmailAddress());

        String settingValue = prefs.getString(pref.toString(), null);
        if ("NO".equals(settingValue)) {
            return true;
        }

        if (SettingsUtility.isUserOptedInToCirrusPlayer(mContext) && !"NONE".equals(settingValue) && !"SEEN".equals(settingValue)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the text inside the first bracket pair of Error.Message, matched non-greedily.
     * "denied [X1] [X2]" gives "X1"; a message without brackets gives null. A missing Error or
     * Message throws JSONException.
     */
    private String parseCirrusPurchaseExceptionErrorCode(final JSONObject error) throws JSONException {
        String errText = error.getJSONObject("Error").getString("Message");
        Pattern bracketHeavyPattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = bracketHeavyPattern.matcher(errText);
        String errCode = null;
        if (matcher.find()) {
            errCode = matcher.group(1);
        }
        return errCode;
    }

    private void parseFulfillmentResult(final JSONObject fulfillmentResponse) throws JSONException,
            CirrusExceptions.CirrusException {
        // A missing response or result level returns silently and leaves mPurchaseResult as it
        // was.
        if (fulfillmentResponse.isNull("fulfillOrderResponse")) {
            return;
        }

        JSONObject fulfillmentResponseInfo = fulfillmentResponse.getJSONObject("fulfillOrderResponse");
        if (fulfillmentResponseInfo.isNull("fulfillOrderResult")) {
            return;
        }

        JSONObject fulfillmentResultInfo = fulfillmentResponseInfo.getJSONObject("fulfillOrderResult");
        // A missing amzFileContents makes getString throw JSONException, which purchase() reports
        // as error 50.
        String amzFileContents = fulfillmentResultInfo.getString("amzFileContents");
        if (amzFileContents == null) {
            throw new CirrusExceptions.CirrusGeneralException();
        }

        mPurchaseResult = generatePurchaseResult(amzFileContents);
        Log.verbose("CIRRUSPURCHASE", "Fulfill order successfully");
    }

    private void parsePurchaseResult(final JSONObject jsonPurchaseResponse) throws JSONException,
            CirrusExceptions.CirrusException {
        if (jsonPurchaseResponse.isNull("purchaseResponse")) {
            return;
        }

        JSONObject jsonPurchaseResponseInfo = jsonPurchaseResponse.getJSONObject("purchaseResponse");
        if (jsonPurchaseResponseInfo.isNull("purchaseResult")) {
            return;
        }

        JSONObject jsonPurchaseResultInfo = jsonPurchaseResponseInfo.getJSONObject("purchaseResult");
        String orderId = jsonPurchaseResultInfo.getString("orderId");
        if (orderId == null) {
            throw new CirrusExceptions.CirrusGeneralException();
        }

        mOrderId = orderId;
    }

    private void purchase(final Purchasable purchasable) throws JSONException, AbstractHttpClient.HttpClientException,
            CirrusExceptions.CirrusException {
        // Request body: a one-item ASIN list, a fixed partner id, the associate tag, the numeric
        // marketplace id and an empty customer IP.
        JSONObject purchaseRequest = new JSONObject()
            .put("asinList", new JSONArray().put(purchasable.getASIN()))
            .put("partnerId", "Android")
            .put("associateLinkTag", mCredentials.getAssociateTag())
            .put("marketplaceId", Integer.parseInt(mConfig.getString("marketplace_id")))
            .put("customerIP", "");

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String referrerPackage = sharedPreferences.getString(mContext.getString(R.string.setting_key_app_referrer_package), null);
        final long referrerTimestamp = sharedPreferences.getLong(mContext.getString(R.string.setting_key_app_referrer_timestamp), 0);

        // The referring app is sent only if a package and a nonzero timestamp are stored and the
        // limit has not run out. With a limit of 86,400,000 and a stored time T, "now" at
        // T+86,400,000 still includes it, while T+90,000,000 omits it. Epoch milliseconds do not
        // depend on the UTC calendar.
        if ((referrerPackage != null) && (referrerTimestamp != 0L)) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date date = calendar.getTime();
            long timestamp = date.getTime();
            long timeLimit = Configuration.getInstance().getLong("app_referral_timeout_ms", APP_REFERRAL_DEFAULT_TIME_LIMIT_MS);
            if ((referrerTimestamp + timeLimit) >= timestamp) {
                purchaseRequest.put("referrerAppList", new JSONArray().put(referrerPackage));
            }
        }

        CirrusHttpClient client = new CirrusHttpClient();
        client.execute(RequestUtil.createAwsRequest(mContext, CirrusRequest.Purchase, purchaseRequest, mCredentials));

        // Read before validation so a purchase error's body is still available for code
        // extraction.
        JSONObject response = client.getResult();

        try {
            CirrusExceptions.validateAwsResponse(client);
        } catch (CirrusExceptions.CirrusException ex) {
            if (ex instanceof CirrusExceptions.PurchaseException) {
                final String errorCode = parseCirrusPurchaseExceptionErrorCode(response);
                // The bracketed code maps to a message id, which then goes through the base class
                // routing, possibly to onAuthenticationFailed.
                postOnPurchaseFailed(PartnerServiceErrorResponse.getErrorCode(errorCode));
            } else if (ex instanceof CirrusExceptions.AuthenticationException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_64);
            } else if (ex instanceof CirrusExceptions.InvalidParameterException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_59);
            } else if (ex instanceof CirrusExceptions.CirrusGeneralException) {
                postOnPurchaseFailed(R.string.dmusic_cirrus_error_58);
            }
            throw ex;
        }

        parsePurchaseResult(response);
        // Posted even if the reply lacked a purchase result and mOrderId was left unchanged.
        postOnPurchased();
    }

    @Override
    public PurchaseResult purchase(final Purchasable purchasable,
                                   final Credentials purchaseCredentials,
                                   final PurchaseStatusListener purchaseStatusListener)
        throws FulfillmentPreferenceNotSetException, CirrusExceptions.CirrusException, TermsOfUseUpdatedException
    {
        // Credentials of any other type are ignored and the current ones are kept.
        if ((purchaseCredentials != null) && (purchaseCredentials instanceof AccountCredentials)) {
            mCredentials = (AccountCredentials) purchaseCredentials;
        }

        setPurchaseStatusListener(purchaseStatusListener);
        mPurchasable = purchasable;

        try {
            purchase(purchasable);

            // Repurchases skip both checks. Either exception is thrown after onPurchased was
            // posted and the order id stored, but before fulfillment, and it reaches the caller.
            if (!mRepurchase) {
                if (!isFulfillmentPreferenceSet()) {
                    throw new FulfillmentPreferenceNotSetException();
                }

                if (SettingsUtility.isUserOptedInToCirrusPlayer(mContext) && SettingsUtility.isMostRecentTermsOfUseAccepted(mContext) == false) {
                    throw new TermsOfUseUpdatedException();
                }
            }

            fulfillOrder();

        } catch (JSONException e) {
            postOnPurchaseFailed(R.string.dmusic_cirrus_error_50);
        } catch (AbstractHttpClient.CanceledException | AbstractHttpClient.FailedException
                | AbstractHttpClient.UnexpectedHttpStatusException | AbstractHttpClient.IncompleteResultException e) {
            postOnPurchaseFailed(R.string.dmusic_cirrus_error_50);
        } catch (AbstractHttpClient.HttpClientException e) {
            postOnPurchaseFailed(R.string.dmusic_cirrus_error_50);
        }

        return mPurchaseResult;
    }

    /**
     * The flag persists across purchases until set again.
     */
    public void setRepurchase(final boolean isRepurchase) {
        mRepurchase = isRepurchase;
    }
}
