/*
 * Static storage helpers in three groups: typed reads and writes of one private SharedPreferences
 * file, deletion of Realm entries and other files chosen by path-substring tests, and size,
 * listing and copy routines for directories. Preference getters return a fixed fallback (-1, false
 * or the caller's default) for a null context, and setters do nothing then. The Realm migration
 * uses copyRealmFiles to bring backups or loose ".realm" entries from removable storage and
 * deleteRealmFiles to clear them afterwards. The copy helpers build target paths by replacing the
 * source prefix in path strings and report failure as a boolean.
 */
package jp.co.galrotra.daction360.util.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.galrotra.daction360.App;

/**
 * 端末内ストレージにアクセスするメソッドを集約するクラス
 */

public class StorageUtils {
    /**
     * Tag passed to AppLog, whose methods ignore it.
     */
    private static final String TAG = "a";

    // ------------共有プレファレンス所定の位置にアクセスする------------↓

    public static int getPrefInt(Context context, String key) {
        // -1 is returned both for a null context and for a missing key, so a stored -1 can't be
        // told apart from either.
        if (context == null) {
            return -1;
        }
        // Every accessor opens the same private preferences file by name, so a value written by
        // any setter here is visible to the matching getter.
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        return sp.getInt(key, -1);
    }

    /**
     * 共有プレファレンスデータ取得
     *
     * @param context      コンテキスト
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return stringデータ
     */
    public static String getPrefString(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        // A stored value of another type under the same key makes getString throw
        // ClassCastException.
        return sp.getString(key, defaultValue);
    }

    /**
     * 共有プレファレンスデータ取得
     *
     * @param context      コンテキスト
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return stringSetデータ
     */
    public static Set<String> getPrefStringSet(Context context, String key, Set<String> defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        // The returned set belongs to the preferences instance and must not be modified by the
        // caller.
        return sp.getStringSet(key, defaultValue);
    }

    public static long getPrefLong(Context context, String key) {
        // As in getPrefInt, -1 stands for both a missing key and a null context.
        if (context == null) {
            return -1;
        }
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        return sp.getLong(key, -1);
    }

    public static boolean getPrefBoolean(Context context, String key) {
        // false is returned for a null context, for a missing key and for a stored false alike.
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        return sp.getBoolean(key, false);
    }

    /**
     * 共有プレファレンスデータ保存
     *
     * @param context コンテキスト
     * @param key     キー
     * @param value   intデータ
     */
    public static void setPrefInt(Context context, String key, int value) {
        // A null context drops the write without any signal to the caller.
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        // apply() updates the in-memory values at once and writes to disk asynchronously, so a
        // later getter sees the value immediately.
        editor.apply();
    }

    /**
     * 共有プレファレンスデータ保存
     *
     * @param context コンテキスト
     * @param key     キー
     * @param value   stringデータ
     */
    public static void setPrefString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 共有プレファレンスデータ保存
     *
     * @param context コンテキスト
     * @param key     キー
     * @param value   stringSetデータ
     */
    public static void setPrefStringSet(Context context, String key, Set<String> value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public static void setPrefLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }


    public static void setPrefBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("d'Action 360", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * isAppDataDirectory
     * 保存されているデータディレクトリがアプリのDocumentsディレクトリかを判定するメソッド
     */
    public static boolean isAppDataDirectory() {
        // The current Documents path doubles as the default, so a never-saved "AppDataDirectory"
        // counts as the app directory and yields true.
        String documentsPath = StorageUtils.getDocumentsPath(App.getAppContext());
        String savedFile = getPrefString(App.getAppContext(), "AppDataDirectory", documentsPath);
        // savedFile is null when nothing is saved and getDocumentsPath returned null, and the
        // result is then false; a saved path that differs also gives false.
        if (savedFile != null) {
            return savedFile.equals(documentsPath);
        }
        return false;
    }

    // ------------共有プレファレンス所定の位置にアクセスする------------↑


    // ------------配下のすべてのrealmファイルを(ディレクトリごと)削除する。realmディレクトリを呼び出せば配下のrealmFileを消す用のメソッドとしても使う------------↓

    /**
     * @param file ターゲットファイル
     * @return オブジェクトがrealmファイルか判断する
     */
    private static boolean isRealmFile(File file) {
        // Any path containing ".realm" matches, including through a parent name; e.g.
        // "/x/sdcard.realm/VIDEO" matches because of its parent.
        return file.getAbsolutePath().contains(".realm");
    }

    public static void deleteRealmFiles(String targetPath) {
        File file = new File(targetPath);
        // If the target path itself contains ".realm", it is deleted whole and recursively;
        // otherwise only its direct children whose paths contain ".realm" are removed, each with
        // its contents.
        if (isRealmFile(file)) {
            AppLog.info(TAG, "realmディレクトリ削除");
            deleteIfRealm(file);
        } else {
            AppLog.info(TAG, "ディレクトリをチェックして、中にあるrealmファイル削除");

            // For a missing directory listFiles returns null and this loop throws
            // NullPointerException, which the migration callers catch.
            for (File child : file.listFiles()) {
                deleteIfRealm(new File(child.getAbsolutePath()));
            }
        }
    }

    /**
     * 指定ディレクトリ直下のrealm以外のファイル・ディレクトリを削除する
     */
    public static void deleteNonRealmFiles(String targetPath) {
        File[] children = new File(targetPath).listFiles();
        for (int i = 0; i < children.length; i++) {
            File child = new File(children[i].getAbsolutePath());
            // Children whose path contains ".realm" are kept and every other child is removed
            // recursively; if targetPath itself contains ".realm", every child path does too and
            // nothing is deleted.
            if (!child.getAbsolutePath().contains(".realm")) {
                deleteRecursively(child);
            }
        }
    }

    private static void deleteIfRealm(File file) {
        if (isRealmFile(file)) {
            deleteRecursively(file);
        }
    }

    private static void deleteRecursively(File file) {
        // A nonexistent path returns early, so deleting the same path twice does nothing the
        // second time.
        if (!file.exists()) return;

        // Children go first because File.delete() fails on a non-empty directory.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }

        // A failed delete is only logged; callers get no result.
        if (file.delete()) {
            AppLog.info(TAG, "Delete: " + file.getAbsolutePath());
        } else {
            AppLog.info(TAG, "Could not delete: " + file.getAbsolutePath());
        }
    }

    // ------------配下のすべてのrealmファイルを(ディレクトリごと)削除する------------↑

    /**
     * @param context コンテキスト
     * @return アプリの外部ファイル領域にあるDocumentsディレクトリのパス
     */
    public static String getDocumentsPath(Context context) {
        if (context == null) {
            return null;
        }
        // getExternalFilesDir returns null when shared external storage is unavailable, and this
        // method then returns null too.
        File filesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (filesDir != null) {
            return filesDir.getAbsolutePath();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getExternalDocumentDirs(Context context) {
        List<String> documentsPath = new ArrayList<String>();
        // One entry per storage volume, with the primary volume first; null entries stand for
        // volumes that are not currently available.
        for (File file : context.getExternalFilesDirs(null)) {
            if (file != null) {
                String path = file.getAbsolutePath();
                // ストレージが取り出し可能か、documentsPathに存在しないか
                if (Environment.isExternalStorageRemovable(file) && !documentsPath.contains(path)) {
                    documentsPath.add(path + "/" + Environment.DIRECTORY_DOCUMENTS);
                }
            }
        }
        return documentsPath;
    }

    public static long getSize(File dirOrFile) {
        // A plain file or a missing path goes to getFileSize, which gives 0 for anything that is
        // not a regular file.
        if (!dirOrFile.isDirectory()) {
            return getFileSize(dirOrFile);
        }

        long dirSize = 0;
        File[] files = dirOrFile.listFiles();

        // An unlistable directory counts as 0 bytes instead of raising an error.
        if (files == null) {
            return 0;
        }

        for (File file : files) {
            // Recursion sums only file lengths, with nothing added for directory entries; e.g. a
            // 10-byte file plus a subfolder holding 5 bytes gives 15.
            if (file.isDirectory()) {
                dirSize += getSize(file);
            } else {
                dirSize += getFileSize(file);
            }
        }
        return dirSize;
    }

    public static long getFileSize(File file) {
        if (!file.isFile()) {
            return 0;
        }

        return file.length();
    }

    // ------------ファイルコピーする------------↓

    private static List<File> listFilesRecursive(File dir) {
        if (dir == null || !dir.isDirectory()) {
            // Returns null for a null or non-directory argument, so callers must handle a null
            // list.
            return null;
        }

        List<File> fileList = new ArrayList<>();
        collectFiles(dir.listFiles(), fileList);
        return fileList;
    }

    private static void collectFiles(File[] files, List<File> fileList) {
        for (File file : files) {
            // Directories are descended into instead of being added, so the list holds only files,
            // flattened in listing order, and empty directories leave no entry.
            if (file.isDirectory()) {
                collectFiles(file.listFiles(), fileList);
            } else {
                fileList.add(file);
            }
        }
    }

    public static boolean copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            // Both channels are opened inside try so the finally block closes whichever was
            // opened; dst is created or truncated.
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // One transferTo call from offset 0 over the whole source size moves the file's bytes
            // into dst.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
            // A missing source or an unwritable destination raises FileNotFoundException, an
            // IOException, so the result is false.
            return false;
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Errors while closing are printed but do not change the result to false.
        return true;
    }

    /**
     * @param sourceDir コピー元ディレクトリ
     * @param copyDir   コピー先ディレクトリ
     */
    public static boolean copyDirectory(String sourceDir, String copyDir) {
        File copyDirectory = new File(copyDir);
        // mkdir creates only the last level, so the parent of copyDir must already exist, although
        // each file's own parent is created below with mkdirs.
        if (!copyDirectory.exists()) {
            copyDirectory.mkdir();
        }

        List<File> fileList = listFilesRecursive(new File(sourceDir));

        boolean isSuccess = true;
        String[] paths = new String[fileList.size()];
        for (int a = 0; a < fileList.size(); a++) {
            File sourceFile = fileList.get(a);
            // The target path is the file's path with sourceDir cut out, appended to copyDir; e.g.
            // sourceDir "/a/src", file "/a/src/x/f.bin" and copyDir "/b" give "/b//x/f.bin", which
            // File normalizes to "/b/x/f.bin".
            File copyFile = new File(copyDirectory + "/" + fileList.get(a).toString().replace(sourceDir, ""));

            File copyParentFile = copyFile.getParentFile();
            // A file whose target parent can't be created is skipped without affecting isSuccess.
            if (copyParentFile.exists() || copyParentFile.mkdirs()) {
                if (!copyFile(sourceFile, copyFile)) {
                    // A failed file does not stop the loop; the remaining files are still copied
                    // and the result becomes false.
                    isSuccess = false;
                }
                AppLog.error(TAG, "CopyFile: " + sourceFile.getAbsolutePath() + " >>> " + copyFile.getAbsolutePath());
                paths[a] = copyFile.toString();
            }
        }

        return isSuccess;
    }

    /**
     * @param fileList    コピーするファイル・ディレクトリのリスト
     * @param copyDirPath コピー先ディレクトリパス
     */
    public static boolean copyFiles(List<File> fileList, String copyDirPath) {
        // Entries are handled in order, and the first failure returns false at once, leaving
        // earlier copies in place.
        for (File file : fileList) {
            // Files land directly in copyDirPath under their own name, so two sources with the
            // same name overwrite each other; directories go through copyDirectory into a
            // subfolder of the same name.
            if (file.isFile()) {
                if (copyFile(file, new File(copyDirPath + "/" + file.getName()))) {
                    AppLog.info("debug170", "copyFile success: " + file.getName());
                } else {
                    AppLog.info("debug170", "copyFile failed : " + file.getName());
                    return false;
                }
            } else if (file.isDirectory()) {
                if (copyDirectory(file.getAbsolutePath(), copyDirPath + "/" + file.getName())) {
                    AppLog.info("debug170", "copyDirectory success: " + file.getName());
                } else {
                    AppLog.info("debug170", "copyDirectory failed : " + file.getName());
                    return false;
                }
            }
        }

        // An empty list, or one whose entries are neither files nor directories, gives true.
        return true;
    }

    /**
     * sourcePath must be a listable directory. When a direct child directory's name contains "BACKUP", only
     * the first such entry is used. Its files are copied flat into copyDirPath by name only, and
     * loose .realm files are ignored. An empty BACKUP directory counts as success. Otherwise the
     * direct children whose paths contain ".realm" are copied. With nothing to copy the result is
     * false.
     */
    public static boolean copyRealmFiles(String sourcePath, String copyDirPath) {
        File sourceDir = new File(sourcePath);
        File[] files = sourceDir.listFiles();

        // The BACKUP scan covers every child before any loose ".realm" entry is considered, so a
        // backup directory wins even if it appears later in the listing.
        for (File file : files) {
            // バックアップファイルの有無チェック
            if (file.isDirectory() && file.getName().contains("BACKUP")) {
                if (copyFiles(StorageUtils.listFilesRecursive(file), copyDirPath)) {
                    AppLog.info("debug170", "copyRealm success");
                    return true;
                } else {
                    AppLog.info("debug170", "copyRealm failed");
                    return false;
                }
            }
        }

        List<File> copyFileList = new ArrayList<>();
        for (File file : files) {
            // realmファイルがあるか
            if (file.getAbsolutePath().contains(".realm")) {
                copyFileList.add(file);
            }
        }

        if (!copyFileList.isEmpty()) {
            if (copyFiles(copyFileList, copyDirPath)) {
                AppLog.info("debug170", "copyRealm success");
                return true;
            } else {
                // A failed copy falls through to the same false as finding nothing to copy.
                AppLog.info("debug170", "copyRealm failed");
            }
        }

        return false;
    }

    public static boolean copyDirectoryExcludingRealm(String sourceDir, String copyDir) {
        File copyDirectory = new File(copyDir);
        if (!copyDirectory.exists()) {
            // If mkdir fails, the copy still proceeds and relies on mkdirs for each file's parent
            // below.
            if (copyDirectory.mkdir()) {
                AppLog.info(TAG, "mkdirs: " + copyDirectory.getAbsolutePath());
            }
        }

        List<File> fileList = listFilesRecursive(new File(sourceDir));

        boolean isSuccess = true;
        for (int a = 0; a < fileList.size(); a++) {
            File sourceFile = fileList.get(a);
            // Same prefix-replacement mapping as copyDirectory.
            File copyFile = new File(copyDirectory + "/" + fileList.get(a).toString().replace(sourceDir, ""));

            File copyParentFile = copyFile.getParentFile();
            // Parent folders are created before the ".realm" test, so e.g. "/src/a.realm/f" leaves
            // an empty "a.realm" folder in the copy.
            if (copyParentFile.exists() || copyParentFile.mkdirs()) {
                // The exclusion tests the full source path, so every file inside a directory whose
                // name contains ".realm" is skipped too.
                if (!sourceFile.toString().contains(".realm")) {
                    if (!copyFile(sourceFile, copyFile)) {
                        AppLog.info(TAG, "failed file copy: " + sourceFile.getAbsolutePath() + " >>> " + copyFile.getAbsolutePath());

                        // A failure is recorded, but the loop continues over the remaining files.
                        isSuccess = false;
                    } else {
                        AppLog.info(TAG, "file copy: " + sourceFile.getAbsolutePath() + " >>> " + copyFile.getAbsolutePath());
                    }
                }
            }
        }
        return isSuccess;
    }

}
