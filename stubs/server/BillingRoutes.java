/*
 * Stands in for the billing services: the cloud service's purchase and fulfillOrder operations,
 * the partner service's purchase route and claim-code redemption — not app code.
 *
 * Unpaid unless a test calls setPaid(true) after start(); each start() makes it unpaid again.
 *
 *   POST /cirrus/ (CloudOperations) Operation=purchase, asinList.member.1
 *       unpaid → 400 {"Error":{"Code":"PurchaseException","Message":"... [CDP.Plugin.IDG.noDefaultCreditCard]"}}
 *       paid   → {"purchaseResponse":{"purchaseResult":{"orderId":"D02-..."}}} for an ASIN of the
 *                catalogue, PurchaseException [CDP.Plugin.IDG.notAvailableForPurchase] otherwise
 *   POST /cirrus/ Operation=fulfillOrder, orderId
 *       → {"fulfillOrderResponse":{"fulfillOrderResult":{"amzFileContents":XSPF}}} for an order
 *         purchase handed out, 400 OrderNotFoundException otherwise
 *   GET /purchase?asin=...  (token in x-adp-token, or deviceServiceToken for "atv:dev" tokens)
 *       → 200 text/xml <response><error><code>CDP...</code></error></response> (the same codes;
 *         CDP.InvalidRequest.InvalidDST for another token than the sign-in stand-in's), or paid
 *         <response>XSPF</response>
 *   GET /claim-code?clientid=android&adp-token=...&code=...
 *       → 200 text/xml <response><redeemCode><result>R</result>...</redeemCode></response>: R is
 *         invalidToken for another token, invalidCode while unpaid or for a code billing.json
 *         does not list, else success with its redemptionType and redemptionAmount.
 *
 * The XSPF is a playlist of the purchased tracks (the album's or the one track's, from
 * catalogue.json), each with its download location on AudioRoutes, good for an hour.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The billing stand-ins of the stub server. */
public final class BillingRoutes {
    /** The partner-service code of a purchase that cannot be charged. */
    private static final String UNPAID = "CDP.Plugin.IDG.noDefaultCreditCard";

    /** The partner-service code of an ASIN the catalogue does not sell. */
    private static final String UNKNOWN_ASIN = "CDP.Plugin.IDG.notAvailableForPurchase";

    /** The partner-service code of a device token the sign-in stand-in did not hand out. */
    private static final String BAD_TOKEN = "CDP.InvalidRequest.InvalidDST";

    /** Bytes a second of purchased audio: 128 kbit/s. */
    private static final int BYTES_PER_SECOND = 16000;

    /** How long a download location works. */
    private static final long LINK_LIFETIME_MS = 60L * 60 * 1000;

    private static volatile boolean sPaid;

    /** Purchasable ASIN (album or track) to its tracks, each as the XSPF fields. */
    private static final Map<String, List<Map<String, String>>> sItems =
            new LinkedHashMap<String, List<Map<String, String>>>();

    /** Order id to the ASIN bought. */
    private static final Map<String, String> sOrders = new ConcurrentHashMap<String, String>();

    private static final AtomicInteger sOrderCount = new AtomicInteger();

    private static JSONObject sClaimCodes;

    private BillingRoutes() {
    }

