/*
 * Checks RealmMigrator, which takes a realm file found on a removable volume and merges it into
 * the app's default realm. The first test builds a fake removable volume through ShadowEnvironment
 * and a context whose external file directories list it second. It writes a schema version 2 realm
 * there, and after migrate checks the rows, the removed files and the untouched video file. The
 * second test runs migrate with no such volume and expects an empty default realm.
 */
package jp.co.galrotra.daction360.database.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.help.detail.VideoManagementDatabase;
import jp.co.galrotra.daction360.database.DrivingLogData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class RealmMigratorTest {

    private String realmName;
    private File documents;

    @Before
    public void setUp() {
        // The realm file name and documents directory match where the app keeps its default realm.
        realmName = App.getAppContext().getString(R.string.app_name) + ".realm";
        documents = new File(StorageUtils.getDocumentsPath(App.getAppContext()));
    }

    /**
     * Opens and closes a default instance around each count.
     */
    private static long count(Class<? extends io.realm.RealmModel> clazz) {
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(clazz).count();
        realm.close();
        return count;
    }

    @Test
    public void aRealmOnTheSdCardIsMovedIntoTheDefaultRealm() throws Exception {
        // A removable volume, listed by the device after the primary one.
        final File sdFiles = new File(ShadowEnvironment.addExternalDir("sdcard"), "Android/data/files");
        ShadowEnvironment.setExternalStorageRemovable(sdFiles, true);
        Context context = new ContextWrapper(App.getAppContext()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                // The first entry is the primary directory from the wrapped context.
                return new File[] {getExternalFilesDir(type), sdFiles};
            }
        };
        File sdDocuments = new File(sdFiles, "Documents");
        new File(sdDocuments, "VIDEO").mkdirs();
        new File(sdDocuments, "VIDEO/B.MOV").createNewFile();
        Realm sdRealm = Realm.getInstance(new RealmConfiguration.Builder()
                .directory(sdDocuments).name(realmName).schemaVersion(2).build());
        sdRealm.beginTransaction();
        tVideoManagement video = new tVideoManagement();
        video.realmSet$fileName("B.MOV");
        // Marked internal here, so the assertion after migrate shows the flag is cleared for rows
        // taken from the card.
        video.realmSet$isInternal(true);
        sdRealm.insert(video);
        // An empty driving log row, counted after migrate to show that other classes are copied
        // too.
        sdRealm.insert(new DrivingLogData());
        sdRealm.commitTransaction();
        sdRealm.close();

        new RealmMigrator(context).migrate();

        assertFalse(VideoManagementDatabase.findVideoManagement("B.MOV").internal);
        assertEquals(1, count(DrivingLogData.class));
        assertFalse(new File(sdDocuments, realmName).exists());
        // Neither the card's realm file nor an sdcard.realm in the documents folder remains, while
        // the video file itself stays.
        assertFalse(new File(documents, "sdcard.realm").exists());
        assertTrue(new File(sdDocuments, "VIDEO/B.MOV").exists());
    }

    @Test
    public void withoutARemovableVolumeNothingHappens() {
        // Without the wrapper, the app context reports no removable volume.
        new RealmMigrator(App.getAppContext()).migrate();

        assertEquals(0, count(tVideoManagement.class));
        assertFalse(new File(documents, "sdcard.realm").exists());
    }
}
