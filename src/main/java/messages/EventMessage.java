/*
 * Stores an event's scheme URI, value, duration in milliseconds, id and raw payload in final
 * fields, and writes them to a Parcel in that order.
 */
package messages;

import android.os.Parcel;

import metadata.Entry;

// Pesan event: skema, nilai, durasi, id dan payload.
public final class EventMessage implements Entry {
    public final String schemeIdUri;
    public final String value;
    public final long durationMs;
    public final long id;
    public final byte[] messageData;

    public EventMessage(String schemeIdUri, String value, long durationMs, long id, byte[] messageData) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.durationMs = durationMs;
        this.id = id;
        this.messageData = messageData;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any reader must take the fields in exactly this order: two strings, two longs, then the
        // byte array.
        dest.writeString(schemeIdUri);
        dest.writeString(value);
        dest.writeLong(durationMs);
        dest.writeLong(id);
        // writeByteArray stores the length before the bytes, so the reader can recover a payload
        // of any size.
        dest.writeByteArray(messageData);
    }
}