    /** Makes billing answer paid (true) or unpaid; only tests call it, after StubServer.start(). */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** Loads the data afresh, unpaid, and adds the routes and cloud operations. */
    static void register(HttpServer server) throws IOException {
        sPaid = false;
        sOrders.clear();
        try {
            sClaimCodes = read("billing.json").getJSONObject("claim_codes");
            items(read("catalogue.json"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.createContext("/purchase", BillingRoutes::partnerPurchase);
        server.createContext("/claim-code", BillingRoutes::claimCode);
        CloudOperations.OPERATIONS.put("purchase", BillingRoutes::purchase);
        CloudOperations.OPERATIONS.put("fulfillOrder", BillingRoutes::fulfillOrder);
    }

    private static JSONObject read(String name) throws IOException, JSONException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Fills sItems from the catalogue: each album, and each of its tracks (disc by disc). */
    private static synchronized void items(JSONObject catalogue) throws JSONException {
        sItems.clear();
        Map<String, String> artists = new LinkedHashMap<String, String>();
        JSONArray list = catalogue.getJSONArray("artists");
        for (int i = 0; i < list.length(); i++) {
            artists.put(list.getJSONObject(i).getString("asin"), list.getJSONObject(i).getString("name"));
        }
        JSONArray albums = catalogue.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            String albumAsin = album.getString("asin");
            String albumArtist = artists.get(album.getString("artist"));
            List<Map<String, String>> albumTracks = new ArrayList<Map<String, String>>();
            JSONArray discs = album.getJSONArray("discs");
            for (int disc = 1; disc <= discs.length(); disc++) {
                JSONArray tracks = discs.getJSONArray(disc - 1);
                for (int number = 1; number <= tracks.length(); number++) {
                    JSONArray seed = tracks.getJSONArray(number - 1);
                    JSONObject extra = seed.length() > 2 ? seed.getJSONObject(2) : new JSONObject();
                    String[] time = seed.getString(1).split(":");
                    int seconds = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
                    Map<String, String> track = new LinkedHashMap<String, String>();
                    // The catalogue's track ASINs: album ASIN's tail, disc, number.
                    track.put("ASIN", String.format(Locale.US, "B0T%s%d%03d",
                            albumAsin.substring(6), disc, number));
                    track.put("title", seed.getString(0));
                    track.put("creator", artists.get(extra.optString("artist", album.getString("artist"))));
                    track.put("album", album.getString("title"));
                    track.put("albumASIN", albumAsin);
                    track.put("albumPrimaryArtist", albumArtist);
                    track.put("trackNum", String.valueOf(number));
                    track.put("discNum", String.valueOf(disc));
                    track.put("duration", String.valueOf(seconds * 1000L));
                    track.put("fileSize", String.valueOf(seconds * BYTES_PER_SECOND));
                    albumTracks.add(track);
                    sItems.put(track.get("ASIN"), List.of(track));
                }
            }
            sItems.put(albumAsin, albumTracks);
        }
    }

    /** The partner-service error code for a purchase of an ASIN, or null when it is paid. */
    private static String refusal(String asin) {
        if (!sPaid) {
            return UNPAID;
        }
        return sItems.containsKey(asin) ? null : UNKNOWN_ASIN;
    }

    private static void purchase(HttpExchange exchange, Map<String, String> params)
            throws IOException, JSONException {
        String asin = params.get("asinList.member.1");
        String refusal = refusal(asin);
        if (refusal != null) {
            StubServer.send(exchange, 400, "application/json", new JSONObject().put("Error",
                    new JSONObject().put("Code", "PurchaseException")
                            .put("Message", "The purchase was refused [" + refusal + "]")).toString());
            return;
        }
        String orderId = String.format(Locale.US, "D02-%07d", sOrderCount.incrementAndGet());
        sOrders.put(orderId, asin);
        CloudOperations.answer(exchange, "purchase", new JSONObject().put("orderId", orderId));
    }

    private static void fulfillOrder(HttpExchange exchange, Map<String, String> params)
            throws IOException, JSONException {
        String asin = sOrders.get(String.valueOf(params.get("orderId")));
        if (asin == null) {
            CloudOperations.error(exchange, 400, "OrderNotFoundException");
            return;
        }
        CloudOperations.answer(exchange, "fulfillOrder",
                new JSONObject().put("amzFileContents", xspf(asin)));
    }

    private static void partnerPurchase(HttpExchange exchange) throws IOException {
        Map<String, String> args = StubServer.params(exchange.getRequestURI().getRawQuery());
        String token = args.containsKey("deviceServiceToken") ? args.get("deviceServiceToken")
                : exchange.getRequestHeaders().getFirst("x-adp-token");
        String asin = args.get("asin");
        String refusal = AccountRoutes.token().equals(token) ? refusal(asin) : BAD_TOKEN;
        StubServer.send(exchange, 200, "text/xml", "<response>" + (refusal != null
                ? "<error><code>" + refusal + "</code></error>" : xspf(asin)) + "</response>");
    }

    private static void claimCode(HttpExchange exchange) throws IOException {
        Map<String, String> args = StubServer.params(exchange.getRequestURI().getRawQuery());
        JSONObject code = sClaimCodes.optJSONObject(String.valueOf(args.get("code")));
        String answer;
        if (!AccountRoutes.token().equals(args.get("adp-token"))) {
            answer = "<result>invalidToken</result><message>unknown device token</message>";
        } else if (!sPaid || code == null) {
            answer = "<result>invalidCode</result><message>no such claim code</message>";
        } else {
            answer = "<result>success</result><redemptionType>" + code.optString("type")
                    + "</redemptionType><redemptionAmount>" + code.optString("amount")
                    + "</redemptionAmount>";
        }
        StubServer.send(exchange, 200, "text/xml",
                "<response><redeemCode>" + answer + "</redeemCode></response>");
    }

    /** The purchased tracks of an ASIN as an XSPF playlist, their files added to AudioRoutes. */
    private static String xspf(String asin) {
        long expires = System.currentTimeMillis() + LINK_LIFETIME_MS;
        StringBuilder xml = new StringBuilder("<playlist version=\"1\"><trackList>");
        for (Map<String, String> track : sItems.get(asin)) {
            String file = "purchase-" + track.get("ASIN") + ".mp3";
            AudioRoutes.FILES.put(file, Integer.parseInt(track.get("fileSize")));
            xml.append("<track>");
            for (Map.Entry<String, String> field : track.entrySet()) {
                element(xml, field.getKey(), field.getValue());
            }
            element(xml, "location", AudioRoutes.url(file, expires));
            xml.append("</track>");
        }
        return xml.append("</trackList></playlist>").toString();
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }
}
