// Replacement for Media3's TrackOutput (not served here): receives a track's format, sample bytes
// (sampleData consumes length bytes of data) and sample metadata.
package androidx.media3.extractor;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;

public interface TrackOutput {
    void format(Format format);

    void sampleData(ParsableByteArray data, int length, int sampleDataPart);

    /**
     * Media3 types cryptoData as CryptoData, not Object.
     */
    void sampleMetadata(long timeUs, int flags, int size, int offset, Object cryptoData);
}
