/*
 * Exercises the download screen and the failed-download notification against the local server,
 * with a cloud library signed in and open. Transfers run against the server's audio routes. A test
 * that needs a transfer to stay in flight sets a latch and a byte count at which the route stops;
 * tear-down clears the latch so no later test is held. The screen is read as one text and polled
 * with waitUntil, since the download service works on its own threads. Expected files are given as
 * paths under the music folder, with their sizes in parentheses.
 */
package com.amazon.mp3.activity.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.signin.LibrarySignInActivity;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.service.download.DownloadService;
import com.amazon.mp3.service.download.DownloadTests;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.AccountRoutes;
import server.AudioRoutes;
import server.StubServer;

/**
 * The download screen, and the notification of a failed download: the screen shows the queue
 * and its progress, pauses and resumes it, removes items, downloads one now, retries failed ones
 * and explains errors, with a sign-in where one is needed.
 */
@RunWith(HostRunner.class)
public class DownloadActivityTest {
    /** The first song of the album Northern Roads, 320000 bytes. */
    private static final String GRAVEL_AND_FROST = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00004";

    /** Kettle Song, 400000 bytes. */
    private static final String KETTLE_SONG = "8C1E2A40-5B7D-4F31-A9E2-0C5D11A00008";

    /**
     * Paths follow a disc-and-track pattern under artist and album folders. The three songs are
     * 320000, 400000 and 480000 bytes.
     */
    private static final String[] NORTHERN_ROADS = {
        "Mara Quill/Northern Roads/(disc_1)_01_-_Gravel and Frost.mp3 (320000)",
        "Mara Quill/Northern Roads/(disc_1)_02_-_Birch Mile.mp3 (400000)",
        "Mara Quill/Northern Roads/(disc_1)_03_-_Long Way North.mp3 (480000)",
    };

