/*
 * Robolectric tests of AudioCacheService against a local HTTP server, covering download, cache
 * hits, overwrite, delete, cancel, server errors, and saving and loading map files. Intents
 * started with startService are only queued; runStartedServices plays the system's role and
 * delivers them. await repeats that while idling the main looper, until a condition on the
 * collected broadcasts holds. The receiver records every matching local broadcast in order, and
 * the helpers statuses and got count them by action and extra.
 */
package com.mivorio.dev710560.app829175;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name used here.
     */
    private static final String X = "com.mivorio.dev710560.app829175.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated starts reach the same instance, as they
     * would on a device.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds every /slow reply until counted down; tearDown counts it down so no handler stays
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Read by the server thread on each request, hence volatile; changing it makes the next
     * download return other bytes.
     */
    private volatile String body = "first";
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Increased before each startCommand, so every delivered start gets a new id, starting at 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Makes StorageUtils.isExternalStorageWritable return true during the tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // "/slow..." answers once released, "/missing..." with 500, anything else with the body
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is declared up front so the client can read the whole body. A 500 makes
            // openConnection throw "HTTP 500 for " followed by the url.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // The updater's own AudioCacheUpdater.broadcast actions don't match these, so only the
        // service's broadcasts are recorded.
        for (String a : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED")) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        // A filter matches only if it lists every category of the intent, so broadcasts tagged
        // CATEGORY_DEFAULT need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only queued here; the service is created on the first runStartedServices.
        app.startService(action("START"));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static one: leave no receivers for the next test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys each service the test created, so none carries over into the next test.
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadCachesTheFileAndOverwriteFetchesItAgain() throws Exception {
        String uri = base + "a.mp3";
        String path = download(uri);
        // The first download of a uri reports these three statuses, in this order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals("first", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertTrue(api().isInCache(uri));

        // Without OVERWRITE, a cached uri is not fetched again but answered with ALREADY_IN_CACHE.
        app.startService(action("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri));
        await(() -> got("ALREADY_IN_CACHE", X + "extra.FROM_URI", uri) == 1);
        // the cache hit gives its download count back
        assertTrue(shadowOf(running.get(AudioCacheService.class.getName()).get()).isForegroundStopped());

        api().switchTo("map");
        body = "second";
        // With OVERWRITE, the same uri is fetched again into the same path, now with the second
        // body, so DOWNLOADED reaches 2.
        app.startService(action("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.OVERWRITE", true));
        await(() -> got("DOWNLOADED", X + "extra.FROM_URI", uri) == 2);
        assertEquals("second", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        // the last running download ended, so the map is saved
        await(() -> got("SAVED", X + "extra.FILENAME", "map") == 1);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "b.mp3";
        String path = download(uri);
        app.startService(action("DELETE").putExtra(X + "extra.FROM_URI", uri));
        // The DELETED broadcast carries the deleted file's path in TO_PATH.
        await(() -> got("DELETED", X + "extra.TO_PATH", path) == 1);
        assertFalse(new File(path).exists());
        assertFalse(api().isInCache(uri));
    }

    @Test
    public void cancelDownloadGivesCancelled() throws Exception {
        String uri = base + "slow.mp3";
        app.startService(action("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri));
        // The server holds the reply, so the transfer stays DOWNLOADING until release.
        await(() -> statuses(uri).contains("DOWNLOADING"));
        // Taken before the cancel, while the entry still exists, so the file can be checked
        // afterwards.
        String path = api().getFilePath(uri);
        api().cancelDownload(uri);
        await(() -> statuses(uri).contains("CANCELLED"));
        // Freeing the reply lets the first chunk arrive. The listener then stops the copy, and
        // downloadToFile deletes the partial file.
        release.countDown();
        // the transfer then stops at its first chunk and reports CANCELLED again, never DOWNLOADED
        await(() -> Collections.frequency(statuses(uri), "CANCELLED") == 2);
        assertFalse(statuses(uri).contains("DOWNLOADED"));
        assertFalse(api().isInCache(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void serverErrorGivesError() throws Exception {
        String uri = base + "missing.mp3";
        app.startService(action("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri));
        await(() -> statuses(uri).contains("ERROR"));
        // The error broadcast's FILE extra carries the IOException message built by
        // HttpFetcher.openConnection.
        assertEquals(1, got("ERROR", X + "extra.FILE", "HTTP 500 for " + uri));
        assertFalse(api().isInCache(uri));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        String uri = base + "c.mp3";
        String path = download(uri);
        app.startService(action("SAVE_CACHE").putExtra(X + "extra.FILENAME", "saved"));
        await(() -> got("SAVED", X + "extra.FILENAME", "saved") == 1);

        // a new process: the service and the registry of maps are gone, the file stays
        running.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCacheMap("saved", null);
        app.startService(action("START"));
        // The fresh service has no entry for this uri until switchTo loads the saved file.
        assertFalse(api().hasItem(uri));
        api().switchTo("saved");
        await(() -> got("LOADED", X + "extra.FILENAME", "saved") == 1);
        assertTrue(api().isInCache(uri));
        // The loaded entry points at the same file path as before the restart.
        assertEquals(path, api().getFilePath(uri));
    }

    @Test
    public void downloadEndingAfterSwitchToIsSavedInItsFileAndPreloadMergesIt() throws Exception {
        String uri = base + "slow.mp3";
        api().switchTo("one");
        app.startService(action("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri));
        await(() -> statuses(uri).contains("DOWNLOADING"));
        // Switching away while the download runs saves "one" and leaves the new map without the
        // entry.
        api().switchTo("two");
        await(() -> got("SAVED", X + "extra.FILENAME", "one") == 1);
        assertFalse(api().hasItem(uri));

        release.countDown();
        // AudioCacheUpdater marks it in "one", not in the current "two"
        await(() -> got("DOWNLOADED", X + "extra.FROM_URI", uri) == 1);
        assertFalse(api().hasItem(uri));
        String other = base + "d.mp3";
        download(other);

        api().preload("one");
        await(() -> got("LOADED", X + "extra.FILENAME", "one") == 1);
        assertTrue(api().isInCache(uri) && api().isInCache(other));
        // The test expects preload to remove the file "one" once its entries are merged.
        await(() -> !app.getFileStreamPath("one").exists());
    }

    private Intent action(String name) {
        return new Intent(X + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi api() throws Exception {
        runStartedServices();
        Service service = running.get(AudioCacheService.class.getName()).get();
        return ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    // DOWNLOAD and wait for DOWNLOADED; returns the file's path
    private String download(String uri) throws Exception {
        app.startService(action("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri));
        // Waits for exactly one DOWNLOADED for this uri, so using it twice on the same uri in one
        // test times out.
        await(() -> got("DOWNLOADED", X + "extra.FROM_URI", uri) == 1);
        return api().getFilePath(uri);
    }

    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Keeps STATUS_CHANGE broadcasts whose FILE extra is this uri, in arrival order, for
            // example QUEUED, DOWNLOADING, DOWNLOADED.
            if (i.getAction().endsWith(".STATUS_CHANGE") && uri.equals(i.getStringExtra(X + "extra.FILE"))) {
                result.add(i.getStringExtra(X + "extra.STATUS"));
            }
        }
        return result;
    }

    private int got(String action, String extra, String value) {
        int count = 0;
        for (Intent i : broadcasts) {
            // Counts broadcasts with this exact action whose given extra equals value; a missing
            // extra never matches.
            if (i.getAction().equals(X + "AudioCache.broadcast." + action) && value.equals(i.getStringExtra(extra))) count++;
        }
        return count;
    }

    // The system's part: every started service is created once and handed its intents
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so starts that the running services make during delivery
        // are delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // Class.forName lets the intent's component name pick the class, so any started
                // service is built, created once and kept.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            // LocalBroadcastManager delivers on the main looper, so idling it runs queued
            // receivers before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails after 10 seconds; until then it polls every 5 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
