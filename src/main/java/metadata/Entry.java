package metadata;

import android.os.Parcelable;

// Satu entri metadata hasil dekode.
public interface Entry extends Parcelable {
}