    /**
     * The 400000-byte Birch Mile shows as 390.6 kB, that is 400000 / 1024 = 390.625 shown to one
     * decimal place. The final separator is followed by the row's status.
     */
    private static final String BIRCH_MILE_ROW = "Song: Birch Mile | Mara Quill - Northern Roads"
            + " | 390.6 kB | ";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StubServer.start();
        // Sign-in and opening the library come after the server starts, since both use it.
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
    }

    @After
    public void tearDown() {
        // Clears the hold latch so a test that failed before releasing it leaves no later transfer
        // waiting.
        AudioRoutes.sHold = null;
        Host.tearDown();
        StubServer.stop();
    }

    private static String screen() {
        return Host.screen();
    }

    private static View view(int id) {
        return Host.top().findViewById(id);
    }

    /** Holds the next transfer of a file part way until the latch opens. */
    private static CountDownLatch hold(String file, int bytes) {
        CountDownLatch hold = new CountDownLatch(1);
        AudioRoutes.sHold = hold;
        // The stop is keyed by the file's id, so only that file's transfer halts part way; other
        // transfers run to the end.
        AudioRoutes.STOPS.put(file, bytes);
        Host.waitForNetwork(false);
        return hold;
    }

    private static void downloadSong(String title) {
        CloudLibrary.click("Songs");
        CloudLibrary.contextMenu(title, "Download");
    }

    /** Waits until the download service has given up on a song. */
    private static void waitForServiceToStop() {
        // The service has stopped once nothing it can download is left, which for a failing song
        // means the failure has been recorded.
        DownloadTests.waitUntil("the download service stops",
                () -> Host.service(DownloadService.class) == null);
    }

    @Test
    public void showsProgressAndPausesAndResumesWithARange() {
        // Holding Gravel and Frost at 200000 of its 320000 bytes keeps the album on its first of
        // three songs while the status line is read.
        CountDownLatch hold = hold(GRAVEL_AND_FROST, 200000);
        DownloadTests.downloadFromDetail("Albums", "Northern Roads");
        Host.selectMenuItem(R.id.MenuDownloads);
        DownloadTests.waitUntil("the status view shows the album", () -> screen().contains(
                "Downloads: 1 item (3 songs) | Album: Northern Roads | Mara Quill"
                        + " | Gravel and Frost | 1 of 3"));

        // Pausing before the latch opens makes the transfer end part way, leaving a .download part
        // file on disk.
        Host.click(view(R.id.DownloadStatusStartPauseButton));
        hold.countDown();
        DownloadTests.waitUntil("the queue is paused",
                () -> screen().contains("Downloads: Paused"));
        File part = new File(DownloadTests.musicFolder(),
                "Mara Quill/Northern Roads/(disc_1)_01_-_Gravel and Frost.mp3.download");
        DownloadTests.waitUntil("the part is written", () -> part.length() > 0);
        Host.advance(1000);
        long partSize = part.length();
        int progress = ((ProgressBar) view(R.id.DownloadStatusProgressBar)).getProgress();
        // Progress is bounded by the part on disk. If the part holds 200000 bytes, the bound is
        // 100 * 200000 / 320000 = 62 with integer division, and progress must be above zero.
        assertTrue(progress + "%", progress > 0 && progress <= 100 * partSize / 320000);

        Host.click(view(R.id.DownloadStatusStartPauseButton));
        DownloadTests.waitForFiles(NORTHERN_ROADS);
        // Resuming asks only for the rest of the first song. The second recorded range request
        // starts where the part ends, for example bytes=200000- for a 200000-byte part.
        assertEquals("bytes=" + partSize + "-", AudioRoutes.RANGES.get(1));
        // An emptied queue leaves only the count and the link to completed downloads on the
        // screen.
        DownloadTests.waitUntil("the queue is empty", () -> screen().equals(
                "DownloadActivity: Downloads: 0 items | See completed downloads"));
    }

    @Test
    public void downloadsOneNowAndRemovesOne() {
        // The album is held at 100000 bytes, so the two single songs queued after it stay waiting.
        CountDownLatch albumHold = hold(GRAVEL_AND_FROST, 100000);
        DownloadTests.downloadFromDetail("Albums", "Northern Roads");
        downloadSong("Kettle Song");
        downloadSong("Folded Light");
        Host.selectMenuItem(R.id.MenuDownloads);
        DownloadTests.waitUntil("the queue shows", () -> screen().contains(
                "Downloads: 3 items (5 songs) | Album: Northern Roads"));
        assertTrue(screen(), screen().contains("Song: Kettle Song | Mara Quill - Quiet Hours"
                + " | 390.6 kB | Waiting | Song: Folded Light | Ostin Vale - Paper Suns"
                + " | 390.6 kB | Waiting"));

        // Removing a waiting row drops it from the queue, so Folded Light is not among the files
        // waited for at the end.
        CloudLibrary.contextMenu("Song: Folded Light", "Remove");
        assertFalse(screen(), screen().contains("Folded Light"));

        // Kettle Song is held before Download Now, so it stays current long enough for the status
        // text to be read after the album's latch opens.
        CountDownLatch songHold = hold(KETTLE_SONG, 100000);
        CloudLibrary.contextMenu("Song: Kettle Song", "Download Now");
        // Releasing the album after Download Now lets the service move to Kettle Song first; the
        // album still finishes afterwards.
        albumHold.countDown();
        DownloadTests.waitUntil("Kettle Song downloads first", () -> "Song: Kettle Song".equals(
                ((TextView) view(R.id.DownloadStatusText1)).getText().toString()));
        songHold.countDown();
        DownloadTests.waitForFiles(NORTHERN_ROADS[0], NORTHERN_ROADS[1], NORTHERN_ROADS[2],
                "Mara Quill/Quiet Hours/(disc_1)_02_-_Kettle Song.mp3 (400000)");
    }

    @Test
    public void explainsAFailureAndRetriesIt() {
        File storage = Environment.getExternalStorageDirectory();
        // Registering small stats on external storage (100 total blocks, 10 free and 10 available)
        // makes the 400000-byte Birch Mile fail as storage full.
        ShadowStatFs.registerStats(storage, 100, 10, 10);
        downloadSong("Birch Mile");
        waitForServiceToStop();
        assertEquals("Some downloads failed | 1 download failed",
                DownloadTests.notification(DownloadService.sNOTIFICATION_COMPLETED_ID));
        Host.selectMenuItem(R.id.MenuDownloads);
        // Opening the downloads screen dismisses the completed notification.
        assertNull(DownloadTests.notification(DownloadService.sNOTIFICATION_COMPLETED_ID));
        assertTrue(screen(), screen().contains(BIRCH_MILE_ROW + "Failed: storage full"));

        CloudLibrary.clickRow("Song: Birch Mile");
        assertTrue(screen(), screen().endsWith("[dialog] | Storage Full"
                + " | Your storage card is full. Free up some space and retry. | OK | Retry"));
        CloudLibrary.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Space is enlarged only after the dialog is closed, and the retry then comes from the
        // menu's retry-failed item.
        ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
        Host.selectMenuItem(R.id.MenuDownloadRetryFailed);
        DownloadTests.waitForFiles(NORTHERN_ROADS[1]);
    }

    @Test
    public void signsInAgainFromTheErrorDetails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A device token the server rejects makes the download fail as sign in required instead of
        // with a storage error.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                app.getString(R.string.setting_key_device_token), "expired-token").commit();
        downloadSong("Birch Mile");
        waitForServiceToStop();
        Host.selectMenuItem(R.id.MenuDownloads);
        assertTrue(screen(), screen().contains(BIRCH_MILE_ROW + "Failed: sign in required"));

        CloudLibrary.clickRow("Song: Birch Mile");
        // For this error, tapping the row goes straight to the library sign-in screen instead of
        // an error dialog.
        assertEquals(LibrarySignInActivity.class, Host.top().getClass());
        ((EditText) view(R.id.UserCredentailsEmail)).setText(
                AccountRoutes.account().getString("email"));
        ((EditText) view(R.id.UserCredentailsPassword)).setText(
                AccountRoutes.account().getString("password"));
        // Signing in again lets the failed song download and returns to the download screen.
        Host.click(view(R.id.UserCredentialsSignIn));
        DownloadTests.waitForFiles(NORTHERN_ROADS[1]);
        assertEquals(DownloadActivity.class, Host.top().getClass());
    }
}
