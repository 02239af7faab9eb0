/*
 * Exercises the download service end to end against a stub HTTP server. Tests either tap through
 * the library and store screens, or seed the download database with rows from an earlier run and
 * then start the app. Each then waits for files in the music folder, notifications or the
 * downloads screen. The stub routes are shared static state: AudioRoutes holds file sizes,
 * mid-transfer stops, recorded Range headers and an optional latch, so tearDown clears the latch.
 * Most checks poll with DownloadTests.waitUntil, because downloads carry on after the triggering
 * call returns.
 */
package com.amazon.mp3.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.account.SignedInAccount;
import com.amazon.mp3.activity.SettingsScreen;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.store.view.BuyOverlayView;

import host.Host;
import host.HostRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.AccountRoutes;
import server.AudioRoutes;
import server.BillingRoutes;
import server.CloudRoutes;
import server.StubServer;

/**
 * Downloads from the cloud library and of a purchase into the music
 * folder and the device library, auto-download of new purchases, resuming, reset at the start,
 * expired links and the notifications; and the error paths the service recovers from.
 */
@RunWith(HostRunner.class)
public class DownloadServiceTest {
    /** Birch Mile, the second song of Northern Roads, 400000 bytes. */
    private static final String BIRCH_MILE = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00005";

    /** Kettle Song, an uploaded song of Quiet Hours. */
    private static final String KETTLE_SONG = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00008";

    /** Where Birch Mile lands. */
    private static final String BIRCH_MILE_FILE =
            "Mara Quill/Northern Roads/(disc_1)_02_-_Birch Mile.mp3 (400000)";

    /** A song of the catalogue, bought on its own, and its file. */
    private static final String RUST_AND_GOLD = "B0T00031001";
    /**
     * The name the stub server serves the purchased song under. The saved path differs because the
     * app names the file by artist, album, ASIN, disc and track.
     */
    private static final String RUST_AND_GOLD_FILE = "purchase-B0T00031001.mp3";
    private static final String RUST_AND_GOLD_PATH =
            "Copper Hill/Rust and Gold/B0T00031001_(disc_1)_01_-_Rust and Gold.mp3 (4032000)";

