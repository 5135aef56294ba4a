// Replacement for Media3's RtpPayloadFormat (not served here): a track format and its RTP clock rate.
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.Format;

public final class RtpPayloadFormat {
    public final Format format;
    public final int clockRate;

    public RtpPayloadFormat(Format format, int clockRate) {
        this.format = format;
        this.clockRate = clockRate;
    }
}
