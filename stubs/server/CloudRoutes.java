/*
 * Stands in for the cloud service's library operations — not app code.
 *
 * A small working cloud library held in memory, seeded on start from cloud.json beside this file
 * (albums with their tracks, purchased or uploaded, dates given in days before now, and
 * playlists). The operations come through CloudOperations (Operation=<name> on /cirrus/):
 *   selectTrackMetadata  selectCriteriaList (assetType, creationDate, lastUpdatedDate with EQUALS
 *                        or GREATER_THAN_OR_EQUAL), sortCriteriaList, selectedColumns ("*" for
 *                        all), maxResults, nextResultsToken (absent after the last page),
 *                        countOnly; resultCount is the number of tracks the criteria select
 *   getPlaylists         all playlists (trackCountOnly: versions and counts) or those of
 *                        playlistIdList with their entries, paged by maxResults
 *   createPlaylist, updatePlaylist (title and/or trackIdList), removeFiles (playlists or
 *                        tracks): a playlist's version changes on every edit
 *   getDownloadUrl       a link to AudioRoutes with an expiry an hour ahead
 * Errors come in the app's {"Error":{"Code":...}} form. GET /cloud-art/<album id>/<size>.png is
 * the album art the track metadata links to: a plain square in a colour of the album's own.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** The cloud library operations of the stub server. */
public final class CloudRoutes {
    /** Where the album art is served. */
    private static final String ART_PATH = "/cloud-art/";

    /** Side of the square album art, in pixels. */

    /** Bytes a second of audio the tracks are served at: 128 kbit/s. */
    private static final int BYTES_PER_SECOND = 16000;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** How long a download link works. */
    private static final long LINK_LIFETIME_MS = 60L * 60 * 1000;

    /** Tracks by objectId, each its full metadata (dates as the service writes them). */
    private static final Map<String, JSONObject> sTracks = new LinkedHashMap<String, JSONObject>();

    /** Playlists by adriveId: adriveId, title, version and trackIds. */
    private static final Map<String, JSONObject> sPlaylists =
            new LinkedHashMap<String, JSONObject>();

    private static final SimpleDateFormat sDateFormat = dateFormat();

    private CloudRoutes() {
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Seeds the library afresh from cloud.json and adds the operations and the art route. */
    static void register(HttpServer server) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("cloud.json")) {
            seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.createContext(ART_PATH, CloudRoutes::art);
        CloudOperations.OPERATIONS.put("selectTrackMetadata", CloudRoutes::selectTrackMetadata);
        CloudOperations.OPERATIONS.put("getPlaylists", CloudRoutes::getPlaylists);
        CloudOperations.OPERATIONS.put("createPlaylist", CloudRoutes::createPlaylist);
        CloudOperations.OPERATIONS.put("updatePlaylist", CloudRoutes::updatePlaylist);
        CloudOperations.OPERATIONS.put("removeFiles", CloudRoutes::removeFiles);
        CloudOperations.OPERATIONS.put("getDownloadUrl", CloudRoutes::getDownloadUrl);
    }

