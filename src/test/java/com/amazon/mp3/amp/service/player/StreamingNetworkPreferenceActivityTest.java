/*
 * Follows the notice shown before the first cloud song, the streaming-network setting and its own
 * screen, and playback being refused when the setting allows Wi-Fi only. Ticking the notice's
 * checkbox and pressing its negative button opens the settings and turns the notice off. Choosing
 * Wi-Fi only must update the setting's summary. Playing the song again must then be refused, since
 * the host's network is treated here as something other than Wi-Fi. The refusal shows a toast and
 * a notification whose dialog leads back to the settings.
 */
package com.amazon.mp3.amp.service.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CheckedTextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.SettingsActivity;
import com.amazon.mp3.activity.SettingsScreen;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.store.util.SettingsUtility;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The notice before cloud playback, the streaming network setting, and the refusal to
 * stream on a network the setting leaves out.
 */
@RunWith(HostRunner.class)
public class StreamingNetworkPreferenceActivityTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.setUp();
        CloudLibrary.signIn();
        CloudLibrary.startOnLibrary();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        StubServer.stop();
    }

    @Test
    public void noticeSettingAndRefusalOnAMobileNetwork() throws Exception {
        CloudLibrary.click("Albums");
        CloudLibrary.clickRow("Northern Roads");
        CloudLibrary.clickRow("1. Gravel and Frost");
        // The first cloud song opens the streaming notice instead of playing.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.screen(), Host.screen().contains("[dialog] | Streaming Music"));
        ((CheckBox) notice.findViewById(R.id.StreamingNetworkCheckBox)).setChecked(true);
        // With the box ticked, the negative button opens the settings and stops the notice from
        // showing again.
        Host.click(notice.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(SettingsActivity.class, Host.top().getClass());
        assertFalse(SettingsUtility.getShowStreamingNetworkDialog(mApp));

        // The preference screen opens with "All networks" checked by default.
        SettingsScreen.tap(R.string.setting_key_streaming_network_pref);
        assertEquals(StreamingNetworkPreferenceActivity.class, Host.top().getClass());
        assertTrue(((CheckedTextView) Host.top().findViewById(R.id.StreamingNetworkPrefAll))
                .isChecked());
        // Choosing Wi-Fi only closes the preference screen and returns to the settings, whose
        // summary now describes Wi-Fi only.
        PlayerTests.click(R.id.StreamingNetworkPrefWifiOnly);
        assertEquals(SettingsActivity.class, Host.top().getClass());
        assertEquals(mApp.getString(R.string.dmusic_setting_streaming_network_desc_wifi_only),
                SettingsScreen.entry(R.string.setting_key_streaming_network_pref).getSummary());

        // The notice is off now, so tapping the song goes straight to the network check, which
        // refuses it.
        Host.pressBack();
        CloudLibrary.clickRow("1. Gravel and Frost");
        assertFalse(PlayerTests.service().isPlaying());
        assertEquals(mApp.getString(R.string.dmusic_playback_error_streaming_network_toast),
                ShadowToast.getTextOfLatestToast());
        // The first posted notification is the refusal, and sending its intent opens the dialog.
        Notification refused = shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        refused.contentIntent.send();
        Host.settle();
        // The dialog ends with a Settings button and an OK button.
        assertTrue(Host.screen(), Host.screen().endsWith("[dialog] | Streaming Not Allowed | "
                + mApp.getString(R.string.dmusic_playback_error_streaming_network_dialog_detail)
                + " | Settings | OK"));
        // The positive button, Settings, must lead to the settings activity.
        Host.click(((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(SettingsActivity.class, Host.top().getClass());
    }
}
