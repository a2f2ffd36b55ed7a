/*
 * Processes each selected media item on the UI thread. It checks that the target folder has room,
 * then calls DataDirectoryMover to move the item's data from the old directory to the target. It
 * counts an item as done when its original path no longer exists, and shows a success or failure
 * notice. Several paths return early and clear the "StartMessage" preference. When the loop
 * finishes normally, the list is reloaded and the selection toolbar is reset to its idle state.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.help.detail.DataDirectoryMover;
import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.dialog.SingleDialog;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

class DeleteTask implements Runnable {
    final DeleteConfirmClickListener clickListener;

    DeleteTask(DeleteConfirmClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        Iterator it = this.clickListener.fragment.selectedItems.iterator();
        while (it.hasNext()) {
            MediaItem item = (MediaItem) it.next();
            // Splits the path on "/", so "a/b/c.mp4" gives ["a","b","c.mp4"]. Fewer than two parts
            // makes the method return from run, which also skips the list reload and button reset
            // below.
            String[] pathNames = item.path.split("\\/");
            if (pathNames.length < 2) {
                return;
            }
            String uuid = pathNames[pathNames.length - 2];
            String videoName = pathNames[pathNames.length - 1];
            File oldFile = new File(this.clickListener.oldDir);
            // The size of the whole old directory is measured for each item, so the free-space
            // check compares against all of it. For example, 2 GB there against 1 GB free stops
            // the move.
            long requireSize = StorageUtils.getSize(oldFile);
            AppUtil.toLogName(videoName);
            if (this.clickListener.oldDir != null) {
                String targetDir;
                List<String> outPaths = new ArrayList<>();
                // When the old and new directories are the same, the first external document
                // directory becomes the target instead. If there is none, the method reports the
                // move as finished, clears the message and stops.
                if (this.clickListener.oldDir.equals(this.clickListener.newDir)) {
                    List<String> externalDirs = StorageUtils.getExternalDocumentDirs(this.clickListener.fragment.mainActivity);
                    if (externalDirs.size() == 0) {
                        this.clickListener.fragment.onDataMoveFinished();
                        StorageUtils.setPrefString(this.clickListener.fragment.mainActivity, "StartMessage", null);
                        return;
                    }
                    targetDir = externalDirs.get(0);
                } else {
                    targetDir = this.clickListener.newDir;
                }
                outPaths.add(targetDir);
                targetDir = outPaths.get(0);
                // A folder that does not exist yet has no free space to read.
                new File(targetDir).mkdirs();
                // Not enough space dismisses the popup, clears the stored message and shows an
                // error dialog. Returning here abandons the remaining items and the UI reset.
                if (new File(targetDir).getFreeSpace() < requireSize) {
                    this.clickListener.fragment.dismissLoadingPopup();
                    StorageUtils.setPrefString(this.clickListener.fragment.mainActivity, "StartMessage", null);
                    this.clickListener.fragment.messageDialog = new SingleDialog(this.clickListener.fragment.mainActivity);
                    this.clickListener.fragment.messageDialog.setMessage((int) R.string.string_error_free_size);
                    this.clickListener.fragment.messageDialog.setPositiveButton(null);
                    this.clickListener.fragment.messageDialog.show();
                    return;
                }
                try {
                    // Failures are caught per item, so the loop goes on to the existence check and
                    // the next item after the failure notice is queued.
                    DataDirectoryMover.addDataDirectory(videoName, this.clickListener.oldDir, targetDir);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.clickListener.fragment.mainActivity != null) {
                        this.clickListener.fragment.mainActivity.runOnUiThread(new MoveFailedToastRunnable(this));
                    }
                }
            }
            // Success is judged only by whether the original file is gone after the move. Both
            // outcomes are written with the error log level.
            File file = new File(item.path);
            boolean isSuccess = false;
            if (file.exists()) {
                AppLog.error(StorageFragment.TAG, "Failed delete: " + file.getAbsolutePath());
            } else {
                AppLog.error(StorageFragment.TAG, "delete: " + file.getAbsolutePath());
                isSuccess = true;
            }
            if (isSuccess) {
                this.clickListener.fragment.dismissLoadingPopup();
                StorageUtils.setPrefString(this.clickListener.fragment.mainActivity, "StartMessage", null);
                // The success notice is shown only while the fragment is resumed and its activity
                // is not destroyed. Dismissing the popup and clearing the message happen even
                // without it.
                if (this.clickListener.fragment.resumed && !this.clickListener.fragment.mainActivity.isDestroyed()) {
                    this.clickListener.fragment.mainActivity.runOnUiThread(new MoveSuccessToastRunnable(this));
                }
            }
        }
        // Runs after every item has been processed. It reloads the list, clears the selection and
        // returns both toolbar buttons to tag 0 with their default icons.
        this.clickListener.fragment.loadMediaList();
        this.clickListener.fragment.mediaTitle.setImageResource(R.drawable.top_title19);
        this.clickListener.fragment.selectedItems.clear();
        this.clickListener.fragment.loadMediaList();
        this.clickListener.fragment.deleteButton.setTag(Integer.valueOf(0));
        this.clickListener.fragment.deleteButton.setImageResource(R.drawable.menu_item_check);
        this.clickListener.fragment.cancelButton.setTag(Integer.valueOf(0));
        this.clickListener.fragment.cancelButton.setImageResource(R.drawable.menu_item_selectall);
        this.clickListener.fragment.cancelButton.setVisibility(View.INVISIBLE);
        this.clickListener.fragment.resetSelectionState();
    }
}
