/*
 * Stands in for the store's catalogue service — not app code.
 *
 * A small working catalogue read from catalogue.json beside this file: merchandising campaigns,
 * top albums and tracks (all, by genre node, new releases), keyword search, an artist's albums
 * and tracks, album detail, the genre hierarchy, a placeholder image per item and sample audio.
 * The answers are the XML the app's store parsers read, computed from the data on each request.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The catalogue routes: {@link #register(HttpServer)} adds them to the stub server. */
public final class CatalogueRoutes {
    /** Where the placeholder images are served; the last path segment is the item's ASIN. */
    private static final String IMAGE_PATH = "/store-image/";

    /** Side of the square placeholder images, in pixels. */

    /** Length of a sample, in seconds. */
    private static final int SAMPLE_SECONDS = 30;

    /** One silent MPEG-1 layer III frame at 128 kbit/s and 44.1 kHz: 417 bytes, 26 ms. */
    private static final int FRAME_BYTES = 417;
    private static final double FRAMES_PER_SECOND = 44100.0 / 1152;

    private static final String XML = "text/xml";

    private static Catalogue sCatalogue;
    private static byte[] sSample;
    private static final Map<String, byte[]> sImages = new ConcurrentHashMap<String, byte[]>();

    private CatalogueRoutes() {
    }

    /** Adds the catalogue routes, at the paths res/raw/local_config.json names. */
    static void register(HttpServer server) {
        server.createContext("/merchandising", handler(CatalogueRoutes::merchandising));
        server.createContext("/top-albums", handler(e -> topList(e, true)));
        server.createContext("/top-tracks", handler(e -> topList(e, false)));
        server.createContext("/search", handler(CatalogueRoutes::search));
        server.createContext("/artist-albums", handler(e -> artistList(e, true)));
        server.createContext("/artist-tracks", handler(e -> artistList(e, false)));
        server.createContext("/album-detail", handler(CatalogueRoutes::albumDetail));
        server.createContext("/lookup", handler(CatalogueRoutes::lookup));
        server.createContext("/genre-hierarchy", handler(CatalogueRoutes::genreHierarchy));
        server.createContext("/sample-track", handler(CatalogueRoutes::sample));
        server.createContext(IMAGE_PATH, handler(CatalogueRoutes::image));
    }

    /** One route's answer to an exchange. */
    private interface Route {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** A route's handler, answering 400 to parameters that are not numbers. */
    private static HttpHandler handler(Route route) {
        return exchange -> {
            try {
                route.handle(exchange);
            } catch (NumberFormatException e) {
                StubServer.send(exchange, 400, "text/plain", "bad parameter: " + e.getMessage());
            }
        };
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return StubServer.params(exchange.getRequestURI().getRawQuery());
    }

