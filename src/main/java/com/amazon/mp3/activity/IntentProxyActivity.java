/*
 * Routes three kinds of intent by action: media search goes to the store's media search screen,
 * the external event action picks a store screen by its event-type extra, and a view intent picks
 * claim-code or store browsing by substrings of the URI path. For external events started by
 * another package it also logs the referral and stores that package and the current time in
 * default shared preferences. Most helpers build a new intent with clear-top and new-task flags
 * and start it. Both onCreate and onNewIntent feed the same routing, which finishes this activity
 * on every path.
 */
package com.amazon.mp3.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.activity.AlbumDetailActivity;
import com.amazon.mp3.store.activity.BestSellingTabActivity;
import com.amazon.mp3.store.activity.ClaimCodeActivity;
import com.amazon.mp3.store.activity.GenreBrowseTabActivity;
import com.amazon.mp3.store.activity.SearchResultTabActivity;
import com.amazon.mp3.store.activity.StoreActivityFactory;
import com.amazon.mp3.store.activity.StorefrontActivity;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A screen with no UI that routes incoming intents to store screens. It finishes after
 * dispatching, and also finishes early on a null intent or a missing event type.
 */
public class IntentProxyActivity extends Activity {
    public static final String INTENT_ACTION_EXTERNAL_EVENT = "com.amazon.mp3.action.EXTERNAL_EVENT";
    /**
     * The event-type extra must hold one of the four type constants below; any other value starts
     * no screen, though referral recording still runs.
     */
    public static final String INTENT_EXTRA_EXTERNAL_EVENT_TYPE = "com.amazon.mp3.extra.EXTERNAL_EVENT_TYPE";
    public static final String INTENT_TYPE_GENRE_BROWSE = "com.amazon.mp3.type.GENRE_BROWSE";
    public static final String INTENT_TYPE_SEARCH = "com.amazon.mp3.type.SEARCH";
    public static final String INTENT_TYPE_SHOW_ALBUM_DETAIL = "com.amazon.mp3.type.SHOW_ALBUM_DETAIL";
    public static final String INTENT_TYPE_TOP_MUSIC_BROWSE = "com.amazon.mp3.type.TOP_MUSIC_BROWSE";

