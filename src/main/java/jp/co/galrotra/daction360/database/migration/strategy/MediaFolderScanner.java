/*
 * Checks whether any of five fixed subfolders under a base path holds at least one entry.
 * hasMediaFiles() builds all five paths, then returns true at the first non-empty folder.
 */
package jp.co.galrotra.daction360.database.migration.strategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 指定された基準ディレクトリ内に存在するメディア関連フォルダ（/VIDEO, /EVENT など）のファイル存在を確認するクラス
 */
class MediaFolderScanner {
    private final String basePath;      // 基準ディレクトリ
    private final String[] mediaFolders = {                  // 確認したいサブディレクトリ名の配列
            "/VIDEO",
            "/EVENT",
            "/PARKING",
            "/MANUAL",
            "/PHOTO"
    };

    public MediaFolderScanner(String basePath) {
        this.basePath = basePath;
    }

    private boolean hasFiles(File folder) {
        File[] files = folder.listFiles();
        // A missing folder or an unlistable path makes listFiles return null, which counts as
        // empty.
        if (files == null) return false;
        return files.length != 0;
    }

    Boolean hasMediaFiles() {
        List<File> folders = new ArrayList<>();
        for (String folderName : mediaFolders) {
            // Names start with a slash, so e.g. basePath "/x/Documents" gives
            // "/x/Documents/VIDEO".
            folders.add(new File(basePath + folderName));
        }

        for (File folder : folders) {
            if (hasFiles(folder)) return true;
        }

        return false;
    }

}
