/*
 * Turns RTP packets carrying AC-3 audio into samples on one audio track. Each packet starts with
 * two header bytes: the low two bits of the first give a frame type and the second gives a frame
 * count. Type 0 packets hold whole frames written at once. Types 1 and 2 start a fragmented frame
 * that type 3 continues; its bytes go into the track output and are counted in pendingBytes until
 * a marker or the next type 0, 1 or 2 packet commits the sample. createTracks must run before
 * consume.
 */
package rtp.payload;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.rtsp.RtpPayloadFormat;
import androidx.media3.extractor.Ac3Util;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

import app.downloader.SharedUtils;

public final class FramedPayloadReader implements PayloadReader {
    public final ParsableBitArray scratch;
    public final RtpPayloadFormat format;
    public TrackOutput trackOutput;
    public long baseTimestamp;
    public long startTimeOffsetUs;
    /**
     * Bytes of a fragmented frame already given to sampleData but not yet committed with
     * sampleMetadata.
     */
    public int pendingBytes;
    public long pendingTimeUs;

    public FramedPayloadReader(RtpPayloadFormat rtpPayloadFormat) {
        this.format = rtpPayloadFormat;
        this.scratch = new ParsableBitArray();
        // Starts as C.TIME_UNSET; setStartTimeUs accepts a value only while it is unset, but seek
        // overwrites it freely.
        this.baseTimestamp = -9223372036854775807L;
    }

    @Override // rtp.payload.PayloadReader
    public final void seek(long baseTimestamp, long startTimeOffsetUs) {
        this.baseTimestamp = baseTimestamp;
        this.startTimeOffsetUs = startTimeOffsetUs;
    }

    @Override // rtp.payload.PayloadReader
    public final void consume(ParsableByteArray data, long timestamp, int sequenceNumber, boolean marker) {
        int frameType = data.readUnsignedByte() & 3;
        int frameCount = data.readUnsignedByte() & 0xFF;
        long timeUs = SharedUtils.toTimeUs(this.startTimeOffsetUs, timestamp, this.baseTimestamp, this.format.clockRate);
        if (frameType == 0) {
            // A fragmented frame left open, for example after a lost marker packet, is committed
            // as it stands before whole frames follow.
            if (this.pendingBytes > 0) {
                Util.castNonNull(this.trackOutput).sampleMetadata(this.pendingTimeUs, 1, this.pendingBytes, 0, null);
                this.pendingBytes = 0;
            }
            if (frameCount == 1) {
                int bytesLeft = data.bytesLeft();
                Assertions.checkNotNull(this.trackOutput).sampleData(data, bytesLeft, 0);
                Util.castNonNull(this.trackOutput).sampleMetadata(timeUs, 1, bytesLeft, 0, null);
            } else {
                byte[] bytes = data.getData();
                // The bit reader wraps the backing array from index 0, so skipping 2 bytes lines
                // it up with data after the header reads; each frame's sync header size then
                // drives both the copy and the skip.
                this.scratch.reset(bytes, bytes.length);
                this.scratch.skipBytes(2);
                for (int index = 0; index < frameCount; index++) {
                    Ac3Util.SyncFrameInfo frameInfo = Ac3Util.parseAc3SyncframeInfo(this.scratch);
                    Assertions.checkNotNull(this.trackOutput).sampleData(data, frameInfo.frameSize, 0);
                    Util.castNonNull(this.trackOutput).sampleMetadata(timeUs, 1, frameInfo.frameSize, 0, null);
                    // Each frame moves the time on by its length: 1536 samples at 48000 Hz adds
                    // 32000 us.
                    timeUs += frameInfo.sampleCount * 1000000L / frameInfo.sampleRate;
                    this.scratch.skipBytes(frameInfo.frameSize);
                }
            }
        } else if (frameType != 1 && frameType != 2) {
            if (frameType == 3) {
                int bytesLeft = data.bytesLeft();
                Assertions.checkNotNull(this.trackOutput).sampleData(data, bytesLeft, 0);
                this.pendingBytes += bytesLeft;
                this.pendingTimeUs = timeUs;
                // The marker ends the frame, which is committed with this last packet's time.
                if (marker) {
                    Util.castNonNull(this.trackOutput).sampleMetadata(timeUs, 1, this.pendingBytes, 0, null);
                    this.pendingBytes = 0;
                }
                return;
            }
            throw new IllegalArgumentException(String.valueOf(frameType));
        } else {
            if (this.pendingBytes > 0) {
                Util.castNonNull(this.trackOutput).sampleMetadata(this.pendingTimeUs, 1, this.pendingBytes, 0, null);
                this.pendingBytes = 0;
            }
            int bytesLeft = data.bytesLeft();
            Assertions.checkNotNull(this.trackOutput).sampleData(data, bytesLeft, 0);
            this.pendingBytes += bytesLeft;
            this.pendingTimeUs = timeUs;
        }
    }

    @Override // rtp.payload.PayloadReader
    public final void setStartTimeUs(long timestamp) {
        Assertions.checkState(this.baseTimestamp == -9223372036854775807L);
        this.baseTimestamp = timestamp;
    }

    @Override // rtp.payload.PayloadReader
    public final void createTracks(ExtractorOutput output, int trackId) {
        // Track type 1 is audio, and its format comes from the RTP payload description.
        this.trackOutput = output.track(trackId, 1);
        this.trackOutput.format(this.format.format);
    }
}
