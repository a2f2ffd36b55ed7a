/*
 * Reports whether a directory directly contains an entry whose name includes "realm". exists()
 * maps a null path and a missing or unlistable directory to false, and it scans one level only.
 */
package jp.co.galrotra.daction360.database.migration.check;

import java.io.File;

import jp.co.galrotra.daction360.database.migration.RealmFileCheck;

public class DirectoryRealmChecker implements RealmFileCheck {
    private final String path;

    public DirectoryRealmChecker(String path) {
        this.path = path;
    }

    private boolean containsRealmFile(File dir) {
        File[] files = dir.listFiles();
        // ディレクトリが存在しない場合はRealmファイルなしとする
        if (files == null) {
            return false;
        }
        for (File file : files) {
            // The match is a plain substring test on the name, so "sdcard.realm",
            // "default.realm.lock" and a subdirectory named "realm" all count.
            if (file.getName().contains("realm")) {
                return true;
            }
        }

        return false;
    }

    private File getFile() {
        if (path == null) {
            return null;
        }

        return new File(path);
    }

    private boolean checkFile(File file) {
        if (file == null) {
            return false;
        }

        return containsRealmFile(file);
    }

    @Override
    public boolean exists() {
        return checkFile(getFile());
    }
}
