/*
 * Shows two storage rows and a cancel button, and moves the app data between them through the copy
 * in AppDataCopyFragment. refreshViews sets which row is checked and enabled from StorageUtils
 * each time it runs. onClick reads the current directory from the preferences and starts the copy.
 * The base class calls onCopyFinished on the UI thread, which redraws the rows.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.NotificationDialog;

/**
 * Lets the user keep the app data in internal storage or on the first removable volume (SD card).
 * Choosing the other place copies the data there; the SD card row is shown only while a
 * removable volume exists.
 */
public class ChangeDirectoryFragment extends AppDataCopyFragment implements View.OnClickListener {

    /**
     * Kept because refreshViews and onCopyFinished look up rows after onCreateView has returned.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_directory, container, false);

        view.findViewById(R.id.layout_internal_storage).setOnClickListener(this);
        view.findViewById(R.id.layout_external_storage).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        for (View v : AppUtil.getAllViews(view)) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up a card inserted or removed while the screen was
        // away.
        refreshViews();
    }

    private void refreshViews() {
        // True here is shown as internal storage: the internal row is checked and disabled, and
        // the SD card row is enabled.
        boolean internal = StorageUtils.isAppDataDirectory();
        List<String> dirsExternal = StorageUtils.getExternalDocumentDirs(context);

        view.findViewById(R.id.layout_internal_storage).setEnabled(!internal);
        view.findViewById(R.id.check_internal_storage).setVisibility(internal ? View.VISIBLE : View.INVISIBLE);
        // GONE rather than INVISIBLE, so the missing row takes no space.
        view.findViewById(R.id.layout_external_storage).setVisibility(dirsExternal.isEmpty() ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.layout_external_storage).setEnabled(internal);
        view.findViewById(R.id.check_external_storage).setVisibility(internal ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        String dirInternal = StorageUtils.getDocumentsPath(context);
        // The preference falls back to the internal documents path when unset; this is the copy
        // source.
        String dirApp = StorageUtils.getPrefString(context, "AppDataDirectory", dirInternal);
        List<String> dirsExternal = StorageUtils.getExternalDocumentDirs(context);

        switch (v.getId()) {
            case R.id.cancel_button:
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
                break;
            case R.id.layout_internal_storage:
                // Repeats the check behind the disabled row, so tapping the current place starts
                // no copy.
                if (!StorageUtils.isAppDataDirectory()) {
                    copyAppData(dirApp, dirInternal);
                }
                break;
            case R.id.layout_external_storage:
                // The isEmpty check keeps get(0) from throwing when the card went away after the
                // last refresh.
                if (StorageUtils.isAppDataDirectory() && !dirsExternal.isEmpty()) {
                    copyAppData(dirApp, dirsExternal.get(0));
                }
                break;
        }
    }

    @Override
    void onCopyFinished(boolean copied) {
        // The copy ends on a worker thread, possibly after the user left; the views are not
        // touched then, and the next onResume refreshes them.
        if (!isResumed()) {
            return;
        }
        refreshViews();
        // Only success shows a dialog here, since the base class shows the failure notice itself.
        if (copied) {
            new NotificationDialog(context, getString(R.string.string_finish_set), 3000).show();
        }
    }
}