    private void handleNewIntent(Intent intent) {
        String type = null;
        if (intent == null) {
            finish();
            return;
        }
        String action = intent.getAction();
        // Media search is checked first and needs no event type; its whole intent is handed to the
        // store factory.
        if ("android.intent.action.MEDIA_SEARCH".equals(action)) {
            onMediaSearch(intent);
        } else if (INTENT_ACTION_EXTERNAL_EVENT.equals(action)) {
            type = intent.getStringExtra(INTENT_EXTRA_EXTERNAL_EVENT_TYPE);
            // A missing type ends the activity at once, before any referral is recorded.
            if (type == null) {
                finish();
                return;
            }
            if (INTENT_TYPE_SHOW_ALBUM_DETAIL.equals(type)) {
                onShowAlbumDetail(intent);
            } else if (INTENT_TYPE_TOP_MUSIC_BROWSE.equals(type)) {
                onTopMusicBrowse(intent);
            } else if (INTENT_TYPE_GENRE_BROWSE.equals(type)) {
                onGenreSearch(intent);
            } else if (INTENT_TYPE_SEARCH.equals(type)) {
                onSearch(intent);
            }
            // getCallingPackage returns null unless the caller started this activity for a result,
            // so referrals are recorded only for such callers whose package differs from this
            // app's.
            String callingPackage = getCallingPackage();
            if (!(callingPackage == null || getPackageName().equals(callingPackage))) {
                MetricsLogger.referredByExternalApp(callingPackage);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor e = sp.edit();
                e.putString(getString(R.string.setting_key_app_referrer_package), callingPackage);
                // The UTC calendar does not change the value: it is epoch milliseconds, which are
                // the same in any zone.
                long time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime();
                e.putLong(getString(R.string.setting_key_app_referrer_timestamp), time);
                // commit writes synchronously, so both keys are saved before finish runs.
                e.commit();
            }
        } else if ("android.intent.action.VIEW".equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                String dataPath = data.getPath();
                // Checks run in order, so a path containing both "mp3credit" and "/android/buy"
                // goes to the claim code screen; a path matching none of the three, or a view
                // intent without data, starts nothing.
                if (dataPath != null && dataPath.contains("mp3credit")) {
                    onClaimCode(intent);
                } else if (dataPath != null && dataPath.contains("mp3gift")) {
                    onClaimCode(intent);
                } else if (dataPath != null && dataPath.contains("/android/buy")) {
                    onAnywhereBrowse(intent);
                }
            }
        }
        // Reached after every branch, so the proxy never stays on the back stack, even when no
        // target was started.
        finish();
    }

    private boolean isMarketplaceLocaleMatched(String host) {
        String language = Configuration.getRegion().get();
        if ("en_US".equals(language)) {
            return host.contains("amazon.com");
        }
        if ("fr_FR".equals(language)) {
            return host.contains("amazon.fr");
        }
        if ("de_DE".equals(language)) {
            return host.contains("amazon.de");
        }
        if ("en_UK".equals(language)) {
            return host.contains("amazon.co.uk");
        }
        return false;
    }

    private void onAnywhereBrowse(Intent intent) {
        Uri data = intent.getData();
        if (isMarketplaceLocaleMatched(data.getHost())) {
            String type = data.getQueryParameter("type");
            String asin = data.getQueryParameter("ASIN");
            if (type == null || asin == null) {
                // A link missing either query parameter falls back to the storefront.
                StorefrontActivity.start(this);
                return;
            }
            // Type comparison ignores case, so "Track" and "ALBUM" both match; for a track the
            // ASIN is searched as plain text with browse type 0.
            if ("track".equalsIgnoreCase(type)) {
                Intent i = new Intent(this, SearchResultTabActivity.class);
                i.putExtra("com.amazon.mp3.extra.SEARCH_STRING", asin);
                i.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", 0);
                // These flags reuse an existing instance and allow a start from outside a task.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else if ("album".equalsIgnoreCase(type)) {
                AlbumDetailActivity.start(this, asin);
            } else {
                StorefrontActivity.start(this);
            }
            return;
        }
        // A link whose host does not match the region opens the storefront with a mismatch dialog
        // that is given the host.
        StorefrontActivity.startWithAnywhereLocaleMismatchDialog(this, data.getHost());
    }

    private void onClaimCode(Intent intent) {
        // The original URI is passed unchanged as the data of the claim code screen's view intent.
        Intent i = new Intent("android.intent.action.VIEW", intent.getData(), this, ClaimCodeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void onGenreSearch(Intent intent) {
        Intent genreBrowse = new Intent();
        genreBrowse.setClass(this, GenreBrowseTabActivity.class);
        genreBrowse.setAction("android.intent.action.VIEW");
        genreBrowse.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        genreBrowse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These defaults apply only when the incoming intent has no extras at all; if extras exist
        // but lack the genre name, getString yields null and null is forwarded instead of an empty
        // string.
        int browse_type = 1;
        String genre_name = "";
        Bundle extra = intent.getExtras();
        if (extra != null) {
            browse_type = extra.getInt("com.amazon.mp3.extra.BROWSE_TYPE", 1);
            genre_name = extra.getString("com.amazon.mp3.extra.GENRE_NAME");
        }
        genreBrowse.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", browse_type);
        genreBrowse.putExtra("com.amazon.mp3.extra.GENRE_NAME", genre_name);
        startActivity(genreBrowse);
    }

    private void onMediaSearch(Intent intent) {
        startActivity(StoreActivityFactory.intentForMediaSearch(this, intent));
    }

    private void onShowAlbumDetail(Intent intent) {
        Bundle extras = intent.getExtras();
        // Without an album ASIN nothing is started, and the caller only sees this activity finish.
        if (extras != null && extras.getString("com.amazon.mp3.extra.ALBUM_ASIN") != null) {
            Intent albumIntent = new Intent();
            albumIntent.setClass(this, AlbumDetailActivity.class);
            albumIntent.setAction("android.intent.action.VIEW");
            albumIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            albumIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // All incoming extras are copied, including the event type, so the album screen gets
            // the ASIN under the same key.
            albumIntent.putExtras(extras);
            startActivity(albumIntent);
        }
    }

    private void onTopMusicBrowse(Intent intent) {
        Intent topMusic = new Intent();
        topMusic.setClass(this, BestSellingTabActivity.class);
        topMusic.setAction("android.intent.action.VIEW");
        topMusic.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        topMusic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extra = intent.getExtras();
        if (extra != null) {
            // Only browse types 0 and 1 are forwarded; any other value, such as 2, starts the
            // screen with no browse type extra, while missing extras default to 1.
            int search_type = extra.getInt("com.amazon.mp3.extra.BROWSE_TYPE", 1);
            if (search_type == 1) {
                topMusic.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", 1);
            } else if (search_type == 0) {
                topMusic.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", 0);
            }
        } else {
            topMusic.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", 1);
        }
        startActivity(topMusic);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        BaseActivity.setLowMemory(getClass(), false);
        handleNewIntent(getIntent());
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    public void onSearch(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String search_string = intent.getStringExtra("com.amazon.mp3.extra.SEARCH_STRING");
            // The search type defaults to 0 and is forwarded as the browse type; a value of -1 or
            // a missing search string starts nothing.
            int search_type = intent.getIntExtra("com.amazon.mp3.extra.SEARCH_TYPE", 0);
            if (search_string != null && search_type != -1) {
                Intent searchResultIntent = new Intent("android.intent.action.SEARCH");
                searchResultIntent.setClass(this, SearchResultTabActivity.class);
                searchResultIntent.putExtra("com.amazon.mp3.extra.SEARCH_STRING", search_string);
                searchResultIntent.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", search_type);
                searchResultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                searchResultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(searchResultIntent);
            }
        }
    }
}
