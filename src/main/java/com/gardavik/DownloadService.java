/*
 * Runs a foreground service that takes waiting download records from DownloadQueue one at a time,
 * fetches each into a cache file and passes the finished file to MediaSaver. onStartCommand posts
 * the foreground notification, handles cancel intents and submits runQueue to a single-thread
 * executor when no runner is active. runQueue keeps asking DownloadQueue.nextWaiting for the next
 * record and hands it to startDownload. startDownload tries the record's url and then its proxy
 * through download, then marks the record cancelled, failed or done. Status changes go through
 * publishState, and the volatile cancelled flag and activeConnection are shared between the start
 * thread and the worker.
 */
package com.gardavik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import media.MediaSaver;

import app.downloader.Api26Helper;
import app.downloader.DownloadBridge;
import app.downloader.DownloadCancelledException;
import app.downloader.DownloadNotifications;
import downloader.DownloadQueue;
import app.downloader.HttpStatusException;

public class DownloadService extends Service {

    /**
     * Action of cancel intents; the string extra "id" names the record to cancel.
     */
    public static final String ACTION_CANCEL = "com.gardavik.CANCEL";
    /**
     * Shared by the foreground notification and every progress update, so each update replaces the
     * previous one instead of stacking.
     */
    public static final int NOTIF_PROGRESS = 4471;

    /**
     * Static so other components can see whether a service instance exists; onCreate sets it and
     * onDestroy clears it.
     */
    public static volatile boolean running = false;
    /**
     * Id of the record startDownload is working on, or null between tasks; a cancel id is compared
     * against it to tell the active task from a queued one.
     */
    public static volatile String currentId = null;

    /**
     * One worker thread, so at most one download runs at a time and records are handled in the
     * order nextWaiting returns them.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Object lock = new Object();

    /**
     * True while a submitted runQueue has not yet found the queue empty; it is read and written
     * only under lock.
     */
    public boolean started = false;
    /**
     * Set by a cancel intent for the running task and polled by download; startDownload clears it
     * when a task begins and when it ends.
     */
    public volatile boolean cancelled = false;
    /**
     * Latest start id; runQueue reads it under lock and passes that value to stopSelf.
     */
    public volatile int startId = 0;
    /**
     * Kept so the cancel path can disconnect the current request from the main thread and unblock
     * a read that is waiting on the network.
     */
    public volatile HttpURLConnection activeConnection;
    public PowerManager.WakeLock wakeLock;

    // —— metric & state ——
    public long lastNotifyTime = 0;
    public NotificationManager notificationManager;

