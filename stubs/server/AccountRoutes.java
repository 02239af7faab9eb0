/*
 * Stands in for the sign-in service (device registration), the cloud service's account
 * operations and error/metrics reports, and the remote configuration — not app code.
 *
 * Data: account.json beside this file (the one account, its cloud account details, the two terms
 * of use, and the remote configuration's own keys). State lives in memory from start() to stop().
 *
 * Requests answered:
 *   POST /link-device  form deviceSerialNumber, email, password, deviceType
 *       → 200 text/xml <response><adp_token>TOKEN</adp_token></response> for the account's email
 *         (any case) and password; <response><error><customer_not_found/></error></response>
 *         for an unknown email or a wrong password.
 *   POST /cirrus/ (CloudOperations) with Operation =
 *       getAccountDetails        → {"getAccountDetailsResponse":{"getAccountDetailsResult":
 *                                   {"accountDetails":{status, statusReason,
 *                                   adriveFulfillmentPreference, adriveTouVersion, ampTouVersion}}}}
 *       getTermsOfUse            → {..."getTermsOfUseResult":{"adriveTou":{url,version},
 *                                   "ampTou":{url,version}}}, urls pointing at /terms/<name>
 *       setFulfillmentPreference → stores adriveFulfillmentPreference, ampTouVersion and
 *                                   adriveTouVersion in the account details; 400
 *                                   InvalidParameterException without a preference, 400
 *                                   InvalidTermsOfServiceException for "YES" without the latest
 *                                   versions of both terms
 *       reportClientActions, reportEvent → stored (see reports()), empty result
 *   GET /terms/<name>  → the terms page (text/html) of adriveTou or ampTou
 *   GET /client-config?locale=...  → {"config":{...}}: the "config" section of the app's
 *       res/raw/local_config.json (and its "config.<locale>" section), so every server stays at
 *       this stub, with account.json's remote_config keys (update_check_*, amp_downsampling_enabled)
 *       over it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Sign-in, account operations, reports and remote configuration of the stub server. */
public final class AccountRoutes {
    /** The app's local configuration, which the remote configuration starts from. */
    private static final String LOCAL_CONFIG = "src/main/res/raw/local_config.json";

    private static JSONObject sData;

    /** Reports received, in order: each one's decoded form body (with its Operation). */
    private static final List<Map<String, String>> sReports =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private AccountRoutes() {
    }

