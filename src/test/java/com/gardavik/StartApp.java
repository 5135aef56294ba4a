/*
 * Runs the app once by hand. It launches MainActivity with the link from the share system
 * property, prints the replies of the share, media and dlq calls, and enqueues the shared text. It
 * then starts DownloadService from the intent the app started and prints each queue event until
 * one reports done or failed.
 */
package com.gardavik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (Robolectric) launches MainActivity with the shared link, and this class plays
 * the Dart side. Run: mvn -q test -Dtest=StartApp -Dshare=URL
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Without -Dshare the link is empty, which the tests show ends the download as failed.
        String link = System.getProperty("share", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, link)).setup().get();
        String shared = (String) Dart.call(activity, "nexra_finder/share", "initial", null).value;
        System.out.println("share/initial: " + shared);
        System.out.println("media/cacheDir: " + Dart.call(activity, "nexra_finder/media", "cacheDir", null).value);
        // Listening before enqueue, so the waiting event is printed too.
        List<Object> events = Dart.listen(activity);
        String id = (String) Dart.call(activity, "nexra_finder/dlq", "enqueue",
            Map.of("url", shared, "name", "shared.mp4", "mime", "video/mp4", "title", "Shared")).value;
        System.out.println("dlq/enqueue: " + id);

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        int printed = 0;
        String status = "";
        // Only done or failed ends the loop, and it has no time limit.
        while (!(status.equals("done") || status.equals("failed"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // printed indexes the next unprinted event; status holds the last one read.
            while (printed < events.size()) {
                System.out.println("dlq/events: " + events.get(printed));
                status = new JSONObject((String) events.get(printed++)).getString("status");
            }
        }
        System.out.println("dlq/list: " + Dart.call(activity, "nexra_finder/dlq", "list", null).value);
    }
}
