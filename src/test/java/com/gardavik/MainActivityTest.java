/*
 * Drives MainActivity's channel handlers directly, with the activity launched from a share intent.
 * The channels are nexra_finder/share for shared text, nexra_finder/media for saving a cache file
 * into MediaStore, opening it and reporting the cache directory, and nexra_finder/links for
 * opening URLs. save answers later on the main thread, so its calls are followed by await, while
 * argument errors are answered before call returns. The permission path is tested by setting the
 * activity's pending fields directly and then delivering the permission result.
 */
package com.gardavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // Launching with a share lets the first initial call return its text.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://video.example/v/1");
        activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
    }

    @Test
    public void startRegistersEveryChannel() {
        assertTrue(Dart.executor(activity).handlers.keySet().containsAll(List.of("nexra_finder/share",
            "nexra_finder/media", "nexra_finder/links", "nexra_finder/dlq", "nexra_finder/dlq/events")));
    }

    @Test
    public void sharedTextIsAnsweredOnceThenNewSharesAreSent() {
        assertEquals("https://video.example/v/1", Dart.call(activity, "nexra_finder/share", "initial", null).value);
        // The initial text is given out once; a second call gets the empty string.
        assertEquals("", Dart.call(activity, "nexra_finder/share", "initial", null).value);

        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://video.example/v/2"));
        // The executor's sent map records, per channel, the calls the activity sends to Dart, so
        // index 0 is the first newShare.
        MethodCall sent = Dart.executor(activity).sent.get("nexra_finder/share").get(0);
        assertEquals("newShare", sent.method);
        assertEquals("https://video.example/v/2", sent.arguments);
    }

    @Test
    public void saveCopiesTheFileIntoMediaStoreAndAnswersOnTheUiThread() throws Exception {
        byte[] bytes = "not really a video".getBytes();
        File file = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(file.toPath(), bytes);

        // save replies asynchronously, so await pumps the main looper until the answer arrives.
        Dart answer = Dart.call(activity, "nexra_finder/media", "save",
            Map.of("path", file.getPath(), "name", "clip.mp4", "mime", "video/mp4")).await();
        assertNull(answer.errorCode);
        assertSame(Looper.getMainLooper().getThread(), answer.thread);
        Uri uri = Uri.parse((String) answer.value);
        // A video/mp4 item lands in the video collection of the external_primary volume.
        assertTrue(uri.toString(), uri.toString().startsWith("content://media/external_primary/video/"));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("Movies/Nexra", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // IS_PENDING 0 shows the item was published after its bytes were written.
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        }
    }

    @Test
    public void saveChoosesTheCollectionByMime() throws Exception {
        File file = new File(activity.getCacheDir(), "a.bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Each pair is a MIME type and the path segment that its collection's URI must contain.
        for (String[] mime : new String[][] {{"audio/mpeg", "/audio/"}, {"image/png", "/images/"}}) {
            Dart answer = Dart.call(activity, "nexra_finder/media", "save",
                Map.of("path", file.getPath(), "name", "a", "mime", mime[0])).await();
            assertTrue((String) answer.value, ((String) answer.value).contains(mime[1]));
        }
    }

    @Test
    public void saveErrors() throws Exception {
        // Without a mime the call fails at once with INVALID, before any background work.
        assertEquals("INVALID", Dart.call(activity, "nexra_finder/media", "save", Map.of("path", "/x", "name", "x")).errorCode);
        Dart missing = Dart.call(activity, "nexra_finder/media", "save",
            Map.of("path", "/no/such/file", "name", "x.mp4", "mime", "video/mp4")).await();
        // A missing source file fails only once the copy is tried, so this call needs await.
        assertEquals("SAVE_FAILED", missing.errorCode);
    }

    @Test
    public void parkedSaveRunsWhenPermissionIsGrantedAndFailsWhenDenied() throws Exception {
        File file = new File(activity.getCacheDir(), "b.mp4");
        Files.write(file.toPath(), new byte[] {4, 5, 6});
        Dart granted = park(file);
        // With code 7731 and a granted result, the parked save runs from the pending fields.
        activity.onRequestPermissionsResult(7731, new String[] {"w"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(((String) granted.await().value).startsWith("content://media/"));

        Dart denied = park(file);
        // An empty grant array counts as denied, and the PERMISSION error arrives without
        // awaiting.
        activity.onRequestPermissionsResult(7731, new String[] {"w"}, new int[0]);
        assertEquals("PERMISSION", denied.errorCode);
    }

    /**
     * Fills the fields that onRequestPermissionsResult reads, as if a save were waiting for
     * permission.
     */
    private Dart park(File file) {
        Dart answer = new Dart();
        activity.pendingResult = answer;
        activity.pendingSrcPath = file.getPath();
        activity.pendingFileName = file.getName();
        activity.pendingMimeType = "video/mp4";
        return answer;
    }

    @Test
    public void openStartsAViewIntentAndCacheDirAnswersThePath() {
        Dart.call(activity, "nexra_finder/media", "open", Map.of("uri", "content://media/x/1", "mime", "video/mp4"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://media/x/1", view.getDataString());
        assertEquals("video/mp4", view.getType());
        assertEquals(activity.getCacheDir().getAbsolutePath(),
            Dart.call(activity, "nexra_finder/media", "cacheDir", null).value);
    }

    @Test
    public void openUrlTriesChromeThenAnyBrowser() {
        // Activity checks are off by default, so the Chrome intent starts without being resolved
        // and still carries Chrome's package.
        Dart.call(activity, "nexra_finder/links", "openUrl", Map.of("url", "https://a.example", "chrome", true));
        assertEquals("com.android.chrome", shadowOf(activity).getNextStartedActivity().getPackage());

        // Chrome is not installed: only a browser resolves, and unresolved intents fail to start.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // The Chrome intent now fails to start, so the handler retries without a package and the
        // registered browser resolves it.
        Dart answer = Dart.call(activity, "nexra_finder/links", "openUrl", Map.of("url", "https://a.example", "chrome", true));
        assertEquals(true, answer.value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNull(started.getPackage());
        assertEquals("https://a.example", started.getDataString());

        assertEquals("INVALID_URL", Dart.call(activity, "nexra_finder/links", "openUrl", Map.of("url", "")).errorCode);
    }
}