    private static synchronized void seed(JSONObject data) throws JSONException {
        sTracks.clear();
        sPlaylists.clear();
        long now = System.currentTimeMillis();
        JSONArray albums = data.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            String art = StubServer.BASE + ART_PATH + album.getString("id") + "/";
            JSONArray tracks = album.getJSONArray("tracks");
            for (int j = 0; j < tracks.length(); j++) {
                JSONObject seed = tracks.getJSONObject(j);
                boolean purchased = seed.optBoolean("purchased");
                String created = date(now - seed.getInt("createdDaysAgo") * DAY_MS);
                JSONObject track = new JSONObject()
                        .put("objectId", seed.getString("objectId"))
                        .put("title", seed.getString("title"))
                        .put("albumName", album.getString("albumName"))
                        .put("albumArtistName", album.getString("albumArtistName"))
                        .put("artistName", seed.optString("artistName",
                                album.getString("albumArtistName")))
                        .put("albumAsin", album.optString("albumAsin"))
                        .put("artistAsin", album.optString("artistAsin"))
                        .put("asin", seed.optString("asin"))
                        .put("trackNum", seed.getInt("trackNum"))
                        .put("discNum", seed.optInt("discNum", 1))
                        .put("duration", seed.getInt("duration"))
                        .put("size", seed.getInt("duration") * BYTES_PER_SECOND)
                        .put("extension", "MP3")
                        .put("assetType", "AUDIO")
                        .put("status", "AVAILABLE")
                        .put("version", "1")
                        .put("purchased", String.valueOf(purchased))
                        .put("uploaded", String.valueOf(!purchased))
                        .put("creationDate", created)
                        .put("lastUpdatedDate", created)
                        .put("albumCoverImageMedium", art + "medium.png")
                        .put("albumCoverImageLarge", art + "large.png")
                        .put("albumCoverImageFull", art + "full.png");
                if (purchased) {
                    track.put("orderId", seed.getString("orderId")).put("purchaseDate", created);
                }
                sTracks.put(track.getString("objectId"), track);
                AudioRoutes.FILES.put(track.getString("objectId"), track.getInt("size"));
            }
        }
        JSONArray playlists = data.getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.getJSONObject(i);
            sPlaylists.put(playlist.getString("adriveId"), new JSONObject()
                    .put("adriveId", playlist.getString("adriveId"))
                    .put("title", playlist.getString("title"))
                    .put("version", 1)
                    .put("trackIds", playlist.getJSONArray("trackIds")));
        }
    }

    // ----- for tests: changes made on the server side, and the server's state -----

    /**
     * Changes one field of a track as an edit elsewhere would: its version and lastUpdatedDate
     * move on.
     */
    public static synchronized void edit(String objectId, String field, Object value)
            throws JSONException {
        JSONObject track = sTracks.get(objectId);
        track.put(field, value)
                .put("version", String.valueOf(Integer.parseInt(track.getString("version")) + 1))
                .put("lastUpdatedDate", date(System.currentTimeMillis()));
    }

    /** Removes a track or a playlist, as removeFiles does. */
    public static synchronized void remove(String adriveId) throws JSONException {
        if (sPlaylists.remove(adriveId) == null && sTracks.remove(adriveId) != null) {
            for (JSONObject playlist : sPlaylists.values()) {
                List<String> ids = strings(playlist.getJSONArray("trackIds"));
                if (ids.remove(adriveId)) {
                    setTracks(playlist, ids);
                }
            }
        }
    }

    /**
     * @return a copy of the playlist with this title (adriveId, title, version, trackIds), or
     *         null
     */
    public static synchronized JSONObject playlist(String title) throws JSONException {
        for (JSONObject playlist : sPlaylists.values()) {
            if (playlist.getString("title").equals(title)) {
                return new JSONObject(playlist.toString());
            }
        }
        return null;
    }

    // ----- the operations -----

    private static synchronized void selectTrackMetadata(HttpExchange exchange,
            Map<String, String> params) throws IOException, JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>(sTracks.values());
        for (Map<String, String> criterion : members(params, "selectCriteriaList")) {
            String name = criterion.get("attributeName");
            String comparison = criterion.get("comparisonType");
            String value = criterion.get("attributeValue");
            if (!"EQUALS".equals(comparison) && !"GREATER_THAN_OR_EQUAL".equals(comparison)) {
                CloudOperations.error(exchange, 400, "InvalidParameterException");
                return;
            }
            List<JSONObject> selected = new ArrayList<JSONObject>();
            for (JSONObject row : rows) {
                int order = compare(name, row.optString(name), value);
                if (order == 0 || (order > 0 && comparison.startsWith("GREATER"))) {
                    selected.add(row);
                }
            }
            rows = selected;
        }
        Comparator<JSONObject> order = (a, b) -> 0;
        for (Map<String, String> sort : members(params, "sortCriteriaList")) {
            String column = sort.get("sortColumn");
            int sign = "DESC".equals(sort.get("sortType")) ? -1 : 1;
            order = order.thenComparing(
                    (a, b) -> sign * compare(column, a.optString(column), b.optString(column)));
        }
        rows.sort(order);

        JSONObject result = new JSONObject().put("resultCount", rows.size());
        if (!"true".equals(params.get("countOnly"))) {
            int from = offset(params);
            int max = number(params.get("maxResults"));
            if (from < 0 || from > rows.size() || max <= 0) {
                CloudOperations.error(exchange, 400, "InvalidParameterException");
                return;
            }
            List<String> columns = values(params, "selectedColumns");
            JSONArray list = new JSONArray();
            for (JSONObject row : rows.subList(from, Math.min(rows.size(), from + max))) {
                JSONObject metadata = columns.contains("*") ? row : new JSONObject(row,
                        columns.toArray(new String[0]));
                list.put(new JSONObject().put("metadata", metadata));
            }
            result.put("trackInfoList", list);
            if (from + max < rows.size()) {
                result.put("nextResultsToken", String.valueOf(from + max));
            }
        }
        CloudOperations.answer(exchange, "selectTrackMetadata", result);
    }

    private static synchronized void getPlaylists(HttpExchange exchange,
            Map<String, String> params) throws IOException, JSONException {
        List<String> ids = ids(params, "playlistIdList");
        boolean countOnly = "true".equals(params.get("trackCountOnly"));
        int from = offset(params);
        int max = number(params.get("maxResults"));
        if (from < 0 || max <= 0) {
            CloudOperations.error(exchange, 400, "InvalidParameterException");
            return;
        }
        JSONArray list = new JSONArray();
        boolean more = false;
        if (ids.isEmpty()) {
            // Paged by playlist.
            List<JSONObject> all = new ArrayList<JSONObject>(sPlaylists.values());
            for (JSONObject playlist : all.subList(Math.min(from, all.size()),
                    Math.min(all.size(), from + max))) {
                list.put(info(playlist, countOnly, 0, Integer.MAX_VALUE));
            }
            more = from + max < all.size();
        } else {
            // Paged by entry within each playlist named.
            for (String id : ids) {
                JSONObject playlist = sPlaylists.get(id);
                if (playlist != null) {
                    list.put(info(playlist, countOnly, from, max));
                    more |= from + max < playlist.getJSONArray("trackIds").length();
                }
            }
        }
        JSONObject result = new JSONObject().put("playlistInfoList", list);
        if (more) {
            result.put("nextResultsToken", String.valueOf(from + max));
        }
        CloudOperations.answer(exchange, "getPlaylists", result);
    }

    private static JSONObject info(JSONObject playlist, boolean countOnly, int from, int max)
            throws JSONException {
        JSONArray trackIds = playlist.getJSONArray("trackIds");
        JSONObject info = new JSONObject()
                .put("adriveId", playlist.getString("adriveId"))
                .put("title", playlist.getString("title"))
                .put("version", String.valueOf(playlist.getInt("version")))
                .put("trackCount", trackIds.length());
        if (!countOnly) {
            JSONArray entries = new JSONArray();
            for (int i = from; i < trackIds.length() && i - from < max; i++) {
                entries.put(new JSONObject().put("trackAdriveId", trackIds.getString(i)));
            }
            info.put("playlistEntryList", entries);
        }
        return info;
    }

    private static synchronized void createPlaylist(HttpExchange exchange,
            Map<String, String> params) throws IOException, JSONException {
        String title = params.get("title");
        List<String> trackIds = ids(params, "trackIdList");
        if (title == null || title.trim().length() == 0 || !sTracks.keySet().containsAll(trackIds)) {
            CloudOperations.error(exchange, 400, "InvalidParameterException");
            return;
        }
        String id = UUID.randomUUID().toString().toUpperCase(Locale.US);
        sPlaylists.put(id, new JSONObject().put("adriveId", id).put("title", title)
                .put("version", 1).put("trackIds", new JSONArray(trackIds)));
        CloudOperations.answer(exchange, "createPlaylist",
                new JSONObject().put("adriveId", id).put("version", "1"));
    }

    private static synchronized void updatePlaylist(HttpExchange exchange,
            Map<String, String> params) throws IOException, JSONException {
        JSONObject playlist = sPlaylists.get(id(params.get("playlistId")));
        String title = params.get("title");
        boolean contents = params.containsKey("trackIdList")
                || params.containsKey("trackIdList.member.1");
        List<String> trackIds = ids(params, "trackIdList");
        if (playlist == null) {
            CloudOperations.error(exchange, 400, "MetadataNotFoundException");
            return;
        }
        if ((title == null && !contents) || (title != null && title.trim().length() == 0)
                || !sTracks.keySet().containsAll(trackIds)) {
            CloudOperations.error(exchange, 400, "InvalidParameterException");
            return;
        }
        if (title != null) {
            playlist.put("title", title).put("version", playlist.getInt("version") + 1);
        }
        if (contents) {
            setTracks(playlist, trackIds);
        }
        CloudOperations.answer(exchange, "updatePlaylist", new JSONObject()
                .put("adriveId", playlist.getString("adriveId"))
                .put("version", String.valueOf(playlist.getInt("version"))));
    }

    private static void setTracks(JSONObject playlist, List<String> trackIds)
            throws JSONException {
        playlist.put("trackIds", new JSONArray(trackIds))
                .put("version", playlist.getInt("version") + 1);
    }

    private static synchronized void removeFiles(HttpExchange exchange,
            Map<String, String> params) throws IOException, JSONException {
        List<String> ids = ids(params, "adriveIds");
        for (String id : ids) {
            if (!sPlaylists.containsKey(id) && !sTracks.containsKey(id)) {
                CloudOperations.error(exchange, 400, "MetadataNotFoundException");
                return;
            }
        }
        if (ids.isEmpty()) {
            CloudOperations.error(exchange, 400, "InvalidParameterException");
            return;
        }
        for (String id : ids) {
            remove(id);
        }
        CloudOperations.answer(exchange, "removeFiles", new JSONObject());
    }

    private static synchronized void getDownloadUrl(HttpExchange exchange,
            Map<String, String> params) throws IOException, JSONException {
        JSONArray urls = new JSONArray();
        long expires = System.currentTimeMillis() + LINK_LIFETIME_MS;
        for (String id : ids(params, "adriveIdList")) {
            if (!sTracks.containsKey(id)) {
                CloudOperations.error(exchange, 400, "MetadataNotFoundException");
                return;
            }
            urls.put(new JSONObject().put("adriveId", id).put("url", AudioRoutes.url(id, expires)));
        }
        CloudOperations.answer(exchange, "getDownloadUrl",
                new JSONObject().put("downloadUrlList", urls));
    }

    // ----- request fields -----

    /** The nextResultsToken as an offset: 0 for none, -1 for one this server never gave. */
    private static int offset(Map<String, String> params) {
        String token = params.get("nextResultsToken");
        return token == null || token.length() == 0 ? 0 : number(token);
    }

    /** A whole number not below 0, or -1. */
    private static int number(String text) {
        try {
            return text == null ? -1 : Math.max(-1, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The scalars of a list field: name.member.1, name.member.2 ... */
    private static List<String> values(Map<String, String> params, String name) {
        List<String> values = new ArrayList<String>();
        for (int i = 1; params.containsKey(name + ".member." + i); i++) {
            values.add(params.get(name + ".member." + i));
        }
        return values;
    }

    /**
     * The ids of a list field as this server keeps them: ids are matched without regard to case
     * (the app lower-cases the track ids it stores).
     */
    private static List<String> ids(Map<String, String> params, String name) {
        List<String> ids = new ArrayList<String>();
        for (String id : values(params, name)) {
            ids.add(id.toUpperCase(Locale.US));
        }
        return ids;
    }

    private static String id(String id) {
        return id == null ? null : id.toUpperCase(Locale.US);
    }

    /** The objects of a list field, each as its fields: name.member.N.field. */
    private static List<Map<String, String>> members(Map<String, String> params, String name) {
        List<Map<String, String>> members = new ArrayList<Map<String, String>>();
        for (int i = 1; ; i++) {
            String prefix = name + ".member." + i + ".";
            Map<String, String> member = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    member.put(entry.getKey().substring(prefix.length()), entry.getValue());
                }
            }
            if (member.isEmpty()) {
                return members;
            }
            members.add(member);
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    /** Compares two values of an attribute: dates by time, anything else as text. */
    private static int compare(String attribute, String a, String b) {
        if (attribute.endsWith("Date")) {
            return Long.compare(time(a), time(b));
        }
        return a.compareTo(b);
    }

    private static String date(long time) {
        return sDateFormat.format(new java.util.Date(time));
    }

    private static long time(String date) {
        try {
            return sDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    // ----- album art -----

    /** A plain square PNG in a colour of the album's own. */
    private static void art(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ART_PATH.length());
        int rgb = 0x404040 | (path.substring(0, Math.max(0, path.indexOf('/'))).hashCode()
                & 0xBFBFBF);
        StubServer.send(exchange, 200, "image/png", StubServer.png(rgb));
    }
}
