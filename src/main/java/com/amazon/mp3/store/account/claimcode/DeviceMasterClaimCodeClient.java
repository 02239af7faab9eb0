/*
 * Redeems a claim code by sending the device token and the code as request arguments to a server
 * named in configuration, then reading the XML reply. The client is a process-wide singleton whose
 * listeners sit in a synchronized, insertion-ordered set. redeemCode runs on the caller's thread
 * and blocks on the network. It then notifies either sign-in required (empty token) or start
 * followed by one success or failure. ClaimCodeResponse walks the reply, skipping everything until
 * the redeemCode element, and reads the text of its result, message, type and amount children.
 */
package com.amazon.mp3.store.account.claimcode;

import android.content.Context;

import com.amazon.mp3.R;
import com.amazon.mp3.account.ErrorResponse;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.SimpleHttpClient;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.XmlUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.xmlpull.v1.XmlPullParser;

public final class DeviceMasterClaimCodeClient {
    private static final String TAG = "DeviceMasterClaimCodeClient";

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static DeviceMasterClaimCodeClient sInstance = null;

    /**
     * Synchronized LinkedHashSet, so listeners are notified in registration order and a listener
     * added twice is held once. Iteration must hold the set's own lock, as the notify methods do.
     */
    private Set<ClaimCodeStatusListener> mListeners;

    /**
     * Parsed form of the server reply; it maps the result and type strings to string resource ids.
     */
    static class ClaimCodeResponse implements ErrorResponse {
        static final String RESPONSE_NODE_MAIN = "redeemCode";
        static final String RESPONSE_NODE_MESSAGE = "message";
        static final String RESPONSE_NODE_RESULT = "result";
        static final String RESPONSE_NODE_TYPE = "redemptionType";
        static final String RESPONSE_NODE_AMOUNT = "redemptionAmount";

        /**
         * Maps a failure result value to its message id; a result not in this map falls back to
         * the internal error message in getErrorCode.
         */
        static HashMap<String, Integer> sErrorTypeMap = new HashMap<String, Integer>();
        /**
         * Maps redemptionType values to entry type labels; filled in the static block below.
         */
        static HashMap<String, Integer> sCodeTypeMap = null;

        static {
            sErrorTypeMap.put("notSecure", R.string.dmusic_claim_code_devicemaster_error_not_secure);
            sErrorTypeMap.put("missingParameter", R.string.dmusic_claim_code_devicemaster_error_missing_parameter);
            sErrorTypeMap.put("invalidToken", R.string.dmusic_claim_code_devicemaster_error_invalid_token);
            sErrorTypeMap.put("alreadyRedeemed", R.string.dmusic_claim_code_devicemaster_error_already_redeemed);
            sErrorTypeMap.put("invalidCode", R.string.dmusic_claim_code_devicemaster_error_invalid_code);
            sErrorTypeMap.put("promotionExpired", R.string.dmusic_claim_code_devicemaster_error_promo_expired);
            sErrorTypeMap.put("internalError", R.string.dmusic_claim_code_devicemaster_error_internal_error);

            sCodeTypeMap = new HashMap<String, Integer>();
            sCodeTypeMap.put("giftCode", R.string.dmusic_claim_code_entry_type_gc);
            sCodeTypeMap.put("promoCode", R.string.dmusic_claim_code_entry_type_promo);
        }

        /**
         * These stay null when their element is absent or parsing stops early, which isSuccess
         * treats as failure.
         */
        String mResult;
        String mMessage;
        String mType;
        String mAmount;

        /**
         * Parsing happens in the constructor and never throws, so a malformed or empty body still
         * yields an object, just with null fields.
         */
        ClaimCodeResponse(String xmlString) {
            parse(xmlString);
        }

        private void parse(String xmlString) {
            XmlPullParser parser = XmlUtil.xmlParserFromString(xmlString);
            parse(parser, false);
        }

        /**
         * Two levels. With isResponseBody false it skips events until the redeemCode start tag,
         * then recurses with true and returns, so the outer loop never continues. The inner level
         * reads child text until redeemCode's end tag. Tags outside redeemCode are ignored.
         */
        private void parse(XmlPullParser parser, boolean isResponseBody) {

            try {
                // next() is called before the loop, so a fresh parser skips its start-document
                // event. In the recursive call it moves past redeemCode's own start tag.
                int eventType = parser.next();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (parser.getEventType()) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (isResponseBody) {
                                if (RESPONSE_NODE_RESULT.equals(name)) {
                                    // nextText leaves the parser on the child's end tag; if the
                                    // child holds nested elements it throws, and the catch below
                                    // stops parsing.
                                    mResult = parser.nextText();
                                } else if (RESPONSE_NODE_MESSAGE.equals(name)) {
                                    mMessage = parser.nextText();
                                } else if (RESPONSE_NODE_TYPE.equals(name)) {
                                    mType = parser.nextText();
                                } else if (RESPONSE_NODE_AMOUNT.equals(name)) {
                                    mAmount = parser.nextText();
                                }
                            } else if (RESPONSE_NODE_MAIN.equals(name)) {
                                parse(parser, true);
                                return;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (isResponseBody && RESPONSE_NODE_MAIN.equals(parser.getName())) {
                                Log.debug(TAG, "Claim code response parsing: end tag for element redeemCode reached.");
                                return;
                            }
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                Log.error(TAG, "Error parsing ClaimCodeResponse xml. Message: " + e.getMessage(), e);
            }
        }

        /**
         * A promotion that has not started yet also counts as a successful redemption; a null
         * result is failure.
         */
        public boolean isSuccess() {
            return "success".equals(mResult) ||
                   "promotionNotStartedYet".equals(mResult);
        }

        @Override
        public int getErrorCode() {
            // Logs the server message on every call, even for a successful response.
            Log.error(TAG, "Claim code response error message: " + mMessage);
            // Default message id. For example, "alreadyRedeemed" gives the already-redeemed
            // message, while an unknown value such as "foo", or a null result, keeps this internal
            // error id.
            int result = R.string.dmusic_claim_code_devicemaster_error_internal_error;
            if (!isSuccess() && mResult != null) {
                Integer temp = sErrorTypeMap.get(mResult);
                result = (temp == null) ? result : sErrorTypeMap.get(mResult);
            }
            return result;
        }

        /**
         * A null, empty or unmapped type gives the default label; "giftCode" gives the gift card
         * label.
         */
        public int getTypeStringId() {
            Integer result = null;
            if (mType != null && mType.length() > 0) {
                result = sCodeTypeMap.get(mType);
            }
            return result == null ? R.string.dmusic_claim_code_entry_type_default : result;
        }

        /**
         * Raw text of redemptionAmount as sent by the server; it may be null.
         */
        public String getAmount() {
            return mAmount;
        }
    }

