/*
 * Shows every stored capture from the Realm tVideoManagement table as a four-column grid grouped
 * under per-day headers, newest day first, and lets the user pick items to delete. onResume
 * rebuilds the grid each time through loadMedia, which builds MediaItem objects and a fresh
 * MediaListAdapter, and the adapter reports taps back through onItemClick. The delete button's tag
 * holds the mode that onClick and onItemClick share: 0 means browsing, where a tap opens
 * ViewerActivity, and 1 means selecting, where taps fill selectedItems. Pressing the button while
 * selecting goes through confirmDelete, which removes files and database rows and then reloads the
 * grid.
 */
package jp.co.galrotra.daction360.activity.timeline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.ViewerActivity;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.dialog.CustomAlertDialog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class MediaListActivity extends Activity implements
        View.OnClickListener,
        MediaListAdapter.ItemSelectListener
{
    private RecyclerView recyclerView;
    private MediaListAdapter adapter;
    private List<Object> items;
    /**
     * Items tapped in selecting mode, in tap order; an entry's selectionState is SELECTED while it
     * is in this list, and the list is cleared whenever the screen returns to browsing mode.
     */
    private ArrayList<MediaItem> selectedItems = new ArrayList<>();
    private ImageView titleImage;
    private ImageView deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_list);

        DateFormat format = DateFormat.fromValue(StorageUtils.getPrefInt(this, "SelectedFormatDate"));

        titleImage = (ImageView) findViewById(R.id.top_bar_title);

        findViewById(R.id.cancel_button).setOnClickListener(this);

        // 選択
        deleteButton = (ImageView) findViewById(R.id.delete_button);
        // Tag 0 starts the screen in browsing mode; onClick and onItemClick compare the tag
        // against Integer 0, so it must stay an Integer.
        deleteButton.setTag(0);
        deleteButton.setOnClickListener(this);

        // 一覧
        recyclerView = (RecyclerView) findViewById(R.id.thumbnail_recycler_view);
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        // Headers (view type 0) fill all four columns so each day starts on a new row, while
        // thumbnails (view type 1) take one column each.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
            @Override
            public int getSpanSize(int position) {
                switch(adapter.getItemViewType(position)){
                    case 0:
                        return 4;
                    case 1:
                        return 1;
                    default:
                        return -1;
                }
            }
        });
        recyclerView.setLayoutManager(manager);

        for (View v : AppUtil.getAllViews(getWindow().getDecorView())) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloading here picks up media added while the activity was away. It must run before the
        // DownloadFiles preference is cleared below, because loadMedia reads that set to decide
        // which items get a download badge.
        loadMedia();

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Both values are consumed here, so the next onResume sees no downloaded-files set unless
        // something stores one again.
        StorageUtils.setPrefInt(MediaListActivity.this, "AddedNewMediaData", 0);
        StorageUtils.setPrefStringSet(this, "DownloadFiles", null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the back key reaches the default handler, which finishes the activity; every other
        // key returns false and is left unhandled.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    // ItemSelectListener
    @Override
    public void onItemClick(MediaItem item, int position)
    {
        // In selection mode a tap toggles the item and keeps selectedItems in step with
        // selectionState. In browse mode it opens the viewer.
        if(! deleteButton.getTag().equals(0)) {
            if (item.selectionState == MediaItem.UNSELECTED) {
                item.selectionState = MediaItem.SELECTED;

                selectedItems.add(item);

            } else {
                item.selectionState = MediaItem.UNSELECTED;

                selectedItems.remove(item);
            }

            adapter.notifyItemChanged(position);
        }
        else{
            Intent i = new Intent(this, ViewerActivity.class);
            i.putExtra("item", item);
            startActivity(i);
        }
    }

    /**
     * Rebuilds items from the database: rows are read newest capture first, bucketed by local
     * calendar day into a sorted multimap, then flattened into a list where each day's header
     * string is followed by that day's MediaItems. A new adapter is set on every call, so any
     * earlier selection state on screen is discarded.
     */
    private void loadMedia()
    {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<tVideoManagement> query = realm.where(tVideoManagement.class);
        query.sort("captureTime", Sort.DESCENDING);

        RealmResults<tVideoManagement> managements = query.findAll();

        // treeKeys sorts the day strings ascending, and because they are yyyyMMdd, string order
        // matches date order. Values under each key keep insertion order, which is the descending
        // captureTime order of the query.
        ListMultimap map = MultimapBuilder.treeKeys().arrayListValues().build();

        for (tVideoManagement management : managements) {
            // PHOTO and PHOTOLOG, matched ignoring case, count as photos (1); every other record
            // mode is treated as video (0).
            int isPhoto = (management.realmGet$recordMode().equalsIgnoreCase("PHOTO")
                    || management.realmGet$recordMode().equalsIgnoreCase("PHOTOLOG")) ? 1 : 0;

            byte[] thumbnail = management.realmGet$thumbnailImageData();
            String savedVideoPath = management.realmGet$savedVideoPath();
            int selected = MediaItem.UNSELECTED;

            // captureTime is a yyyyMMddHHmmss string; it is normalized and passed through
            // formatUtc and parseLocalDate before its epoch milliseconds are taken.
            Date date = AppUtil.normalizeDate(management.realmGet$captureTime(), "yyyyMMddHHmmss");
            date = AppUtil.parseLocalDate(AppUtil.formatUtc(date, "yyyyMMddHHmmss"), "yyyyMMddHHmmss");

            long captureTime = date.getTime();
            // The eight-digit day string is both the grouping key and the source of captureDay,
            // which is that string parsed back so the time of day is dropped.
            String captureDayString = AppUtil.formatLocal(date, "yyyyMMdd");
            date = AppUtil.parseDate(captureDayString, "yyyyMMdd");
            long captureDay = date.getTime();

            String recordMode = management.realmGet$recordMode();
            long recordTime = management.realmGet$recordTime();
            int badge4K = MediaItem.RESOLUTION_FULL_HD;
            int downloadBadge = 0;

            // Only a width of exactly 2880 earns the 4K badge; any other width shows Full HD.
            if (management.realmGet$movieWidth() == 2880){
                badge4K = MediaItem.RESOLUTION_4K;
            }

            // An item is badged when its savedVideoPath equals an entry in the DownloadFiles set;
            // when the set is missing, no item is badged.
            Set<String> downloadedFiles = StorageUtils.getPrefStringSet(this, "DownloadFiles", null);
            if (downloadedFiles != null) {
                loop:
                for (String file : downloadedFiles) {
                    if (savedVideoPath.equals(file)) {
                        downloadBadge = 1;
                        break loop;
                    }
                }
            }

            MediaItem item = new MediaItem(isPhoto, thumbnail, savedVideoPath, selected, captureDay, captureTime, recordMode, recordTime, badge4K, downloadBadge);
            map.put(captureDayString, item);
        }

        realm.close();

        // 日付逆順のListを作る
        List<String> dates = new LinkedList<>();
        Set<String> keys = map.keySet();
        for (String dateStr : keys) {
            dates.add(dateStr);
        }

        // Walking dates from the end reverses the ascending tree order, so the newest day comes
        // first. The header label inserts slashes after characters 4 and 6 of the key, giving
        // year/month/day.
        items = new LinkedList<>();
        for(int i=0; i < dates.size(); i++){
            String dateStr = dates.get(dates.size() - i - 1);
            String label = dateStr.substring(0, 4) + "/" + dateStr.substring(4, 6) + "/" + dateStr.substring(6, 8);

            items.add(label);
            items.addAll(map.get(dateStr));
        }

        adapter = new MediaListAdapter(this, items, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Deletes each selected item's media file and then, only when that succeeds or the file is
     * already gone, its tVideoManagement row and GPS log rows, all inside one Realm transaction
     * committed at the end. A failed file delete is logged and leaves that item's rows in place.
     */
    private void deleteSelectedMedia()
    {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction(); {
            for (MediaItem item : selectedItems) {
                // item.path has the form /folder/file, so splitting on the slash yields an empty
                // first element, the folder at index 1 and the file name at index 2; the query
                // below rebuilds the same string to find the row.
                String[] folders = item.path.split("\\/");
                String folderName = folders[1];
                String fileName = folders[2];

                // 動画ファイル（JPG,MOV）の削除
                File videoFile = new File(AppUtil.getOrCreateFolder(this, folderName) + "/" + fileName);
                boolean deleted = true;
                if (videoFile.exists()) {
                    if (videoFile.delete() == false) {
                        deleted = false;
                        Log.e("", "Failed delete: " + videoFile.getAbsolutePath());
                    }
                }
                if (deleted) {
                    RealmQuery<tVideoManagement> query = realm.where(tVideoManagement.class);
                    query.equalTo("savedVideoPath", ("/" + folderName + "/" + fileName));

                    tVideoManagement video = query.findFirst();

                    if (video != null) {
                        video.deleteFromRealm();
                    }

                    // ログデータの削除
                    String gpsLogFileName = fileName;
                    // The GPS log shares the media file's base name with a .LOG extension, so
                    // ABC.MOV and ABC.JPG both map to ABC.LOG; rows must match both that file name
                    // and the folder.
                    gpsLogFileName = gpsLogFileName.replace(".MOV", "");
                    gpsLogFileName = gpsLogFileName.replace(".JPG", "");
                    gpsLogFileName = gpsLogFileName + ".LOG";

                    RealmQuery<GpsLogData> logDatas = realm.where(GpsLogData.class);
                    logDatas.equalTo("fileName", gpsLogFileName);
                    logDatas.equalTo("folderName", folderName);

                    for (GpsLogData logData : logDatas.findAll()) {
                        if (logData != null) {
                            logData.deleteFromRealm();
                        }
                    }

                    RealmQuery<GpsLogManagementData> logManagementDatas = realm.where(GpsLogManagementData.class);
                    logManagementDatas.equalTo("gpsLogfileName", gpsLogFileName);
                    logManagementDatas.equalTo("gpsLogfolderName", folderName);

                    for (GpsLogManagementData logManagementData : logManagementDatas.findAll()) {
                        if (logManagementData != null) {
                            logManagementData.deleteFromRealm();
                        }
                    }
                }
            }

        }realm.commitTransaction();

        realm.close();
    }

    private void confirmDelete()
    {
        // With nothing selected, pressing delete just returns to browsing mode without asking.
        if (selectedItems.size() == 0){
            titleImage.setImageResource(R.drawable.top_title19);
            selectedItems.clear();
            deleteButton.setImageResource(R.drawable.menu_item_check);
            deleteButton.setTag(0);

            return;
        }

        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitleAndMessage(R.string.string_title_delete, R.string.string_message_delete);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloading after the delete builds a new adapter from the database, so removed
                // items vanish and every remaining item comes back unselected; the title, button
                // image and tag then return to browsing mode.
                deleteSelectedMedia();
                loadMedia();
                titleImage.setImageResource(R.drawable.top_title19);
                selectedItems.clear();
                deleteButton.setImageResource(R.drawable.menu_item_check);
                deleteButton.setTag(0);
            }
        });
        dialog.setNegativeButton(null);
        dialog.show();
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
                // The first press switches to selecting mode and swaps in the delete icon; a press
                // while already selecting asks for confirmation.
                if (! deleteButton.getTag().equals(0)) {
                    confirmDelete();
                }
                else {
                    deleteButton.setImageResource(R.drawable.delete);
                    deleteButton.setTag(1);
                    titleImage.setImageResource(R.drawable.top_title20);
                }
                break;
            default:
                break;
        }
    }
}
