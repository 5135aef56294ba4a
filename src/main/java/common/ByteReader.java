/*
 * Reads from a byte array up to limit with a single cursor that readString and readLong share, so
 * fields must be read in the order they are stored.
 */
package common;

import java.nio.charset.StandardCharsets;

// Membaca string berakhiran nol dan long big-endian dari array byte.
public final class ByteReader {
    public final byte[] data;
    public final int limit;
    public int position;

    public ByteReader(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    // null bila tidak ada data tersisa.
    public String readString() {
        if (position >= limit) return null;
        int end = position;
        while (end < limit && data[end] != 0) end++;
        String text = new String(data, position, end - position, StandardCharsets.UTF_8);
        // The cursor skips the terminating zero when there is one. If the text runs up to the
        // limit, the cursor stops at the limit, so the next readString returns null.
        position = end < limit ? end + 1 : end;
        return text;
    }

    public long readLong() {
        long value = 0;
        // Big-endian: the first byte ends up in the top eight bits. Masking with 0xFF stops
        // negative bytes from sign-extending.
        for (int i = 0; i < 8; i++) value = value << 8 | (data[position++] & 0xFF);
        return value;
    }
}
