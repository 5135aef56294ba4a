// Replacement for Media3's Util (not served here), written from its callers.
package androidx.media3.common.util;

public final class Util {
    private Util() {
    }

    public static <T> T castNonNull(T value) {
        return value;
    }
}
