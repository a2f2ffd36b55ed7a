/*
 * Holds the views of one thumbnail cell in a media grid and fills them from item data. It crops
 * thumbnails to a centered square and shows the clock time and record length as text. It maps
 * record-mode strings to badge images and toggles the 4K, movie, check and checkbox indicators. A
 * click on the cell's button is forwarded to a ButtonClickListener with the position given at bind
 * time.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.util.device.AppUtil;

/**
 * サムネイル一覧アダプター用ViewHolder
 */

public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
    private ImageView thumbnailImage;
    private ImageView checkboxImage;
    private ImageView movieImage;
    private ImageView badge4k;
    public ImageView downloadBadge;
    private ImageView recordModeBadge;
    private ImageView checkBadge;
    public Button thumbnailButton;
    private FrameLayout thumbnailTimeBase;
    private TextView thumbnailTime;
    private FrameLayout recordTimeBase;
    private TextView recordTime;

    /**
     * All child views are looked up once here, so the setters below never search the layout again.
     * The button's tag starts at 0.
     */
    public ThumbnailViewHolder(View itemView) {
        super(itemView);
        thumbnailImage = (ImageView)itemView.findViewById(R.id.thumbnail_image);
        checkboxImage = (ImageView)itemView.findViewById(R.id.thumbnail_checkbox);
        movieImage = (ImageView)itemView.findViewById(R.id.thumbnail_movie);
        downloadBadge = (ImageView)itemView.findViewById(R.id.thumbnail_download_badge);
        badge4k = (ImageView)itemView.findViewById(R.id.thumbnail_4k_badge);
        thumbnailTimeBase = (FrameLayout)itemView.findViewById(R.id.thumbnail_time_base);
        thumbnailTime = (TextView)itemView.findViewById(R.id.thumbnail_time);
        recordTimeBase = (FrameLayout)itemView.findViewById(R.id.record_time_base);
        recordTime = (TextView)itemView.findViewById(R.id.record_time);
        recordModeBadge = (ImageView)itemView.findViewById(R.id.record_mode_badge);
        checkBadge = (ImageView)itemView.findViewById(R.id.check_badge);
        thumbnailButton = (Button)itemView.findViewById(R.id.thumbnail_button);
        thumbnailButton.setTag(0);
    }

    /**
     * The value goes straight into new Date(long), which counts milliseconds, and is shown as
     * local "HH:mm". Zero or a negative value hides the time area.
     */
    public void setThumbnailTime(long second) {
        if (second > 0) {
            thumbnailTimeBase.setVisibility(View.VISIBLE);
            String time = AppUtil.formatLocal(new Date(second), "HH:mm");
            thumbnailTime.setText(time);
        } else {
            thumbnailTimeBase.setVisibility(View.INVISIBLE);
        }
    }

    public void setThumbnailImage(Bitmap bitmap) {
        // A null bitmap leaves whatever image the recycled view already shows.
        if (bitmap == null) {
            return;
        }
        // The shorter side becomes the square's edge. For 1920x1080, width is 1080, x is
        // (1920-1080)/2 = 420 and y is 0, keeping the middle 1080x1080.
        if (bitmap.getWidth() != bitmap.getHeight()) {
            // 中央を正方形に切り出す
            int width = (bitmap.getWidth() > bitmap.getHeight()) ? bitmap.getHeight() : bitmap.getWidth();
            int x = (bitmap.getWidth() - width) / 2;
            int y = (bitmap.getHeight() - width) / 2;
            bitmap = Bitmap.createBitmap(bitmap, x, y, width, width, null, true);
        }
        thumbnailImage.setImageBitmap(bitmap);
    }

    /**
     * Only replaces the text. The time area's visibility set by setThumbnailTime is left as it is.
     */
    public void setThumbnailTimeText(String text) {
        thumbnailTime.setText(text);
    }

    /**
     * The position is captured when the cell is bound. Calling this again replaces the previous
     * listener, so each bind must pass the current position.
     */
    public void setOnButtonClickListener(final ButtonClickListener buttonClickListener, final int position) {
        thumbnailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClickListener.onButtonClick(position);
            }
        });
    }

    /**
     * Formats seconds as mm:ss, with minutes taken modulo 60 so hours are dropped. For example,
     * 3725 gives sec 5 and min 62 % 60 = 2, shown as "02:05". Zero or less hides the area.
     */
    public void setRecordTime(long second) {
        if (second > 0) {
            recordTimeBase.setVisibility(View.VISIBLE);
            long sec = second % 60;
            long min = (second / 60) % 60;
            String timeString = String.format(Locale.getDefault(), "%02d:%02d", min, sec);
            recordTime.setText(timeString);
        }
        else {
            recordTimeBase.setVisibility(View.INVISIBLE);
        }
    }

    public void setRecordModeBadge(String recordMode) {
        int modeType = -1;
        // The badge is made visible before the null check, so a null mode leaves it visible with
        // its previous image.
        recordModeBadge.setVisibility(View.VISIBLE);
        if (recordMode == null) {
            return;
        }
        // Matching is exact and case-sensitive. Any other string keeps modeType at -1, and the
        // second switch then leaves the image unchanged.
        switch(recordMode) {
            case "VIDEO":
                modeType = 0;
                break;
            case "EVENT":
                modeType = 1;
                break;
            case "PARKING":
                modeType = 2;
                break;
            case "MANUAL":
                modeType = 3;
                break;
            case "PHOTO":
                modeType = 4;
                break;
            case "PHOTOLOG":
                modeType = 5;
                break;
        }

        switch (modeType) {
            case 0:
                recordModeBadge.setImageResource(R.drawable.rec_mode01);
                break;
            case 1:
                recordModeBadge.setImageResource(R.drawable.rec_mode02);
                break;
            case 2:
                recordModeBadge.setImageResource(R.drawable.rec_mode03);
                break;
            case 3:
                recordModeBadge.setImageResource(R.drawable.rec_mode04);
                break;
            case 4:
            // PHOTO and PHOTOLOG share the same badge image.
            case 5:
                recordModeBadge.setImageResource(R.drawable.rec_mode06);
                break;
        }
    }

    /**
     * Takes a flag, not a View constant: 0 hides the check badge and any other value shows it.
     */
    public void setCheckBadgeVisible(int visibility) {
        if (visibility == 0) {
            checkBadge.setVisibility(View.INVISIBLE);
        } else {
            checkBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only replaces the text. Visibility set by setRecordTime is left as it is.
     */
    public void setRecordTimeText(String text) {
        recordTime.setText(text);
    }

    /**
     * The reverse of setCheckBadgeVisible: 0 shows the movie icon and any other value hides it.
     */
    public void setMovieVisible(int visibility) {
        if (visibility == 0) {
            movieImage.setVisibility(View.VISIBLE);
        } else {
            movieImage.setVisibility(View.INVISIBLE);
        }
    }

    public void setBadge4kVisible(int type) {
        // Only RESOLUTION_4K shows the badge. Every other type hides it.
        if (type == MediaItem.RESOLUTION_4K) {
            badge4k.setVisibility(View.VISIBLE);
        } else {
            badge4k.setVisibility(View.INVISIBLE);
        }
    }

    public void setCheckboxSelected(int selectionState) {
        // Any state other than UNSELECTED shows the checkbox as selected.
        if (selectionState == MediaItem.UNSELECTED) {
            checkboxImage.setVisibility(View.INVISIBLE);
            checkboxImage.setSelected(false);
        } else {
            checkboxImage.setVisibility(View.VISIBLE);
            checkboxImage.setSelected(true);
        }
    }


    /**
     * Receives the adapter position captured in setOnButtonClickListener.
     */
    public interface ButtonClickListener {
        void onButtonClick(int position);
    }
}
