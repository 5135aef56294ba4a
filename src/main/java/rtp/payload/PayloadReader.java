/*
 * Contract for turning RTP packet payloads into media samples: create tracks on an extractor
 * output, set the start time, feed each packet with its timestamp, sequence number and marker bit,
 * and reset on seek.
 */
package rtp.payload;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;

// Pembaca payload RTP menjadi sampel.
public interface PayloadReader {
    void createTracks(ExtractorOutput output, int trackId);

    void setStartTimeUs(long timestamp);

    void consume(ParsableByteArray data, long timestamp, int sequenceNumber, boolean marker);

    void seek(long baseTimestamp, long startTimeOffsetUs);
}