    private static int intParam(Map<String, String> params, String name, int defaultValue) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    private static synchronized Catalogue catalogue() throws IOException {
        if (sCatalogue == null) {
            try (InputStream in = CatalogueRoutes.class.getResourceAsStream("catalogue.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                sCatalogue = new Catalogue(new JSONObject(out.toString(StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IOException("catalogue.json: " + e.getMessage(), e);
            }
        }
        return sCatalogue;
    }

    // ----- routes -----

    /** The campaigns, each with its albums and tracks. */
    private static void merchandising(HttpExchange exchange) throws IOException {
        Catalogue catalogue = catalogue();
        Xml xml = new Xml().open("campaigns");
        for (Campaign campaign : catalogue.mCampaigns) {
            xml.open("campaign").element("type", campaign.mType).element("title", campaign.mTitle)
                    .element("description", campaign.mDescription)
                    .element("featuredPrice", campaign.mFeaturedPrice).open("itemList");
            for (Object item : campaign.mItems) {
                if (item instanceof Album) {
                    album(xml, (Album) item);
                } else {
                    track(xml, (Track) item);
                }
            }
            xml.close("itemList").close("campaign");
        }
        StubServer.send(exchange, 200, XML, xml.close("campaigns").toString());
    }

    /**
     * Top albums or tracks ranked by sales: numresults items after skipping offset, within the
     * genre node's subtree when genrenode is given, released since newReleasesSince when
     * newreleases is 1.
     */
    private static void topList(HttpExchange exchange, boolean albums) throws IOException {
        Catalogue catalogue = catalogue();
        Map<String, String> params = query(exchange);
        int count = intParam(params, "numresults", 20);
        int offset = intParam(params, "offset", 0);
        Set<String> genres = catalogue.genresUnder(params.get("genrenode"), albums);
        boolean newReleases = "1".equals(params.get("newreleases"));

        List<Album> ranked = new ArrayList<Album>();
        for (Album album : catalogue.mAlbums.values()) {
            if ((genres == null || genres.contains(album.mGenre))
                    && (!newReleases
                            || album.mReleased.compareTo(catalogue.mNewReleasesSince) >= 0)) {
                ranked.add(album);
            }
        }
        Xml xml = new Xml();
        if (albums) {
            ranked.sort(Comparator.comparingInt((Album a) -> -a.mSales));
            xml.open("albums");
            for (Album album : page(ranked, offset, count)) {
                album(xml, album);
            }
            xml.close("albums");
        } else {
            List<Track> tracks = new ArrayList<Track>();
            for (Album album : ranked) {
                tracks.addAll(album.listedTracks());
            }
            tracks.sort(Comparator.comparingDouble((Track t) -> -t.score()));
            xml.open("tracks");
            for (Track track : page(tracks, offset, count)) {
                track(xml, track);
            }
            xml.close("tracks");
        }
        StubServer.send(exchange, 200, XML, xml.toString());
    }

    /**
     * Albums (type ALBUM) or tracks (type TRACK) whose titles or artist hold every keyword of
     * field-keywords, or whose artist does with matchcriteria field-author; best title matches
     * first, then by sales. Paged by pagenumber (from 1) and pagesize, with stats.
     */
    private static void search(HttpExchange exchange) throws IOException {
        Catalogue catalogue = catalogue();
        Map<String, String> params = query(exchange);
        boolean albums = "ALBUM".equals(params.get("type"));
        boolean authorOnly = "field-author".equals(params.get("matchcriteria"));
        String[] words = params.getOrDefault("field-keywords", "").toLowerCase(Locale.US).trim()
                .split("\\s+");
        int pageSize = intParam(params, "pagesize", 20);
        int pageNumber = intParam(params, "pagenumber", 1);

        List<Track> tracks = new ArrayList<Track>();
        List<Album> found = new ArrayList<Album>();
        Map<Object, Integer> titleHits = new LinkedHashMap<Object, Integer>();
        for (Album album : catalogue.mAlbums.values()) {
            String artist = catalogue.artistName(album.mArtist);
            if (albums) {
                Integer hits = hits(words, album.mTitle,
                        authorOnly ? artist : album.mTitle + " " + artist, authorOnly);
                if (hits != null) {
                    found.add(album);
                    titleHits.put(album, hits);
                }
                continue;
            }
            for (Track track : album.listedTracks()) {
                String trackArtist = catalogue.artistName(track.mArtist);
                Integer hits = hits(words, track.mTitle, authorOnly ? trackArtist
                        : track.mTitle + " " + album.mTitle + " " + trackArtist, authorOnly);
                if (hits != null) {
                    tracks.add(track);
                    titleHits.put(track, hits);
                }
            }
        }
        Comparator<Object> relevance = Comparator.comparingInt((Object o) -> -titleHits.get(o));
        Xml xml = new Xml().open("searchResults");
        if (albums) {
            found.sort(relevance.thenComparingInt(o -> -((Album) o).mSales));
            stats(xml, found.size(), pageSize, pageNumber);
            xml.open("albums");
            for (Album album : page(found, (pageNumber - 1) * pageSize, pageSize)) {
                album(xml, album);
            }
            xml.close("albums");
        } else {
            tracks.sort(relevance.thenComparingDouble(o -> -((Track) o).score()));
            stats(xml, tracks.size(), pageSize, pageNumber);
            xml.open("tracks");
            for (Track track : page(tracks, (pageNumber - 1) * pageSize, pageSize)) {
                track(xml, track);
            }
            xml.close("tracks");
        }
        StubServer.send(exchange, 200, XML, xml.close("searchResults").toString());
    }

    /**
     * How many keywords the title holds, or null if the text misses one (an empty query matches
     * nothing).
     */
    private static Integer hits(String[] words, String title, String text, boolean authorOnly) {
        String haystack = text.toLowerCase(Locale.US);
        String lowerTitle = title.toLowerCase(Locale.US);
        int hits = 0;
        for (String word : words) {
            if (word.isEmpty() || !haystack.contains(word)) {
                return null;
            }
            if (!authorOnly && lowerTitle.contains(word)) {
                hits++;
            }
        }
        return hits;
    }

    /** An artist's albums (newest first) or tracks (best first), paged with stats. */
    private static void artistList(HttpExchange exchange, boolean albums) throws IOException {
        Catalogue catalogue = catalogue();
        Map<String, String> params = query(exchange);
        String artist = params.get("ASIN");
        int pageSize = intParam(params, "pagesize", 20);
        int pageNumber = intParam(params, "pagenumber", 1);

        List<Album> byArtist = new ArrayList<Album>();
        List<Track> tracks = new ArrayList<Track>();
        for (Album album : catalogue.mAlbums.values()) {
            if (album.mArtist.equals(artist)) {
                byArtist.add(album);
            }
            for (Track track : album.listedTracks()) {
                if (track.mArtist.equals(artist)) {
                    tracks.add(track);
                }
            }
        }
        Xml xml = new Xml().open("artistResults");
        if (albums) {
            byArtist.sort(Comparator.comparing((Album a) -> a.mReleased).reversed());
            stats(xml, byArtist.size(), pageSize, pageNumber);
            xml.open("albums");
            for (Album album : page(byArtist, (pageNumber - 1) * pageSize, pageSize)) {
                album(xml, album);
            }
            xml.close("albums");
        } else {
            tracks.sort(Comparator.comparingDouble((Track t) -> -t.score()));
            stats(xml, tracks.size(), pageSize, pageNumber);
            xml.open("tracks");
            for (Track track : page(tracks, (pageNumber - 1) * pageSize, pageSize)) {
                track(xml, track);
            }
            xml.close("tracks");
        }
        StubServer.send(exchange, 200, XML, xml.close("artistResults").toString());
    }

    /** An album with its track list; an unknown ASIN gives an empty album element. */
    private static void albumDetail(HttpExchange exchange) throws IOException {
        Album album = catalogue().mAlbums.get(query(exchange).get("ASIN"));
        Xml xml = new Xml();
        if (album == null) {
            xml.open("album").close("album");
        } else {
            albumFields(xml.open("album"), album).element("imageMedium", imageUrl(album.mAsin))
                    .open("trackList");
            for (Track track : album.mTracks) {
                track(xml, track);
            }
            xml.close("trackList").close("album");
        }
        StubServer.send(exchange, 200, XML, xml.toString());
    }

    /** The track of an ASIN in a track list, empty when there is none. */
    private static void lookup(HttpExchange exchange) throws IOException {
        Track track = catalogue().mTracks.get(query(exchange).get("ASIN"));
        Xml xml = new Xml().open("tracks");
        if (track != null) {
            track(xml, track);
        }
        StubServer.send(exchange, 200, XML, xml.close("tracks").toString());
    }

    /**
     * The genre tree twice, under the top nodes "MP3 Albums" (album node ids) and "MP3 Songs"
     * (song node ids).
     */
    private static void genreHierarchy(HttpExchange exchange) throws IOException {
        Catalogue catalogue = catalogue();
        Xml xml = new Xml().open("genreHierarchy");
        xml.open("node", "id", "1", "name", "MP3 Albums");
        genreNodes(xml, catalogue.mGenres, true);
        xml.close("node").open("node", "id", "2", "name", "MP3 Songs");
        genreNodes(xml, catalogue.mGenres, false);
        xml.close("node").close("genreHierarchy");
        StubServer.send(exchange, 200, XML, xml.toString());
    }

    private static void genreNodes(Xml xml, List<Genre> genres, boolean albums) {
        for (Genre genre : genres) {
            xml.open("node", "id", albums ? genre.mAlbumNode : genre.mSongNode,
                    "name", genre.mName);
            genreNodes(xml, genre.mChildren, albums);
            xml.close("node");
        }
    }

    /** 30 seconds of silent MPEG audio for a track's ASIN. */
    private static void sample(HttpExchange exchange) throws IOException {
        if (catalogue().mTracks.get(query(exchange).get("ASIN")) == null) {
            StubServer.send(exchange, 404, "text/plain", "no such track");
            return;
        }
        synchronized (CatalogueRoutes.class) {
            if (sSample == null) {
                int frames = (int) Math.ceil(SAMPLE_SECONDS * FRAMES_PER_SECOND);
                sSample = new byte[frames * FRAME_BYTES];
                for (int i = 0; i < frames; i++) {
                    int at = i * FRAME_BYTES;
                    sSample[at] = (byte) 0xFF;
                    sSample[at + 1] = (byte) 0xFB;
                    sSample[at + 2] = (byte) 0x90;
                    sSample[at + 3] = (byte) 0x64;
                }
            }
        }
        StubServer.send(exchange, 200, "audio/mpeg", sSample);
    }

    /** A plain square PNG in a colour of the item's own. */
    private static void image(HttpExchange exchange) throws IOException {
        String asin = exchange.getRequestURI().getPath().substring(IMAGE_PATH.length());
        Catalogue catalogue = catalogue();
        if (!catalogue.mAlbums.containsKey(asin) && !catalogue.mTracks.containsKey(asin)) {
            StubServer.send(exchange, 404, "text/plain", "no such item");
            return;
        }
        byte[] png = sImages.computeIfAbsent(asin, CatalogueRoutes::png);
        StubServer.send(exchange, 200, "image/png", png);
    }

    private static byte[] png(String asin) {
        return StubServer.png(0x404040 | (Integer.rotateLeft(asin.hashCode() * 0x9E3779B9, 7) & 0xBFBFBF));
    }

    // ----- XML of the items -----

    private static String imageUrl(String asin) {
        return StubServer.BASE + IMAGE_PATH + asin;
    }

    private static <T> List<T> page(List<T> items, int offset, int count) {
        int from = Math.max(0, Math.min(offset, items.size()));
        return items.subList(from, Math.max(from, Math.min(items.size(), from + count)));
    }

    private static void stats(Xml xml, int total, int pageSize, int pageNumber) {
        xml.open("stats").element("totalCount", String.valueOf(total))
                .element("pageSize", String.valueOf(pageSize))
                .element("pageNumber", String.valueOf(pageNumber))
                .element("sortBy", "relevancerank").close("stats");
    }

    private static Xml albumFields(Xml xml, Album album) {
        return xml.element("ASIN", album.mAsin).element("title", album.mTitle)
                .element("creator", sCatalogue.artistName(album.mArtist))
                .element("artistASIN", album.mArtist).element("primaryGenre", album.mGenre)
                .element("label", album.mLabel).element("price", album.mPrice)
                .element("deliveryRestrictions", album.mRestrictions)
                .element("averageOverallRating", album.mRating)
                .element("totalReviewCount", String.valueOf(album.mReviews))
                .element("originalReleaseDate", album.mReleased);
    }

    private static void album(Xml xml, Album album) {
        albumFields(xml.open("album"), album).element("imageTiny", imageUrl(album.mAsin))
                .close("album");
    }

    private static void track(Xml xml, Track track) {
        Album album = track.mAlbum;
        xml.open("track").element("ASIN", track.mAsin).element("title", track.mTitle)
                .element("creator", sCatalogue.artistName(track.mArtist))
                .element("artistASIN", track.mArtist).element("album", album.mTitle)
                .element("albumASIN", album.mAsin)
                .element("albumPrimaryArtist", sCatalogue.artistName(album.mArtist))
                .element("trackNum", track.mHidden ? null : String.valueOf(track.mNumber))
                .element("discNum", String.valueOf(track.mDisc))
                .element("duration", String.valueOf(track.mDurationMs))
                .element("price", track.mPrice)
                .element("deliveryRestrictions", track.mRestrictions)
                .element("averageOverallRating", album.mRating)
                .element("imageTiny", imageUrl(album.mAsin))
                .element("imageMedium", imageUrl(album.mAsin)).close("track");
    }

    /** A small XML writer: elements without a value are left out. */
    private static final class Xml {
        private final StringBuilder mText =
                new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        Xml open(String name, String... attributes) {
            mText.append('<').append(name);
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                mText.append(' ').append(attributes[i]).append("=\"")
                        .append(escape(attributes[i + 1])).append('"');
            }
            mText.append('>');
            return this;
        }

        Xml close(String name) {
            mText.append("</").append(name).append('>');
            return this;
        }

        Xml element(String name, String value) {
            if (value != null && !value.isEmpty()) {
                open(name);
                mText.append(escape(value));
                close(name);
            }
            return this;
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;");
        }

        @Override
        public String toString() {
            return mText.toString();
        }
    }

