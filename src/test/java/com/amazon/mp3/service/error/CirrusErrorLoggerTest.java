/*
 * Checks that starting the app after an unclean exit sends one error event to the account service.
 * The test stores a signed-in account and seeds the exit-check preferences with a running activity
 * under a different process id. It then starts the launcher, keeps only the reportEvent requests
 * the stub server recorded, and checks that event's name, severity and description. The server
 * starts before Host.setUp and stops after Host.tearDown, so the app never runs without it.
 */
package com.amazon.mp3.service.error;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.amazon.mp3.account.SignedInAccount;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.util.ExitCheck;

import host.Host;
import host.HostRunner;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.AccountRoutes;
import server.StubServer;

/** An error is reported to the cloud service (here the previous run's crash). */
@RunWith(HostRunner.class)
public class CirrusErrorLoggerTest {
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

    @Test
    public void unexpectedShutdownOfTheLastRunIsReported() throws Exception {
        SignedInAccount.store(mApp);
        // The flag marks an activity as running. myPid() + 1 makes sure the stored pid differs
        // from this process's, so the check sees a process that ended without a clean exit.
        mApp.getSharedPreferences(ExitCheck.CHECK_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(ExitCheck.CHECK_ACTIVITY, true)
                .putInt(ExitCheck.CHECK_ACTIVITY_PID, android.os.Process.myPid() + 1).commit();
        Host.start(new Intent(mApp, LauncherActivity.class));

        // Keeping only reportEvent operations means the count of 1 is about error events alone.
        // Any other requests recorded through the same routes are dropped first.
        List<Map<String, String>> events = AccountRoutes.reports().stream()
                .filter(r -> "reportEvent".equals(r.get("Operation")))
                .collect(Collectors.toList());
        assertEquals(1, events.size());
        assertEquals("anampUnexpectedShutdownException", events.get(0).get("eventName"));
        assertEquals("ERROR", events.get(0).get("eventSeverity"));
        assertEquals("Detected unexpected shutdown", events.get(0).get("eventDescription"));
    }
}
