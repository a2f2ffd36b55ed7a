/*
 * Checks what the app's start leaves behind, since Robolectric creates the application before the
 * test runs. It expects a twenty-digit user ID in the preferences that UserIdManager also returns.
 * It also expects a default Realm whose file lies in the documents folder and is named after the
 * app. Writing a row, closing the Realm and reading the row back from a fresh instance shows the
 * data went to that file.
 */
package jp.co.galrotra.daction360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import jp.co.galrotra.daction360.database.GalleryManageData;
import jp.co.galrotra.daction360.util.device.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void onCreateStoresAUserIdAndSetsTheDefaultRealmInDocuments() {
        String userId = StorageUtils.getPrefString(App.getAppContext(), "UserID", null);
        // The ID itself is the failure message, so a wrong format shows the value that was stored.
        assertTrue(userId, userId.matches("\\d{20}"));
        assertEquals(userId, UserIdManager.getUserId());

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        GalleryManageData data = new GalleryManageData();
        data.realmSet$date("20240102");
        realm.insert(data);
        realm.commitTransaction();
        realm.close();

        File file = new File(StorageUtils.getDocumentsPath(App.getAppContext()),
                App.getAppContext().getString(R.string.app_name) + ".realm");
        assertTrue(file.exists());
        Realm reopened = Realm.getDefaultInstance();
        assertEquals("20240102", reopened.where(GalleryManageData.class).findFirst().realmGet$date());
        reopened.close();
    }
}
