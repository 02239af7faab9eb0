/*
 * Checks cloud playback through the player's local HTTP proxy, against StubServer. setUp wraps
 * Robolectric's media-info provider so that every data source the player opens is added to
 * mSources before the normal lookup runs. The first test checks the proxy URL, a range request
 * through it, prefetching into the stream cache, playing the next track from a cache file and
 * clearing the caches. The second stops the server before a song is tapped and expects loading to
 * end with a network-error toast.
 */
package com.amazon.mp3.amp.service.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.SettingsScreen;
import com.amazon.mp3.amp.CloudLibrary;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Cloud tracks stream through the local proxy and the stream cache. */
@RunWith(HostRunner.class)
public class StreamProxyTest {
    /** What the device's decoder was asked to open, in order. */
    private final List<String> mSources = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.setUp();
        // Keeps Robolectric's own provider, read before it is replaced, so the wrapper can
        // delegate to it; reading it afterwards would make the wrapper call itself.
        Optional<ShadowMediaPlayer.MediaInfoProvider> device =
                ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "mediaInfoProvider");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Records the private dataSource string of each DataSource: a URL or a file path.
            mSources.add(ReflectionHelpers.getField(source, "dataSource"));
            return device.get().get(source);
        });
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    /**
     * Throws if nothing has been opened yet, so call it only after playback has started.
     */
    private String lastSource() {
        return mSources.get(mSources.size() - 1);
    }

    /** Opens an album of the cloud library and taps a song, accepting the streaming notice. */
    static void playCloudSong(String album, String row) {
        CloudLibrary.click("Albums");
        CloudLibrary.clickRow(album);
        CloudLibrary.clickRow(row);
        // The positive button accepts the streaming notice that appears before cloud playback.
        Host.click(((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void streamsThroughTheProxyPrefetchesAndPlaysFromTheCache() throws Exception {
        playCloudSong("Northern Roads", "2. Birch Mile");
        assertTrue(Host.screen(), Host.screen().contains("2 of 3 | Birch Mile | Mara Quill"));
        String proxy = lastSource();
        // A numeric host and a port other than the stub server's show the decoder was given the
        // local proxy, not the server itself.
        assertTrue(proxy, proxy.matches("http://[\\d.]+:\\d+/")
                && !proxy.contains(":" + StubServer.PORT + "/"));

        HttpURLConnection connection = (HttpURLConnection) new URL(proxy).openConnection();
        // Asking from byte 100000 of a 400000-byte track must give 206 Partial Content covering
        // bytes 100000 to 399999, which is 300000 bytes, and the body must hold all of them.
        connection.setRequestProperty("Range", "bytes=100000-");
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 100000-399999/400000", connection.getHeaderField("Content-Range"));
        assertEquals(300000, connection.getContentLengthLong());
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
            body = in.readAllBytes();
        }
        assertEquals(300000, body.length);

        // The download runs on a real thread, so the test polls in real time, up to 100 rounds of
        // 100 ms, until it stops.
        for (int wait = 0; wait < 100 && DownloadThread.isDownloading(); wait++) {
            Thread.sleep(100);
        }
        Host.settle();
        File cacheDir = PlayerTests.service().getPlaybackCacheFile().getParentFile();
        // Once downloading stops, the cache directory holds two files.
        assertEquals(2, cacheDir.list().length);
        PlayerTests.click(R.id.PersistentPlayerNextButton);
        assertTrue(Host.screen(), Host.screen().contains("3 of 3 | Long Way North"));
        // The next track now opens from a file in the cache directory instead of from the proxy
        // URL.
        assertEquals(new File(cacheDir, "8c1e2a40-5b7d-4f31-a9e2-0c5d11a00006.mp3").getPath(),
                lastSource());

        Host.selectMenuItem(R.id.MenuSettings);
        // Clearing the caches in the settings empties the directory.
        SettingsScreen.tap(R.string.setting_key_clear_caches);
        assertEquals(0, cacheDir.list().length);
    }

    @Test
    public void unreachableServerStopsWithANetworkError() throws Exception {
        CloudLibrary.click("Albums");
        CloudLibrary.clickRow("Northern Roads");
        // The server stops after the album's rows have loaded but before the song is tapped, so
        // only the stream request fails.
        StubServer.stop();
        CloudLibrary.clickRow("2. Birch Mile");
        Host.click(((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(PlayerTests.service().isLoading());
        // Settles after each sleep so results posted to the main thread are handled; this gives up
        // after about 10 s.
        for (int wait = 0; wait < 100 && PlayerTests.service().isLoading(); wait++) {
            Thread.sleep(100);
            Host.settle();
        }
        // When loading ends, the player is neither loading nor playing, and the network-error
        // toast has been shown.
        assertFalse(PlayerTests.service().isLoading() || PlayerTests.service().isPlaying());
        assertEquals(RuntimeEnvironment.getApplication().getString(
                R.string.dmusic_playback_error_network_error_toast),
                ShadowToast.getTextOfLatestToast());
    }
}
