/*
 * Turns the code text of a partner-service error into an Android string resource id. The parser
 * constructor scans forward from the parser's current position to the first "code" element and
 * keeps its text. The no-argument constructor leaves the code null. getErrorCode() looks the code
 * up in a static table, then tries shorter and shorter dot-separated prefixes, and falls back to
 * DEFAULT_ERROR_STRING.
 */
package com.amazon.mp3.account;

import com.amazon.mp3.R;
import com.amazon.mp3.util.Log;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class PartnerServiceErrorResponse implements ErrorResponse {

    /**
     * Returned when neither the code nor any prefix of it is in the table. It is the same resource
     * the table gives "CDP.Plugin.IDG.internalError".
     */
    public static final int DEFAULT_ERROR_STRING =
        R.string.dmusic_purchase_partnersvc_error_11;

    private static final String RESPONSE_NODE_CODE = "code";

    private static final String TAG = "PartnerServiceErrorResponse";

    private String mCodeString;

    public PartnerServiceErrorResponse() {}

    public PartnerServiceErrorResponse(XmlPullParser reader) {
        parse(reader);
    }

    /**
     * Filled once during class initialization and only read afterwards by the code here. Several
     * codes share one resource: NO_DEFAULT_PAYMENT_INSTRUMENT and noDefaultCreditCard both give
     * error_18, and NO_DEFAULT_BILLING_ADDRESS and noDefaultMailingAddress both give error_19.
     */
    private static HashMap<String, Integer> sErrorTypeMap = new HashMap<String, Integer>();
    static {
        sErrorTypeMap.put("CDP.Authorization"
               , R.string.dmusic_purchase_partnersvc_error_01);
        sErrorTypeMap.put("CDP.Authorization.DSTRevoked"
               , R.string.dmusic_purchase_partnersvc_error_02);
        sErrorTypeMap.put("CDP.InvalidRequest.InvalidDST"
               , R.string.dmusic_purchase_partnersvc_error_03);
        sErrorTypeMap.put("CDP.LinkOnBox"
               , R.string.dmusic_purchase_partnersvc_error_04);
        sErrorTypeMap.put("CDP.LinkOnBox.LinkInvalidUsernamePassword"
               , R.string.dmusic_purchase_partnersvc_error_05);
        sErrorTypeMap.put("CDP.Authorization.UnsupportedDevice"
               , R.string.dmusic_purchase_partnersvc_error_06);
        sErrorTypeMap.put("CDP.InvalidRequest"
               , R.string.dmusic_purchase_partnersvc_error_07);
        sErrorTypeMap.put("CDP.InvalidRequest.MissingRequiredParameter"
               , R.string.dmusic_purchase_partnersvc_error_08);
        sErrorTypeMap.put("CDP.Plugin.IDG.invalidMarketid"
               , R.string.dmusic_purchase_partnersvc_error_09);
        sErrorTypeMap.put("CDP.Internal"
               , R.string.dmusic_purchase_partnersvc_error_10);
        sErrorTypeMap.put("CDP.Plugin.IDG.internalError"
               , R.string.dmusic_purchase_partnersvc_error_11);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer"
               , R.string.dmusic_purchase_partnersvc_error_12);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException"
               , R.string.dmusic_purchase_partnersvc_error_13);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.INVALID_CUSTOMER"
               , R.string.dmusic_purchase_partnersvc_error_14);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.UNKNOWN_CUSTOMER_ERROR"
               , R.string.dmusic_purchase_partnersvc_error_15);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.INTERNAL_ERROR"
               , R.string.dmusic_purchase_partnersvc_error_16);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.INTERNAL_TIMEOUT"
               , R.string.dmusic_purchase_partnersvc_error_17);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.NO_DEFAULT_PAYMENT_INSTRUMENT"
               , R.string.dmusic_purchase_partnersvc_error_18);
        sErrorTypeMap.put("CDP.Plugin.IDG.noDefaultCreditCard"
               , R.string.dmusic_purchase_partnersvc_error_18);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.NO_DEFAULT_BILLING_ADDRESS"
               , R.string.dmusic_purchase_partnersvc_error_19);
        sErrorTypeMap.put("CDP.Plugin.IDG.noDefaultMailingAddress"
               , R.string.dmusic_purchase_partnersvc_error_19);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.NO_DEFAULT_SHIPPING_ADDRESS"
               , R.string.dmusic_purchase_partnersvc_error_20);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.INVALID_PAYMENT_INSTRUMENT"
               , R.string.dmusic_purchase_partnersvc_error_21);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.UNSUPPORTED_PAYMENT_METHOD"
               , R.string.dmusic_purchase_partnersvc_error_22);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.PurchaseRestrictionException"
               , R.string.dmusic_purchase_partnersvc_error_23);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.NO_FEATURED_OFFER_LISTING"
               , R.string.dmusic_purchase_partnersvc_error_24);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.INVALID_PRODUCT"
               , R.string.dmusic_purchase_partnersvc_error_25);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.UNSUPPORTED_PRODUCT_GROUP"
               , R.string.dmusic_purchase_partnersvc_error_26);
        sErrorTypeMap.put("CDP.Plugin.IDG.notAvailableForPurchase"
               , R.string.dmusic_purchase_partnersvc_error_27);
        sErrorTypeMap.put("CDP.Plugin.IDG.failedToChargeCustomer.ValidationException"
               , R.string.dmusic_purchase_partnersvc_error_28);
        sErrorTypeMap.put("CDP.Plugin.IDG.validationError"
               , R.string.dmusic_purchase_partnersvc_error_29);
    }

    /**
     * Unlike the instance getErrorCode(), this matches the exact key only, with no prefix
     * fallback.
     */
    public static int getErrorCode(final String err) {
        return sErrorTypeMap.get(err).intValue();
    }

    private void parse(XmlPullParser reader) {
        try {
            // Reading resumes wherever the caller left the parser, so a "code" element anywhere
            // after that point is accepted.
            for (int event = reader.next(); event != XmlPullParser.END_DOCUMENT; event = reader.next()) {
                switch (reader.getEventType()) {
                    case XmlPullParser.START_TAG: {
                        String element = reader.getName();
                        if (RESPONSE_NODE_CODE.equals(element)) {
                            // Only the first "code" element counts, because the method returns
                            // right after reading its text.
                            mCodeString = reader.nextText();
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while reading is logged and ends with the code cleared below.
            Log.warning(TAG, "Unable to parse ErrorResponse", ex);
        }

        // Reached when no "code" element was found or reading threw. A null code later resolves to
        // the default resource.
        mCodeString = null;
    }

    @Override
    public int getErrorCode() {
        // A null code becomes "", which matches no key and has no dot, so the default is returned.
        String tempCode = (mCodeString == null) ? "" : mCodeString;
        // Starting at -1 makes the first pass try the full code before any truncation.
        int pos = -1;
        do {
            if (pos != -1) {
                // This cuts off the last dot-separated segment found on the previous pass. For
                // example, "CDP.Plugin.IDG.failedToChargeCustomer.ProcessingException.FOO" misses,
                // is cut to "...ProcessingException", and returns error_13.
                tempCode = tempCode.substring(0, pos);
            }
            Integer ret = sErrorTypeMap.get(tempCode);
            if (ret != null) {
                return ret.intValue();
            }

            // When no dot is left (for example "XYZ" or a bare "CDP"), the loop ends and the
            // default is returned.
            pos = tempCode.lastIndexOf(".");
        } while(pos > -1);

        return DEFAULT_ERROR_STRING;
    }

}
