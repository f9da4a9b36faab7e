/*
 * Tests the download service under Robolectric against a real HTTP server bound to a free loopback
 * port. The server serves three paths: a large audio body, a two-byte HTML page, and a body that
 * stalls after 1000 bytes until the release latch is counted down. Each test starts the service
 * with an intent built by download(). It then polls the local broadcasts collected in events by
 * the receiver that setUp registers. Those broadcasts reach events only when the main looper is
 * idled, which awaitEvent does on every round. tearDown counts the latch down before stopping the
 * server, so the stalled handler thread does not hang.
 */
package com.mivorio.dev710560.app829175;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev710560.app829175.";
    /**
     * The length is 3 * 1048576 + 7 = 3145735 bytes. That is odd, so a copy loop using any
     * power-of-two buffer must end on a short final read. The test also checks this exact count in
     * the progress extras.
     */
    private static final byte[] BODY = new byte[3 * 1024 * 1024 + 7];

    private final List<Intent> events = new ArrayList<>();
    /**
     * Has a single count. The /slow.mp3 handler blocks on it for up to 10 s. The cancel test
     * counts it down, and tearDown always does.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // BODY is static, so it is refilled in every setUp. The lone 'y' at index 5 makes a copy
        // that is shifted or starts at the wrong offset fail assertArrayEquals.
        Arrays.fill(BODY, (byte) 'x');
        BODY[5] = 'y';
        // Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Sends a fixed Content-Length, so the client can know the total of 3145735 bytes up
            // front, as TOTAL_BYTES is asserted to be.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/page", exchange -> {
            // The type carries a charset parameter, yet the test lists only "text/html" as
            // unacceptable and still expects ERROR.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p".getBytes(), 0, 2);
            }
        });
        // Sets no Content-Type and writes only the first 1000 bytes before waiting, so the
        // download is still in progress when CANCEL arrives.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 1000);
                out.flush();
                // Returns after 10 s even if the latch is never released, so the handler thread
                // cannot block for ever.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, 1000, BODY.length - 1000);
            } catch (InterruptedException | java.io.IOException ignored) {
                // the client went away
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The service's broadcasts are named PREFIX + "FileDownloader.broadcast." + a suffix.
        // actions() strips them back down to that suffix.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this also lets broadcasts tagged DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released before the stop so a /slow.mp3 handler still waiting finishes its write or
        // fails at once, instead of holding its thread for 10 s.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Leaving out TO_PATH when to is null is how the second half of the refusal test provokes the
     * invalid-parameters error.
     */
    private Intent download(String path, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url(path));
        if (to != null) {
            intent.putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath());
        }
        return intent;
    }

    /**
     * Polls every 20 ms for up to 10 s. Each round idles the main looper so broadcasts queued by
     * the worker thread land in events, then matches actions by suffix. On timeout the error
     * message lists the suffixes seen so far.
     */
    private void awaitEvent(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent event : events) {
                if (event.getAction().endsWith(action)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " in " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent event : events) {
            // Keeps only the text after the last dot, e.g. "….broadcast.PROGRESS" becomes
            // "PROGRESS".
            actions.add(event.getAction().substring(event.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        File to = new File(app.getCacheDir(), "a.mp3");
        Robolectric.buildService(FileDownloader.class, download("/a.mp3", to)).create().startCommand(0, 1);
        awaitEvent("DOWNLOADED");
        List<String> actions = actions();
        assertEquals("DOWNLOADING", actions.get(0));
        assertEquals("PROGRESS", actions.get(1));
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
        // The event just before the final DOWNLOADED must be the last progress report, and both of
        // its counts must equal 3145735.
        Intent last = events.get(events.size() - 2);
        assertEquals(BODY.length, last.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(BODY.length, last.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void refusesAnUnacceptableContentTypeAndMissingParameters() throws Exception {
        Intent page = download("/page", new File(app.getCacheDir(), "page"));
        page.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, page).create().startCommand(0, 1);
        awaitEvent("ERROR");
        // The list must be exactly these two, so no PROGRESS or DOWNLOADED may be sent after the
        // type is refused.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());

        // Cleared so that events.get(0) below is the first broadcast of the second request.
        events.clear();
        // Reuses the same service instance with startId 2. The error is expected as the very first
        // event, before any DOWNLOADING.
        controller.withIntent(download("/a.mp3", null)).startCommand(0, 2);
        awaitEvent("ERROR");
        assertEquals(app.getString(R.string.error_invalid_parameters), events.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File to = new File(app.getCacheDir(), "slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download("/slow.mp3", to)).create().startCommand(0, 1);
        // Once DOWNLOADING is seen, the download is running and the server is stalled after 1000
        // bytes.
        awaitEvent("DOWNLOADING");
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // CANCEL names the download by the same FROM_URI that started it.
        cancel.putExtra(PREFIX + "extra.FROM_URI", url("/slow.mp3"));
        controller.withIntent(cancel).startCommand(0, 2);
        // Lets the server send the rest, so a read blocked on the stalled stream returns.
        release.countDown();
        // Gives the worker time to send any DOWNLOADED or ERROR that would follow a cancel that
        // did not take, so the checks below can see it.
        Thread.sleep(500);
        awaitEvent("CANCELLED");
        assertTrue(actions().contains("CANCELLED"));
        assertTrue(!actions().contains("DOWNLOADED") && !actions().contains("ERROR"));
    }
}
