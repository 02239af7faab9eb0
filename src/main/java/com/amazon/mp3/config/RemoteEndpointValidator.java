/*
 * Checks that a configuration JSON object fetched by the remote endpoint has every key the client
 * relies on. These cover store URLs, the purchase, auth, claim code and Cirrus servers, and UI and
 * feature flags. The required names live in a static set filled once at class load. validate walks
 * that set and throws ValidationException for the first missing key it meets. Only presence is
 * checked, so a key with an empty or wrongly typed value passes.
 */
package com.amazon.mp3.config;

import java.util.HashSet;

import org.json.JSONObject;

class RemoteEndpointValidator {
    // The validation exception
    public static class ValidationException extends Exception {
        private static final long serialVersionUID = 8029127095782509018L;

        /**
         * The message carries the missing key name, and RemoteEndpoint logs it together with the
         * exception when it rejects a fetched config.
         */
        public ValidationException(String detailMessage) {
            super(detailMessage);
        }
    }

    // The set of required fields
    static HashSet<String> sRequiredFields = new HashSet<String>();
    static {
        // The associate tag fields
        sRequiredFields.add("associate_tag_ota");
        sRequiredFields.add("associate_tag_wifi");

        // The storefront fields
        sRequiredFields.add("browse_by_subgenre");
        sRequiredFields.add("url_base");
        sRequiredFields.add("url_tos");
        sRequiredFields.add("url_album_detail");
        sRequiredFields.add("url_lookup");
        sRequiredFields.add("url_sample_track");
        sRequiredFields.add("url_genre_hierarchy");
        sRequiredFields.add("url_search");
        sRequiredFields.add("url_artist_tracks");
        sRequiredFields.add("url_artist_albums");
        sRequiredFields.add("url_top_tracks");
        sRequiredFields.add("url_top_albums");
        sRequiredFields.add("url_new_customer");
        sRequiredFields.add("url_merchandising");
        sRequiredFields.add("url_help_generic");
        sRequiredFields.add("url_help_library");
        sRequiredFields.add("url_help_store");
        sRequiredFields.add("url_contact_us");
        sRequiredFields.add("url_account_setup");
        sRequiredFields.add("url_claim_code_terms");
        sRequiredFields.add("url_forgot_password");
        sRequiredFields.add("url_cirrus_learn_more");
        sRequiredFields.add("marketplace_id");

        // UI fields
        sRequiredFields.add("split_buy_button_price");

        // Purchase server
        sRequiredFields.add("purchase_server_host");
        sRequiredFields.add("purchase_server_port");
        sRequiredFields.add("purchase_server_link_device_path");
        sRequiredFields.add("purchase_server_purchase_path");
        sRequiredFields.add("purchase_server_device_type_id");
        sRequiredFields.add("purchase_server_use_https");
        sRequiredFields.add("ota_enabled");

        // Auth server
        sRequiredFields.add("auth_server_host");
        sRequiredFields.add("auth_server_port");
        sRequiredFields.add("auth_server_link_device_path");
        sRequiredFields.add("auth_server_use_https");

        // Claim code server
        sRequiredFields.add("claim_code_server_host");
        sRequiredFields.add("claim_code_server_port");
        sRequiredFields.add("claim_code_server_path");
        sRequiredFields.add("claim_code_server_use_https");

        // Cirrus info
        sRequiredFields.add("cirrus_host");
        sRequiredFields.add("cirrus_path");
        sRequiredFields.add("cirrus_port");
        sRequiredFields.add("cirrus_use_https");
        // Region.isCirrusSupportedLocaleDetected reads this key as a comma-separated list of
        // region codes.
        sRequiredFields.add("cirrus_supported_locales");

        // AMP info
        sRequiredFields.add("amp_downsampling_enabled");
    }

    /**
     * Validate config object by checking if it contains all the required fields
     *
     * @param config remote config object to validate
     * @throws ValidationException if the validation failed
     */
    public void validate(JSONObject config) throws ValidationException {
        // HashSet iteration order is unspecified, so when several keys are missing, which one the
        // message names is not fixed.
        for (String key : sRequiredFields) {
            // has is also true for a key mapped to JSON null, so only an absent key fails. A null
            // config throws NullPointerException here rather than ValidationException.
            if (!config.has(key)) {
                throw new ValidationException("Required field not found: " + key);
            }
        }
    }
}