    // ----- the catalogue data -----

    /** catalogue.json, read once. */
    private static final class Catalogue {
        final String mNewReleasesSince;
        final List<Genre> mGenres = new ArrayList<Genre>();
        final Map<String, String> mArtists = new LinkedHashMap<String, String>();
        final Map<String, Album> mAlbums = new LinkedHashMap<String, Album>();
        final Map<String, Track> mTracks = new LinkedHashMap<String, Track>();
        final List<Campaign> mCampaigns = new ArrayList<Campaign>();

        Catalogue(JSONObject json) throws JSONException {
            mNewReleasesSince = json.getString("newReleasesSince");
            JSONArray genres = json.getJSONArray("genres");
            for (int i = 0; i < genres.length(); i++) {
                mGenres.add(new Genre(genres.getJSONObject(i)));
            }
            JSONArray artists = json.getJSONArray("artists");
            for (int i = 0; i < artists.length(); i++) {
                JSONObject artist = artists.getJSONObject(i);
                mArtists.put(artist.getString("asin"), artist.getString("name"));
            }
            JSONArray albums = json.getJSONArray("albums");
            for (int i = 0; i < albums.length(); i++) {
                Album album = new Album(albums.getJSONObject(i));
                mAlbums.put(album.mAsin, album);
                for (Track track : album.mTracks) {
                    mTracks.put(track.mAsin, track);
                }
            }
            JSONArray campaigns = json.getJSONArray("campaigns");
            for (int i = 0; i < campaigns.length(); i++) {
                mCampaigns.add(new Campaign(campaigns.getJSONObject(i), this));
            }
        }

