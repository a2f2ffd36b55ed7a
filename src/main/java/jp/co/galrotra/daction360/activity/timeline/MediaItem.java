package jp.co.galrotra.daction360.activity.timeline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One downloaded or imported file on the phone, as listed by the storage tab and the media list
 * and handed to the viewer. path is relative to the app data directory ("/FOLDER/NAME.EXT").
 */
public class MediaItem implements Parcelable {
    public static final int UNSELECTED = 0;
    public static final int SELECTED = 1;

    public static final int RESOLUTION_FULL_HD = 0;
    public static final int RESOLUTION_4K = 1;

    public int mediaType;           // 0: movie, 1: photo
    public byte[] thumbnail;        // PNG data, may be null
    public String path;
    public int selectionState;
    public long captureDay;         // local midnight in ms
    public long timeMillis;         // capture time in ms
    public String recordMode;
    public long duration;           // record length in seconds
    public int resolution;
    public int downloaded;          // 1: just downloaded

    //----------------------------------------
    // Constructor
    //----------------------------------------

    public MediaItem(int mediaType, byte[] thumbnail, String path, int selectionState, long captureDay,
            long timeMillis, String recordMode, long duration, int resolution, int downloaded)
    {
        this.mediaType = mediaType;
        this.thumbnail = thumbnail;
        this.path = path;
        this.selectionState = selectionState;
        this.captureDay = captureDay;
        this.timeMillis = timeMillis;
        this.recordMode = recordMode;
        this.duration = duration;
        this.resolution = resolution;
        this.downloaded = downloaded;
    }

    //----------------------------------------
    // Parcelable methods
    //----------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    public MediaItem(Parcel source)
    {
        mediaType = source.readInt();
        thumbnail = source.createByteArray();
        path = source.readString();
        selectionState = source.readInt();
        captureDay = source.readLong();
        timeMillis = source.readLong();
        recordMode = source.readString();
        duration = source.readLong();
        resolution = source.readInt();
        downloaded = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the read order in the Parcel constructor.
        dest.writeInt(mediaType);
        dest.writeByteArray(thumbnail);
        dest.writeString(path);
        dest.writeInt(selectionState);
        dest.writeLong(captureDay);
        dest.writeLong(timeMillis);
        dest.writeString(recordMode);
        dest.writeLong(duration);
        dest.writeInt(resolution);
        dest.writeInt(downloaded);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