    /** The notifications: the low-space warning, the queue's end and the ongoing download. */
    private static final int LOW_SPACE = 1;
    /**
     * Taken from the service itself; the other two ids are plain numbers that must match the ids
     * the service posts with.
     */
    private static final int FINISHED = DownloadService.sNOTIFICATION_COMPLETED_ID;
    private static final int ONGOING = 3;

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
    }

    @After
    public void tearDown() {
        // The latch is static, so it is cleared here or it would carry over into the next test.
        AudioRoutes.sHold = null;
        Host.tearDown();
        StubServer.stop();
    }

    private static void startOnLibrary() {
        // Signs in before starting, so the launch can land on the cloud library.
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
    }

    private static void downloadBirchMile() {
        CloudLibrary.click("Songs");
        CloudLibrary.contextMenu("Birch Mile", "Download");
    }

    /** Waits until the download service has given up and stopped. */
    private static void waitForServiceToStop() {
        DownloadTests.waitUntil("the download service stops",
                () -> Host.service(DownloadService.class) == null);
    }

    @Test
    public void downloadsASongIntoTheDeviceLibrary() {
        startOnLibrary();
        downloadBirchMile();
        DownloadTests.waitForFiles(BIRCH_MILE_FILE);
        CloudLibrary.click("Device");
        // The action bar starts the device library 150 ms after the tap.
        Host.advance(150);
        CloudLibrary.click("Songs");
        assertTrue(Host.screen(), Host.screen().contains("Birch Mile | Mara Quill"));
        // Gravel and Frost, of the same album, is only in the cloud.
        assertFalse(Host.screen(), Host.screen().contains("Gravel and Frost"));
    }

    @Test
    public void downloadsAnAlbumArtistAndPlaylistAfterConfirming() {
        startOnLibrary();
        // Each call opens the named item from its list and confirms the download. The eight
        // expected files cover Paper Suns' two songs, Mara Quill's five and Lanterns on the Pier.
        DownloadTests.downloadFromDetail("Albums", "Paper Suns");
        DownloadTests.downloadFromDetail("Artists", "Mara Quill");
        DownloadTests.downloadFromDetail("Playlists", "Evening");
        DownloadTests.waitForFiles(
                "Mara Quill/Northern Roads/(disc_1)_01_-_Gravel and Frost.mp3 (320000)",
                BIRCH_MILE_FILE,
                "Mara Quill/Northern Roads/(disc_1)_03_-_Long Way North.mp3 (480000)",
                "Mara Quill/Quiet Hours/(disc_1)_01_-_Four in the Morning.mp3 (320000)",
                "Mara Quill/Quiet Hours/(disc_1)_02_-_Kettle Song.mp3 (400000)",
                "Ostin Vale/Paper Suns/B00CLT0009_(disc_1)_01_-_Origami Sky.mp3 (320000)",
                "Ostin Vale/Paper Suns/B00CLT0010_(disc_1)_02_-_Folded Light.mp3 (400000)",
                "The Tidewater Band/Harbour Lights/"
                        + "B00CLT0002_(disc_1)_02_-_Lanterns on the Pier.mp3 (400000)");
    }

    @Test
    public void autoDownloadsNewPurchasesAfterASyncWhenTheSettingIsOn() throws Exception {
        startOnLibrary();
        Host.selectMenuItem(R.id.MenuSettings);
        // Turns on automatic download of new purchases before any new purchase appears.
        SettingsScreen.tap(R.string.setting_key_cirrus_download_pref);
        // A purchase lands in the cloud library: Kettle Song is bought now.
        Host.advance(60000);
        // Formats the current time in UTC with milliseconds and a trailing Z; the same string is
        // used for both purchaseDate and creationDate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        CloudRoutes.edit(KETTLE_SONG, "orderId", "D01-0000009");
        CloudRoutes.edit(KETTLE_SONG, "purchased", "true");
        CloudRoutes.edit(KETTLE_SONG, "purchaseDate", now);
        CloudRoutes.edit(KETTLE_SONG, "creationDate", now);
        // The resync fetches the edited record, and that record is what makes Kettle Song a new
        // purchase for the app.
        SettingsScreen.tap(R.string.setting_key_resync);
        DownloadTests.waitForFiles("Mara Quill/Quiet Hours/(disc_1)_02_-_Kettle Song.mp3 (400000)");
    }

    @Test
    public void notifiesWhileDownloadingAndWhenDone() {
        startOnLibrary();
        CountDownLatch hold = new CountDownLatch(1);
        // The latch is handed to the audio route before the download starts and released by
        // countDown further down; the ongoing notification is read in between.
        AudioRoutes.sHold = hold;
        AudioRoutes.STOPS.put(BIRCH_MILE, 100000);
        Host.waitForNetwork(false);
        downloadBirchMile();
        DownloadTests.waitUntil("the ongoing notification shows",
                () -> DownloadTests.notification(ONGOING) != null);
        assertEquals("Song: Birch Mile", DownloadTests.notification(ONGOING));
        hold.countDown();
        DownloadTests.waitForFiles(BIRCH_MILE_FILE);
        DownloadTests.waitUntil("the completed notification shows",
                () -> DownloadTests.notification(FINISHED) != null);
        assertEquals("Downloads complete | 1 song downloaded",
                DownloadTests.notification(FINISHED));
        assertNull(DownloadTests.notification(ONGOING));
    }

    @Test
    public void resumesWhenConnectivityReturns() {
        startOnLibrary();
        ConnectivityManager connectivity =
                (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so the same object can be restored and sent with the
        // connectivity broadcast.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        downloadBirchMile();
        // With no active network the service stops without downloading, leaving the song queued.
        waitForServiceToStop();
        Host.selectMenuItem(R.id.MenuDownloads);
        // 390.6 kB is 400000 bytes divided by 1024.
        assertTrue(Host.screen(), Host.screen().contains("Song: Birch Mile"
                + " | Mara Quill - Northern Roads | 390.6 kB | Waiting for a network connection"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast is sent only after the network is restored, so whatever handles it finds
        // an active network.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        DownloadTests.waitForFiles(BIRCH_MILE_FILE);
    }

    @Test
    public void resumesWhenMediaIsMounted() {
        startOnLibrary();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        downloadBirchMile();
        waitForServiceToStop();
        Host.selectMenuItem(R.id.MenuDownloads);
        assertTrue(Host.screen(), Host.screen().contains("Failed: storage not available"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mounted broadcast carries the external storage directory as its data.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        DownloadTests.waitForFiles(BIRCH_MILE_FILE);
    }

    @Test
    public void resumesWithARangeAfterAServerErrorMidTransfer() {
        startOnLibrary();
        // With a stop registered at 150000 bytes for Birch Mile, the finished file takes a second
        // request.
        AudioRoutes.STOPS.put(BIRCH_MILE, 150000);
        downloadBirchMile();
        DownloadTests.waitForFiles(BIRCH_MILE_FILE);
        // Two requests are recorded, and the second must ask for an open range starting past byte
        // 0, such as bytes=150000-.
        assertEquals(2, AudioRoutes.RANGES.size());
        assertTrue(AudioRoutes.RANGES.toString(),
                AudioRoutes.RANGES.get(1).matches("bytes=[1-9][0-9]*-"));
    }

    @Test
    public void resetsAndRequeuesLeftoverDownloadsAtStart() {
        long now = System.currentTimeMillis();
        // Both stored links stay valid for another hour, so only the stored state of each row
        // decides what happens at start.
        String link = AudioRoutes.url(BIRCH_MILE, now + 3600000L);
        // Left by a run that ended part way: one download under way, one cancelled.
        DownloadTests.storeSong(BIRCH_MILE, null, "Birch Mile", 2, "Northern Roads", "Mara Quill",
                400000, 2, link, now);
        DownloadTests.storeSong(KETTLE_SONG, null, "Kettle Song", 2, "Quiet Hours", "Mara Quill",
                400000, 5, AudioRoutes.url(KETTLE_SONG, now + 3600000L), now);
        startOnLibrary();
        DownloadTests.waitForFiles(BIRCH_MILE_FILE);
        waitForServiceToStop();
        Host.selectMenuItem(R.id.MenuDownloads);
        // Zero items once the service has stopped means neither stored row is left in the queue.
        assertTrue(Host.screen(), Host.screen().startsWith("DownloadActivity: Downloads: 0 items"));
    }

    @Test
    public void resolvesAnExpiredCloudLinkAgain() {
        // Both the link's expiry and the stored resolve time lie an hour back, so the download can
        // only succeed with a freshly resolved link.
        long anHourAgo = System.currentTimeMillis() - 3600000L;
        DownloadTests.storeSong(BIRCH_MILE, null, "Birch Mile", 2, "Northern Roads", "Mara Quill",
                400000, 1, AudioRoutes.url(BIRCH_MILE, anHourAgo), anHourAgo);
        startOnLibrary();
        DownloadTests.waitForFiles(BIRCH_MILE_FILE);
    }

    @Test
    public void keepsAnExpiredCloudSongOutOfTheRepurchase() {
        long now = System.currentTimeMillis();
        // Resolved just now, yet the server has let the link expire.
        DownloadTests.storeSong(BIRCH_MILE, null, "Birch Mile", 2, "Northern Roads", "Mara Quill",
                400000, 1, AudioRoutes.url(BIRCH_MILE, now - 1000), now);
        startOnLibrary();
        waitForServiceToStop();
        Host.selectMenuItem(R.id.MenuDownloads);
        assertTrue(Host.screen(), Host.screen().contains("Song: Birch Mile"
                + " | Mara Quill - Northern Roads | 390.6 kB"
                + " | Expired: sign in as listener@example.com to download"));
    }

    /** Signs in the account, which saves its purchases to the device. */
    private void saveToDevice() throws Exception {
        AccountRoutes.account().getJSONObject("details").put("adriveFulfillmentPreference", "NO");
        SignedInAccount.store(mApp);
    }

    @Test
    public void downloadsAPaidAlbumPurchase() throws Exception {
        saveToDevice();
        // Marks the first run as finished, keeps the sign-in and sets the store as the last mode,
        // so the launch opens the storefront home with its promos.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.setting_key_last_mode),
                        mApp.getString(R.string.setting_value_last_viewed_store))
                .putBoolean(mApp.getString(R.string.setting_key_remember_me), true)
                .putBoolean(mApp.getString(R.string.setting_key_first_run_finished), true).commit();
        // Billing answers as paid, so the buy goes through.
        BillingRoutes.setPaid(true);
        Host.start(new Intent(mApp, LauncherActivity.class));
        ViewGroup promos = (ViewGroup) Host.top().findViewById(R.id.HomePromoLayout);
        // Looks for the promo titled Glass Heart and buys it through its buy button and then the
        // overlay's buy button. If no promo matches, nothing is bought and the wait below cannot
        // succeed.
        for (int i = 0; i < promos.getChildCount(); i++) {
            TextView title = (TextView) promos.getChildAt(i).findViewById(R.id.PromoAlbumItemTitle);
            if (title != null && "Glass Heart".contentEquals(title.getText())) {
                Host.click(promos.getChildAt(i).findViewById(R.id.BuyButton));
                Host.click(Host.top().findViewById(BuyOverlayView.BUY_BUTTON_ID));
                break;
            }
        }
        // All eight songs must exist, and no file name may still contain .download.
        DownloadTests.waitUntil("the album is downloaded",
                () -> DownloadTests.musicFiles().size() == 8 && DownloadTests.musicFiles()
                        .stream().noneMatch(f -> f.contains(".download")));
        // Index 0 and index 7 are expected to be tracks 01 and 08 of the album.
        List<String> files = DownloadTests.musicFiles();
        assertEquals("Marisol Vega/Glass Heart/B0T00051001_(disc_1)_01_-_Glass Heart.mp3 (3328000)",
                files.get(0));
        assertEquals("Marisol Vega/Glass Heart/"
                + "B0T00051008_(disc_1)_08_-_Glass Heart (Reprise).mp3 (1712000)", files.get(7));
    }

    /**
     * A purchase's download whose link has expired, left by an earlier run: waiting (the expiry
     * is still to be found) or already expired.
     */
    private void storeExpiredPurchase(int state) throws Exception {
        saveToDevice();
        long anHourAgo = System.currentTimeMillis() - 3600000L;
        // The purchase file is served at 4032000 bytes, which the downloads screen shows as 3.8 MB
        // (4032000 / 1024 / 1024 ≈ 3.85).
        AudioRoutes.FILES.put(RUST_AND_GOLD_FILE, 4032000);
        // Stored with no cloud id, the purchase ASIN and a link that expired an hour ago; the
        // final argument, 0, is the resolve time.
        DownloadTests.storeSong(null, RUST_AND_GOLD, "Rust and Gold", 1, "Rust and Gold",
                "Copper Hill", 4032000, state, AudioRoutes.url(RUST_AND_GOLD_FILE, anHourAgo), 0);
        Host.start(new Intent(mApp, LauncherActivity.class));
    }

    @Test
    public void showsAnExpiredPurchaseWhenBillingRefusesTheRepurchase() throws Exception {
        // Billing is left unpaid, so the repurchase is refused, the song stays expired and no file
        // is written.
        storeExpiredPurchase(1);
        waitForServiceToStop();
        Host.selectMenuItem(R.id.MenuDownloads);
        assertTrue(Host.screen(), Host.screen().contains(
                "Song: Rust and Gold | Copper Hill - Rust and Gold | 3.8 MB"
                + " | Expired: sign in as listener@example.com to download"));
        assertEquals(Collections.emptyList(), DownloadTests.musicFiles());
    }

    @Test
    public void downloadsAPurchaseWhoseLinkExpiresOnceRepurchased() throws Exception {
        BillingRoutes.setPaid(true);
        storeExpiredPurchase(1);
        DownloadTests.waitForFiles(RUST_AND_GOLD_PATH);
    }

    @Test
    public void downloadsAnExpiredPurchaseOnceRepurchasedAtStart() throws Exception {
        BillingRoutes.setPaid(true);
        storeExpiredPurchase(26);
        DownloadTests.waitForFiles(RUST_AND_GOLD_PATH);
    }

    @Test
    public void keepsTheLowSpaceWarningWhenTheDeviceIsFull() {
        // Registers 100 blocks with 10 free and 10 available for the data directory, so the device
        // counts as nearly full.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        Host.start(new Intent(mApp, LauncherActivity.class));
        waitForServiceToStop();
        // String.valueOf turns a missing notification into the text "null", so a failure message
        // still shows what was found.
        String warning = String.valueOf(DownloadTests.notification(LOW_SPACE));
        assertTrue(warning, warning.contains("Storage space is low"));
    }
}