        String artistName(String asin) {
            return mArtists.get(asin);
        }

        /**
         * The genre names in the subtree of an album (or song) node id; null for no node, an
         * empty set for an unknown one.
         */
        Set<String> genresUnder(String node, boolean albums) {
            if (node == null) {
                return null;
            }
            Set<String> names = new HashSet<String>();
            collect(mGenres, node, albums, false, names);
            return names;
        }

        private static void collect(Collection<Genre> genres, String node, boolean albums,
                boolean inside, Set<String> names) {
            for (Genre genre : genres) {
                boolean in = inside || node.equals(albums ? genre.mAlbumNode : genre.mSongNode);
                if (in) {
                    names.add(genre.mName);
                }
                collect(genre.mChildren, node, albums, in, names);
            }
        }
    }

    private static final class Genre {
        final String mName;
        final String mAlbumNode;
        final String mSongNode;
        final List<Genre> mChildren = new ArrayList<Genre>();

        Genre(JSONObject json) throws JSONException {
            mName = json.getString("name");
            mAlbumNode = json.getString("albumNode");
            mSongNode = json.getString("songNode");
            JSONArray children = json.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++) {
                mChildren.add(new Genre(children.getJSONObject(i)));
            }
        }
    }

    private static final class Album {
        final String mAsin;
        final String mTitle;
        final String mArtist;
        final String mGenre;
        final String mPrice;
        final String mRating;
        final int mReviews;
        final String mReleased;
        final int mSales;
        final String mLabel;
        final String mRestrictions;
        final List<Track> mTracks = new ArrayList<Track>();

