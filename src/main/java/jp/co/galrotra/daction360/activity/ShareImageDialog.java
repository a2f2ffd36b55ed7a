/*
 * Previews a bitmap warped by FisheyeRenderer in one of four face orientations and hands the
 * rendered image to a listener. Callers set the bitmap and listener before the dialog is created,
 * because onCreateDialog passes the bitmap to a new renderer. All GPU work runs on one
 * single-thread executor, so tasks run in the order they are submitted: buffer creation first,
 * then previews and the share render, then release. Mode buttons change the orientation and queue
 * a new preview. The positive button queues a share render, and the negative button or any
 * dismissal queues release and shuts the executor down.
 */
package jp.co.galrotra.daction360.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.render.FisheyeRenderer;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

public class ShareImageDialog extends DialogFragment {

    /**
     * Single worker thread, so the PixelBuffer is created, drawn and destroyed on the same thread,
     * in submission order.
     */
    private ExecutorService executor;

    private Bitmap bitmap;

    private FisheyeRenderer warpProcessor;
    /**
     * Passed to the listener with the shared image; it keeps its previous value when an unknown
     * button id arrives.
     */
    private FisheyeRenderer.FaceOrientation warpMode;

    /**
     * Filled in onCreateDialog; element 0 (the upper button) is the default selection.
     */
    private ArrayList<ImageView> modeButtons = new ArrayList<>();

    private ImageView imageView;

    /**
     * Offscreen buffer created by GpuInitRunnable and set back to null by releaseGpuImage.
     */
    private PixelBuffer gpuImage;

    private Dialog dialog;

    private OnShareListener listener;

    /**
     * Called on the UI thread after the dialog is dismissed, with the rendered image and the
     * orientation it was rendered with.
     */
    public interface OnShareListener {
        void onShare(Bitmap bitmap, FisheyeRenderer.FaceOrientation type);
    }

    /**
     * Compares ids so only the clicked button shows as selected, maps the id to an orientation,
     * pushes it to the renderer, then queues a preview; an unknown id shows a message and reuses
     * the last orientation.
     */
    private void selectWarpMode(View button) {
        for (ImageView btn : modeButtons) {
            btn.setSelected(button.getId() == btn.getId());
        }

        switch (button.getId()) {
            case R.id.warp_mode_front_upper_btn:
                warpMode = FisheyeRenderer.FaceOrientation.FRONT_UPPER;
                break;
            case R.id.warp_mode_upper_btn:
                warpMode = FisheyeRenderer.FaceOrientation.UPPER;
                break;
            case R.id.warp_mode_front_under_btn:
                warpMode = FisheyeRenderer.FaceOrientation.FRONT_UNDER;
                break;
            case R.id.warp_mode_under_btn:
                warpMode = FisheyeRenderer.FaceOrientation.UNDER;
                break;
            default:
                MessageDialog.show("正しい向きを選択してください", false);
                break;
        }

        warpProcessor.setOrientation(warpMode);
        try {
            executor.submit(new PreviewRunnable());
        } catch (Exception e) {
            executor.shutdown();
        }

    }

    public void setOnShareListener(OnShareListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the dialog is created; the bitmap is handed to the renderer only in
     * onCreateDialog.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        warpProcessor = new FisheyeRenderer(getActivity());
        warpProcessor.setBitmap(bitmap);
        executor = Executors.newSingleThreadExecutor();
        try {
            // Queued before any preview so the buffer exists when the first render runs.
            executor.submit(new GpuInitRunnable());
        } catch (Exception e) {
            executor.shutdown();
        }
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_360image_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        imageView = (ImageView) dialog.findViewById(R.id.imageView);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // keep the preview at a 2:1 aspect ratio
                final ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // For example, a width of 1080 px gives a height of 540 px. Set only on a change:
                // setLayoutParams asks for another layout, which calls this again.
                if (params.height != imageView.getWidth() / 2) {
                    params.height = imageView.getWidth() / 2;
                    imageView.setLayoutParams(params);
                }
            }
        });

        // Matches the default button selected below.
        warpProcessor.setOrientation(FisheyeRenderer.FaceOrientation.UPPER);

        try {
            // With the performClick below, this queues two previews at startup; both render the
            // same orientation.
            executor.submit(new PreviewRunnable());
        } catch (Exception e) {
            executor.shutdown();
        }

        modeButtons.add((ImageView) dialog.findViewById(R.id.warp_mode_upper_btn));
        modeButtons.add((ImageView) dialog.findViewById(R.id.warp_mode_front_upper_btn));
        modeButtons.add((ImageView) dialog.findViewById(R.id.warp_mode_front_under_btn));
        modeButtons.add((ImageView) dialog.findViewById(R.id.warp_mode_under_btn));

        for (ImageView btn : modeButtons) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectWarpMode(v);
                }
            });
        }
        modeButtons.get(0).setSelected(true);
        // performClick runs the click listener, so selectWarpMode sets warpMode and queues its
        // preview.
        modeButtons.get(0).performClick();

        dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Runs after any pending previews, so the shared image uses the latest
                    // orientation.
                    executor.submit(new ShareRunnable());
                } catch (Exception e) {
                    executor.shutdown();
                }
            }
        });

        dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (executor != null) {
                    releaseGpuImage();
                    executor.shutdown();
                }

                dismiss();
            }
        });

        // Scales the text of every view in the dialog.
        List<View> views = AppUtil.getAllViews(dialog.getWindow().getDecorView());
        for (View view : views)
            AppUtil.resizeFont(App.getAppContext(), view);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also reached through dismiss() from the buttons and the share task, so release may be
        // queued twice.
        if (executor != null) {
            releaseGpuImage();
            executor.shutdown();
        }
        super.onDismiss(dialog);
    }

    // Queued after pending renders so the buffer is destroyed on the thread that owns it
    private void releaseGpuImage() {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (gpuImage != null) {
                        gpuImage.destroy();
                        gpuImage = null;
                    }
                }
            });
        } catch (Exception e) {
            // executor already shut down, release task already queued
        }
    }

    // Runs on the executor thread that later renders with this buffer
    private class GpuInitRunnable implements Runnable {

        @Override
        public void run() {
            // 3840 by 1920 keeps the same 2:1 ratio as the preview view.
            gpuImage = new PixelBuffer(3840, 1920);
            gpuImage.setRenderer(warpProcessor);
        }
    }

    /**
     * Greys out and disables the share button and hides the image while rendering, then shows the
     * result and re-enables the button; it does nothing once the fragment is detached.
     */
    private class PreviewRunnable implements Runnable {

        @Override
        public void run() {
            final Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.INVISIBLE);
                    dialog.findViewById(R.id.positive_button).setAlpha(0.5f);
                    dialog.findViewById(R.id.positive_button).setEnabled(false);
                }
            });

            // Renders the bitmap through the renderer into the buffer on this thread and reads the
            // pixels back, blocking until done.
            final Bitmap result = gpuImage.getBitmap();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.positive_button).setAlpha(1.0f);
                    dialog.findViewById(R.id.positive_button).setEnabled(true);
                }
            });
        }
    }

    /**
     * Renders the current orientation, then on the UI thread dismisses the dialog and passes the
     * result to the listener.
     */
    private class ShareRunnable implements Runnable {

        @Override
        public void run() {
            final Activity activity = getActivity();
            if (activity == null)
                return;
            final Bitmap result = gpuImage.getBitmap();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismissing first queues the buffer release behind this task, after the image
                    // has already been read.
                    dismiss();
                    if (listener != null)
                        listener.onShare(result, warpMode);
                }
            });
        }
    }
}
