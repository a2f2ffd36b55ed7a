/*
 * Plain holder that copies each field of a tVideoManagement record into public fields through the
 * record's realmGet$ accessors, so the values can be used apart from the record.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import java.util.Date;
import java.util.UUID;

import jp.co.galrotra.daction360.database.tVideoManagement;

public class VideoRecordInfo {

    /**
     * Fields are boxed types, so they hold null whenever the matching accessor returns null.
     */
    public String recordMode;
    public Long recordTime;
    public String savedVideoPath;
    public Integer movieWidth;
    public Integer movieHeight;
    public String folderName;
    public String savedVideoName;
    public String fileName;
    public Long fileSize;
    public Date captureTime;
    public Double captureLatitude;
    public Double captureLongitude;
    public Boolean internal;
    public byte[] thumbnailImageData;

    /**
     * internal takes the record's isInternal value, and thumbnailImageData is assigned the array
     * as returned by the accessor, without a copy being made in this constructor.
     */
    VideoRecordInfo(tVideoManagement record)
    {
        String videoID = UUID.randomUUID().toString();

        this.captureTime = record.realmGet$captureTime();
        this.captureLatitude = record.realmGet$captureLatitude();
        this.captureLongitude = record.realmGet$captureLongitude();
        this.fileName = record.realmGet$fileName();
        this.fileSize = record.realmGet$fileSize();
        this.folderName = record.realmGet$folderName();
        this.savedVideoName = record.realmGet$savedVideoName();
        this.recordMode = record.realmGet$recordMode();
        this.recordTime = record.realmGet$recordTime();
        this.savedVideoPath = record.realmGet$savedVideoPath();
        this.thumbnailImageData = record.realmGet$thumbnailImageData();
        this.movieWidth = record.realmGet$movieWidth();
        this.movieHeight = record.realmGet$movieHeight();
        this.internal = record.realmGet$isInternal();
    }
}