        Album(JSONObject json) throws JSONException {
            mAsin = json.getString("asin");
            mTitle = json.getString("title");
            mArtist = json.getString("artist");
            mGenre = json.getString("genre");
            mPrice = json.getString("price");
            mRating = json.getString("rating");
            mReviews = json.getInt("reviews");
            mReleased = json.getString("released");
            mSales = json.getInt("sales");
            mLabel = json.getString("label");
            mRestrictions = json.optString("restrictions", "");
            JSONArray discs = json.getJSONArray("discs");
            for (int disc = 0; disc < discs.length(); disc++) {
                JSONArray tracks = discs.getJSONArray(disc);
                for (int i = 0; i < tracks.length(); i++) {
                    mTracks.add(new Track(this, disc + 1, i + 1, mTracks.size() + 1,
                            tracks.getJSONArray(i), json.getString("trackPrice")));
                }
            }
        }

        /** The tracks shown in lists: all but hidden ones. */
        List<Track> listedTracks() {
            List<Track> tracks = new ArrayList<Track>();
            for (Track track : mTracks) {
                if (!track.mHidden) {
                    tracks.add(track);
                }
            }
            return tracks;
        }
    }

    /** A track: [title, "m:ss", {artist, price, restrictions, hidden}]. */
    private static final class Track {
        final Album mAlbum;
        final String mAsin;
        final int mDisc;
        final int mNumber;
        final int mPosition;
        final String mTitle;
        final String mArtist;
        final long mDurationMs;
        final String mPrice;
        final String mRestrictions;
        final boolean mHidden;

