/*
 * Checks the core's wiring end to end through the activity: which core class is built and its
 * first native calls, lifecycle and activity result forwarding to social services, the advertising
 * ID answer, stored time synchronisation across restarts, routing of permission results by request
 * code, and error reports sent over HTTP or held until the HTTP manager exists. Native calls are
 * read back from the PhoenixUnity log.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Shadows;

public class CoreTest extends AppTestCase
{
    @Test
    public void startCreatesTheGoogleCoreAndForwardsTheLifecycle()
    {
        assertTrue(core() instanceof DCCoreGoogle);
        // Setup runs onCreate, so the first two native calls are the core's start and then the
        // privacy init, in that order.
        assertEquals(Arrays.asList("DCCore.nativeStart()", "DCPrivacy.nativeInit()"), engineLog().subList(0, 2));
        assertTrue(engineLog().contains("DMNotifications.nativeInit()"));
        assertTrue(notifications().isActive());

        // Pause, stop and destroy each pass through the activity to the core, and notifications
        // are inactive by the end.
        controller.pause().stop().destroy();
        assertTrue(engineLog().containsAll(Arrays.asList("DCCore.nativePause()",
                "DMSocialServicesGoogle.nativeDebugLog(DMSocialServicesGoogle.stop())",
                "DMSocialServicesGoogle.nativeDebugLog(DMSocialServicesGoogle.destroy())")));
        assertFalse(notifications().isActive());
    }

    @Test
    public void socialServicesGetTheLifecycleAndActivityResults()
    {
        // Start and resume were logged during setup; Activity.RESULT_OK is -1, hence
        // activityResult(7, -1).
        Shadows.shadowOf(controller.get()).callOnActivityResult(7, Activity.RESULT_OK, null);
        assertTrue(engineLog().containsAll(Arrays.asList(
                "DMSocialServicesGoogle.nativeDebugLog(DMSocialServicesGoogle.start())",
                "DMSocialServicesGoogle.nativeDebugLog(DMSocialServicesGoogle.resume())",
                "DMSocialServicesGoogle.nativeDebugLog(DMSocialServicesGoogle.activityResult(7, -1))")));
    }

    @Test
    public void advertisingIdCheckReachesNativeCode() throws Exception
    {
        // Google Play services are absent, so the check disables the ID.
        awaitEngine("DCPlatform.nativeDisableAdvertisingID()");
    }

    @Test
    public void timeSyncIsStoredTruncatedLoadedAtStartAndReset() throws Exception
    {
        // The first two values are cut to whole numbers, 1766000000.9 to 1766000000 and 12.5 to
        // 12, while the third is kept as given; all three come back at the next start.
        core().storeTimeSynchronicity(1766000000.9, 12.5, 1766000100);
        restart();
        assertTrue(engineLog().contains("DCCore.nativeLoadTimeSynchronicity(1766000000, 12, 1766000100)"));

        core().resetTimeSynchronicity();
        core().resetTimer();
        assertTrue(engineLog().contains("DCCore.nativeResetTimer()"));
        // After the reset a fresh start loads nothing, so the stored values are gone.
        restart();
        assertFalse(engineLog().toString().contains("nativeLoadTimeSynchronicity"));
    }

    @Test
    public void expansionFilePermissionGoesToTheHelperAndOtherCodesToTheCore()
    {
        // Request code 32496 goes to ExpansionFileHelper: a grant gives true and empty arrays give
        // false, and notifications see neither.
        controller.get().onRequestPermissionsResult(32496, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.get().onRequestPermissionsResult(32496, new String[0], new int[0]);
        assertEquals(Arrays.asList("ExpansionFileHelper.nativePermissionResult(true)", "ExpansionFileHelper.nativePermissionResult(false)"),
                engineLog().subList(engineLog().size() - 2, engineLog().size()));
        assertFalse(engineLog().toString().contains("nativeReceivePermissions"));

        // Any other code reaches notifications, whose denied answer is checked after a frame.
        controller.get().onRequestPermissionsResult(46281, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        frames(1);
        assertTrue(engineLog().contains("DMNotifications.nativeReceivePermissions(false)"));
    }

    @Test
    public void errorReportsArePostedAtOnceOrQueuedUntilTheModulesExist() throws Exception
    {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 picks a free port; the handler records the request line and body, then answers
        // 200 with no body.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // With the proxy pointed at the receiver, a plain http request to any host arrives there,
        // and its request URI is the absolute one.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(receiver.getAddress().getPort()));
        try
        {
            core().sendErrorReport("E42", "Match crashed");
            String report = received.poll(10, TimeUnit.SECONDS);
            // A report body is the package name, error code, message, app name and app version,
            // each on its own line.
            assertTrue(report, report.startsWith("POST http://www.runtime-reports.example/reportruntimeerror\n"
                    + "com.elritia.hockeyallstars2\nE42\nMatch crashed\nApp name: Hockey All Stars 2\nApp version: 2.0.2.381\n"));

            DCHttpManager manager = core().mDCHttpManager;
            // With no HTTP manager both reports are held instead of sent, and nothing arrives even
            // after a frame.
            core().mDCHttpManager = null;
            core().sendErrorReport("E1", "first");
            core().sendErrorReport("E2", "second");
            frames(1);
            assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS));

            core().mDCHttpManager = manager;
            // Once the manager is back, one frame sends both held reports in the order they were
            // made, and the next frame sends none.
            frames(1);
            String first = received.poll(10, TimeUnit.SECONDS);
            String second = received.poll(10, TimeUnit.SECONDS);
            assertTrue(first, first.contains("\nE1\nfirst\n"));
            assertTrue(second, second.contains("\nE2\nsecond\n"));
            frames(1);
            assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS));
        } finally
        {
            // The proxy settings are JVM-wide, so they are cleared even when an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            receiver.stop(0);
        }
    }
}
