/*
 * Checks which app components the package manager reports as enabled after the locale check has
 * run, and that a region change signs the account out. The first two tests reach the check through
 * a launch or a boot broadcast, then read each component's state. The third stores an account,
 * launches, switches the device qualifiers and calls the region's configuration-changed handler
 * directly.
 */
package com.amazon.mp3.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.amazon.mp3.R;
import com.amazon.mp3.account.SignedInAccount;
import com.amazon.mp3.activity.IntentProxyActivity;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.store.receiver.FirstBootReceiver;
import com.amazon.mp3.store.util.SettingsUtility;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StubServer;

/**
 * The locale check at the start (CheckLocaleReceiver, LocaleService) and at boot
 * (FirstBootReceiver) enables or disables components; a region change signs out.
 */
@RunWith(HostRunner.class)
public class LocaleServiceTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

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

    private int state(Class<?> component) {
        // Returns one of PackageManager's COMPONENT_ENABLED_STATE constants for the given
        // component of this app.
        return mApp.getPackageManager().getComponentEnabledSetting(new ComponentName(mApp, component));
    }

    @Test
    public void startEnablesTheComponentsOfASupportedLocale() {
        Host.start(new Intent(mApp, LauncherActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(IntentProxyActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LauncherActivity.class));
        // Even in a supported locale, the boot receiver ends up disabled after the launch.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(FirstBootReceiver.class));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void bootWithAnUnsupportedLocaleDisablesTheLauncherAndTheProxy() {
        // The boot broadcast is sent without launching the app, so only the boot receiver's path
        // runs.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(IntentProxyActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(LauncherActivity.class));
        // In an unsupported locale all three are disabled, the boot receiver included.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(FirstBootReceiver.class));
    }

    /**
     * LocaleService handles a locale change by detecting the region again and then ending the
     * process (System.exit), so the test takes the first step itself.
     */
    @Test
    public void regionChangeSignsOut() throws Exception {
        SignedInAccount.store(mApp);
        Host.start(new Intent(mApp, LauncherActivity.class));
        assertTrue(SettingsUtility.isSignedIn(mApp));

        // Switches the device to German in Germany, so the next region detection sees a different
        // region from the one found at launch.
        RuntimeEnvironment.setQualifiers("de-rDE");
        Configuration.getRegion().onConfigurationChanged();
        assertFalse(SettingsUtility.isSignedIn(mApp));
        // The newly detected region is saved as language_COUNTRY, here de_DE.
        assertEquals("de_DE", SettingsUtility.getLastDetectedRegion(mApp));
    }
}
