/*
 * Runs after a data move is confirmed. It splits the viewer's file path, picks a target directory,
 * checks free space against the size of the source folder, and moves the data there with
 * DataDirectoryMover. Afterwards it judges the outcome by whether the viewer's file still exists.
 * When the file is gone, it returns RESULT_OK with the current item, shows a success notice and
 * finishes the activity. MoveDataClickListener sets the "StartMessage" preference before
 * scheduling this task. The task clears it on the early exits, on a move failure and when the file
 * is gone, but leaves it set if the file remains.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.help.detail.DataDirectoryMover;
import jp.co.galrotra.daction360.dialog.SingleDialog;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

class DataMoveTask implements Runnable {

    final MoveDataClickListener clickListener;

    DataMoveTask(MoveDataClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {

        // The regex escapes the slash, so "/x/y/clip.mp4" gives ["", "x", "y", "clip.mp4"], making
        // dirName "y" and fileName "clip.mp4".
        String[] dirSplitArray = clickListener.activity.filePath.split("\\/");

        // A path with no slash yields one piece, so no directory and file name can be taken; the
        // task only clears the preference and stops.
        if (dirSplitArray.length < 2) {
            StorageUtils.setPrefString(clickListener.activity, "StartMessage", null);
            return;
        }

        String dirName = dirSplitArray[dirSplitArray.length - 2];
        String fileName = dirSplitArray[dirSplitArray.length - 1];


        long size = StorageUtils.getSize(new File(clickListener.currentPath));
        AppUtil.toLogName(fileName);

        if (clickListener.currentPath != null) {
            String newDirPath;
            List<String> dirList = new ArrayList();

            // A move onto the current location is redirected to the first external document
            // directory instead; if none is reported, the list stays empty.
            if (clickListener.currentPath.equals(clickListener.targetPath)) {
                List<String> externalDocumentDirs = StorageUtils.getExternalDocumentDirs(clickListener.activity);
                if (externalDocumentDirs != null && !externalDocumentDirs.isEmpty()) {
                    newDirPath = externalDocumentDirs.get(0);
                    dirList.add(newDirPath);
                }
            } else {
                newDirPath = clickListener.targetPath;
                dirList.add(newDirPath);
            }

            if (dirList.isEmpty()) {
                clickListener.activity.hideSavingDialog();
                StorageUtils.setPrefString(clickListener.activity, "StartMessage", null);
                return;
            }
            String targetDir = dirList.get(0);
            // A folder that does not exist yet has no free space to read.
            new File(targetDir).mkdirs();
            File targetRoot = new File(targetDir);
            long freeSpace = targetRoot.getFreeSpace();        //空き容量を取得
            // ストレージに十分な空き容量が無いと動画は削除できない
            if (freeSpace < size) {
                clickListener.activity.hideSavingDialog();

                StorageUtils.setPrefString(clickListener.activity, "StartMessage", null);
                clickListener.activity.messageDialog = new SingleDialog(clickListener.activity);
                clickListener.activity.messageDialog.setMessage(R.string.string_error_free_size);
                clickListener.activity.messageDialog.setPositiveButton(null);
                clickListener.activity.messageDialog.show();
                return;
            }

            // A failed move is reported on the UI thread but does not stop the task, which still
            // goes on to check whether the file exists.
            try {
                DataDirectoryMover.addDataDirectory(fileName, clickListener.currentPath, targetDir);
            } catch (Exception e) {
                e.printStackTrace();
                clickListener.activity.runOnUiThread(new FailureToastRunnable(this));
            }
        }

        File file = new File(clickListener.activity.filePath);        //録画データを取得
        boolean stillExists = file.exists();
        if (stillExists) {
            AppLog.error(ViewerActivity.TAG, "Failed delete: " + file.getAbsolutePath());
            clickListener.activity.hideSavingDialog();
        } else {
            AppLog.error(ViewerActivity.TAG, "delete: " + file.getAbsolutePath());
        }
        if (!stillExists) {

            Intent intent = new Intent();
            intent.putExtra("RESULT_VIEWER_DATA_DELETED", clickListener.activity.currentItem);
            clickListener.activity.setResult(Activity.RESULT_OK, intent);

            clickListener.activity.hideSavingDialog();
            StorageUtils.setPrefString(clickListener.activity, "StartMessage", null);
            // The success notice is only shown to a resumed, undestroyed activity, while the
            // result is set and finish is called regardless.
            if (clickListener.activity.resumed && !clickListener.activity.isDestroyed()) {
                clickListener.activity.runOnUiThread(new SuccessToastRunnable(this));
            }

            clickListener.activity.finish();
        }

    }


}
