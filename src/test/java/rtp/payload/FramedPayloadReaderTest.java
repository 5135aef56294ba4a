/*
 * Feeds FramedPayloadReader hand-built packets, each a type byte, a frame count byte and a
 * payload. It records what reaches the TrackOutput as time:flags:size strings plus a byte total.
 * The reader uses a 48000 Hz clock with FIRST_RTP as its start, so a timestamp delta d gives d /
 * 48000 s: 4800 gives 100000 µs and 480 gives 10000 µs.
 */
package rtp.payload;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.exoplayer.rtsp.RtpPayloadFormat;
import androidx.media3.extractor.TrackOutput;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class FramedPayloadReaderTest {
    private static final long FIRST_RTP = 90000;
    private final List<String> samples = new ArrayList<>();
    private int bytesTaken;
    private FramedPayloadReader reader;

    @Before
    public void createReader() {
        reader = new FramedPayloadReader(new RtpPayloadFormat(new Format(), 48000));
        reader.createTracks((id, type) -> new TrackOutput() {
            @Override public void format(Format format) {}

            @Override public void sampleData(ParsableByteArray data, int length, int part) {
                // Reads the bytes out so that the array's position advances past the sample data.
                data.readBytes(new byte[length], 0, length);
                bytesTaken += length;
            }

            @Override public void sampleMetadata(long timeUs, int flags, int size, int offset, Object cryptoData) {
                samples.add(timeUs + ":" + flags + ":" + size);
            }
        }, 0);
        reader.setStartTimeUs(FIRST_RTP);
    }

    /** An AC-3 sync frame at 48 kHz, 192 kbit/s: 768 bytes. */
    private static byte[] frame() {
        byte[] frame = new byte[768];
        frame[0] = 0x0B;
        frame[1] = 0x77;
        frame[4] = 20; // fscod 0, frmsizecod 20
        return frame;
    }

    private void consume(int type, int count, int rtpDelta, boolean marker, byte[]... parts) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(type);
        packet.write(count);
        for (byte[] part : parts) packet.writeBytes(part);
        // Every packet carries sequence number 1 and the timestamp FIRST_RTP plus the delta.
        reader.consume(new ParsableByteArray(packet.toByteArray()), FIRST_RTP + rtpDelta, 1, marker);
    }

    @Test
    public void wholeFrameIsOneKeySampleAtItsTime() {
        consume(0, 1, 4800, true, frame());
        assertEquals(List.of("100000:1:768"), samples);
    }

    @Test
    public void framesOfOnePacketAre32000MicrosecondsApart() {
        consume(0, 3, 0, true, frame(), frame(), frame());
        // Each 768-byte frame at 48 kHz holds 1536 samples, or 32 ms, so the frames of one packet
        // step by 32000 µs from the packet time.
        assertEquals(List.of("0:1:768", "32000:1:768", "64000:1:768"), samples);
        assertEquals(3 * 768, bytesTaken);
    }

    @Test
    public void fragmentsBecomeOneSample() {
        consume(1, 2, 0, false, new byte[300]);
        consume(3, 2, 0, false, new byte[300]);
        consume(3, 2, 480, true, new byte[168]);
        // 300 + 300 + 168 = 768 bytes become one sample, timed from the last packet's delta of
        // 480, which is 10000 µs.
        assertEquals(List.of("10000:1:768"), samples);
    }

    @Test
    public void openFragmentIsClosedWhenWholeFramesFollow() {
        consume(1, 2, 480, false, new byte[300]);
        consume(0, 1, 4800, true, frame());
        // The open 300-byte fragment is written out as it stands, at its own packet time, before
        // the whole frame.
        assertEquals(List.of("10000:1:300", "100000:1:768"), samples);
    }

    @Test(expected = IllegalStateException.class)
    public void startTimeIsSetOnlyOnce() {
        reader.setStartTimeUs(FIRST_RTP);
    }
}
