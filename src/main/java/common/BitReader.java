/*
 * Reads values bit by bit from a byte array through one bit cursor. readBits, skipBits, skipBytes
 * and setPosition all move that same cursor.
 */
package common;

// Membaca bit dari array byte, bit paling signifikan dahulu.
public final class BitReader {
    public final byte[] data;
    public final int limit;
    public int bitPosition;

    public BitReader(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++, bitPosition++) {
            // Each step shifts the result left and appends the bit at the cursor, taken from byte
            // position/8 and counted from its top bit. Example: with data {0xA0}, readBits(3)
            // yields the bits 1, 0, 1, which is 5.
            value = value << 1 | (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
        }
        return value;
    }

    public void readBytes(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) buffer[i] = (byte) readBits(8);
    }

    public void skipBits(int numBits) {
        bitPosition += numBits;
    }

    public void skipBytes(int numBytes) {
        bitPosition += numBytes * 8;
    }

    public int getBytePosition() {
        return bitPosition / 8;
    }

    /**
     * Takes a bit offset, unlike getBytePosition, which returns whole bytes.
     */
    public void setPosition(int position) {
        bitPosition = position;
    }
}
