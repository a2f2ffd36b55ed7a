package jp.co.galrotra.daction360.activity.storage;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.util.device.AppUtil;

/**
 * One file on the camera (or, for the data import, a camera file found on the phone's storage).
 * filePath is the camera path "/FOLDER/NAME.EXT"; for the import it is the absolute local path.
 */
public class StorageItem implements Parcelable {
    public static final int TYPE_MOVIE = 0;
    public static final int TYPE_PHOTO = 1;

    public static final int CATEGORY_DEVICE = 0;
    public static final int IMPORT_SOURCE = 1;

    // Same values as MediaItem's, which the thumbnail view and the streaming screen compare with.
    public static final int RESOLUTION_NORMAL = MediaItem.RESOLUTION_FULL_HD;
    public static final int RESOLUTION_HIGH = MediaItem.RESOLUTION_4K;

    public static final int SAVE_STATE_NONE = 0;
    public static final int SAVE_STATE_SAVED = 1;

    public static final int UNSELECTED = MediaItem.UNSELECTED;
    public static final int SELECTED = MediaItem.SELECTED;

    public int type;                // TYPE_MOVIE or TYPE_PHOTO
    public String filePath;
    public int category;
    public long captureDay;         // local midnight in ms
    public long captureTime;        // capture time in ms
    public String recordMode;
    public long recordTime;         // record length in seconds
    public int resolution;
    public int saveState;
    public Bitmap thumbnail;
    public long fileSize;
    public int selectionState = UNSELECTED;
    public String thumbnailTimeText;

    //----------------------------------------
    // Constructor
    //----------------------------------------

    /**
     * title is "" or null at every call and is not kept.
     */
    public StorageItem(int type, String title, String filePath, int category, long captureDay, long captureTime,
            String recordMode, long recordTime, int resolution, int saveState, Bitmap thumbnail, long fileSize)
    {
        this.type = type;
        this.filePath = filePath;
        this.category = category;
        this.captureDay = captureDay;
        this.captureTime = captureTime;
        this.recordMode = recordMode;
        this.recordTime = recordTime;
        this.resolution = resolution;
        this.saveState = saveState;
        this.thumbnail = thumbnail;
        this.fileSize = fileSize;
        this.thumbnailTimeText = AppUtil.formatLocal(new Date(captureTime), "HH:mm");
    }

    //----------------------------------------
    // Parcelable methods
    //----------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    public StorageItem(Parcel source)
    {
        type = source.readInt();
        filePath = source.readString();
        category = source.readInt();
        captureDay = source.readLong();
        captureTime = source.readLong();
        recordMode = source.readString();
        recordTime = source.readLong();
        resolution = source.readInt();
        saveState = source.readInt();
        thumbnail = source.readParcelable(Bitmap.class.getClassLoader());
        fileSize = source.readLong();
        selectionState = source.readInt();
        thumbnailTimeText = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the read order in the Parcel constructor.
        dest.writeInt(type);
        dest.writeString(filePath);
        dest.writeInt(category);
        dest.writeLong(captureDay);
        dest.writeLong(captureTime);
        dest.writeString(recordMode);
        dest.writeLong(recordTime);
        dest.writeInt(resolution);
        dest.writeInt(saveState);
        dest.writeParcelable(thumbnail, flags);
        dest.writeLong(fileSize);
        dest.writeInt(selectionState);
        dest.writeString(thumbnailTimeText);
    }

    public static final Creator<StorageItem> CREATOR = new Creator<StorageItem>() {
        public StorageItem createFromParcel(Parcel source) {
            return new StorageItem(source);
        }
        public StorageItem[] newArray(int size) {
            return new StorageItem[size];
        }
    };
}
