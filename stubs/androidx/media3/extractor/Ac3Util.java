// Replacement for Media3's Ac3Util (not served here): reads an AC-3 sync frame header
// (ATSC A/52: syncword, crc1, fscod, frmsizecod) and leaves the position at the frame start.
package androidx.media3.extractor;

import androidx.media3.common.util.ParsableBitArray;

public final class Ac3Util {
    private static final int[] SAMPLE_RATES = {48000, 44100, 32000};
    // Bit rates in kbit/s, one for each pair of frmsizecod values.
    private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
    // Frame sizes in 16-bit words at 44.1 kHz for the lower frmsizecod of each pair.
    private static final int[] WORDS_44_1 = {69, 87, 104, 121, 139, 174, 208, 243, 278, 348, 417, 487, 557, 696, 835, 975, 1114, 1253, 1393};

    private Ac3Util() {
    }

    public static final class SyncFrameInfo {
        public final int sampleRate;
        public final int frameSize;
        public final int sampleCount;

        SyncFrameInfo(int sampleRate, int frameSize, int sampleCount) {
            this.sampleRate = sampleRate;
            this.frameSize = frameSize;
            this.sampleCount = sampleCount;
        }
    }

    public static SyncFrameInfo parseAc3SyncframeInfo(ParsableBitArray data) {
        int start = data.getPosition();
        data.skipBits(32); // syncword 0x0B77, crc1
        int fscod = data.readBits(2);
        int frmsizecod = data.readBits(6);
        data.setPosition(start);
        int sampleRate = SAMPLE_RATES[fscod];
        int bitrate = BITRATES[frmsizecod / 2];
        // Words per frame: 1536 samples at the bit rate; 44.1 kHz adds a word for odd frmsizecod.
        int words = fscod == 1 ? WORDS_44_1[frmsizecod / 2] + (frmsizecod % 2) : bitrate * (fscod == 0 ? 2 : 3);
        // Media3 also reads bsid and parses E-AC-3 frames, which have their own sample counts and
        // sizes, while this stub treats every frame as AC-3 with 1536 samples.
        return new SyncFrameInfo(sampleRate, words * 2, 1536);
    }
}
