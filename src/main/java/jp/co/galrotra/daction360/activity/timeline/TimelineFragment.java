/*
 * Shows a timeline of the days that have thumbnail folders, with each day's log count and distance
 * from the Realm database, and lets the user open a day or delete its thumbnails. loadTimeline
 * replaces the adapter. A background thread then reads the THUMBNAILS folder (loadThumbnails,
 * collectDates), builds each DayRecord with a Realm query (buildGroup) and posts it to the main
 * thread, where it is added only if that adapter is still current. onResume reloads through
 * refresh and re-arms the onCancel event that is sent to the camera connection once per resume
 * after a load. Camera settings events also trigger reloads while the fragment is resumed. Delete
 * mode is a flag on the adapter that the delete button toggles.
 */
package jp.co.galrotra.daction360.activity.timeline;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.CameraConnection.CameraListener;
import jp.co.galrotra.daction360.activity.MainActivity;
import jp.co.galrotra.daction360.activity.SelectionListener;
import jp.co.galrotra.daction360.activity.settings.SpeedUnit;
import jp.co.galrotra.daction360.activity.timeline.model.Thumbnail;
import jp.co.galrotra.daction360.database.DrivingLogData;
import jp.co.galrotra.daction360.dialog.CustomAlertDialog;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class TimelineFragment extends Fragment implements TimelineHost,
        View.OnClickListener, AdapterView.OnItemClickListener {

    //----------------------------------------
    // Constants
    //----------------------------------------

    private static final String TAG = TimelineFragment.class.getSimpleName();

    //----------------------------------------
    // Fields
    //----------------------------------------

    private MainActivity activity;
    /**
     * Read once in onCreate(). buildGroup formats distances with it, and no distance text is shown while
     * it is null.
     */
    private SpeedUnit speedUnit = null;

    private ListView listView = null;
    /**
     * Replaced on every loadTimeline. The load thread compares against it to drop rows from an
     * older load.
     */
    private TimelineAdapter adapter = null;

    private ImageView mediaButton = null;
    private FrameLayout badgeLayout;
    private ImageView deleteButton = null;
    private ImageView titleImage = null;
    private TextView messageText = null;

    /**
     * True only between onResume and onPause. Gates camera-settings reloads and the post-load onCancel.
     */
    private boolean resumed = false;
    /**
     * Set once onCancel has been sent for this resume; onResume clears it.
     */
    private boolean listLoaded = false;

    /**
     * First visible list position, updated on every scroll. The message text reappears at idle
     * only when this is 0.
     */
    public int scrollPosition = 0;

    /**
     * Passed to each new adapter as the per-frame time in milliseconds.
     */
    private int frameDuration = 600;

    //----------------------------------------
    // Utility
    //----------------------------------------

    private ListMultimap<String, Thumbnail> loadThumbnails() {
        // Tree keys keep the date keys sorted. Each date's list keeps its thumbnails in directory
        // listing order.
        ListMultimap<String, Thumbnail> thumbnails = MultimapBuilder.treeKeys().arrayListValues().build();
        File folder = AppUtil.getOrCreateFolder(activity, "THUMBNAILS");
        if (!folder.exists()) {
            // A missing folder gives null, which collectDates treats as no data.
            return null;
        }
        List<String> days = new ArrayList<String>();
        String[] children = folder.list();
        for (String s : children) {
            days.add(s);
        }

        // Uses plain string order, which puts eight-digit year-month-day names oldest first.
        sortAscending(days);

        for (String each : days) {
            // Only eight-character names are taken as day folders; other names are skipped. Each
            // name is split 4/2/2 and joined with slashes into the yyyy/MM/dd key used everywhere
            // else.
            if (each.length() != 8) {
                continue;
            }
            String date = each.substring(0, 4)
                    + "/" + each.substring(4, 6)
                    + "/" + each.substring(6, 8);
            File directory = AppUtil.getOrCreateFolder(
                    activity, "THUMBNAILS/" + each);
            String[] paths = directory.list();
            for (String s : paths) {
                Thumbnail thumbnail = new Thumbnail();
                // Every entry in the day folder becomes a thumbnail; file types are not checked.
                thumbnail.path = directory.getAbsolutePath() + "/" + s;
                thumbnails.put(date, thumbnail);
            }
        }
        return thumbnails;
    }

    private List<String> collectDates(ListMultimap<String, Thumbnail> thumbnails) {
        List<String> dates = new LinkedList<String>();

        // Returns null for a null or empty map, which makes the load thread stop. Otherwise at
        // least one date is returned.
        if (thumbnails == null || thumbnails.size() == 0) {
            return null;
        }

        // keys() repeats a key once per thumbnail, so this loop keeps only the first of each.
        for (String s : thumbnails.keys()) {
            boolean b = true;
            for (String d : dates) {
                if (d.equals(s)) {
                    b = false;
                }
            }
            if (b) {
                dates.add(s);
            }
        }

        sortNewestFirst(dates);
        return dates;
    }

    private List<String> sortNewestFirst(List<String> dates) {
        Collections.sort(dates, new Comparator<String>() {
            @Override
            public int compare(String date1, String date2) {
                Date d1 = AppUtil.parseDate(date1, "yyyy/MM/dd");
                Date d2 = AppUtil.parseDate(date2, "yyyy/MM/dd");
                // Unparseable dates compare equal to everything.
                if (d1 == null || d2 == null) {
                    return 0;
                }
                // The order is reversed: an earlier d1 sorts after d2, so the newest day comes
                // first.
                if (d1.before(d2)) {
                    return 1;
                } else if (d1.after(d2)) {
                    return -1;
                }
                // Reached only when the dates are equal, so it returns 0.
                return d1.compareTo(d2);
            }
        });
        return dates;
    }

    /**
     * Runs on the load thread. Returns null for an unparseable date or a date with no thumbnails,
     * and the adapter ignores null.
     */
    private DayRecord buildGroup(String date, ListMultimap<String, Thumbnail> thumbnails) {
        Date dateStart = parseDate(date);
        if (dateStart == null || !thumbnails.containsKey(date)) {
            return null;
        }

        // 日時フィルタ条件
        long day = 86400 * 1000;
        // The window starts at local midnight of the day and ends 86,400,000 ms later.
        Date dateEnd = new Date(dateStart.getTime() + day);
        AppLog.info(TAG, "Date: " + dateStart + " ⇨ " + dateEnd);

        // データベースからグループ毎のピン数と合計距離を取得
        long count;
        double distance;
        long seconds;
        long minutes;
        long hours;
        String time;
        String distanceString = "";
        // The Realm instance is opened and closed on the calling thread; Realm instances must not
        // be passed between threads.
        Realm r = Realm.getDefaultInstance();
        {
            RealmQuery<DrivingLogData> query = r.where(DrivingLogData.class);

            query.between("gpsReceptionTime", dateStart, dateEnd);
            RealmResults<DrivingLogData> results;

            // データ数
            results = query.findAll();
            // Counts the log records in the window. The count is later read as seconds of driving,
            // one record per second.
            count = results.size();

            // 合計距離
            query.greaterThan("distance", 0.0);
            // The query is narrowed to positive distances after the count was taken, so only the
            // sum sees this filter.
            distance = query.sum("distance").doubleValue();
            // The sum is divided by 1000 and labelled km. MPH converts with 0.62, so 10.0 becomes
            // "6.2 miles". With no speed unit, the distance text stays empty.
            distance = (distance / 1000);

            if (speedUnit != null) {
                switch (speedUnit) {
                    case KMH:
                        distanceString = String.format(Locale.getDefault(), "%.1f km", distance);
                        break;
                    case MPH:
                        distanceString = String.format(Locale.getDefault(), "%.1f miles", distance * 0.62);
                        break;
                    default:
                        break;

                }
            }
        }
        r.close();

        // 走行時間を算出
        {
            // Example: 3725 records give 3725 % 60 = 5 s, 62 % 60 = 2 min and 3725 / 3600 = 1 h,
            // shown as 01:02:05.
            seconds = count % 60;
            minutes = (count / 60) % 60;
            hours = (count / 3600);
            time = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }

        // ログ出力
        AppLog.info(TAG, "Dist: " + distanceString + ", Time: " + time);

        // The day's thumbnail list, in listing order, becomes the frames of its row animation.
        return new DayRecord(date, distanceString, time, thumbnails.get(date));
    }

    private static List<String> sortAscending(List<String> dates) {
        Collections.sort(dates, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                if (lhs == null || rhs == null) {
                    // Null entries compare equal.
                    return 0;
                }
                return lhs.compareTo(rhs);
            }
        });
        return dates;
    }

    private Date parseDate(String str) {
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        try {
            // Parsed as local midnight using the default locale. A parse failure leaves the result
            // null.
            date = format.parse(str + " 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    //----------------------------------------
    // Override
    //----------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメントのビューインスタンスを作成
        final View view = inflater.inflate(R.layout.fragment_tab_timeline, container, false);

        //----------------------------------------
        // ボタンの設定
        //----------------------------------------

        // メニュータイトルの設定
        titleImage = (ImageView) view.findViewById(R.id.title_image);

        // メディアボタン
        mediaButton = (ImageView) view.findViewById(R.id.media_button);
        mediaButton.setOnClickListener(this);

        // 新着バッジレイアウト
        badgeLayout = (FrameLayout) view.findViewById(R.id.badge_layout);

        // 新着バッジ
        TextView badgeText = (TextView) view.findViewById(R.id.badge_text);

        // 削除ボタン
        deleteButton = (ImageView) view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);

        // タイムラインリスト
        listView = (ListView) view.findViewById(R.id.timeline_listview);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Tracks the top visible row for the idle check below.
                scrollPosition = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The message hides while the list moves, and at idle it returns only if the first
                // row is at the top.
                switch (scrollState) {
                    case SCROLL_STATE_FLING:
                        if (messageText != null) {
                            messageText.setVisibility(View.GONE);
                        }
                        break;
                    case SCROLL_STATE_IDLE:
                        if (scrollPosition == 0 && messageText != null){
                            messageText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        if (messageText != null){
                            messageText.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        });
        // Assigned after the scroll listener is set, which is why the listener checks it for null.
        messageText = (TextView) view.findViewById(R.id.timeline_message);

        // タイムラインの取得準備実行での説明
        if (!StorageUtils.getPrefBoolean(getContext(), "didNoticeMediaData")) {

            // ポップアップウインドウの設定
            final PopupWindow popup = new PopupWindow(activity);
            // Needs activity already assigned by onCreate(). The pair of notices shows on every view
            // creation until didNoticeMediaData is stored.
            View popupView = activity.getLayoutInflater().inflate(R.layout.popup_notice_timeline1, null);
            popup.setContentView(popupView);
            popup.setHeight(AppUtil.getContentHeight(activity));
            popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // ポップアップウインドウの表示
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the fragment view is attached before the popup is placed below the
                    // status bar.
                    popup.showAtLocation(view, Gravity.TOP, 0, AppUtil.getStatusBarHeight(activity));
                }
            });

            // タッチ操作を受け付けるようにする
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the first notice replaces it with the second.
                    popup.dismiss();

                    // ポップアップウインドウの設定
                    final PopupWindow popupNext = new PopupWindow(activity);
                    View popupViewNext = activity.getLayoutInflater().inflate(R.layout.popup_notice_timeline2, null);
                    popupNext.setContentView(popupViewNext);
                    popupNext.setHeight(AppUtil.getContentHeight(activity));
                    popupNext.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    popupNext.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    // ポップアップウインドウの表示
                    popupNext.showAtLocation(popupViewNext, Gravity.TOP, 0, AppUtil.getStatusBarHeight(activity));

                    // タッチ操作を受け付けるようにする
                    popupNext.setTouchInterceptor(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            popupNext.dismiss();
                            // The flag is stored only when the second notice is touched, so
                            // leaving before that shows both notices again next time.
                            StorageUtils.setPrefBoolean(activity, "didNoticeMediaData", true);
                            // Returning false leaves the touch unconsumed by the interceptor.
                            return false;
                        }
                    });
                    return false;
                }
            });
        }

        //----------------------------------------
        // フォントサイズ調整
        //----------------------------------------

        ArrayList<View> viewArray = AppUtil.getAllViews(view);
        for (View v : viewArray) {
            AppUtil.resizeFont(App.getAppContext(), v);
        }

        // レイアウトを適用させる
        return view;
    }

    @Override
    public Context getHostContext() {
        return this.getContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity, or this cast throws.
        activity = (MainActivity) getActivity();
        activity.setTimelineFragment(this);

        // 距離単位を取得
        speedUnit = SpeedUnit.fromValue(StorageUtils.getPrefInt(activity,
                "SelectedFormatSpeed"));

        // カメライベントリスナー
        SelectionListener connection = activity.getCameraConnection();
        if (connection != null) {
            // Only onCameraSettings acts; the other callbacks are empty.
            connection.onItemSelected(new CameraListener() {
                @Override
                public void onSessionOpening() {
                }

                @Override
                public void onSessionOpened(boolean summerTime) {
                }

                @Override
                public void onSessionCloseRequested() {
                }

                @Override
                public void onSessionClosed(boolean summerTime) {
                }

                @Override
                public void onCameraSettings(boolean summerTime, String language, String dateTime) {
                    // Ignored once the activity is gone or while the fragment is paused.
                    if (activity == null || activity.isDestroyed() || !resumed) {
                        return;
                    }

                    // メディアコントローラから、メディア取得中でないなら再てスクする
                    if (!activity.mediaController.isDownloading()
                            || activity.mediaController.mode != 2) {
                        // Reloads unless the media controller is downloading in mode 2.
                        activity.setupTimelineFragment();
                    }
                }

                @Override
                public void onDisconnected() {
                }

                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onConnectionChecked(boolean connected) {
                }

                @Override
                public void onDeviceMismatch() {
                }

                @Override
                public void onReconnecting() {
                }

                @Override
                public void onModeChanged(String mode) {
                }
            });
        }
    }

    /**
     * Must be called on the main thread, since it replaces the list adapter. Before onCreateView
     * sets listView, no new adapter is made, and rows go to whatever adapter already exists.
     */
    public void loadTimeline(final boolean deleteMode) {
        // リストのリセット
        if (listView != null) {
            if (adapter != null) {
                // Stops the old adapter's animations before it is dropped.
                adapter.clear();
                adapter = null;
            }
            adapter = new TimelineAdapter(activity, R.id.list_view, new ArrayList<DayRecord>(),
                    new TimelineAdapter.AdapterListener() {
                    }, frameDuration);
            listView.setAdapter(adapter);
            adapter.setNotifyOnChange(true);
            // Set before any row is added, so the first rows draw in the requested mode.
            adapter.deleteMode = deleteMode;
        }

        // 別スレッドで、メディア一覧を取得
        final TimelineAdapter loadAdapter = adapter;
        // loadAdapter identifies this load. Once a later loadTimeline installs a new adapter, rows
        // from this thread are dropped.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                final ListMultimap<String, Thumbnail> thumbnails = loadThumbnails();
                final List<String> dates = collectDates(thumbnails);
                // With no thumbnails the load ends here: the message is left as it was and
                // onCancel is not sent.
                if (dates == null || activity == null || activity.isDestroyed()) {
                    return;
                }

                // メインスレッドから次のUI処理を呼ぶ
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (messageText != null) {
                            // dates is non-empty at this point, so this shows the message.
                            messageText.setVisibility((dates.size() > 0) ? View.VISIBLE : View.GONE);
                        }
                    }
                });

                for (int i = 0; i < dates.size(); i++) {
                    // Each day is queried on this thread and posted on its own, so rows appear one
                    // by one. adapter.add then decodes that day's thumbnails on the main thread.
                    final DayRecord group = buildGroup(dates.get(i), thumbnails);
                    if (activity == null || activity.isDestroyed()) {
                        // A destroyed activity stops the posting, but the remaining days are still
                        // queried.
                        continue;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rows go only to the adapter this load started with.
                            if (adapter != null && adapter == loadAdapter) {
                                adapter.add(group);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                // カメラ接続にイベントを発行
                if (!listLoaded && resumed) {
                    // Rows are only queued by this point, so onCancel can arrive before they are
                    // added to the list.
                    SelectionListener connection = activity.getCameraConnection();
                    if (connection != null) {
                        connection.onCancel();
                        listLoaded = true;
                    }
                }
            }
        });
        t.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Stops every cached animation and its pending restart callback.
            adapter.clear();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks camera-driven reloads and onCancel until onResume runs again.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 画面の向きを縦に制限
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // listLoaded is reset so that the reload triggered by refresh sends onCancel again.
        resumed = true;
        listLoaded = false;

        // タイムライン更新処理
        refresh();

        // 新着メディア数を取得して元へ
        int addedCount = StorageUtils.getPrefInt(activity, "AddedNewMediaData");
        // AddedNewMediaData holds a count, and any positive value shows the badge.
        if (addedCount > 0) {
            // A new media badge will be visible if it need be.
            badgeLayout.setVisibility(View.VISIBLE);
        } else {
            badgeLayout.setVisibility(View.INVISIBLE);
        }

        // A new media badge will be visible if it need be.
        activity.updateMediaBadge();
        activity.updateFirmwareBadge();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.media_button:
                if (activity != null) {
                    // Sets the OpenMediaStorage preference before switching to the storage tab.
                    StorageUtils.setPrefBoolean(activity, "OpenMediaStorage", true);
                    activity.showStorageTab();
                }
                break;
            case R.id.delete_button:
                // Toggles the flag on the current adapter. The title image is the same in both
                // modes; only the delete icon changes.
                if (adapter.deleteMode) {
                    adapter.deleteMode = false;
                    titleImage.setImageResource(R.drawable.top_title02);
                    deleteButton.setImageResource(R.drawable.delete);
                } else {
                    adapter.deleteMode = true;
                    titleImage.setImageResource(R.drawable.top_title02);
                    deleteButton.setImageResource(R.drawable.menu_item_cancel);
                }
                // Rebinds the visible rows so getView applies the new mode.
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // In delete mode a tap asks to delete the day's thumbnails; otherwise it opens the day's
        // detail screen.
        if (adapter.deleteMode) {
            // 確認ダイアログ
            CustomAlertDialog popup = new CustomAlertDialog(activity);
            popup.setTitleAndMessage(R.string.string_title_delete_timeline,
                    R.string.string_message_delete_timeline);
            popup.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 選択したアイテムを削除する
                    if (adapter != null && adapter.items.size() > position) {
                        DayRecord item = adapter.getItem(position);
                        // Removing the slashes from the yyyy/MM/dd date gives back the
                        // eight-character folder name that loadThumbnails read.
                        File dir = AppUtil.getOrCreateFolder(activity,
                                "THUMBNAILS/" + item.date.replace("/", ""));
                        if (dir.exists()) {
                            String[] paths = dir.list();
                            // Files are deleted first because File.delete removes only an empty
                            // directory. Each failure is logged and the loop goes on.
                            for (String path : paths) {
                                File f = new File(dir.getAbsolutePath() + "/" + path);
                                boolean b = f.delete();
                                if (!b) {
                                    AppLog.error(TAG, "Failed delete: " + f.getAbsolutePath());
                                }
                            }
                            boolean b = dir.delete();
                            if (!b) {
                                AppLog.error(TAG, "Failed delete: " + dir.getAbsolutePath());
                            }
                        }
                    }
                    // Reloads in delete mode whether or not anything was deleted. A day drops out
                    // of the list once none of its files remain.
                    loadTimeline(true);
                }
            });
            popup.setNegativeButton(null);
            popup.show();

        } else {

            // タイムラインの詳細画面へ遷移
            final DayRecord item = adapter.getItem(position);
            Intent intent = new Intent(activity, TimelineDetailActivity.class);
            // The detail screen receives the yyyy/MM/dd date string under the key "date".
            intent.putExtra("date", item.date);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
        }
    }

    //----------------------------------------
    // TimelineHost methods
    //----------------------------------------

    @Override
    public void refresh() {
        // Returns the delete icon to its normal state and reloads with delete mode off.
        if (deleteButton != null) {
            deleteButton.setImageResource(R.drawable.delete);
        }
        loadTimeline(false);
    }
}