    /**
     * The check and creation run under the class lock, so concurrent first calls build one
     * instance. The constructor does not keep the context.
     */
    public static DeviceMasterClaimCodeClient getInstance(Context context) {
        synchronized (DeviceMasterClaimCodeClient.class) {
            if (null == sInstance) {
                sInstance = new DeviceMasterClaimCodeClient(context);
            }
        }
        return sInstance;
    }

    private DeviceMasterClaimCodeClient(Context context) {
        mListeners = Collections.synchronizedSet(new LinkedHashSet<ClaimCodeStatusListener>());
    }

    /**
     * Null is ignored; re-adding a listener already present changes nothing.
     */
    public void addListener(ClaimCodeStatusListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Attempt to redeem a claim code.
     *
     * @param deviceToken
     *            DeviceMaster device token.
     * @param claimCode
     *            Claim code to redeem.
     */
    public void redeemCode(String deviceToken, String claimCode) {
        try {
            // An empty token sends no request and notifies only onSignInRequired, with no onStart.
            if (deviceToken == null || deviceToken.length() == 0) {
                notifySignInRequired();
                return;
            } else {
                notifyStart();
            }

            HashMap<String, String> arguments = new HashMap<String, String>();
            arguments.put("clientid", "android");
            arguments.put("adp-token", deviceToken);
            arguments.put("code", claimCode);

            // Blocking network call; all listener callbacks below run on this same thread.
            String responseBody = sendRequest(arguments);

            // Whatever the body holds, an unparseable reply ends as a failure with the internal
            // error message.
            ClaimCodeResponse response = new ClaimCodeResponse(responseBody);

            if (response.isSuccess()) {
                notifyFinishedSuccess(response.getTypeStringId(), response.getAmount());
            } else {
                notifyFinishedFailed(response.getErrorCode());
            }
        } catch (SSLException e) {
            Log.error(TAG, "Ssl exception while redeeming claim code. Message: " + e.getMessage(), e);
            notifyFinishedFailed(R.string.dmusic_claim_code_devicemaster_error_ssl);
        } catch (Exception e) {
            Log.warning(TAG, "Exception while redeeming claim code", e);
            notifyFinishedFailed(R.string.dmusic_claim_code_network_error);
        }
    }

    /**
     * Host and path come from configuration with no defaults; the port defaults to 443 and HTTPS
     * defaults to on.
     */
    private String sendRequest(HashMap<String, String> arguments) throws Exception {
    	Configuration config = Configuration.getInstance();
        HttpRequestBuilder requestBuilder = new HttpRequestBuilder(
                config.getString("claim_code_server_host"),
                config.getInteger("claim_code_server_port", 443),
                config.getString("claim_code_server_path"));

        requestBuilder.setArguments(arguments);
        requestBuilder.setUseHttps(config.getBoolean("claim_code_server_use_https", true));

        SimpleHttpClient httpClient = new SimpleHttpClient();
        // The cast throws ClassCastException if the result is not a String, which redeemCode
        // reports as a network error.
        return (String) httpClient.execute(requestBuilder).getResult();
    }

    public void removeListener(ClaimCodeStatusListener listener) {
        // The isEmpty test only skips a remove on an empty set; removing an absent listener is
        // harmless.
        if (listener != null && !mListeners.isEmpty()) {
            mListeners.remove(listener);
        }
    }

    private void notifyStart() {
        // The lock keeps other threads from changing the set mid-iteration. The lock is reentrant,
        // though, so a listener that adds or removes listeners from inside its callback changes
        // the set during iteration and triggers ConcurrentModificationException.
        synchronized (mListeners) {
            for (ClaimCodeStatusListener l : mListeners) {
                l.onStart();
            }
        }
    }

    private void notifyFinishedSuccess(int stringId, String amount) {
        synchronized (mListeners) {
            for (ClaimCodeStatusListener l : mListeners) {
                l.onFinishedSuccess(stringId, amount);
            }
        }
    }

    private void notifyFinishedFailed(int stringId) {
        synchronized (mListeners) {
            for (ClaimCodeStatusListener l : mListeners) {
                l.onFinishedFailed(stringId);
            }
        }
    }

    private void notifySignInRequired() {
        synchronized (mListeners) {
            for (ClaimCodeStatusListener l : mListeners) {
                l.onSignInRequired();
            }
        }
    }
}
