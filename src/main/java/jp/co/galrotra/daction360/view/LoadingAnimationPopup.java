/*
 * A full-screen popup that shows an inflated layout and plays the frame animation set as the
 * background of its first image view. The constructor inflates the layout, sizes the popup to
 * match its parent and scales the font of every view. showAnimated then centers the popup, starts
 * the animation and registers a dismiss listener that stops it.
 */
package jp.co.galrotra.daction360.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class LoadingAnimationPopup extends PopupWindow {
    private View contentView;

    private LoadingAnimationPopup(){}

    public LoadingAnimationPopup(Context context,int resource) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(resource, null);
        this.setContentView(contentView);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setBackgroundDrawable(null);
        for (View v : AppUtil.getAllViews(contentView))
            AppUtil.resizeFont(App.getAppContext(), v);
    }

    public void showAnimated() {
        // This returns without showing when nothing was inflated, as after the private no-argument
        // constructor.
        if(contentView==null || contentView.getRootView()==null) return;
        showAtLocation(contentView, Gravity.CENTER, 0, 0);

        ImageView imgAnim = null;
        for(View v:AppUtil.getAllViews(contentView)){
            if(v instanceof ImageView){
                imgAnim = (ImageView) v;
                break;
            }
        }
        if(imgAnim!=null) {
            // The cast expects the first ImageView found to have an AnimationDrawable background.
            AnimationDrawable imgAnimPattern = (AnimationDrawable) imgAnim.getBackground();
            imgAnimPattern.start();
            AnimationDrawable finalImgAnimPattern = imgAnimPattern;
            // This replaces any earlier dismiss listener, so only the latest animation is stopped
            // on dismiss.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    finalImgAnimPattern.stop();
                }
            });
        }
    }
}
