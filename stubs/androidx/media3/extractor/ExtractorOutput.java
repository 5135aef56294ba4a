// Replacement for Media3's ExtractorOutput (not served here): hands out a TrackOutput per track.
package androidx.media3.extractor;

public interface ExtractorOutput {
    TrackOutput track(int id, int type);
}
