/*
 * Runs the app as if on the device model and software version that EvoProxyCheckService names,
 * signs in to the stub cloud library, and lets eight seconds of clock pass. The test then expects
 * the device to be marked bad and the service to be stopped. Cloud songs must reach the media
 * player as stub server audio urls, and the warning notification's tap must open a dialog. Ticking
 * that dialog's box and pressing its negative button stores the suppress setting. mSources is
 * filled by a wrapper around the media player stub's info provider.
 */
package com.amazon.mp3.amp.service.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.R;
import com.amazon.mp3.amp.CloudLibrary;

import host.Host;
import host.HostRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/**
 * On a device model and software version the check names, the app times the decoder's
 * connection to a local server; a slow one makes cloud songs stream directly, with a warning.
 */
@RunWith(HostRunner.class)
@Config(application = EvoProxyCheckServiceTest.NamedDevice.class)
public class EvoProxyCheckServiceTest {
    /** The app on a device whose model and software version the check names. */
    public static class NamedDevice extends AmazonApplication {
        /**
         * Sets the model and Build.DISPLAY before super.onCreate, so any check made during app
         * start already sees the named device.
         */
        @Override
        public void onCreate() {
            ShadowBuild.setModel(EvoProxyCheckService.EVO_MODEL);
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY",
                    EvoProxyCheckService.EVO_VERSION);
            super.onCreate();
        }
    }

    private final Context mApp = RuntimeEnvironment.getApplication();

    /** What the device's decoder was asked to open, in order. */
    private final List<String> mSources = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.setUp();
        // Keeps the media player stub's existing info provider and wraps it: each source's data
        // source is recorded and then handed to the kept provider, so playback answers as before.
        Optional<ShadowMediaPlayer.MediaInfoProvider> device =
                ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "mediaInfoProvider");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mSources.add(ReflectionHelpers.getField(source, "dataSource"));
            return device.get().get(source);
        });
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    @Test
    public void slowConnectionStreamsDirectlyAndWarns() throws Exception {
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
        // Advances the clock one second at a time for eight seconds, so scheduled work runs at
        // each step.
        for (int second = 0; second < 8; second++) {
            Host.advance(1000);
        }
        assertTrue(EvoProxyCheckService.isBadEvo());
        // The service is no longer running once it has reached its result.
        assertEquals(null, Host.service(EvoProxyCheckService.class));

        StreamProxyTest.playCloudSong("Northern Roads", "2. Birch Mile");
        assertTrue(Host.screen(), Host.screen().contains("2 of 3 | Birch Mile"));
        // The last source opened is the song's own url on the stub server.
        String source = mSources.get(mSources.size() - 1);
        assertTrue(source, source.startsWith(StubServer.BASE + "/audio/"));

        Notification warning = null;
        // Finds the warning by its rendered texts; if several match, the last one found is kept,
        // and if none matches, warning stays null.
        for (Notification shown : shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (PlayerTests.texts(shown.contentView.apply(mApp, null)).equals(
                    "System update needed | Install a system update so cloud music can stream.")) {
                warning = shown;
            }
        }
        // Firing the notification's intent opens the check's activity, whose dialog names the
        // software version.
        warning.contentIntent.send();
        Host.settle();
        assertEquals(EvoProxyCheckActivity.class, Host.top().getClass());
        assertTrue(Host.screen(), Host.screen().contains("[dialog] | System Update Needed | "));
        assertTrue(Host.screen(), Host.screen().contains(
                "(software version " + EvoProxyCheckService.EVO_VERSION + ")"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.Checkbox)).setChecked(true);
        Host.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(
                mApp.getString(R.string.setting_key_suppress_evo_proxy_check), false));
    }
}
