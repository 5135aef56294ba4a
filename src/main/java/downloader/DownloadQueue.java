/*
 * Keeps the download queue as one JSON array string in private SharedPreferences. Every static
 * method reloads the array, works on it and, when it changes something, writes the whole array
 * back with a synchronous commit. All methods lock on the class, so a read-modify-write in init or
 * saveRecord cannot interleave with another call in the same process. Records are JSON objects
 * with an id and a status; nextWaiting returns the earliest waiting record, so work follows
 * insertion order.
 */
package downloader;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Antrean unduhan: satu array JSON catatan (urut saat masuk) di SharedPreferences.
public abstract class DownloadQueue {

    public static synchronized JSONArray load(Context ctx) {
        try {
            // A missing key reads as an empty array. Stored text that cannot be parsed also yields
            // an empty array rather than an error, and the next store then overwrites it.
            return new JSONArray(prefs(ctx).getString("records", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // Catatan yang tertinggal berjalan oleh proses yang mati kembali menunggu.
    public static synchronized void init(Context ctx) {
        JSONArray records = load(ctx);
        for (int i = 0; i < records.length(); i++) {
            JSONObject rec = records.optJSONObject(i);
            String status = rec.optString("status");
            // Statuses are compared exactly, and a record without a status reads as empty and is
            // left unchanged. Example: [downloading, done] becomes [waiting, done].
            if (status.equals("preparing") || status.equals("downloading") || status.equals("saving")) {
                try { rec.put("status", "waiting"); } catch (JSONException ignored) {}
            }
        }
        store(ctx, records);
    }

    public static synchronized JSONObject nextWaiting(Context ctx) {
        JSONArray records = load(ctx);
        for (int i = 0; i < records.length(); i++) {
            // The returned object belongs to a freshly loaded array, so changes to it persist only
            // if it is passed back to saveRecord.
            if ("waiting".equals(records.optJSONObject(i).optString("status"))) return records.optJSONObject(i);
        }
        return null;
    }

    public static synchronized JSONObject findRecord(Context ctx, String id) {
        JSONArray records = load(ctx);
        for (int i = 0; i < records.length(); i++) {
            if (id.equals(records.optJSONObject(i).optString("id"))) return records.optJSONObject(i);
        }
        return null;
    }

    // Ganti catatan dengan id yang sama, atau tambahkan di akhir.
    public static synchronized void saveRecord(Context ctx, JSONObject rec) {
        JSONArray records = load(ctx);
        int i = 0;
        while (i < records.length() && !rec.optString("id").equals(records.optJSONObject(i).optString("id"))) i++;
        try { records.put(i, rec); } catch (JSONException ignored) {}
        store(ctx, records);
    }

    public static synchronized int queuedCount(Context ctx) {
        JSONArray records = load(ctx);
        int count = 0;
        for (int i = 0; i < records.length(); i++) {
            if ("waiting".equals(records.optJSONObject(i).optString("status"))) count++;
        }
        return count;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("nexra_dlq", Context.MODE_PRIVATE);
    }

    private static void store(Context ctx, JSONArray records) {
        // commit writes synchronously, so the change is on disk before the calling method returns.
        prefs(ctx).edit().putString("records", records.toString()).commit();
    }
}
