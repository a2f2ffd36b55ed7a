/*
 * Describes one recorded video as a Realm object: where its file is, when and where it was
 * captured, its frame size, length, file size, a record mode, a thumbnail image and an isInternal
 * flag. Values go in and out through the public fields or through the realmGet$/realmSet$ pairs of
 * the generated proxy interface, which do no checks. Only isInternal is a primitive; every other
 * value may be null.
 */
package jp.co.galrotra.daction360.database;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_co_galrotra_daction360_database_tVideoManagementRealmProxyInterface;

import java.util.Date;

public class tVideoManagement extends RealmObject implements jp_co_galrotra_daction360_database_tVideoManagementRealmProxyInterface {

    public String primaryKey;		// ユニークキー
    public String savedVideoName;	// 動画名
    public String savedVideoPath;	// 動画パス(ファイルのフルパスとして利用)
    public Date captureTime;		//記録時間(tm)
    public String folderName;       // DriveRecorderで生成されたフォルダ名
    public String fileName;         // ファイル名
    public Double captureLatitude;	//記録時緯度(lat)
    public Double captureLongitude;	//記録時経度(lon)
    public Integer movieWidth;		// 動画:幅
    public Integer movieHeight;		// 動画:縦
    public Long recordTime;		// 動画：再生時間
    public Long fileSize;			// 動画:サイズ
    /**
     * Free-form String; no set of allowed values is defined in this class.
     */
    public String recordMode;
    public byte[] thumbnailImageData;	// サムネイル画像(data)
    /**
     * Primitive boolean, so it can never be null, and a new object holds false until it is set.
     */
    public boolean isInternal;

    /**
     * Realm's object context is injected only when the instance is a RealmObjectProxy subclass; an
     * object built with new skips this and keeps its values in the fields.
     */
    public tVideoManagement() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Each getter returns its field unchanged, so a video whose size, duration or position was
     * never filled returns null, and callers must check before unboxing.
     */
    @Override
    public Double realmGet$captureLatitude() {
        return captureLatitude;
    }

    @Override
    public Double realmGet$captureLongitude() {
        return captureLongitude;
    }

    @Override
    public Date realmGet$captureTime() {
        return captureTime;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public Long realmGet$fileSize() {
        return fileSize;
    }

    @Override
    public String realmGet$folderName() {
        return folderName;
    }

    @Override
    public boolean realmGet$isInternal() {
        return isInternal;
    }

    @Override
    public Integer realmGet$movieHeight() {
        return movieHeight;
    }

    @Override
    public Integer realmGet$movieWidth() {
        return movieWidth;
    }

    @Override
    public String realmGet$primaryKey() {
        return primaryKey;
    }

    @Override
    public String realmGet$recordMode() {
        return recordMode;
    }

    @Override
    public Long realmGet$recordTime() {
        return recordTime;
    }

    @Override
    public String realmGet$savedVideoName() {
        return savedVideoName;
    }

    @Override
    public String realmGet$savedVideoPath() {
        return savedVideoPath;
    }

    @Override
    public byte[] realmGet$thumbnailImageData() {
        return thumbnailImageData;
    }

    @Override
    public void realmSet$captureLatitude(Double captureLatitude) {
        this.captureLatitude = captureLatitude;
    }

    @Override
    public void realmSet$captureLongitude(Double captureLongitude) {
        this.captureLongitude = captureLongitude;
    }

    @Override
    public void realmSet$captureTime(Date captureTime) {
        this.captureTime = captureTime;
    }

    @Override
    public void realmSet$fileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void realmSet$fileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public void realmSet$folderName(String folderName) {
        this.folderName = folderName;
    }

    @Override
    public void realmSet$isInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    @Override
    public void realmSet$movieHeight(Integer movieHeight) {
        this.movieHeight = movieHeight;
    }

    @Override
    public void realmSet$movieWidth(Integer movieWidth) {
        this.movieWidth = movieWidth;
    }

    @Override
    public void realmSet$primaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public void realmSet$recordMode(String recordMode) {
        this.recordMode = recordMode;
    }

    @Override
    public void realmSet$recordTime(Long recordTime) {
        this.recordTime = recordTime;
    }

    /**
     * The parameter names differ from the fields, but each setter still assigns its own field.
     */
    @Override
    public void realmSet$savedVideoName(String saved_videoName) {
        this.savedVideoName = saved_videoName;
    }

    @Override
    public void realmSet$savedVideoPath(String saved_videoPath) {
        this.savedVideoPath = saved_videoPath;
    }

    /**
     * The array is shared rather than copied: the setter keeps the caller's reference and the
     * getter returns that same array, so changing it afterwards changes this object's thumbnail.
     */
    @Override
    public void realmSet$thumbnailImageData(byte[] thumbnailImageData) {
        this.thumbnailImageData = thumbnailImageData;
    }
}
