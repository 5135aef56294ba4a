/*
 * Tests QuickSaveActivity, the share-sheet entry that runs the quickSaveMain Dart entrypoint. The
 * tests cover its manifest filters, the nexra_finder/quicksave channel that hands out the shared
 * text, forwards it to MainActivity or closes, and an 8 second timer that opens MainActivity with
 * the text unless the activity was closed first. Timer tests advance the paused main looper's
 * clock with idleFor instead of waiting.
 */
package com.gardavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickSaveActivityTest {
    /**
     * The text/plain type is set so that the intent matches the manifest filter in
     * resolveActivity.
     */
    private static final Intent SHARE = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "https://video.example/v/9");

    private QuickSaveActivity launch(Intent intent) {
        return Robolectric.buildActivity(QuickSaveActivity.class, intent).setup().get();
    }

    @Test
    public void shareSheetIntentsResolveAndStartTheQuickSaveEntrypoint() {
        Intent processText = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        for (Intent intent : new Intent[] {SHARE, processText}) {
            // resolveActivity matches against the manifest filters, so this checks that both share
            // routes reach QuickSaveActivity.
            assertEquals(QuickSaveActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        }
        QuickSaveActivity activity = launch(SHARE);
        assertEquals("quickSaveMain", Dart.executor(activity).entrypoint);
        assertTrue(Dart.executor(activity).handlers.keySet().containsAll(
            List.of("nexra_finder/quicksave", "nexra_finder/dlq", "nexra_finder/dlq/events")));
    }

    @Test
    public void initialAnswersTheSharedTextFromEachSource() {
        // The text comes from EXTRA_TEXT for a share, from EXTRA_PROCESS_TEXT for a selection, and
        // from the data URI for a view intent.
        assertEquals("https://video.example/v/9", Dart.call(launch(SHARE), "nexra_finder/quicksave", "initial", null).value);
        Intent processText = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "selected");
        assertEquals("selected", Dart.call(launch(processText), "nexra_finder/quicksave", "initial", null).value);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/v/3"));
        assertEquals("https://video.example/v/3", Dart.call(launch(view), "nexra_finder/quicksave", "initial", null).value);
    }

    @Test
    public void openMainHandsTheTextToMainActivityAndCloseFinishes() {
        QuickSaveActivity activity = launch(SHARE);
        Dart.call(activity, "nexra_finder/quicksave", "openMain", Map.of("text", "https://video.example/v/4"));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, main.getAction());
        assertEquals("https://video.example/v/4", main.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());

        QuickSaveActivity closing = launch(SHARE);
        Dart.call(closing, "nexra_finder/quicksave", "close", null);
        assertTrue(closing.isFinishing());
        assertTrue(Dart.call(closing, "nexra_finder/quicksave", "other", null).notImplemented);
    }

    @Test
    public void fallsBackToMainActivityAfterEightSeconds() {
        QuickSaveActivity activity = launch(SHARE);
        // 7900 ms is just under the timer; the next 100 ms reach 8000 ms, and the fallback starts
        // MainActivity with the original shared text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("https://video.example/v/9", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void timerStartsNothingAfterClose() {
        QuickSaveActivity activity = launch(SHARE);
        Dart.call(activity, "nexra_finder/quicksave", "close", null);
        // 9 s passes the 8 s mark, so the absence of a started activity shows that close stopped
        // the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newIntentSendsTheNewShareToDart() {
        QuickSaveActivity activity = launch(SHARE);
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://video.example/v/5"));
        // Calls are recorded on the quicksave channel here, not on share as in MainActivity.
        MethodCall sent = Dart.executor(activity).sent.get("nexra_finder/quicksave").get(0);
        assertEquals("newShare", sent.method);
        assertEquals("https://video.example/v/5", sent.arguments);
    }
}
