// Replacement for Media3's Format (not served here): the track format handed to a TrackOutput.
package androidx.media3.common;

/**
 * Empty and made with new Format(), unlike Media3's Format, which is built through Format.Builder.
 */
public final class Format {
}
