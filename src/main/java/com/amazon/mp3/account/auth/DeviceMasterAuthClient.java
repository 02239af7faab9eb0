/*
 * Registers the device with the auth server named in Configuration. It sends the serial, email,
 * password and device type in a form-encoded body, then parses the XML reply with a nested
 * LinkDeviceResponse subclass. That subclass reads the token from "adp_token" and builds
 * DeviceMasterErrorResponse objects. A successful link returns the token, and both failure paths
 * handled here become AuthenticationFailedException, whose message is a string resource id written
 * as decimal text.
 */
package com.amazon.mp3.account.auth;

import com.amazon.mp3.R;
import com.amazon.mp3.account.Credentials;
import com.amazon.mp3.account.DeviceMasterErrorResponse;
import com.amazon.mp3.account.ErrorResponse;
import com.amazon.mp3.account.LinkDeviceResponse;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.SimpleHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class DeviceMasterAuthClient extends AuthClient {

    private static AuthClient sInstance;

    /**
     * Helper class to parse the response to DeviceMaster
     */
    static class DeviceMasterLinkDeviceResponse extends LinkDeviceResponse {

        private static final String RESPONSE_NODE_ADP_TOKEN = "adp_token";

        public DeviceMasterLinkDeviceResponse(String xml) {
            super(xml);
        }

        @Override
        protected String getDeviceTokenNodeName() {
            return RESPONSE_NODE_ADP_TOKEN;
        }

        @Override
        protected ErrorResponse getErrorResponse(XmlPullParser parser) {
            // A null parser means the reply held no usable token or error, so an error with no
            // parsed detail is built.
            if (parser == null) {
                return new DeviceMasterErrorResponse();
            } else {
                return new DeviceMasterErrorResponse(parser);
            }
        }

    }

    /**
     * Static method to return a singleton instance of the client
     */
    public static AuthClient getInstance() {
        // The client is created lazily on the first call and reused for every later call.
        if (sInstance == null) {
            sInstance = new DeviceMasterAuthClient();
        }
        return sInstance;
    }

    /**
     * Method called to authenticate and register a new device
     * 
     * @param credentials The authentication credentials
     */
    @Override
    public String linkDevice(Credentials credentials)
            throws AuthenticationFailedException {
        // This value is replaced by the parsed error's resource id before the failure exception is
        // thrown below.
        int errorCode = R.string.dmusic_auth_devicemaster_error_message;

        Configuration config = Configuration.getInstance();
        String deviceTypeId = config
                .getString("purchase_server_device_type_id");

        SimpleHttpClient httpClient = new SimpleHttpClient();
        Map<String, String> args = new HashMap<String, String>();
        args.put("deviceSerialNumber", credentials.getDeviceId());
        args.put("email", credentials.getEmailAddress());
        args.put("password", credentials.getPassword());
        args.put("deviceType", deviceTypeId);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");

        // The port defaults to 443 and HTTPS defaults to on when the configuration has no value.
        HttpRequestBuilder builder = new HttpRequestBuilder(
            config.getString("auth_server_host"),
            config.getInteger("auth_server_port", 443), 
            config.getString("auth_server_link_device_path"));

        // The arguments are encoded as query-string text in the body, which matches the
        // form-urlencoded Content-Type header.
        builder.setBody(HttpRequestBuilder.mapToQueryArguments(args));
        builder.setHeaders(headers);

        try {
            builder.setUseHttps(config.getBoolean("auth_server_use_https", true));
            String result = httpClient.execute(builder).getResult();

            LinkDeviceResponse linkResponse = new DeviceMasterLinkDeviceResponse(result);

            // A reply without a token takes its resource id from the parsed error. The exception
            // thrown here is caught just below so that the id can be attached as its message.
            if (!linkResponse.succeeded()) {
                errorCode = linkResponse.getError().getErrorCode();
                throw new AuthenticationFailedException();
            }

            return linkResponse.getDeviceToken();
        } catch (AuthenticationFailedException e) {
            // The resource id travels only as text in the exception message.
            throw new AuthenticationFailedException(String.valueOf(errorCode));
        } catch (AbstractHttpClient.HttpClientException e) {
            // Transport failures always map to the network-error resource, without regard to any
            // reply content.
            throw new AuthenticationFailedException(String.valueOf(R.string.dmusic_auth_network_error));
        }

    }
}
