/*
 * Static file helpers on string paths: moving a file by copying its bytes and then deleting the
 * source, creating a directory when it is absent, deleting a directory's direct entries and then
 * the directory, stripping an extension and a parenthesized part from a name, and renaming inside
 * one directory.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static Boolean moveFile(String fileName, String fromDirectory, String toDirectory) {

        String inputPath = fromDirectory + "/" + fileName;
        String outputPath = toDirectory + "/" + fileName;

        File sourceFile = new File(inputPath);
        File targetFile = new File(outputPath);

        Boolean moved = false;

        // Returns false when the source is missing or an IOException occurs; in the error case the
        // stack trace is printed and the source is not deleted.
        if (sourceFile.exists() == true) {

            try {
                InputStream inputStream = new FileInputStream(sourceFile);
                try {
                    OutputStream outputStream = new FileOutputStream(targetFile);
                    try {

                        byte[] buffer = new byte[1024];
                        int size = 0;

                        // read returns -1 at end of stream, which ends the 1 KB chunk loop.
                        while ((size = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, size);
                        }

                    } finally {
                        outputStream.close();
                    }
                } finally {
                    inputStream.close();
                }

                // Reached only after both streams closed without error; the result of delete is
                // not checked.
                sourceFile.delete();
                moved = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return moved;
    }

    public static String ensureDirectory(String baseDirectory, String folderName) {

        String path = "";

        // No separator is added, so baseDirectory must end with one: "/data/" + "clips" gives
        // "/data/clips"; an empty string is returned if mkdirs fails.
        File directory = new File(baseDirectory + folderName);
        Boolean success = true;

        if (!directory.exists()) {
            success = directory.mkdirs();
        }

        if (success) {
            path = directory.getPath();
        }

        return path;
    }

    public static void deleteDirectory(String path)
    {
        File dir = new File(path);

        // Only direct entries are removed, so dir.delete fails if one of them is a non-empty
        // subdirectory.
        if (dir.isDirectory()) {
            String[] fileList = dir.list();
            for (int i = 0; i < fileList.length; i++ ) {
                File deleteFile = new File(dir, fileList[i] );
                deleteFile.delete();
            }
            dir.delete();
        }
    }

    /**
     * For "clip(1).mp4" the extension step gives "clip(1)" and the second step gives "clip".
     */
    public static String removeExtension(String fileName) {

        // Remove extension of filename
        String nameWithoutExtension = fileName.replaceFirst("[.][^.]+$", "");

        // Remove the first parenthesized part of filename
        nameWithoutExtension = nameWithoutExtension.replaceFirst("\\([^()]*\\)", "");

        return nameWithoutExtension;
    }

    public static void renameFile(String oldName, String newName, String sourceDiretory)
    {
        File directory = new File(sourceDiretory);

        if (directory.exists()) {
            File sourceFile = new File(directory, oldName);
            File destinationFile = new File(directory, newName);

            if (sourceFile.exists()) {
                sourceFile.renameTo(destinationFile);
            }
        }
    }
}
