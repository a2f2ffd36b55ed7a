/*
 * Declares a getter and a setter for each of fifteen fields of the video model; isInternal is the
 * only primitive, so it is the only one that cannot hold null.
 */
package io.realm;

import java.util.Date;

/**
 * Stand-in for the proxy interface that Realm's annotation processor generates for the model class
 * jp.co.galrotra.daction360.database.tVideoManagement: one accessor pair for each persisted field.
 */
public interface jp_co_galrotra_daction360_database_tVideoManagementRealmProxyInterface {
    Double realmGet$captureLatitude();
    Double realmGet$captureLongitude();
    Date realmGet$captureTime();
    String realmGet$fileName();
    Long realmGet$fileSize();
    String realmGet$folderName();
    boolean realmGet$isInternal();
    Integer realmGet$movieHeight();
    Integer realmGet$movieWidth();
    String realmGet$primaryKey();
    String realmGet$recordMode();
    Long realmGet$recordTime();
    String realmGet$savedVideoName();
    String realmGet$savedVideoPath();
    byte[] realmGet$thumbnailImageData();
    void realmSet$captureLatitude(Double captureLatitude);
    void realmSet$captureLongitude(Double captureLongitude);
    void realmSet$captureTime(Date captureTime);
    void realmSet$fileName(String fileName);
    void realmSet$fileSize(Long fileSize);
    void realmSet$folderName(String folderName);
    void realmSet$isInternal(boolean isInternal);
    void realmSet$movieHeight(Integer movieHeight);
    void realmSet$movieWidth(Integer movieWidth);
    void realmSet$primaryKey(String primaryKey);
    void realmSet$recordMode(String recordMode);
    void realmSet$recordTime(Long recordTime);
    void realmSet$savedVideoName(String saved_videoName);
    void realmSet$savedVideoPath(String saved_videoPath);
    void realmSet$thumbnailImageData(byte[] thumbnailImageData);
}
