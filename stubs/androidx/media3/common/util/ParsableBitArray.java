// Replacement for Media3's ParsableBitArray (not served here): bits read MSB first.
package androidx.media3.common.util;

public final class ParsableBitArray {
    private byte[] data = new byte[0];
    private int bitPosition;

    /**
     * The limit argument is ignored here, so reads and skips are bounded only by the array length,
     * unlike Media3, which keeps it as the byte limit.
     */
    public void reset(byte[] data, int limit) {
        this.data = data;
        this.bitPosition = 0;
    }

    public int getPosition() {
        return bitPosition;
    }

    public void setPosition(int position) {
        bitPosition = position;
    }

    public void skipBits(int numBits) {
        bitPosition += numBits;
    }

    public void skipBytes(int numBytes) {
        bitPosition += numBytes * 8;
    }

    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++, bitPosition++) {
            value = value << 1 | (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
        }
        return value;
    }
}
