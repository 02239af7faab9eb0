/*
 * Builds HTTP requests for the Cirrus library service. createCoralRequest wraps caller data in a
 * Coral RPC envelope holding Operation, Service, Input and Version, and puts the typed request
 * name and customer info into Input. The public createAwsRequest overloads then flatten that
 * envelope into form-encoded query arguments. They post these with the device-token header to a
 * host, port and path read from Configuration. Flattening walks nested objects, arrays and JSONMap
 * values recursively into dotted keys, and credentials created on the first request stay in a
 * static field.
 */
package com.amazon.mp3.net.cirrus;

import android.content.Context;

import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.util.JSONMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtil {
    private static final String SERVICE_NAME = "com.amazon.cirrus.libraryservice#CirrusLibraryServiceExternal";

    private static final String DEFAULT_API_VERSION = "2011-03-01";

    private static final String SERVICE_PACKAGE = "com.amazon.cirrus.libraryservice";

    private static final String CONTENT_TYPE = "ContentType";
    private static final String INPUT = "Input";
    private static final String OPERATION = "Operation";
    private static final String SERVICE = "Service";
    private static final String VERSION = "Version";

    /**
     * Created once from the first Context given to createCoralRequest, and used by the overloads
     * that take no credentials. customerInfo always comes from this field, even when a caller
     * passes other credentials.
     */
    private static AccountCredentials sCredentials;

    /**
     * Top-level flattening of a Coral envelope. Input fields become unprefixed keys, Version is
     * copied, Input's own __type is dropped, and Operation is cut to the text after its last '#'.
     * Service is not sent. A JSON failure clears the map and throws the unchecked
     * InvalidCoralRpcJsonException.
     */
    private static void buildAwsQueryArguments(final JSONObject json, final HashMap<String,String> arguments) {
        try {
            if (json.has(INPUT) && !json.isNull(INPUT)) {
                buildAwsQueryArguments(json.getJSONObject(INPUT), null, arguments);
            }

            if (json.has(VERSION) && !json.isNull(VERSION)) {
                arguments.put(VERSION, json.getString(VERSION));
            }

            // Only the top-level key is removed; __type values inside nested objects remain as
            // dotted keys.
            arguments.remove("__type");

            final String operation = json.getString(OPERATION);
            if (operation != null && operation.length() > 0) {
                // The greedy first group runs to the last '#', so
                // "com.amazon.cirrus.libraryservice#getPlaylists" yields "getPlaylists". A value
                // with no '#' adds no operation, and the check below then throws; a missing
                // Operation already failed in getString.
                Matcher op = Pattern.compile("(.+#)(.*)").matcher(operation);

                if (op.find()) {
                    arguments.put(OPERATION, op.group(2));
                }
            }

            if (!arguments.containsKey(OPERATION)) {
                throw new InvalidCoralRpcJsonException();
            }

            arguments.put(CONTENT_TYPE, "JSON");
        } catch (JSONException e) {
            arguments.clear();
            throw new InvalidCoralRpcJsonException();
        }
    }

    /**
     * Array members get 1-based indexes: node "ids" with ["a","b"] gives ids.member.1=a and
     * ids.member.2=b. An empty or null array still emits the node name with an empty value. Nested
     * arrays and objects extend the member path, as in ids.member.1.member.1.
     */
    private static void buildAwsQueryArguments(final JSONArray jsonArray, final String nodeName,
            final HashMap <String,String> arguments) throws JSONException {
        int arrayLen = (null != jsonArray ? jsonArray.length() : 0);

        if (arrayLen == 0) {
            arguments.put(nodeName, "");
            return;
        }

        for (int i = 0; i < arrayLen; ++i) {
            final String name = nodeName + ".member." + (i+1);
            final Object value = jsonArray.get(i);

            if (value instanceof JSONMap) {
                addMapToQuery(name, (JSONMap)value, arguments);
            } else if (value instanceof JSONArray) {
                buildAwsQueryArguments((JSONArray)value, name, arguments);
            } else if (value instanceof JSONObject) {
                buildAwsQueryArguments((JSONObject)value, name, arguments);
            } else {
                arguments.put(name, value.toString());
            }
        }
    }

    /**
     * Object fields are joined with dots, using the bare name when nodeName is null or empty:
     * {"a":{"b":1}} gives a.b=1. An object with no fields emits nothing, unlike an empty array.
     * Scalars are written with toString, so JSON null becomes the text "null".
     */
    private static void buildAwsQueryArguments(final JSONObject json, final String nodeName,
            final HashMap <String,String> arguments) throws JSONException {
        JSONArray names = json.names();

        if (null == names || names.length() == 0) {
            return;
        }

        for (int i = 0; i < names.length(); ++i) {
            final String name = names.getString(i);
            final Object value = json.get(name);
            final String key = null == nodeName || nodeName.length() <= 0 ?
                name : nodeName + "." + name;

            // JSONMap is tested first so those values use the entry/key/value form instead of
            // dotted field names.
            if (value instanceof JSONMap) {
                addMapToQuery(key, (JSONMap)value, arguments);
            } else if (value instanceof JSONArray) {
                buildAwsQueryArguments((JSONArray)value, key, arguments);
            } else if (value instanceof JSONObject) {
                buildAwsQueryArguments((JSONObject)value, key, arguments);
            } else {
                arguments.put(key, value.toString());
            }
        }
    }

    /**
     * Writes a JSONMap as numbered entries: base "tags" with {"genre":"rock"} gives
     * tags.entry.1.key=genre and tags.entry.1.value=rock. Values are only stringified, so nested
     * structures are not flattened further. An empty map emits nothing.
     */
    private static void addMapToQuery(final String basePath, final JSONMap map, final HashMap<String,String> arguments) throws JSONException {
        JSONArray names = map.names();

        if (null == names || names.length() == 0) {
            return;
        }

        for (int i = 0; i < names.length(); ++i) {
            String pathKey = String.format("entry.%d", i+1);

            if (null != basePath && basePath.length() > 0) {
                pathKey = basePath + "." + pathKey;
            }

            String key = names.getString(i);
            String value = map.get(key).toString();

            arguments.put(pathKey + ".key", key);
            arguments.put(pathKey + ".value", value);
        }
    }

    /**
     * Java evaluates arguments left to right, so createCoralRequest has created sCredentials
     * before the second argument reads it; the same holds for the overload taking request data.
     */
    public static HttpRequestBuilder createAwsRequest(final Context context, final CirrusRequest requestType) {
        return createAwsRequest(createCoralRequest(context, requestType, new JSONObject()), sCredentials);
    }

    public static HttpRequestBuilder createAwsRequest(final Context context, final CirrusRequest requestType, final AccountCredentials credentials) {
        return createAwsRequest(createCoralRequest(context, requestType, new JSONObject()), credentials);
    }

    public static HttpRequestBuilder createAwsRequest(final Context context, final CirrusRequest requestType, final JSONObject requestData) {
        return createAwsRequest(createCoralRequest(context, requestType, requestData), sCredentials);
    }

    public static HttpRequestBuilder createAwsRequest(final Context context, final CirrusRequest requestType, final JSONObject requestData, final AccountCredentials credentials) {
        return createAwsRequest(createCoralRequest(context, requestType, requestData), credentials);
    }

    /**
     * The device token goes in a header and the flattened envelope in a form-encoded POST body.
     * HTTPS is used unless configuration sets cirrus_use_https to false. Flattening errors
     * propagate as InvalidCoralRpcJsonException.
     */
    private static HttpRequestBuilder createAwsRequest(final JSONObject coralRequest, final AccountCredentials credentials) {
        HashMap<String,String> headers = new HashMap<String, String>();

        headers.put("x-adp-token", credentials.getDeviceToken());
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");

        HashMap<String,String> body = new HashMap<String, String>();

        buildAwsQueryArguments(coralRequest, body);

        final boolean USE_HTTPS = Configuration.getInstance().getBoolean("cirrus_use_https", true);

        return createBaseRequest()
            .setHeaders(headers)
            .setMethod(HttpRequestBuilder.POST_METHOD)
            .setUseHttps(USE_HTTPS)
            .setBody(HttpRequestBuilder.mapToQueryArguments(body));
    }

    /**
     * Unchecked, so the request builders need not declare it. It is thrown when the envelope
     * cannot be flattened or yields no Operation.
     */
    public static class InvalidCoralRpcJsonException extends RuntimeException {
        private static final long serialVersionUID = 8395129348474711270L;
    }

    /**
     * Builds a request that posts the raw Coral RPC JSON; prefer
     * {@link #createAwsRequest(JSONObject, AccountCredentials)}.
     */
    private static HttpRequestBuilder createCoralRpcRequest(final JSONObject coralRequest, final AccountCredentials credentials) {
        HashMap <String,String> headers = new HashMap<String,String>();
        headers.put("x-adp-token", credentials.getDeviceToken());
        headers.put("Content-Type", "application/json");

        final boolean USE_HTTPS = Configuration.getInstance().getBoolean("cirrus_use_https", true);

        return createBaseRequest()
                   .setBody(coralRequest.toString())
                   .setMethod(HttpRequestBuilder.POST_METHOD)
                   .setUseHttps(USE_HTTPS)
                   .setHeaders(headers);
    }

    /**
     * Configuration is read on every call, so a changed host, path or port applies to the next
     * request built.
     */
    private static HttpRequestBuilder createBaseRequest() {
        final Configuration config = Configuration.getInstance();

        final String cirrusHost = config.getString("cirrus_host", "www.amazon.com");
        final String cirrusPath = config.getString("cirrus_path", "cirrus/");
        final int    cirrusPort = config.getInteger("cirrus_port", 80);

        return new HttpRequestBuilder(cirrusHost, cirrusPort, cirrusPath);
    }

    private static JSONObject createCoralRequest(final Context context, final CirrusRequest request, final JSONObject data) {

        // lazily create the shared credentials
        synchronized (RequestUtil.class) {
            // The class lock makes concurrent first calls create a single AccountCredentials; the
            // Context of any later call is not used here.
            if (null == sCredentials) {
                sCredentials = new AccountCredentials(context);
            }
        }

        try {
            final String requestName = request.getRequestName();
            // Locale.US keeps upper-casing independent of the device locale. "getPlaylists"
            // becomes the input type "com.amazon.cirrus.libraryservice#GetPlaylistsRequest", while
            // Operation keeps the lower-camel "com.amazon.cirrus.libraryservice#getPlaylists".
            final String capFirstLetterToMatchService = requestName.substring(0, 1).toUpperCase(Locale.US) + requestName.substring(1);
            final String inputTypeName = capFirstLetterToMatchService + "Request";
            JSONObject input = new JSONObject()
                .put("__type", SERVICE_PACKAGE + "#" + inputTypeName)
                .put("customerInfo", sCredentials.buildCirrusCustomerInfo());

            JSONArray names = data.names();

            // Caller fields are copied after __type and customerInfo, so a caller key with either
            // name replaces the generated value. An empty data object adds nothing.
            if (null != names) {
                for (int i = 0; i < names.length(); ++i) {
                    final String key = names.getString(i);
                    final Object value = data.get(key);

                    input.put(key, value);
                }
            }

            JSONObject coral = new JSONObject()
                .put(OPERATION, SERVICE_PACKAGE + "#" + requestName)
                .put(SERVICE, SERVICE_NAME)
                .put(INPUT, input)
                .put(VERSION, DEFAULT_API_VERSION);

            return coral;
        } catch (JSONException e) {
            // JSON errors become an unchecked RuntimeException, so the public builders declare no
            // checked exceptions.
            throw new RuntimeException("Unable to generate JSON");
        }
    }
}
