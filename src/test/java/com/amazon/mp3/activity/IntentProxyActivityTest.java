/*
 * Sends intents as they would arrive from outside the app and checks which store activity ends up
 * on top. It covers the proxy's external-event action, routed by its type extra, a media search, a
 * claim-code link and a buy link. The server runs for each test because the store screens reached
 * this way start against it.
 */
package com.amazon.mp3.activity;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import com.amazon.mp3.store.activity.AlbumDetailActivity;
import com.amazon.mp3.store.activity.AnywhereLocaleMismatchActivity;
import com.amazon.mp3.store.activity.BestSellingTabActivity;
import com.amazon.mp3.store.activity.ClaimCodeActivity;
import com.amazon.mp3.store.activity.GenreBrowseTabActivity;
import com.amazon.mp3.store.activity.SearchResultTabActivity;
import com.amazon.mp3.store.activity.StorefrontActivity;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StubServer;

/** Requests from outside the app reach the right store screen through the proxy. */
@RunWith(HostRunner.class)
public class IntentProxyActivityTest {
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    /** Sends an intent from outside as the system delivers it, and names the screen reached. */
    private static Class<?> open(Intent intent) {
        // Host.start returns the activity on top once starting has finished, so its class is the
        // screen the intent was forwarded to.
        return Host.start(intent).getClass();
    }

    private static Intent event(String type) {
        // Every external event uses this one action; only the type extra chooses the screen, and
        // each test adds the extra its screen reads.
        return new Intent(IntentProxyActivity.INTENT_ACTION_EXTERNAL_EVENT)
                .putExtra(IntentProxyActivity.INTENT_EXTRA_EXTERNAL_EVENT_TYPE, type);
    }

    @Test
    public void eventsAndMediaSearchOpenTheirStoreScreens() {
        assertEquals(BestSellingTabActivity.class,
                open(event(IntentProxyActivity.INTENT_TYPE_TOP_MUSIC_BROWSE)));
        assertEquals(GenreBrowseTabActivity.class,
                open(event(IntentProxyActivity.INTENT_TYPE_GENRE_BROWSE)
                        .putExtra("com.amazon.mp3.extra.GENRE_NAME", "Rock")));
        assertEquals(SearchResultTabActivity.class,
                open(event(IntentProxyActivity.INTENT_TYPE_SEARCH)
                        .putExtra("com.amazon.mp3.extra.SEARCH_STRING", "moon")));
        assertEquals(AlbumDetailActivity.class,
                open(event(IntentProxyActivity.INTENT_TYPE_SHOW_ALBUM_DETAIL)
                        .putExtra("com.amazon.mp3.extra.ALBUM_ASIN", "B00000TEST")));
        // The media search action carries its text in the standard SearchManager query extra and
        // lands on the same results screen as the search event.
        assertEquals(SearchResultTabActivity.class,
                open(new Intent("android.intent.action.MEDIA_SEARCH").putExtra(SearchManager.QUERY, "moon")));
    }

    @Test
    public void claimCodeLinkAndALinkOfAnotherRegion() {
        assertEquals(ClaimCodeActivity.class,
                open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/mp3credit/redeem"))));
        // A buy link on this host opens the locale mismatch screen. It sits on top of a
        // storefront, which is second from the end of the host's activity list.
        assertEquals(AnywhereLocaleMismatchActivity.class, open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://localhost/android/buy?type=album&ASIN=B00000TEST"))));
        assertEquals(StorefrontActivity.class,
                Host.activities().get(Host.activities().size() - 2).getClass());
    }
}
