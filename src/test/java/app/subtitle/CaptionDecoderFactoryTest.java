/*
 * Tests CaptionDecoderFactory built with 0, which decodes a hand-built application table section
 * into AitEntry items, and built with 1, which decodes an event message. The helpers assemble the
 * section from the inside out: descriptors inside an application record, records inside a loop,
 * and the loop inside a section with its length fields. Building it this way means each layer's
 * length is known before its header is written.
 */
package app.subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import messages.EventMessage;

import metadata.Metadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionDecoderFactoryTest {

    /** A transport protocol descriptor (protocol 3, one URL base) and a simple application location descriptor. */
    private static byte[] descriptors(String base, String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        // The length counts the bytes that follow it: four fixed bytes, the base text and the
        // trailing zero, hence 5 plus the base length.
        out.write(5 + base.length());
        out.writeBytes(new byte[] {0, 3, 1, (byte) base.length()});
        out.writeBytes(base.getBytes());
        out.write(0);
        // Without a path no location descriptor is written, which makes the incomplete application
        // the decoder must skip.
        if (path != null) {
            out.write(0x15);
            // Each length is a single byte, so the base and the path must stay under 256 bytes.
            out.write(path.length());
            out.writeBytes(path.getBytes());
        }
        return out.toByteArray();
    }

    private static void application(ByteArrayOutputStream loop, int controlCode, byte[] descriptors) {
        // Seven fixed bytes end with the control code, which the decoded entry must report back.
        loop.writeBytes(new byte[] {0, 0, 0, 1, 0, 7, (byte) controlCode});
        // The loop length is 12 bits. Its top four bits fill the low half of a byte whose high
        // half is all ones, and write keeps only the low eight bits of the next value. Example:
        // 300 bytes gives 0xF1 and then 0x2C.
        loop.write(0xF0 | descriptors.length >> 8);
        loop.write(descriptors.length);
        loop.writeBytes(descriptors);
    }

    private static ByteBuffer section(int tableId, ByteArrayOutputStream loop) {
        byte[] apps = loop.toByteArray();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(new byte[] {0, 0x10, (byte) 0xC1, 0, 0}); // application type, version, section numbers
        body.writeBytes(new byte[] {(byte) 0xF0, 3, 9, 9, 9});    // three bytes of common descriptors
        body.write(0xF0 | apps.length >> 8);
        body.write(apps.length);
        body.writeBytes(apps);
        body.writeBytes(new byte[4]);                           // CRC
        // length counts everything after the two length bytes, including the four CRC bytes.
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tableId);
        // Same 12-bit split as above, with 0xB in the high half of the byte.
        out.write(0xB0 | length >> 8);
        out.write(length);
        out.writeBytes(body.toByteArray());
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Test
    public void applicationTableGivesOneEntryPerCompleteApplication() {
        ByteArrayOutputStream loop = new ByteArrayOutputStream();
        application(loop, 1, descriptors("http://tv.example/", "app/index.html"));
        application(loop, 2, descriptors("http://tv.example/", null));
        application(loop, 4, descriptors("https://b.example/", "start"));
        // The decoder gets no InputBuffer, so it must work from the ByteBuffer alone.
        Metadata metadata = new CaptionDecoderFactory(0).decode(null, section(0x74, loop));
        // Three applications go in and two come out, because the one without a location path is
        // dropped.
        assertEquals(2, metadata.entries.length);
        AitEntry first = (AitEntry) metadata.entries[0];
        // The url is the base followed directly by the path, with no separator added.
        assertEquals("http://tv.example/app/index.html", first.url);
        assertEquals(1, first.controlCode);
        assertEquals("https://b.example/start", ((AitEntry) metadata.entries[1]).url);
        assertEquals(4, ((AitEntry) metadata.entries[1]).controlCode);

        // The same loop can be reused because toByteArray copies the stream without clearing it.
        // With table id 0x75 the decoder returns null rather than an empty Metadata.
        assertNull(new CaptionDecoderFactory(0).decode(null, section(0x75, loop)));
    }

    @Test
    public void entryRoundTripsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new AitEntry("http://tv.example/a", 3).writeToParcel(parcel, 0);
        // Rewinding to 0 is required; otherwise the creator would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        AitEntry copy = AitEntry.CREATOR.createFromParcel(parcel);
        assertEquals("http://tv.example/a", copy.url);
        assertEquals(3, copy.controlCode);
    }

    private static EventMessage eventMessage(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // Layout: two zero-terminated strings, then the duration and the id as 8-byte big-endian
        // longs, then the payload. flip limits the buffer to what was written, so the payload is
        // whatever remains.
        buffer.put("urn:scheme\0v1\0".getBytes()).putLong(5000).putLong(42).put(payload).flip();
        return (EventMessage) new CaptionDecoderFactory(1).decode(null, buffer).entries[0];
    }

    @Test
    public void eventMessageReadsItsFieldsAndPayload() {
        EventMessage message = eventMessage(new byte[] {7, 8});
        assertEquals("urn:scheme", message.schemeIdUri);
        assertEquals("v1", message.value);
        assertEquals(5000, message.durationMs);
        assertEquals(42, message.id);
        assertArrayEquals(new byte[] {7, 8}, message.messageData);
        // An empty payload still gives a zero-length array, not null.
        assertEquals(0, eventMessage(new byte[0]).messageData.length);
    }

    @Test(expected = NullPointerException.class)
    public void eventMessageWithoutStringsThrows() {
        // An empty buffer holds no strings, and the decoder is expected to throw
        // NullPointerException instead of returning a result.
        new CaptionDecoderFactory(1).decode(null, ByteBuffer.allocate(0));
    }
}
