/*
 * Simulates opening a realm left by an older schema. writeOldRealm creates the app's realm file at
 * the documents path with the nested model classes and a chosen schema version, then closes it.
 * The tests then reach that file through the default instance and VideoManagementDatabase. Both
 * cases expect the video row to come back marked internal. The version 0 case checks that the
 * gallery class accepts new rows, and the version 1 case checks that its existing gallery row
 * survives.
 */
package jp.co.galrotra.daction360.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.help.detail.VideoManagementDatabase;
import jp.co.galrotra.daction360.util.device.StorageUtils;

/** App's realm file written by an older app version, then opened with App's configuration. */
@RunWith(RobolectricTestRunner.class)
public class SchemaMigrationTest {

    /** The video row as stored before schema version 2: no isInternal. */
    public static class tVideoManagement extends RealmObject {
        /**
         * Fields are public and set directly; only fileName and folderName get values, and the
         * rest stay null.
         */
        public String primaryKey, savedVideoName, savedVideoPath, folderName, fileName, recordMode;
        public Date captureTime;
        public Double captureLatitude, captureLongitude;
        public Integer movieWidth, movieHeight;
        public Long recordTime, fileSize;
        public byte[] thumbnailImageData;
    }

    /** The gallery row as added at schema version 1. */
    public static class GalleryManageData extends RealmObject {
        public String date, label;
    }

    /**
     * Uses the same directory and file name as the app's configuration, so the default instance
     * later opens this file; only a version 1 file receives a gallery row.
     */
    private static void writeOldRealm(long version) {
        Realm old = Realm.getInstance(new RealmConfiguration.Builder()
                .directory(new File(StorageUtils.getDocumentsPath(App.getAppContext())))
                .name(App.getAppContext().getString(R.string.app_name) + ".realm")
                .schemaVersion(version)
                .build());
        old.beginTransaction();
        tVideoManagement video = new tVideoManagement();
        video.fileName = "A.MOV";
        video.folderName = "/VIDEO";
        // insert stores the unmanaged object's values, and the local objects are not used
        // afterwards.
        old.insert(video);
        if (version == 1) {
            GalleryManageData gallery = new GalleryManageData();
            gallery.date = "20240102";
            gallery.label = "trip";
            old.insert(gallery);
        }
        old.commitTransaction();
        // The file is closed before any test code opens it with the newer configuration.
        old.close();
    }

    /**
     * Opens and closes its own default instance; findFirst yields the first stored row, or null
     * when the table is empty.
     */
    private static jp.co.galrotra.daction360.database.GalleryManageData firstGalleryRow() {
        Realm realm = Realm.getDefaultInstance();
        // Fully qualified because the nested class above has the same simple name.
        jp.co.galrotra.daction360.database.GalleryManageData row =
                realm.where(jp.co.galrotra.daction360.database.GalleryManageData.class).findFirst();
        realm.close();
        return row;
    }

    @Test
    public void aVersion0RealmGetsTheGalleryClassAndInternalVideos() {
        writeOldRealm(0);

        // A row written without isInternal is expected to read back with internal set to true.
        assertTrue(VideoManagementDatabase.findVideoManagement("A.MOV").internal);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        jp.co.galrotra.daction360.database.GalleryManageData gallery =
                new jp.co.galrotra.daction360.database.GalleryManageData();
        // The app's class is filled through its realmSet$ methods rather than through fields.
        gallery.realmSet$date("20240301");
        gallery.realmSet$label("new");
        realm.insert(gallery);
        realm.commitTransaction();
        realm.close();
        assertEquals("new", firstGalleryRow().realmGet$label());
    }

    @Test
    public void aVersion1RealmKeepsItsGalleryAndGetsInternalVideos() {
        writeOldRealm(1);

        assertTrue(VideoManagementDatabase.findVideoManagement("A.MOV").internal);
        // Each call opens a fresh default instance.
        assertEquals("20240102", firstGalleryRow().realmGet$date());
        assertEquals("trip", firstGalleryRow().realmGet$label());
    }
}
