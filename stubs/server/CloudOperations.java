/*
 * Stands in for the cloud service's single endpoint — not app code.
 *
 * The app posts every cloud request (net/cirrus/RequestUtil) to one path, cirrus_path of the local
 * configuration ("/cirrus/"), as a form body: Operation=<name>, ContentType=JSON, Version, the
 * flattened Input fields (customerInfo.deviceId/deviceType/customerId, lists as name.member.N,
 * maps as name.entry.N.key/value) and the device token in the x-adp-token header. This class owns
 * that path and hands each request to the operation named in the body.
 *
 * API for route classes:
 *   - in your register(HttpServer): CloudOperations.OPERATIONS.put("getPlaylists", (exchange, params) -> ...);
 *   - a Handler gets the exchange and the decoded body parameters and sends the whole answer;
 *   - CloudOperations.answer(exchange, "getPlaylists", result) sends
 *     {"getPlaylistsResponse":{"getPlaylistsResult":result}} with status 200;
 *   - CloudOperations.error(exchange, 400, "InvalidParameterException") sends the app's error form,
 *     {"Error":{"Code":...}} (CirrusExceptions.validateAwsResponse maps Code to an exception).
 * Every request must carry the device token the sign-in stand-in hands out (AccountRoutes.token(),
 * "device_token" in account.json); any other token is answered 401 AuthenticationException before
 * a handler runs. An operation nobody registered is answered 400 InvalidParameterException.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Dispatches the cloud endpoint's requests by their Operation parameter. */
public final class CloudOperations {
    /** The path the app's cirrus_path setting names. */
    public static final String PATH = "/cirrus/";

    /** Operation name to handler; route classes put theirs here in register(). */
    public static final Map<String, Handler> OPERATIONS = new ConcurrentHashMap<String, Handler>();

    /** Answers one cloud operation. */
    public interface Handler {
        /**
         * Sends the whole answer.
         *
         * @param exchange the request
         * @param params the decoded form body
         */
        void handle(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException;
    }

    private CloudOperations() {
    }

    /** Creates the cloud endpoint on the server. */
    static void register(HttpServer server) {
        server.createContext(PATH, exchange -> {
            Map<String, String> params = StubServer.params(StubServer.body(exchange));
            Handler handler = OPERATIONS.get(String.valueOf(params.get("Operation")));
            try {
                if (!AccountRoutes.token().equals(exchange.getRequestHeaders().getFirst("x-adp-token"))) {
                    error(exchange, 401, "AuthenticationException");
                } else if (handler == null) {
                    error(exchange, 400, "InvalidParameterException");
                } else {
                    handler.handle(exchange, params);
                }
            } catch (JSONException e) {
                error(exchange, 500, "CirrusGeneralException");
            }
        });
    }

    /** Sends an operation's result in the app's answer form, with status 200. */
    public static void answer(HttpExchange exchange, String operation, JSONObject result)
            throws IOException, JSONException {
        JSONObject response = new JSONObject().put(operation + "Result", result);
        StubServer.send(exchange, 200, "application/json",
                new JSONObject().put(operation + "Response", response).toString());
    }

    /** Sends the app's cloud error form with the given status and code. */
    public static void error(HttpExchange exchange, int status, String code) throws IOException {
        try {
            StubServer.send(exchange, status, "application/json",
                    new JSONObject().put("Error", new JSONObject().put("Code", code)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