        Track(Album album, int disc, int number, int position, JSONArray json, String price)
                throws JSONException {
            JSONObject extra = json.length() > 2 ? json.getJSONObject(2) : new JSONObject();
            mAlbum = album;
            mDisc = disc;
            mNumber = number;
            mPosition = position;
            mAsin = String.format(Locale.US, "B0T%s%d%03d", album.mAsin.substring(6), disc, number);
            mTitle = json.getString(0);
            String[] time = json.getString(1).split(":");
            mDurationMs = (Integer.parseInt(time[0]) * 60L + Integer.parseInt(time[1])) * 1000L;
            mArtist = extra.optString("artist", album.mArtist);
            mPrice = extra.optString("price", price);
            mRestrictions = extra.optString("restrictions", "");
            mHidden = extra.optBoolean("hidden", false);
        }

        /** Sales of a track: its album's, less for each track before it. */
        double score() {
            return (double) mAlbum.mSales / mPosition;
        }
    }

    private static final class Campaign {
        final String mType;
        final String mTitle;
        final String mDescription;
        final String mFeaturedPrice;
        final List<Object> mItems = new ArrayList<Object>();

        /** Items are album ASINs or album ASIN/disc/track. */
        Campaign(JSONObject json, Catalogue catalogue) throws JSONException {
            mType = json.getString("type");
            mTitle = json.getString("title");
            mDescription = json.optString("description", null);
            mFeaturedPrice = json.optString("featuredPrice", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                String[] parts = items.getString(i).split("/");
                Album album = catalogue.mAlbums.get(parts[0]);
                if (parts.length == 1) {
                    mItems.add(album);
                } else {
                    for (Track track : album.mTracks) {
                        if (track.mDisc == Integer.parseInt(parts[1])
                                && track.mNumber == Integer.parseInt(parts[2])) {
                            mItems.add(track);
                        }
                    }
                }
            }
        }
    }
}
