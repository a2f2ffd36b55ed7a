/*
 * Screen that trims one video, passed in the intent as a MediaItem, through a K4LVideoTrimmer
 * view. onCreate sets up the trimmer: its maximum duration, its source file and a destination path
 * in the "Trim" folder. The OK button opens a dialog whose two buttons start the trim with true or
 * false. The trimmer reports back through TrimVideoListener and VideoEventListener. Those
 * callbacks show a full-screen progress popup and hide it a second later, and they show toasts. A
 * successful save rewrites item.path to the new file, opens ViewerActivity with it and finishes
 * this screen.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.activity.videotrimmer.K4LVideoTrimmer;
import jp.co.galrotra.daction360.activity.videotrimmer.TrimVideoListener;
import jp.co.galrotra.daction360.activity.videotrimmer.VideoEventListener;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class MediaEditorActivity extends AppCompatActivity implements TrimVideoListener, VideoEventListener {

    /**
     * Looked up in onCreate and null if the layout has no such view, which is why every use checks
     * it first.
     */
    private K4LVideoTrimmer trimmer;
    /**
     * Read from the "item" intent extra; its path is expected as "/type/file" and is replaced with
     * the trimmed file's path once a save succeeds.
     */
    private MediaItem item;

    /**
     * Null means no popup is up; showProgressPopup relies on this to show only one at a time, and
     * both the delayed hide and onDestroy reset it.
     */
    private PopupWindow progressPopup;

    /**
     * The Handler binds to the calling thread's looper, so this must run on a looper thread; the
     * popup is dismissed 1000 ms later, and only if it is still showing then.
     */
    private void hideProgressPopupDelayed() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(progressPopup!=null && progressPopup.isShowing()) {
                    progressPopup.dismiss();
                    progressPopup = null;
                }
            }
        }, 1000);
    }

    private void showProgressPopup() {
        if(progressPopup!=null)return;

        progressPopup = new PopupWindow(this);
        View v = getLayoutInflater().inflate(R.layout.popup_progress_animation,null);
        progressPopup.setContentView(v);
        progressPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        progressPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        progressPopup.setBackgroundDrawable(null);
        // Anchored to the decor view at the centre with MATCH_PARENT size, so the popup covers the
        // whole window.
        progressPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Maps an item path to a file on the device: "/VIDEO/a.mp4" splits into ["", "VIDEO", "a.mp4"]
     * and becomes the VIDEO folder from AppUtil.getOrCreateFolder plus "/a.mp4". An empty type or
     * file part gives "". A name with fewer than two slashes throws
     * ArrayIndexOutOfBoundsException.
     */
    private String buildFilePath(String name) {
        String[] arr = name.split("\\/");
        String type = arr[1];
        String file = arr[2];
        if(type.length() > 0 && file.length() > 0) {
            String folder = AppUtil.getOrCreateFolder(this, type).getPath();
            String filePath = folder + "/" + file;
            return filePath;
        }
        return "";
    }

    /**
     * Only the toast and the delayed hide are moved to the UI thread; the path rewrite and the
     * start of ViewerActivity run on whichever thread reports the save.
     */
    @Override
    public void onTrimSaved(final Uri uri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressPopupDelayed();
                Toast.makeText(MediaEditorActivity.this, "Video saved at " + uri.getPath(), Toast.LENGTH_SHORT).show();
            }
        });

        // Keeps only the last two path segments, so ".../Trim/a.mp4" becomes "/Trim/a.mp4", the
        // same "/type/file" shape that buildFilePath reads.
        String [] arr = uri.getPath().split("\\/");
        String folder = arr[arr.length - 2];
        String file = arr[arr.length - 1];
        item.path = "/" + folder + "/" + file;

        Intent intent = new Intent(this, ViewerActivity.class);
        intent.putExtra("item", item);

        startActivity(intent);
        finish();
    }

    @Override
    public void onTrimError(final String message) {
        // The trimmer reports from its own thread; the delayed hide needs this thread's looper.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressPopupDelayed();
                Toast.makeText(MediaEditorActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a fixed "onVideoPrepared" toast, posted to the UI thread.
     */
    @Override
    public void onVideoPrepared() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MediaEditorActivity.this, "onVideoPrepared", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The popup is a window and must be created on the UI thread, so the call is posted there.
     */
    @Override
    public void showTrimProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressPopup();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_editor);

        Intent intent = getIntent();
        // The intent must carry a MediaItem under "item"; onCreate reads item.path further down
        // and would fail on null.
        item = intent.getParcelableExtra("item");

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels any trim in progress before the screen closes.
                if (trimmer != null) {
                    trimmer.cancelTrim();
                }
                finish();
            }
        });

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Dialog dialog = new Dialog(v.getContext());
                // requestFeature must come before setContentView, or the window rejects it.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_alert_trimming_video_sound_dialog);

                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setDimAmount(0.75f);

                final int displayWidth = getResources().getDisplayMetrics().widthPixels;
                // The dialog is 20 pixels narrower than the display, for example 1080 → 1060.
                final int dialogWindowWidth = displayWidth - 20;
                WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
                layout.width = dialogWindowWidth;

                dialog.getWindow().setAttributes(layout);
                // Both buttons dismiss the dialog first and then start the trim; they differ only
                // in the boolean passed to startTrim.
                dialog.findViewById(R.id.first_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (trimmer != null) {
                            trimmer.startTrim(true);
                        }
                    }
                });
                dialog.findViewById(R.id.second_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (trimmer != null) {
                            trimmer.startTrim(false);
                        }
                    }
                });

                // Font resizing runs over every view in the dialog before it is shown, just as it
                // does for the activity at the end of onCreate.
                List<View> list = AppUtil.getAllViews(dialog.getWindow().getDecorView());
                for(View v2 : list){
                    AppUtil.resizeFont(App.getAppContext(), v2);
                }

                dialog.show();
            }
        });

        // String.replace changes every occurrence, including ones in the file name, so
        // "/EVENT/EVENT_01.mp4" becomes "/Trim/Trim_01.mp4" and the output lands in the Trim
        // folder.
        String fileName = item.path.replace("VIDEO","Trim").replace("EVENT","Trim").replace("PARKING","Trim").replace("MANUAL","Trim");
        String destinationPath = buildFilePath(fileName);

        trimmer = (K4LVideoTrimmer) findViewById(R.id.timeline);

        if (trimmer != null) {
            // Multiplies item.duration by 1000 as a long and then narrows it to int, for example
            // 30 → 30000.
            trimmer.setMaxDuration(Long.valueOf(item.duration * 1000L).intValue());
            trimmer.setOnTrimVideoListener(this);
            trimmer.setOnK4LVideoListener(this);

            PackageManager pm = getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {

            }
            final String title = (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
            trimmer.setDestinationPath(destinationPath);

            String originalFilePath = buildFilePath(item.path);
            // The trimmer reads the untouched source file; only the destination uses the renamed
            // path.
            trimmer.setVideoURI(Uri.parse(originalFilePath));

            trimmer.setVideoInformationVisibility(true);
        }

        List<View> list = AppUtil.getAllViews(getWindow().getDecorView());
        for(View v2 : list){
            AppUtil.resizeFont(App.getAppContext(), v2);
        }
    }

    /**
     * Dismissing here keeps the popup window from outliving the activity. Setting the field to
     * null makes any delayed hide that is still queued find nothing to do.
     */
    @Override
    protected void onDestroy() {
        if(progressPopup!=null && progressPopup.isShowing()) {
            progressPopup.dismiss();
        }
        progressPopup = null;
        super.onDestroy();
    }

    /**
     * Hides the popup, releases the trimmer and closes the screen, in that order.
     */
    @Override
    public void onTrimCancelled() {
        hideProgressPopupDelayed();
        trimmer.destroy();
        finish();
    }

}
