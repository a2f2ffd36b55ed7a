/*
 * Carries a media entry's thumbnail bytes, label and count, and can be written to and rebuilt from
 * an Android Parcel through CREATOR.
 */
package jp.co.galrotra.daction360.activity.timeline;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaRecord implements Parcelable {
    public byte[] thumbnail;
    public String label;
    public int count;

    public static int sortOrder = 1;
    public static int nextId = 0;

    //----------------------------------------
    // Constructor
    //----------------------------------------

    public MediaRecord(byte[] thumbnail, String label, int count)
    {
        this.thumbnail = thumbnail;
        this.label = label;
        this.count = count;
    }

    //----------------------------------------
    // Parcelable methods
    //----------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads label and then count, the same order writeToParcel writes them. A record rebuilt here
     * has no thumbnail, because the bytes are not in the parcel.
     */
    public MediaRecord(Parcel source)
    {
        label = source.readString();
        count = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only label and count are written. Any change to these writes needs the same change to
        // the reads in the Parcel constructor.
        dest.writeString(label);
        dest.writeInt(count);
    }

    public static final Creator CREATOR = new Creator() {
        public MediaRecord createFromParcel(Parcel source) {
            return new MediaRecord(source);
        }
        public MediaRecord[] newArray(int size) {
            return new MediaRecord[size];
        }
    };
}
