/*
 * Static helpers over Realm for video records (tVideoManagement), gallery entries and log data,
 * used when the app's data directory changes. Most methods open the default Realm, work inside one
 * write transaction and close the Realm before returning. Results leave as plain copies:
 * VideoRecordInfo, GalleryItem or strings. A record's location is told apart by comparing its
 * isInternal flag with StorageUtils.isAppDataDirectory(). The two copy methods also read a second
 * Realm file opened by openRealm.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.database.DrivingLogData;
import jp.co.galrotra.daction360.database.GalleryManageData;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.RealmConfig;
import jp.co.galrotra.daction360.database.tTimeLineImageManagement;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class VideoManagementDatabase {

    private static final String TAG = "k";

    /**
     * Last results of findVideoManagement and loadGalleryManageData. When the table is empty,
     * loadGalleryManageData returns whatever array an earlier call left here.
     */
    private static VideoRecordInfo cachedVideoInfo;
    private static GalleryItem[] cachedGalleryItems;

    /**
     * Deletes, in one transaction, every record whose fileName matches and whose isInternal equals
     * the current isAppDataDirectory() result.
     */
    public static void removeDuplicateVideo(String fileName, String inFilePath) {
        Realm realm = getRealm();
        AppLog.info("", "removeDuplicate: beginTransaction");
        realm.beginTransaction();

        RealmQuery<tVideoManagement> query =
                realm.where(tVideoManagement.class);
        query.equalTo("isInternal", StorageUtils.isAppDataDirectory());
        query.equalTo("fileName", fileName);
        RealmResults<tVideoManagement> realmResult = query.findAll();
        for (tVideoManagement videoManagement : realmResult) {
            String videoPath = videoManagement.realmGet$folderName();
            String fileNameOrigin = videoManagement.realmGet$fileName();
            AppUtil.buildPath(videoPath, fileNameOrigin);
            AppUtil.toLogName(fileNameOrigin);
            videoManagement.deleteFromRealm();
        }

        realm.commitTransaction();
        realm.close();
        AppLog.info("", "removeDataFromRealm: close");
    }

    /**
     * Sets isInternal on every video record to the current isAppDataDirectory() value. The finally
     * block closes the Realm even if the transaction throws.
     */
    public static void updateInternalFlags() {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            RealmResults<tVideoManagement> realmResult = realm.where(tVideoManagement.class).findAll();
            for (tVideoManagement videoManagementData : realmResult) {
                videoManagementData.realmSet$isInternal(StorageUtils.isAppDataDirectory());
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Each call inserts a new row under a random UUID key, so calling it twice for the same video
     * adds two rows instead of overwriting one.
     */
    public static void insertVideoManagement(String currentFolder, VideoRecordInfo videoRecordInfo) {

        Realm realm = Realm.getDefaultInstance();
        AppLog.info(TAG, "insertVideoManagement: executeTransaction");

        realm.beginTransaction();

        // 新規 VideoManagement
        tVideoManagement videoManagementData = new tVideoManagement();
        videoManagementData.realmSet$primaryKey(UUID.randomUUID().toString());
        videoManagementData.realmSet$captureTime(videoRecordInfo.captureTime);
        videoManagementData.realmSet$captureLatitude(videoRecordInfo.captureLatitude);
        videoManagementData.realmSet$captureLongitude(videoRecordInfo.captureLongitude);
        videoManagementData.realmSet$fileName(videoRecordInfo.fileName);
        videoManagementData.realmSet$fileSize(videoRecordInfo.fileSize);
        videoManagementData.realmSet$folderName(videoRecordInfo.folderName);
        videoManagementData.realmSet$savedVideoName(videoRecordInfo.savedVideoName);
        videoManagementData.realmSet$recordMode(videoRecordInfo.recordMode);
        videoManagementData.realmSet$recordTime(videoRecordInfo.recordTime);
        videoManagementData.realmSet$savedVideoPath(videoRecordInfo.savedVideoPath);
        videoManagementData.realmSet$thumbnailImageData(videoRecordInfo.thumbnailImageData);
        videoManagementData.realmSet$movieWidth(videoRecordInfo.movieWidth);
        videoManagementData.realmSet$movieHeight(videoRecordInfo.movieHeight);
        // isInternal is stored as the negation of the info's internal field.
        videoManagementData.realmSet$isInternal(!videoRecordInfo.internal);

        realm.insert(videoManagementData);

        realm.commitTransaction();
        realm.close();
        AppLog.info(TAG, "saveValidDataLog: close");
    }

    /**
     * Inserts one GalleryManageData row per item, storing date and label, with all items in a
     * single transaction.
     */
    public static void insertGalleryManageData(String currentFolder, GalleryItem[] galleryItems) {
        Realm realm = Realm.getDefaultInstance();
        AppLog.info(TAG, "insertRealmGalleryManageData: executeTransaction");

        realm.beginTransaction();

        for (GalleryItem galleryItem: galleryItems) {

            GalleryManageData galleryManageData = new GalleryManageData();
            galleryManageData.realmSet$date(galleryItem.date);
            galleryManageData.realmSet$label(galleryItem.label);
            realm.insert(galleryManageData);
        }

        realm.commitTransaction();
        realm.close();
        AppLog.info(TAG, "saveValidGalleryManageData: close");
    }

    /**
     * Each row is copied into a GalleryItem before the Realm closes, because Realm objects cannot
     * be read after their Realm is closed.
     */
    public static GalleryItem[] loadGalleryManageData() {
        Realm realm = getRealm();
        realm.beginTransaction();
        RealmResults<GalleryManageData> realmResult = realm.where(GalleryManageData.class).findAll();
        // An empty table skips this step, so the method returns the array left by an earlier call,
        // or null if there was none.
        if (realmResult.size() != 0) {
            cachedGalleryItems = new GalleryItem[realmResult.size()];
            int index = 0;
            for (GalleryManageData data : realmResult) {
                cachedGalleryItems[index] = new GalleryItem(data);
                index++;
            }
        }

        realm.commitTransaction();
        realm.close();
        return cachedGalleryItems;
    }


    /**
     * Returns the file names of records whose isInternal equals isAppDataDirectory();
     * getExternalFileNames below tests against the negated value.
     */
    public static List<String> getInternalFileNames() {

        List<String> fileNameList = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        RealmQuery<tVideoManagement> query = realm.where(tVideoManagement.class);
        query.equalTo("isInternal", StorageUtils.isAppDataDirectory());

        RealmResults<tVideoManagement> realmResult1 = query.findAll();

        for (tVideoManagement manage : realmResult1) {
            fileNameList.add(manage.realmGet$fileName());
        }

        realm.commitTransaction();
        realm.close();

        return fileNameList;
    }

    /**
     * Returns the file names of records whose isInternal differs from isAppDataDirectory().
     * makeUniqueFileName checks new names against this list.
     */
    public static List<String> getExternalFileNames(String sourcePath) {

        List<String> fileNameList = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        RealmQuery<tVideoManagement> query = realm.where(tVideoManagement.class);
        query.equalTo("isInternal", !StorageUtils.isAppDataDirectory());

        RealmResults<tVideoManagement> realmResult1 = query.findAll();

        for (tVideoManagement manage : realmResult1) {
            fileNameList.add(manage.realmGet$fileName());
        }

        realm.commitTransaction();
        realm.close();

        return fileNameList;
    }


    /**
     * Copies video records, GPS log management rows and GPS log rows from the Realm stored in
     * directory inFileName into the default Realm. The source needs its own write transaction
     * because isInternal is set to false on its managed objects before each insert. That change is
     * therefore also written to the source file when its transaction commits.
     */
    public static void copyRecordsFromRealm(String inFileName) {
        // The source is opened first, so a source that cannot be opened leaves no Realm open.
        Realm fromRealm = openRealm(inFileName);
        Realm toRealm = Realm.getDefaultInstance();
        try {
            toRealm.beginTransaction();
            fromRealm.beginTransaction();

            RealmResults<tVideoManagement> realmResult = fromRealm.where(tVideoManagement.class).findAll();
            for (tVideoManagement videoManagementData : realmResult) {
                videoManagementData.realmSet$isInternal(false);
                toRealm.insert(videoManagementData);
            }

            RealmResults<GpsLogManagementData> realmResult3 = fromRealm.where(GpsLogManagementData.class).findAll();
            for (GpsLogManagementData gpsLogManagementData : realmResult3) {
                toRealm.insert(gpsLogManagementData);
            }

            RealmResults<GpsLogData> relamResults2 = fromRealm.where(GpsLogData.class).findAll();
            for (GpsLogData gpsLogData : relamResults2) {
                toRealm.insert(gpsLogData);
            }

            // The destination is committed before the source.
            toRealm.commitTransaction();
            fromRealm.commitTransaction();
        } finally {
            toRealm.close();
            fromRealm.close();
        }
    }

    /**
     * Copies timeline image rows and driving-log rows into the default Realm. The source is only
     * read, so only the destination opens a transaction.
     */
    public static void copyTimeLineAndDrivingLogs(String inFileName) {
        // The source is opened first, so a source that cannot be opened leaves no Realm open.
        Realm fromRealm = openRealm(inFileName);
        Realm toRealm = getRealm();
        try {
            toRealm.beginTransaction();

            RealmResults<tTimeLineImageManagement> realmResult1 = fromRealm.where(tTimeLineImageManagement.class).findAll();
            for (tTimeLineImageManagement data : realmResult1) {
                toRealm.insert(data);
            }
            RealmResults<DrivingLogData> realmResult2 = fromRealm.where(DrivingLogData.class).findAll();
            for (DrivingLogData data : realmResult2) {
                toRealm.insert(data);
            }

            toRealm.commitTransaction();
        } finally {
            toRealm.close();
            fromRealm.close();
        }
    }

    /**
     * Returns a copy of the first record with this file name, whatever its isInternal value, or
     * null if there is none. The copy is made before close because the query results cannot be
     * read afterwards.
     */
    public static VideoRecordInfo findVideoManagement(String currentFileName) {
        Realm realm = getRealm();
        realm.beginTransaction();

        RealmQuery<tVideoManagement> query =
                realm.where(tVideoManagement.class);
        query.equalTo("fileName", currentFileName);

        RealmResults<tVideoManagement> realmResult = query.findAll();

        realm.commitTransaction();
        if (realmResult.size() != 0) {
            cachedVideoInfo = new VideoRecordInfo(realmResult.get(0));
        } else {
            cachedVideoInfo = null;
        }

        realm.close();
        return cachedVideoInfo;
    }

    private static Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    /**
     * inFileName is used as the directory that holds the file, and the file name is the
     * application label plus ".realm". Using RealmConfig's schema version and the default
     * configuration's migration lets an older file be migrated when it is opened.
     */
    private static Realm openRealm(String inFileName) {
        RealmConfiguration realmDefaultConfig = Realm.getDefaultConfiguration();

        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.directory(new File(inFileName));
        builder.schemaVersion(RealmConfig.getSchemaVersion());
        builder.name(App.getAppContext().getApplicationInfo().loadLabel(App.getAppContext().getPackageManager()).toString() + ".realm");

        builder.migration(realmDefaultConfig.getMigration());

        RealmConfiguration realmOpenConfig = builder.build();
        return Realm.getInstance(realmOpenConfig);
    }

}
