/*
 * Holds two unrelated static helpers: plugin registration for a Flutter engine found by
 * reflection, and conversion of RTP timestamps to microseconds.
 */
package app.downloader;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public abstract class SharedUtils {

    // Daftarkan plugin lewat GeneratedPluginRegistrant bila kelasnya ada.
    public static void registerPlugins(FlutterEngine engine) {
        // Reflection lets this compile and run whether or not the registrant class exists. A
        // missing class is logged at info level, any other failure at error level, and neither
        // reaches the caller.
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine.class).invoke(null, engine);
        } catch (ClassNotFoundException e) {
            Log.i("SharedUtils", "GeneratedPluginRegistrant tidak ada, plugin tidak didaftarkan");
        } catch (Exception e) {
            Log.e("SharedUtils", "Gagal mendaftarkan plugin", e);
        }
    }

    // Waktu sampel dalam mikrodetik dari selisih timestamp RTP.
    public static long toTimeUs(long startOffsetUs, long rtpTimestamp, long firstRtpTimestamp, int clockRate) {
        // Example: clock rate 90000, first timestamp 1000, current 91000 and offset 0 give 90000 *
        // 1000000 / 90000 = 1000000 us. Multiplying before dividing keeps sub-second precision,
        // and a zero clock rate throws ArithmeticException.
        return startOffsetUs + (rtpTimestamp - firstRtpTimestamp) * 1000000L / clockRate;
    }
}
