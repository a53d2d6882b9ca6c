/*
 * Robolectric tests for the verifier update flow, driven end to end through broadcasts against a
 * local HTTP server that serves the APK fixtures. Each test sends UPDATE_VERIFIER with a fixture
 * URL to UpdateVerifierReceiver, then drains the services that gets started, running each until it
 * stops itself. Broadcasts sent meanwhile, such as download completion, can start more services,
 * which the same loop picks up. The tests then check the installed version of TARGET, the
 * DownloadManager requests, the cache directory and any UPDATE_VERIFIER_FAILURE codes.
 */
package com.google.android.verifier.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class VerifierUpdateServiceTest {
    /**
     * Package whose installed version installedVersion reads; every fixture except
     * other-package.apk is expected to carry it.
     */
    private static final String TARGET = "com.google.android.verifier";
    /**
     * Relative to the working directory; the server, install and getPackageArchiveInfo all read
     * fixtures from here.
     */
    private static final String FIXTURES = "src/test/apk/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager dm = app.getSystemService(DownloadManager.class);
    /**
     * Never started; used only to call getPackageArchiveInfo directly.
     */
    private final VerifierUpdateService service = new VerifierUpdateService();
    private HttpServer server;

    /** Serves the fixture APKs on 127.0.0.1; 404 for what is not there. */
    @Before
    public void serveFixtures() throws Exception {
        // Port 0 lets the OS pick a free port, which url reads back, so parallel runs don't clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(FIXTURES + exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body, which is how missing.apk becomes a failed
            // download.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
            if (file.isFile()) {
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Uri url(String name) {
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
    }

    private void update(String name) throws Exception {
        // Integer.MAX_VALUE means: keep running started services until none is left.
        update(name, Integer.MAX_VALUE);
    }

    private void update(String name, int services) throws Exception {
        app.sendBroadcast(new Intent("com.google.android.verifier.UPDATE_VERIFIER", url(name))
                .setClass(app, UpdateVerifierReceiver.class));
        runStartedServices(services);
    }

    /** Delivers the pending broadcasts, then runs up to that many started services until each stops. */
    private void runStartedServices(int services) throws Exception {
        // Idling the main looper delivers the queued broadcast, which is what lets the receiver
        // start a service.
        shadowOf(Looper.getMainLooper()).idle();
        // Stops when the budget is used up or no started service is pending; with services = 1
        // exactly one runs and any service it triggers stays queued.
        for (Intent intent; services-- > 0 && (intent = shadowOf(app).getNextStartedService()) != null; ) {
            VerifierUpdateService started = Robolectric.buildService(VerifierUpdateService.class,
                    intent).create().startCommand(0, 1).get();
            // Waits at most 1000 × 10 ms, about ten seconds, for stopSelf, then moves on anyway.
            for (int i = 0; i < 1000 && !shadowOf(started).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
            // Delivers broadcasts sent while the service ran, such as DOWNLOAD_COMPLETE, so the
            // next loop pass can find the services they start.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void install(String name) {
        // Marks the fixture as installed, giving the service a version and signature to compare
        // against.
        shadowOf(app.getPackageManager())
                .addPackageInternal(service.getPackageArchiveInfo(FIXTURES + name));
    }

    private long installedVersion() throws Exception {
        return app.getPackageManager().getPackageInfo(TARGET, 0).getLongVersionCode();
    }

    private List<Integer> failureCodes() {
        // An intent without the extra reports 0.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.google.android.verifier.UPDATE_VERIFIER_FAILURE".equals(i.getAction()))
                .map(i -> i.getIntExtra("failure_return_code", 0)).collect(Collectors.toList());
    }

    @Test
    public void updateBroadcastEnqueuesHiddenDownloadAndStoresItsId() throws Exception {
        // Runs only the service started by the update broadcast; the one started by the completion
        // broadcast stays pending, so the request and its stored id are still there.
        update("v2.apk", 1);
        long id = app.getSharedPreferences("download_id", Context.MODE_PRIVATE)
                .getLong(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        assertEquals(url("v2.apk"), request.getUri());
        assertFalse(request.getVisibleInDownloadsUi());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
    }

    @Test
    public void readsPackageVersionAndCertificatesOfAnApk() {
        PackageParser.Package v2 = service.getPackageArchiveInfo(FIXTURES + "v2.apk");
        assertEquals(TARGET, v2.packageName);
        assertEquals(2, v2.mVersionCode);
        assertArrayEquals(service.getPackageArchiveInfo(FIXTURES + "v1.apk")
                .mSigningDetails.signatures, v2.mSigningDetails.signatures);
        assertFalse(Arrays.equals(v2.mSigningDetails.signatures, service.getPackageArchiveInfo(
                FIXTURES + "v2-other-key.apk").mSigningDetails.signatures));
        assertNull(service.getPackageArchiveInfo("pom.xml"));
    }

    @Test
    public void installsDownloadedNewerVersionOfTargetSignedWithSameKey() throws Exception {
        install("v1.apk");
        update("v2.apk");
        assertEquals(2, installedVersion());
        // Zero requests and an empty cache directory show the finished download was removed and
        // its copy deleted.
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals(0, app.getCacheDir().list().length);
        assertTrue(failureCodes().isEmpty());
    }

    @Test
    public void reportsFailedDownload() throws Exception {
        install("v1.apk");
        update("missing.apk");
        // A 404 makes the download fail, reported with code -1.
        assertEquals(List.of(-1), failureCodes());
    }

    @Test
    public void installsOnlyTheStoredDownloadOfANewerTargetWithTheSameKey() throws Exception {
        install("v1.apk");
        // Neither a different signing key nor a different package may be installed.
        update("v2-other-key.apk");
        update("other-package.apk");
        assertNull(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.other"));
        // Enqueued directly, so its id is not the stored one; its completion broadcast must be
        // ignored apart from removing the request.
        final long otherId = dm.enqueue(new DownloadManager.Request(url("v2.apk")));
        runStartedServices(Integer.MAX_VALUE);
        assertNull(shadowOf(dm).getRequest(otherId));
        assertEquals(1, installedVersion());
        install("v2.apk");
        // An older version of the same package must not replace the newer one.
        update("v1.apk");
        assertEquals(2, installedVersion());
    }

    @Test
    public void downloadCompleteWithoutIdStartsNothing() {
        // Without EXTRA_DOWNLOAD_ID the receiver has nothing to act on.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
