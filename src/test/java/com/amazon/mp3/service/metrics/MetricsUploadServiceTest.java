/*
 * Checks that a signed-in start appends a clientInfo action to the metrics file, and that the
 * action is later sent as one reportClientActions request, after which the file is gone. Simulated
 * time is advanced in two steps: 50 seconds before the file is read and 10 more before the uploads
 * are counted. The test therefore depends on the write landing in the first window and the upload
 * in the second.
 */
package com.amazon.mp3.service.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.amazon.mp3.account.SignedInAccount;
import com.amazon.mp3.client.activity.LauncherActivity;

import host.Host;
import host.HostRunner;

import java.io.File;
import java.nio.file.Files;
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

/** Events go to the metrics file, which is uploaded on schedule and then removed. */
@RunWith(HostRunner.class)
public class MetricsUploadServiceTest {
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
    public void clientInfoIsWrittenThenUploadedOnSchedule() throws Exception {
        SignedInAccount.store(mApp);
        Host.start(new Intent(mApp, LauncherActivity.class));
        // The path comes from the logger itself, so the test reads the same file the app writes
        // to.
        File metrics = new File(MetricsLogger.getFilePath());
        // The app's folder on the card, which its caches and downloads make; metrics only append.
        metrics.getParentFile().mkdirs();

        // The assert message carries the whole file, so a failure shows what was written instead.
        Host.advance(50000);
        String written = new String(Files.readAllBytes(metrics.toPath()));
        assertTrue(written, written.contains("\"actionName\":\"clientInfo\""));

        Host.advance(10000);
        // By 60 seconds in total, exactly one upload must be recorded, holding clientInfo as
        // member 1. The file must have been deleted afterwards.
        List<Map<String, String>> uploads = AccountRoutes.reports().stream()
                .filter(r -> "reportClientActions".equals(r.get("Operation")))
                .collect(Collectors.toList());
        assertEquals(1, uploads.size());
        assertEquals("clientInfo", uploads.get(0).get("clientActionList.member.1.actionName"));
        assertFalse(metrics.exists());
    }
}
