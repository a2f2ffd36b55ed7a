/*
 * Pager adapter that builds one guide page per layout resource id in the given list. Each page is
 * inflated, wired or animated according to which layout it is, added to the container, and has its
 * fonts resized; destroyItem removes it again. Pages built from tutorial_2_1 forward taps on two
 * jump views to the OnJumpClickListener, and six guide layouts get a looping five-frame animation
 * in their image view.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class GuidePagerAdapter extends PagerAdapter {

    LayoutInflater inflater = null;
    /**
     * The order of this list is the page order and getCount is its size; an id that matches no
     * case in instantiateItem still gets a page, just without wiring or animation.
     */
    List<Integer> layoutIds;
    /**
     * Called directly from the click handlers, so it must be non-null whenever a tutorial_2_1 page
     * is shown.
     */
    OnJumpClickListener listener;

    /**
     * Callbacks for the two jump views on the tutorial page.
     */
    public interface OnJumpClickListener {
        void onStreamingClick();
        void onDownloadClick();
    }

    public GuidePagerAdapter(Context context, List<Integer> layoutIds, OnJumpClickListener listener) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutIds = layoutIds;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return layoutIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object returned by instantiateItem, so a view matches
        // only its own page.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated with no parent; the root of every listed layout must be a LinearLayout or the
        // cast fails, and it is attached by addView below.
        final LinearLayout layout = (LinearLayout) inflater.inflate(layoutIds.get(position), null);

        // Built for every page but only used when a case below added frames; setOneShot(false)
        // makes it loop.
        AnimationDrawable animationDrawable = new AnimationDrawable();
        animationDrawable.setOneShot(false);

        // Each animated case adds five frames of 1000 ms, so one loop lasts 5 seconds.
        switch (layoutIds.get(position)) {
            case R.layout.tutorial_2_1:
                // Both jump views must exist in this layout, since findViewById returning null
                // would throw on setOnClickListener.
                View streaming = layout.findViewById(R.id.jump_streaming);
                streaming.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onStreamingClick();
                    }
                });

                View download = layout.findViewById(R.id.jump_download);
                download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDownloadClick();
                    }
                });

                break;
            case R.layout.guide_page_view:
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_view_1, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_view_2, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_view_3, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_view_4, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_view_5, null), 1000);
                break;
            case R.layout.guide_page_dl:
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_dl_1, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_dl_2, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_dl_3, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_dl_4, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_dl_5, null), 1000);
                break;
            case R.layout.guide_page_memory:
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_memory_1, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_memory_2, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_memory_3, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_memory_4, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_memory_5, null), 1000);
                break;
            case R.layout.guide_page_streaming:
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_stream_1, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_stream_2, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_stream_3, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_stream_4, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_stream_5, null), 1000);
                break;
            case R.layout.guide_page_rec:
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_1, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_2, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_3, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_4, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_5, null), 1000);
                break;
            // This case reuses startup_rec_2 as its first frame, followed by rec_6 to rec_9.
            case R.layout.guide_page_rec_2:
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_2, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_6, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_7, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_8, null), 1000);
                animationDrawable.addFrame(layout.getResources().getDrawable(R.drawable.startup_rec_9, null), 1000);
                break;
        }

        // Zero frames means the layout had no animation case, so its image view is left as
        // inflated and need not exist.
        if (animationDrawable.getNumberOfFrames() > 0) {
            ImageView view = layout.findViewById(R.id.image);
            view.setImageDrawable(animationDrawable);
            view.setAdjustViewBounds(false);
            animationDrawable.start();
        }


        // The page must be added to the container before it is returned, as the pager expects.
        container.addView(layout);

        // Font resizing walks every view in the page, using the application context rather than
        // the constructor's context.
        for (View view : AppUtil.getAllViews(layout)) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }

        return layout;
    }

    /**
     * Casts the container to ViewPager, so this adapter must be used by a ViewPager; removes the
     * page added in instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
