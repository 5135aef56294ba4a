/*
 * Parcelable creator that rebuilds an AitEntry by reading a string and then an int, so whatever
 * writes the parcel must emit them in that order.
 */
package parcels;

import android.os.Parcel;
import android.os.Parcelable;

import app.subtitle.AitEntry;

// Membaca AitEntry dari Parcel, url lalu control code.
public final class EntryCreator implements Parcelable.Creator<AitEntry> {
    public final int kind;

    public EntryCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public AitEntry createFromParcel(Parcel source) {
        // Reading the url into a local first makes the string-before-int read order explicit.
        String url = source.readString();
        return new AitEntry(url, source.readInt());
    }

    @Override
    public AitEntry[] newArray(int size) {
        return new AitEntry[size];
    }
}
