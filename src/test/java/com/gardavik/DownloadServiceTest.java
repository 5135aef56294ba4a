/*
 * Exercises the download queue end to end under Robolectric against a local HTTP server whose
 * paths each produce one outcome: a redirect to a 4096-byte file, a 404 with a JSON error, an HTML
 * page, a 50-byte body and an endless slow stream. Each test enqueues through the nexra_finder/dlq
 * channel, builds DownloadService from the intent the app started, then polls the DownloadQueue
 * record until its status leaves the active states. The calls must run in that order, because
 * startService reads the intent that enqueue caused to be started.
 */
package com.gardavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import downloader.DownloadQueue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Counts requests to /limit, so a test can show that a failed request is not repeated.
     */
    private final AtomicInteger limitHits = new AtomicInteger();
    /**
     * Released in stop; until then the /slow handler keeps its response open.
     */
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private Application app;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "/file");
            // Length -1 sends no body; the relative Location sends the client on to /file.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/file", exchange -> reply(exchange, 200, "video/mp4", new byte[4096]));
        server.createContext("/limit", exchange -> {
            limitHits.incrementAndGet();
            // The body's error field is what the record's err should become, here "limit".
            reply(exchange, 404, "application/json", "{\"error\":\"limit\"}".getBytes());
        });
        server.createContext("/html", exchange -> reply(exchange, 200, "text/html", new byte[4096]));
        server.createContext("/tiny", exchange -> reply(exchange, 200, "video/mp4", new byte[50]));
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            // Declares 100000 bytes but writes 100 every 50 ms, so a full body would take 1000
            // writes, or 50 s. That is longer than the 20 s polling limit, so the download stays
            // in downloading until it is cancelled.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                while (!slowReleased.await(50, TimeUnit.MILLISECONDS)) {
                    out.write(new byte[100]);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        });
        // /slow holds its thread until the test ends, so the other paths get their own threads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup runs the activity through create, start and resume, which registers the channels
        // the tests call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
    }

    @After
    public void stop() {
        // Released before stop, so the /slow thread returns instead of writing on.
        slowReleased.countDown();
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body)
            throws java.io.IOException {
        // The header must be added before sendResponseHeaders, which sends the headers.
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String enqueue(String url, String proxy) {
        // Copied into a HashMap because Map.of is immutable and proxy may still be added.
        Map<String, Object> args = new HashMap<>(Map.of("url", url, "name", "clip.mp4", "mime", "video/mp4", "title", "Clip"));
        if (proxy != null) args.put("proxy", proxy);
        // The reply's value is the new record id and is read at once, so enqueue must answer
        // before call returns.
        return (String) Dart.call(activity, "nexra_finder/dlq", "enqueue", args).value;
    }

    /** Builds the service from the intent the app started, as Android would. */
    private ServiceController<DownloadService> startService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Cleared so that later getNextStartedService calls return only starts made after this
        // one.
        shadowOf(app).clearStartedServices();
        // Flags 0 and start id 1; tests that deliver later intents to the same controller use ids
        // 2 and 3.
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private JSONObject finished(String id) throws Exception {
        String[] status = new String[1];
        Dart.until(() -> {
            status[0] = DownloadQueue.findRecord(app, id).optString("status");
            // Any other status, such as done, failed or cancelled, ends the wait.
            return !List.of("waiting", "preparing", "downloading", "saving").contains(status[0]);
        });
        return DownloadQueue.findRecord(app, id);
    }

    private JSONObject download(String url, String proxy) throws Exception {
        String id = enqueue(url, proxy);
        startService();
        return finished(id);
    }

    @Test
    public void enqueuedDownloadFollowsTheRedirectAndIsSaved() throws Exception {
        // Listening before enqueue, so the first waiting event is caught.
        List<Object> events = Dart.listen(activity);
        String id = enqueue(base + "/redirect", null);
        assertEquals("waiting", DownloadQueue.findRecord(app, id).getString("status"));
        startService();
        JSONObject rec = finished(id);
        assertEquals("done", rec.getString("status"));
        try (InputStream in = app.getContentResolver().openInputStream(android.net.Uri.parse(rec.getString("uri")))) {
            assertEquals(4096, in.readAllBytes().length);
        }

        // Events can trail the record, so the list is awaited separately before its sequence is
        // checked.
        Dart.until(() -> events.toString().contains("\"done\""));
        StringBuilder states = new StringBuilder();
        for (Object event : events) states.append(new JSONObject((String) event).getString("status")).append(' ');
        assertEquals("waiting preparing downloading saving done ", states.toString());

        JSONArray list = new JSONArray((String) Dart.call(activity, "nexra_finder/dlq", "list", null).value);
        assertEquals(id, list.getJSONObject(0).getString("id"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean saved = false;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // The finished notification is titled with the record title "Clip" after "Tersimpan:
            // ".
            saved |= "Tersimpan: Clip".equals(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(saved);
    }

    @Test
    public void serverErrorMessageEndsTheDownloadWithoutRetry() throws Exception {
        JSONObject rec = download(base + "/limit", null);
        assertEquals("failed", rec.getString("status"));
        assertEquals("limit", rec.getString("err"));
        assertEquals(1, limitHits.get());
    }

    @Test
    public void proxyIsTriedWhenTheUrlFails() throws Exception {
        // The /limit URL fails, so the record can reach done only through the proxy URL, which
        // serves the file.
        assertEquals("done", download(base + "/limit", base + "/file").getString("status"));
    }

    @Test
    public void pageInsteadOfMediaFails() throws Exception {
        assertEquals("Server mengembalikan halaman, bukan file media", download(base + "/html", null).getString("err"));
    }

    @Test
    public void tinyBodyFails() throws Exception {
        assertEquals("File kosong dari server", download(base + "/tiny", null).getString("err"));
    }

    @Test
    public void emptyUrlFails() throws Exception {
        assertEquals("failed", download("", null).getString("status"));
    }

    @Test
    public void cancelStopsAWaitingAndARunningDownload() throws Exception {
        String running = enqueue(base + "/slow", null);
        String waiting = enqueue(base + "/file", null);
        String later = enqueue(base + "/file", null);
        ServiceController<DownloadService> service = startService();
        // Waits until the slow transfer is in progress, so the two cancels hit one running record
        // and one queued record.
        Dart.until(() -> "downloading".equals(DownloadQueue.findRecord(app, running).optString("status")));

        Dart.call(activity, "nexra_finder/dlq", "cancel", Map.of("id", waiting));
        // The cancel call starts the service again. Its intent is fed to the same controller, and
        // the queued record is already cancelled when startCommand returns.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("cancelled", DownloadQueue.findRecord(app, waiting).getString("status"));

        Dart.call(activity, "nexra_finder/dlq", "cancel", Map.of("id", running));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals("cancelled", finished(running).getString("status"));
        // Cancelling the running record also removes its .part file from the cache directory.
        Dart.until(() -> !new File(app.getCacheDir(), "nx_" + running + ".part").exists());
        assertEquals("done", finished(later).getString("status"));
    }

    @Test
    public void downloadStartedAfterTheQueueEmptiedStillRuns() throws Exception {
        String first = enqueue(base + "/file", null);
        ServiceController<DownloadService> service = startService();
        assertEquals("done", finished(first).getString("status"));
        // Waits until the service has stopped itself with an empty queue, so the next enqueue must
        // start it again.
        Dart.until(() -> shadowOf(service.get()).isStoppedBySelf());

        String second = enqueue(base + "/file", null);
        // The new start intent is delivered to the controller of the stopped service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("done", finished(second).getString("status"));
    }

    @Test
    public void initRequeuesInterruptedRecords() throws Exception {
        // init puts a record left in downloading back to waiting, so that it runs again.
        JSONObject rec = new JSONObject().put("id", "r1").put("status", "downloading");
        DownloadQueue.saveRecord(app, rec);
        DownloadQueue.init(app);
        assertEquals("waiting", DownloadQueue.findRecord(app, "r1").getString("status"));
    }

    @Test
    public void requestPermissionsAsksForNotifications() {
        Dart.call(activity, "nexra_finder/dlq", "requestPermissions", null);
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
    }
}
