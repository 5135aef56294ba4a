/*
 * Holds an outcome and delivers it to a Flutter MethodChannel result when run, so the reply can be
 * posted to another thread.
 */
package common;

import io.flutter.plugin.common.MethodChannel;

// kind 16: kirim hasil, 17: kirim error simpan.
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Object value;

    public CallbackRunnable(int kind, MethodChannel.Result result, Object value) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public void run() {
        // Any kind other than 16 counts as failure, and value must then be an Exception or the
        // cast throws.
        if (kind == 16) result.success(value);
        else result.error("SAVE_FAILED", ((Exception) value).getMessage(), null);
    }
}
