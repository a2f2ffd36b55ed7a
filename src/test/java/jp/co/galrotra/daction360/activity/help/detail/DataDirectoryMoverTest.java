/*
 * Checks DataDirectoryMover.addDataDirectory, which moves a video out of the Documents path's
 * VIDEO folder into the same relative folder under another root and updates its Realm rows to
 * match. setUp writes a 3-byte A.MOV and an internal row for it before each test. The assertions
 * then read the files and VideoManagementDatabase to confirm that the move happened, that the row
 * flags changed and that a name already used in the target gets a numbered suffix.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.StorageUtils;

/** Moving a video from the app's Documents folder (the data directory) to another one. */
@RunWith(RobolectricTestRunner.class)
public class DataDirectoryMoverTest {

    private String source;
    private String target;

    @Before
    public void setUp() throws IOException {
        // The source is the app's Documents path, the directory the mover treats as internal.
        source = StorageUtils.getDocumentsPath(App.getAppContext());
        // The target is a plain folder under filesDir, so each run starts without an existing
        // VIDEO folder there.
        target = new File(App.getAppContext().getFilesDir(), "target").getPath();
        new File(source, "VIDEO").mkdirs();
        // Three known bytes let the tests check, by file length, that the moved file kept its
        // content.
        try (FileOutputStream out = new FileOutputStream(new File(source, "VIDEO/A.MOV"))) {
            out.write(new byte[] {1, 2, 3});
        }
        addRow("A.MOV", true);
    }

    /**
     * Inserts one row in its own transaction and closes the Realm, so the row is committed before
     * the mover reads it.
     */
    private static void addRow(String fileName, boolean internal) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        tVideoManagement row = new tVideoManagement();
        row.realmSet$fileName(fileName);
        row.realmSet$folderName("/VIDEO");
        row.realmSet$isInternal(internal);
        realm.insert(row);
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void theFileMovesAndItsRowIsFlaggedExternal() throws Exception {
        DataDirectoryMover.addDataDirectory("A.MOV", source, target);

        assertFalse(new File(source, "VIDEO/A.MOV").exists());
        assertEquals(3, new File(target, "VIDEO/A.MOV").length());
        assertEquals(Arrays.asList("A.MOV"), VideoManagementDatabase.getExternalFileNames(target));
        assertTrue(VideoManagementDatabase.getInternalFileNames().isEmpty());
        assertFalse(VideoManagementDatabase.findVideoManagement("A.MOV").internal);
    }

    @Test
    public void aNameTakenInTheTargetGetsANumber() throws Exception {
        // A second, already external row named A.MOV makes that name taken, so the moved file must
        // become A(1).MOV.
        addRow("A.MOV", false);

        DataDirectoryMover.addDataDirectory("A.MOV", source, target);

        assertEquals(3, new File(target, "VIDEO/A(1).MOV").length());
        // The existing name comes first, then the renamed one.
        assertEquals(Arrays.asList("A.MOV", "A(1).MOV"), VideoManagementDatabase.getExternalFileNames(target));
        assertTrue(VideoManagementDatabase.getInternalFileNames().isEmpty());
    }
}