    @Override
    public final void onCreate() {
        super.onCreate();
        running = true;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        DownloadQueue.init(this);
        // From API 26 a notification is shown only on an existing channel, so both channels from
        // Api26Helper are created before anything is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(Api26Helper.runningChannel());
            notificationManager.createNotificationChannel(Api26Helper.doneChannel());
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Stored before anything else so a runner that finds the queue empty stops the service
        // with the newest id.
        this.startId = startId;
        // HARUS memanggil startForeground segera setelah startForegroundService,
        // bahkan saat service baru hidup untuk membatalkan salah satu tugas.
        Notification initial = buildNotification("Menyiapkan download…", "Nexra Finder", true, 0, null);
        // On Q and above the start goes through DownloadNotifications; below it the notification
        // is bound directly to NOTIF_PROGRESS, the same id that progress updates reuse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) DownloadNotifications.startForegroundNotification(this, initial);
        else startForeground(NOTIF_PROGRESS, initial);

        // After a cancel intent is handled, it still reaches the runner check below, so it also
        // starts a runner if none is active.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String cid = intent.getStringExtra("id");
            if (cid != null) {
                if (cid.equals(currentId)) {
                    // Tandai batal dan putuskan koneksi aktif agar pembacaan yang sedang berjalan berhenti.
                    cancelled = true;
                    HttpURLConnection c = activeConnection;
                    if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
                } else {
                    // Masih dalam antrean: langsung tandai batal tanpa menunggu.
                    JSONObject q = DownloadQueue.findRecord(this, cid);
                    // Only a record still in "waiting" is changed; an unknown id or a record that
                    // is already finished is left as it is.
                    if (q != null && "waiting".equals(q.optString("status"))) {
                        putJson(q, "status", "cancelled");
                        putJson(q, "finishedAt", System.currentTimeMillis());
                        publishState(q, true);
                    }
                }
            }
        }
        // The lock makes sure only one queue runner is submitted while the queue still has work.
        synchronized (lock) {
            if (!started) {
                started = true;
                executor.execute(this::runQueue);
            }
        }
        // The system does not recreate the service after killing it, so work resumes only on the
        // next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onDestroy() {
        running = false;
        // shutdownNow interrupts the worker, so a retry sleep in startDownload ends through its
        // InterruptedException branch.
        executor.shutdownNow();
        releaseWakeLock();
        super.onDestroy();
    }

    // —— alur kerja ——

    private void runQueue() {
        // Runs on the executor thread until the queue is empty or the cancelled flag is still set
        // between tasks.
        int stopId = startId;
        while (!cancelled) {
            final JSONObject task;
            // A start that comes after the queue is found empty submits a new runner, and stopSelf
            // with the start id seen here then leaves the service running for it.
            synchronized (lock) {
                stopId = startId;
                task = DownloadQueue.nextWaiting(this);
                // Clearing started in the same lock as the empty check lets the next
                // onStartCommand submit a fresh runner, since this one is about to exit.
                if (task == null) started = false;
            }
            if (task == null) break;
            startDownload(task);
        }

        // The foreground notification is removed before stopping once the queue is empty.
        stopForeground(true);
        releaseWakeLock();
        stopSelf(stopId);
    }

    /**
     * Runs one record end to end on the worker thread: retries over the sources, records the
     * outcome, shows the result notification and removes the temp file in every case.
     */
    public final void startDownload(JSONObject rec) {
        final String id = rec.optString("id");
        currentId = id;
        // Resetting here drops any cancel that was left over from the previous task.
        cancelled = false;

        // mulai — keluar dari antrean ke tahap "mempersiapkan"
        putJson(rec, "status", "preparing");
        // Clears progress and error fields that may remain from an earlier run of the same record.
        putJson(rec, "got", 0); putJson(rec, "speed", 0); putJson(rec, "err", "");
        publishState(rec, true);

        // Named after the record id inside the app cache directory; the finally block deletes it
        // whether the task succeeds, fails or is cancelled.
        final File tempFile = new File(getCacheDir(), "nx_" + id + ".part");
        final List<String> sources = new ArrayList<>();
        sources.add(rec.optString("url"));
        // The order is url then proxy, and the proxy is tried only when the record has one, so a
        // record with a proxy gets at most four attempts.
        if (!rec.optString("proxy").isEmpty()) sources.add(rec.optString("proxy"));

        boolean ok = false;
        boolean wasCancelled = false;
        String lastError = "Gagal mengunduh";

        outer:
        for (final String src : sources) {
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    download(rec, src, tempFile);
                    ok = true; wasCancelled = false;
                    break outer;
                } catch (final DownloadCancelledException e) {
                    wasCancelled = true;
                    break outer;
                } catch (final Exception e) {
                    // Example: HTTP 404 is not retryable, so the inner loop breaks and the proxy
                    // is tried next; a 503 or 429 waits two seconds and retries the same source,
                    // then moves on after its second failure.
                    lastError = errorMessage(e);
                    if (cancelled) { wasCancelled = true; break outer; }
                    // coba ulang, kecuali penolakan HTTP di bawah 500 selain 429
                    boolean retryable = !(e instanceof HttpStatusException)
                            || ((HttpStatusException) e).statusCode >= 500
                            || ((HttpStatusException) e).statusCode == 429;
                    if (!retryable) break;
                    // An interrupt ends every remaining attempt; ok stays false, so the task is
                    // reported failed unless the cancelled flag is set.
                    try { Thread.sleep(2000); } catch (final InterruptedException ignored) { break outer; }
                }
            }
        }

        // A cancel that arrives during the last failed attempt or its sleep is still counted as a
        // cancel.
        wasCancelled = wasCancelled || cancelled;
        try {
            // Cancelled tasks get no result notification, while failures show lastError.
            if (!ok || wasCancelled) {
                putJson(rec, "status", wasCancelled ? "cancelled" : "failed");
                if (!wasCancelled) putJson(rec, "err", lastError);
                putJson(rec, "finishedAt", System.currentTimeMillis());
                publishState(rec, true);
                if (!wasCancelled) showResultNotification(rec, false);
                return;
            }

            // menyimpan file ke Galeri
            putJson(rec, "status", "saving");
            publishState(rec, true);
            showProgressNotification(rec, 100, false, "Menyimpan ke Galeri…");
            // Receives the temp file path, display name and mime; the returned uri string is
            // stored so the result notification can open the saved file.
            String uri = MediaSaver.save(this, tempFile.getAbsolutePath(),
                    rec.optString("name"), rec.optString("mime"));

            putJson(rec, "status", "done");
            putJson(rec, "uri", uri);
            putJson(rec, "finishedAt", System.currentTimeMillis());
            putJson(rec, "speed", 0);
            publishState(rec, true);
            showResultNotification(rec, true);

        } catch (final Exception e) {
            putJson(rec, "status", "failed");
            putJson(rec, "err", "Gagal menyimpan file: " + errorMessage(e));
            putJson(rec, "finishedAt", System.currentTimeMillis());
            publishState(rec, true);
            showResultNotification(rec, false);
        } finally {
            // This also runs after the early return above, so the part file is removed on every
            // exit path; the result of delete is not checked.
            tempFile.delete();
            currentId = null;
            // The cancel flag belongs to this task only, so the tasks still waiting run next.
            cancelled = false;
        }
    }

    /** Mengunduh satu sumber ke file sementara. Melempar {@link DownloadCancelledException} saat dibatalkan. */
    public final void download(JSONObject rec, String srcUrl, File tempFile) throws Exception {
        String refHost = "";
        // Host of the record's api url; it stays empty when that url is missing or malformed, and
        // then no request is treated as a home request.
        try { refHost = new URL(rec.optString("api")).getHost(); } catch (Exception e) { /* biarkan kosong */ }

        URL currentUrl = new URL(srcUrl);
        HttpURLConnection conn = null;

        // Pengalihan diikuti secara manual agar tajuk x-nexra-client
        // hanya dikirim ke host API aplikasi.
        for (int hops = 0; hops <= 6; hops++) {
            URL url = currentUrl;
            conn = (HttpURLConnection) url.openConnection();
            activeConnection = conn;
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(20000);
            // Requests to the ytget endpoint get a 90 s read timeout, and all others get 35 s.
            conn.setReadTimeout(url.toString().contains("/api/ytget") ? 90000 : 35000);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            conn.setRequestProperty("Accept", "*/*");
            // Asks for an uncompressed body so the Content-Length matches the bytes written and
            // the length check at the end holds.
            conn.setRequestProperty("Accept-Encoding", "identity");

            // Only the host is compared, ignoring case; the scheme and port are not checked.
            boolean homeProxy = !refHost.isEmpty() && refHost.equalsIgnoreCase(url.getHost());
            if (homeProxy) {
                conn.setRequestProperty("x-nexra-client", "app");
            } else if (!rec.optString("ref").isEmpty()) {
                conn.setRequestProperty("Referer", rec.optString("ref"));
            }

            int code = conn.getResponseCode();
            // A cancel that arrives while the response headers are awaited wins over whatever
            // status code came back.
            if (cancelled) throw new DownloadCancelledException();

            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect(); conn = null;
                if (loc == null || hops == 6) throw new IOException("Pengalihan tidak valid");
                currentUrl = new URL(url, loc);
                continue;
            }
            if (code >= 400) {
                // ambil pesan "error" dari badan respons kesalahan
                String msg = null;
                // Only one read of at most 2048 bytes is inspected, so the message is found only
                // if the "error" key appears in that first chunk.
                try (InputStream es = conn.getErrorStream()) {
                    if (es != null) {
                        byte[] b = new byte[2048];
                        int n = es.read(b);
                        if (n > 0) {
                            String s = new String(b, 0, n, "UTF-8");
                            int k = s.indexOf("\"error\"");
                            if (k >= 0) {
                                // Example: for {"error":"quota"} the search finds the key, then
                                // the colon after it; the next quote opens the value and the
                                // following quote closes it, so msg becomes "quota".
                                int quoteStart = s.indexOf('"', s.indexOf(':', k) + 1);
                                int quoteEnd = s.indexOf('"', quoteStart + 1);
                                if (quoteStart >= 0 && quoteEnd > quoteStart) msg = s.substring(quoteStart + 1, quoteEnd);
                            }
                        }
                    }
                } catch (Exception ignored) {}
                conn.disconnect(); conn = null;
                if (msg == null) msg = (code == 429) ? "Server membatasi permintaan (HTTP 429)"
                        : "Server menolak (HTTP " + code + ")";
                throw new HttpStatusException(msg, code);
            }
            // A 1xx or 2xx response leaves conn open for reading the body below.
            break;
        }

        final String ct = conn.getContentType();
        // An HTML or JSON body is reported as HTTP 502, which startDownload treats as retryable.
        if (ct != null && (ct.startsWith("text/") || ct.contains("json"))) {
            conn.disconnect();
            throw new HttpStatusException("Server mengembalikan halaman, bukan file media", 502);
        }

        final long headerLen = conn.getContentLengthLong();
        final boolean hasLen = headerLen > 0;
        // Falls back to the record's size when the header is missing or zero; only a length from
        // the header is checked at the end.
        final long total = hasLen ? headerLen : rec.optLong("size");

        putJson(rec, "status", "downloading");
        putJson(rec, "total", total);
        putJson(rec, "got", 0);
        publishState(rec, true);

        long got = 0;
        long lastBytes = 0;
        long lastT = System.currentTimeMillis();
        // Smoothed speed: for example, avg 1,000,000 B/s with a new sample of 2,000,000 gives
        // 0.6·1e6 + 0.4·2e6 = 1,400,000.
        double avg = 0;

        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(tempFile)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Checked after each read; if the cancel path disconnects the socket first, read
                // throws an IOException, which the catch below maps to cancellation.
                if (cancelled) throw new DownloadCancelledException();
                out.write(buf, 0, n);
                got += n;

                long now = System.currentTimeMillis();
                long dt = now - lastT;
                // Progress is pushed at most every 400 ms, which is longer than the 300 ms
                // throttle in publishState, so these updates normally pass it.
                if (dt >= 400) {
                    double inst = (got - lastBytes) * 1000.0 / dt;
                    avg = (avg == 0) ? inst : avg * 0.6 + inst * 0.4;
                    lastBytes = got; lastT = now;

                    putJson(rec, "got", got);
                    putJson(rec, "speed", (long) avg);
                    publishState(rec, false);

                    // pct is capped at 100 when more bytes arrive than the estimated size; with no
                    // total, the bar is indeterminate and the text shows bytes so far.
                    int pct = total > 0 ? (int) Math.min(100, got * 100 / total) : 0;
                    showProgressNotification(rec, pct, total <= 0,
                            total > 0 ? "Mengunduh " + pct + "% • " + formatBytes((long) avg) + "/s"
                                    : "Mengunduh " + formatBytes(got));
                }
            }
            out.flush();
            // Forces the data to disk before MediaSaver reads the file.
            out.getFD().sync();
        } catch (IOException ioe) {
            if (cancelled) throw new DownloadCancelledException();
            throw ioe;
        } finally {
            conn.disconnect();
        }

        // validasi: panjang terdeklarasi cocok + file tidak kosong
        if (hasLen && got != total)
            throw new IOException("File tidak lengkap (" + got + " dari " + total + " byte)");
        // Any body under 200 bytes is rejected, even when its length matched the header.
        if (got < 200) throw new IOException("File kosong dari server");

        putJson(rec, "got", got);
        // total is set to the real byte count so a record that started from an estimated size ends
        // consistent.
        putJson(rec, "total", got);
    }

    // —— pemberitahuan ——

    public final Notification buildNotification(String text, String title, boolean indeterminate,
                                                int progress, String taskId) {
        // Builds the ongoing progress notification on the running channel; tapping it opens
        // MainActivity, and a non-null taskId adds a cancel action aimed at this service.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? Api26Helper.notificationBuilder(this, "nx_dl_run")
                : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title).setContentText(text)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, progress, indeterminate);

        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        b.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        if (taskId != null) {
            Intent stop = new Intent(this, DownloadService.class)
                    .setAction(ACTION_CANCEL).putExtra("id", taskId);
            // The request code comes from the task id, so each task gets its own PendingIntent
            // instead of sharing one whose extras FLAG_UPDATE_CURRENT would overwrite.
            PendingIntent spi = PendingIntent.getService(this, taskId.hashCode(), stop,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Batalkan", spi);
            int waiting = DownloadQueue.queuedCount(this);
            if (waiting > 0) b.setSubText("+" + waiting + " dalam antrean");
        }
        return b.build();
    }

    public final void showProgressNotification(JSONObject rec, int pct, boolean indeterminate, String text) {
        // Notification failures are swallowed so they cannot fail the download itself.
        try {
            notificationManager.notify(NOTIF_PROGRESS,
                    buildNotification(text, rec.optString("title"), indeterminate, pct, rec.optString("id")));
        } catch (Exception ignored) {}
    }

    public final void showResultNotification(JSONObject rec, boolean ok) {
        try {
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? Api26Helper.notificationBuilder(this, "nx_dl_done") : new Notification.Builder(this);
            b.setSmallIcon(ok ? android.R.drawable.stat_sys_download_done
                            : android.R.drawable.stat_notify_error)
             .setContentTitle(ok ? "Tersimpan: " + rec.optString("title")
                                 : "Gagal: " + rec.optString("title"))
             .setAutoCancel(true)
             .setContentText(ok ? "Ketuk untuk membuka file" : rec.optString("err"));

            PendingIntent pi;
            // With a saved uri, a tap opens the file through ACTION_VIEW with read permission
            // granted; otherwise it opens the app.
            if (ok && !rec.optString("uri").isEmpty()) {
                Intent open = new Intent(android.content.Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(rec.optString("uri")), rec.optString("mime"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pi = PendingIntent.getActivity(this, rec.optString("id").hashCode(), open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent open = new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pi = PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            b.setContentIntent(pi);
            // Ids range from 10000 to 75535, so they never match NOTIF_PROGRESS and survive
            // stopForeground; a later result for the same record replaces the earlier one.
            notificationManager.notify(10000 + (rec.optString("id").hashCode() & 0xffff), b.build());
        } catch (Exception ignored) {}
    }

    // —— helper ——

    /** Menyimpan catatan dan meneruskannya ke aplikasi; pembaruan tak penting dibatasi tiap 300 ms. */
    public final void publishState(JSONObject rec, boolean important) {
        long now = System.currentTimeMillis();
        // Important updates always pass and restart the 300 ms window that later unimportant
        // updates are measured against.
        if (!important && now - lastNotifyTime < 300) return;
        lastNotifyTime = now;
        DownloadQueue.saveRecord(this, rec);
        DownloadBridge.sendEvent(rec);
    }

    public final void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
    }

    public static String errorMessage(Exception e) {
        // Unknown-host and connect errors share one fixed text, and timeouts get another; any
        // other message is cut to 160 characters, and a null message becomes "null" through
        // String.valueOf.
        String m = String.valueOf(e.getMessage());
        if (e instanceof UnknownHostException || e instanceof ConnectException) return "Tidak ada koneksi internet";
        if (e instanceof SocketTimeoutException) return "Koneksi time-out";
        return m.length() > 160 ? m.substring(0, 160) : m;
    }

    /**
     * Examples: 1536 gives "1.5 KB", 150000 gives "146 KB", and sizes above GB stay in GB; the
     * decimal separator follows the default locale.
     */
    public static String formatBytes(long b) {
        if (b <= 0) return "0 B";
        String[] u = {"B", "KB", "MB", "GB"};
        double v = b; int i = 0;
        while (v >= 1024 && i < u.length - 1) { v /= 1024; i++; }
        return (v >= 100 || i == 0 ? String.format("%.0f", v) : String.format("%.1f", v)) + " " + u[i];
    }

    /**
     * JSONException is swallowed so callers can set fields without try blocks; a rejected put
     * leaves the field unchanged.
     */
    public static void putJson(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (JSONException ignored) {}
    }
}