    /** Loads the data afresh and adds the routes. */
    static void register(HttpServer server) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("account.json")) {
            sData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sReports.clear();
        server.createContext("/link-device", AccountRoutes::linkDevice);
        server.createContext("/terms/", AccountRoutes::terms);
        server.createContext("/client-config", AccountRoutes::clientConfig);
        CloudOperations.OPERATIONS.put("getAccountDetails", AccountRoutes::getAccountDetails);
        CloudOperations.OPERATIONS.put("getTermsOfUse", AccountRoutes::getTermsOfUse);
        CloudOperations.OPERATIONS.put("setFulfillmentPreference",
                AccountRoutes::setFulfillmentPreference);
        CloudOperations.OPERATIONS.put("reportClientActions", AccountRoutes::report);
        CloudOperations.OPERATIONS.put("reportEvent", AccountRoutes::report);
    }

    /** The account, live: email, password, device_token and details (tests may change them). */
    public static JSONObject account() {
        return sData.optJSONObject("account");
    }

    /** The two terms of use by name (adriveTou, ampTou): version, title, text; live. */
    public static JSONObject terms() {
        return sData.optJSONObject("terms");
    }

    /** The remote configuration's own keys, live (tests may change them before the app loads). */
    public static JSONObject remoteConfig() {
        return sData.optJSONObject("remote_config");
    }

    /** The device token registration hands out and the cloud operations require. */
    public static String token() {
        return sData == null ? "" : account().optString("device_token");
    }

    /** The reports received so far: reportClientActions and reportEvent bodies, in order. */
    public static List<Map<String, String>> reports() {
        synchronized (sReports) {
            return new ArrayList<Map<String, String>>(sReports);
        }
    }

    private static void linkDevice(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        JSONObject account = account();
        String answer;
        if (account.optString("email").equalsIgnoreCase(form.get("email"))
                && account.optString("password").equals(form.get("password"))) {
            answer = "<adp_token>" + account.optString("device_token") + "</adp_token>";
        } else {
            answer = "<error><customer_not_found/></error>";
        }
        StubServer.send(exchange, 200, "text/xml", "<response>" + answer + "</response>");
    }

    private static void terms(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/terms/".length());
        JSONObject terms = terms().optJSONObject(name);
        if (terms == null) {
            StubServer.send(exchange, 404, "text/plain", "no terms " + name);
            return;
        }
        String title = terms.optString("title");
        StubServer.send(exchange, 200, "text/html", "<html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>Version "
                + terms.optString("version") + "</p><p>" + terms.optString("text")
                + "</p></body></html>");
    }

    private static void clientConfig(HttpExchange exchange) throws IOException {
        String locale = StubServer.params(exchange.getRequestURI().getRawQuery()).get("locale");
        try {
            JSONObject local = new JSONObject(new String(
                    Files.readAllBytes(Paths.get(LOCAL_CONFIG)), StandardCharsets.UTF_8));
            JSONObject config = new JSONObject();
            merge(config, local.optJSONObject("config"));
            merge(config, local.optJSONObject("config." + locale));
            merge(config, remoteConfig());
            StubServer.send(exchange, 200, "application/json",
                    new JSONObject().put("config", config).toString());
        } catch (JSONException e) {
            StubServer.send(exchange, 500, "text/plain", e.toString());
        }
    }

    /** Copies the keys of a section (if there is one) over those of config. */
    private static void merge(JSONObject config, JSONObject section) throws JSONException {
        JSONArray names = section == null ? null : section.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            config.put(names.getString(i), section.get(names.getString(i)));
        }
    }

    private static void getAccountDetails(HttpExchange exchange, Map<String, String> params)
            throws IOException, JSONException {
        CloudOperations.answer(exchange, "getAccountDetails",
                new JSONObject().put("accountDetails", account().getJSONObject("details")));
    }

    private static void getTermsOfUse(HttpExchange exchange, Map<String, String> params)
            throws IOException, JSONException {
        JSONObject result = new JSONObject();
        JSONObject terms = terms();
        JSONArray names = terms.names();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            result.put(name, new JSONObject()
                    .put("url", StubServer.BASE + "/terms/" + name)
                    .put("version", terms.getJSONObject(name).getString("version")));
        }
        CloudOperations.answer(exchange, "getTermsOfUse", result);
    }

    private static void setFulfillmentPreference(HttpExchange exchange, Map<String, String> params)
            throws IOException, JSONException {
        String preference = params.get("adriveFulfillmentPreference");
        String player = params.get("ampTouVersion");
        String drive = params.get("adriveTouVersion");
        JSONObject terms = terms();
        if (preference == null) {
            CloudOperations.error(exchange, 400, "InvalidParameterException");
            return;
        }
        if ("YES".equals(preference)
                && !(terms.getJSONObject("ampTou").getString("version").equals(player)
                        && terms.getJSONObject("adriveTou").getString("version").equals(drive))) {
            CloudOperations.error(exchange, 400, "InvalidTermsOfServiceException");
            return;
        }
        account().getJSONObject("details")
                .put("adriveFulfillmentPreference", preference)
                .put("ampTouVersion", player == null ? JSONObject.NULL : player)
                .put("adriveTouVersion", drive == null ? JSONObject.NULL : drive);
        CloudOperations.answer(exchange, "setFulfillmentPreference", new JSONObject());
    }

    private static void report(HttpExchange exchange, Map<String, String> params)
            throws IOException, JSONException {
        sReports.add(params);
        CloudOperations.answer(exchange, params.get("Operation"), new JSONObject());
    }
}
