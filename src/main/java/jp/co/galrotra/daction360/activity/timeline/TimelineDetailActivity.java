/*
 * Shows the thumbnail images stored under THUMBNAILS for the day passed in the date extra, newest
 * first, and lets the user select and delete them. onCreate lists that folder into MediaRecord
 * objects, sorts them with sortByNewest and hands them to TimelineDetailAdapter, which reports
 * taps to onThumbnailClick. Taps toggle each record's count between MediaRecord.nextId and
 * MediaRecord.sortOrder and keep selectedItems in step, and the delete button is visible only
 * while that list is non-empty. Confirming deletion removes the files, rereads the folder and
 * replaces the adapter's list.
 */
package jp.co.galrotra.daction360.activity.timeline;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.dialog.SingleDialog;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class TimelineDetailActivity extends Activity implements
        View.OnClickListener,
        TimelineDetailAdapter.ThumbnailSelectListener
{
    private RecyclerView recyclerView;
    private TimelineDetailAdapter adapter;
    private File folder;
    private String date;
    private ImageView deleteButton;
    /**
     * Records currently marked with sortOrder, in tap order; the list is cleared after a delete.
     */
    private ArrayList<MediaRecord> selectedItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timeline_detail);

        date = getIntent().getExtras().getString("date");

        findViewById(R.id.cancel_button).setOnClickListener(this);

        deleteButton = (ImageView) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(View.INVISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.thumbnail_recycler_view);
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(manager);

        List<MediaRecord> list = new ArrayList<>();

        // Slashes are stripped from the date, so a year/month/day label becomes the eight-digit
        // folder name under THUMBNAILS.
        String folderName = "THUMBNAILS" + "/" + date.replace("/", "");
        folder = AppUtil.getOrCreateFolder(this, folderName);
        if(folder.exists()){
            String[] files = folder.list();

            for(String file : files) {
                // Each record's label is the file's absolute path; the adapter later reads the day
                // from the parent folder name and the time from the file name.
                String label = folder.getAbsolutePath() + "/" + file;

                MediaRecord record = new MediaRecord(null, label, 0);
                list.add(record);
            }
        }

        sortByNewest(list);

        adapter = new TimelineDetailAdapter(this, list, this);
        recyclerView.setAdapter(adapter);

        // The notice dialog is shown every time the activity is created.
        SingleDialog dialog = new SingleDialog(this);
        dialog.setMessage(R.string.string_notice_timeline_detail);
        dialog.setPositiveButton(null);
        dialog.show();

        for (View v : AppUtil.getAllViews(getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // ThumbnailSelectListener
    @Override
    public void onThumbnailClick(MediaRecord item, int position)
    {
        // A record whose count equals nextId moves to sortOrder and is added to the selection; any
        // other count, including the 0 given by the list builders unless it equals nextId, is
        // reset to nextId and the record is removed.
        if(item.count == MediaRecord.nextId ) {
            item.count = MediaRecord.sortOrder;

            selectedItems.add(item);
        } else {
            item.count = MediaRecord.nextId;

            selectedItems.remove(item);
        }

        // The delete button follows whether anything is selected, so deletion is offered only for
        // a non-empty set.
        if(selectedItems.size() > 0){
            deleteButton.setVisibility(View.VISIBLE);
        }else{
            deleteButton.setVisibility(View.INVISIBLE);
        }

        adapter.notifyItemChanged(position);
    }

    // View.OnClickListener
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cancel_button:
                finish();
                overridePendingTransition(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
                break;
            case R.id.delete_button:
                // Builds the confirmation dialog by hand from custom_alert_dialog: no title bar,
                // full-screen flags, a transparent background with 0.75 dimming behind it, and a
                // width equal to the screen width minus 20 pixels.
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_alert_dialog);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setDimAmount(0.75f);

                Resources resources = getResources();

                int screenWidth = resources.getDisplayMetrics().widthPixels;
                int screenDialogMargin = 20;
                int screenDialogWidth = screenWidth - screenDialogMargin;

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = screenDialogWidth;
                dialog.getWindow().setAttributes(lp);

                TextView titleView = (TextView) dialog.findViewById(R.id.title);
                titleView.setText(R.string.string_title_delete);

                TextView messageView = (TextView) dialog.findViewById(R.id.message);
                messageView.setText(R.string.string_message_delete);

                dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Files are removed one at a time; a failed delete is only logged, and
                        // that file shows up again in the reread list below.
                        dialog.dismiss();

                        for(MediaRecord record : selectedItems){
                            File file = new File(record.label);
                            if (file.exists()) {
                                if (file.delete() == false) {
                                    AppLog.error("", "Failed delete: " + file.getAbsolutePath());
                                }
                            }
                        }
                        selectedItems.clear();

                        // The folder is read again instead of removing records from the current
                        // list, so the grid shows exactly what is left on disk, sorted newest
                        // first again.
                        List<MediaRecord> list = new ArrayList<>();

                        if(folder.exists()){
                            String[] files = folder.list();

                            for(String file : files) {
                                String label = folder.getAbsolutePath() + "/" + file;

                                MediaRecord record = new MediaRecord(null, label, 0);
                                list.add(record);
                            }
                        }

                        adapter.items = sortByNewest(list);
                        adapter.notifyDataSetChanged();

                        deleteButton.setVisibility(View.INVISIBLE);
                    }
                });

                dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
                    AppUtil.resizeFont(App.getAppContext(), view);
                }

                dialog.show();
            default:
                break;
        }
    }

    /**
     * Sorts the list in place and returns it, newest first: each label's last path segment minus
     * .jpg is parsed as a long, and a larger number sorts earlier. For example, 143005.jpg and
     * 093000.jpg give 143005 and 93000, so 143005 comes first. A name that is not all digits once
     * .jpg is removed makes Long.parseLong throw.
     */
    private static List<MediaRecord> sortByNewest(List<MediaRecord> records) {
        Collections.sort(records, new Comparator<MediaRecord>() {
            @Override
            public int compare(MediaRecord record1, MediaRecord record2) {
                String[] split1 = record1.label.split("/");
                String timeString1 = split1[split1.length - 1].replace(".jpg", "");
                long timestamp1 = Long.parseLong(timeString1);

                String[] split2 = record2.label.split("/");
                String timeString2 = split2[split2.length - 1].replace(".jpg", "");
                long timestamp2 = Long.parseLong(timeString2);

                if (timestamp1 == timestamp2) {
                    return 0;
                } else if (timestamp1 > timestamp2) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        return records;
    }
}
