/*
 * Parcelable metadata entry pairing a URL with a control code, with a readable toString.
 */
package app.subtitle;

import android.os.Parcel;
import android.os.Parcelable;

import metadata.Entry;

import parcels.EntryCreator;

public final class AitEntry implements Entry {
    
    /**
     * Whatever rebuilds instances from a Parcel must read the url string first and then the int,
     * matching writeToParcel.
     */
    public static final Parcelable.Creator<AitEntry> CREATOR = new EntryCreator(9);

    public final int controlCode;
    public final String url;

    public AitEntry(String url, int controlCode) {
      this.controlCode = controlCode;
      this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Produces e.g. Ait(controlCode=1,url=x); 27 is only the builder's initial capacity.
        return new StringBuilder(27)
            .append("Ait(")
            .append("controlCode=")
            .append(controlCode)
            .append(",")
            .append("url=")
            .append(url)
            .append(")")
            .toString();
    }
	
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(controlCode);
    }
	
}
