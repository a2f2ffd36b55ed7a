package jp.co.galrotra.daction360.activity.help.detail;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.LoadingAnimationPopup;

/**
 * Copies the app data (all but the Realm files) to another directory on a worker thread. After a
 * successful copy that directory becomes the AppDataDirectory, every video row is flagged for it
 * and the old copy is removed; after a failed one the setting stays and a notice is shown.
 */
public abstract class AppDataCopyFragment extends Fragment {

    static final String TAG = AppDataCopyFragment.class.getSimpleName();

    Context context;

    private LoadingAnimationPopup loadingPopup;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    void copyAppData(String sourcePath, String targetPath) {
        loadingPopup = new LoadingAnimationPopup(context, R.layout.popup_loading_change_app_data_directory);
        loadingPopup.showAnimated();

        new Thread(new CopyTask(this, sourcePath, targetPath)).start();
    }

    /**
     * Runs on the UI thread once the copy has ended.
     */
    abstract void onCopyFinished(boolean copied);

    static class CopyTask implements Runnable {
        final AppDataCopyFragment owner;
        final String sourcePath;
        final String targetPath;

        CopyTask(AppDataCopyFragment owner, String sourcePath, String targetPath) {
            this.owner = owner;
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
        }

        @Override
        public void run() {
            AppLog.info(TAG, "copy: " + sourcePath + " >>> " + targetPath);
            // The source is emptied after the copy, so a copy onto itself counts as failed.
            final boolean copied = !sourcePath.equals(targetPath)
                    && StorageUtils.copyDirectoryExcludingRealm(sourcePath, targetPath);
            if (copied) {
                StorageUtils.setPrefString(owner.context, "AppDataDirectory", targetPath);
                VideoManagementDatabase.updateInternalFlags();
                StorageUtils.deleteNonRealmFiles(sourcePath);
            }

            Activity activity = owner.getActivity();
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            if (!copied) {
                activity.runOnUiThread(new CopyFailureToast(this));
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (owner.loadingPopup != null) {
                        owner.loadingPopup.dismiss();
                        owner.loadingPopup = null;
                    }
                    owner.onCopyFinished(copied);
                }
            });
        }
    }
}
