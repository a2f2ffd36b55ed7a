/*
 * Scans the device's storage volumes for camera media, shows it in a selectable grid, and copies
 * the chosen items into the app's data directory while recording each one in the Realm database.
 * onResume resets the lists and adapter, then after a delay starts a background scan. The scan
 * walks every directory breadth-first, fills mediaItems with ImportedMedia metadata, and posts
 * directory-path rows and StorageItem cells to listItems on the UI thread. The import button
 * starts a second background task. It matches each selected StorageItem to its ImportedMedia by
 * file path, copies the file (and a video's GPS log), inserts a tVideoManagement row and reports
 * progress. When import ends or is cancelled, it clicks the cancel button, which cancels the scan
 * and finishes the activity.
 */
package jp.co.galrotra.daction360.activity;

import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import io.realm.Realm;
import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.storage.StorageAdapter;
import jp.co.galrotra.daction360.activity.storage.StorageItem;
import jp.co.galrotra.daction360.activity.storage.ValueProvider;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.util.gpslog.GpsLogImporter;

/**
 * The activity itself handles clicks only for the import button; the cancel button gets its own
 * anonymous listener in onCreate.
 */
public class DataImportActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = DataImportActivity.class.getSimpleName();

    /**
     * listItems backs the adapter and mixes two kinds of rows: directory path Strings and
     * StorageItem cells. selectedItems holds the StorageItems the user has toggled on. Both are
     * recreated on every onResume, so a selection does not survive a pause.
     */
    private ArrayList<Object> listItems, selectedItems;
    private StorageAdapter adapter;
    private TextView progressText;
    private RecyclerView recyclerView;
    /**
     * Written by the scan's background thread and later read by the import's background thread,
     * which finds a selected item's metadata by comparing filePath values.
     */
    private ArrayList<ImportedMedia> mediaItems;
    /**
     * Kept so that onPause and the cancel button can cancel the scan; the scan loops poll
     * isCancelled() to stop early.
     */
    private AsyncTask scanTask;
    /**
     * Delays the scan start; onPause clears its pending callbacks, so a scan that has not started
     * yet never runs.
     */
    private final Handler scanHandler = new Handler();
    private FrameLayout storageLayout;
    private RelativeLayout importLayout;
    private ProgressBar progressBar;
    private TextView currentProgressText, totalProgressText, filenameText;
    private ImageView thumbnailView;
    /**
     * Collects the relative "/MODE/name" paths returned by insertVideoRecord during this activity
     * instance. The whole set is written to the "DownloadFiles" preference after each import.
     */
    private Set<String> downloadedFiles;

    /**
     * Holds metadata for one accepted file. Fields start empty or zero: videos never set latitude
     * or longitude, and photos never set recordTime, so those stay 0.
     */
    private class ImportedMedia {
        String filePath = "";
        int  width = 0;
        int height = 0;
        String captureTime = "";
        long fileSize = 0L;
        double latitude = 0.0;
        double longitude = 0.0;
        String recordMode = "";
        long recordTime = 0L;
        Bitmap thumbnailBitmap = null;
    }

    /**
     * Reset at the start of each import and increased once per copied item; its value becomes the
     * "current" figure in each progress update.
     */
    int importedCount = 0;

    /**
     * Fills one fixed 6144-byte buffer (512 * 12) from the start of the stream and stops when the
     * buffer is full or the stream ends. The same array is returned either way, so for a shorter
     * file the unread tail stays zero. The scan uses it to look only at the head of a video file.
     */
    public static byte[] readStreamBytes(InputStream is) throws IOException {
        byte[] container = new byte[512 * 12];

        int totalSize = 0;
        while (true) {
            // Reading at offset totalSize appends each chunk after the previous one. Shrinking the
            // length to the remaining space keeps reads inside the buffer.
            int size = is.read(container, totalSize, container.length - totalSize);

            if (size == -1) {
                break;
            } else {
                totalSize += size;

                if (container.length > totalSize) {
                    continue;
                } else {
                    return container;
                }
            }
        }

        return container;
    }

    /**
     * Reads the whole text log line by line, ending every line with '\n', then hands the text to
     * GpsLogImporter with the "/<recordMode>" folder and the new UUID-based name. An IOException
     * is swallowed, and gpsLog keeps its initial value.
     */
    private void saveLogFile(final ImportedMedia item, String logFileName, String sourcePath)
    {
        File sourceFile = new File(sourcePath);
        String gpsLog = "";
        try {
            FileInputStream fis = new FileInputStream(sourceFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            r.close();
            gpsLog = total.toString();
        }
        catch (IOException ex)
        {
        }

        // Relative folder built from the record mode; for example, "EVENT" gives "/EVENT". This
        // matches the folder naming used by saveFile and insertVideoRecord.
        String targetDirectory = String.format("/%s", item.recordMode);

        GpsLogImporter importer = new GpsLogImporter(targetDirectory, logFileName, gpsLog);
        importer.saveValidDataLog();
    }

    /**
     * File.length() returns 0 when the path does not exist, so a missing file is recorded with
     * size 0.
     */
    private long getFileSize(String filePath)
    {
        return new File(filePath).length();
    }

    /**
     * Decodes a small MICRO_KIND frame; ThumbnailUtils returns null when no frame can be produced,
     * and null thumbnails are handled later when bytes are stored.
     */
    private Bitmap getVideoThumbnail(String filePath)
    {
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    /**
     * Wraps release() so that an exception is only printed and the scan loop can continue with the
     * next file.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the reset 100 ms later on a Handler tied to the calling thread's looper. Callers are
     * the import task's onPostExecute and onCancelled, which run on the UI thread. The values
     * match the defaults set in onCreate.
     */
    public void resetImportViews()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                importLayout.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
                progressBar.setMax(100);

                currentProgressText.setText("0");
                totalProgressText.setText("0");
                filenameText.setText("");
                thumbnailView.setImageBitmap(null);
            }
        }, 100);
    }

    /**
     * View.setOnClickListener marks the view clickable even when given null, so the overlay
     * absorbs taps while the import runs.
     */
    public void showImportLayout()
    {
        importLayout.setVisibility(View.VISIBLE);
        importLayout.setOnClickListener(null);
    }

    /**
     * Builds the relative path "/<recordMode>/<filename>"; for example, "PHOTO" and "abc.JPG" give
     * "/PHOTO/abc.JPG". It inserts one row in a synchronous transaction, closes the Realm and
     * returns the path. The import task calls this from its background thread, so the Realm
     * instance is opened and closed on that same thread.
     */
    public String insertVideoRecord(final ImportedMedia item, final String filename)
    {
        String filePath = String.format("/%s/%s", item.recordMode, filename);

        Realm realm = Realm.getDefaultInstance();

        // ExecuteTransaction Start.
        AppLog.info("", "insertVideoManagement: executeTransaction");
        realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        tVideoManagement n = new tVideoManagement();
                        // The row's primary key is a fresh UUID, separate from the UUID used in
                        // the copied file's name.
                        n.realmSet$primaryKey(UUID.randomUUID().toString());
                        // captureTime has the form yyyyMMdd'T'HHmmss, which the scan produces for
                        // both videos and photos; here it is parsed as UTC.
                        Date captureTime = AppUtil.parseUtcDate(item.captureTime, "yyyyMMdd'T'HHmmss");
                        n.realmSet$captureTime(captureTime);
                        n.realmSet$fileName(filename);
                        n.realmSet$fileSize(item.fileSize);
                        n.realmSet$folderName("/" + item.recordMode);
                        n.realmSet$savedVideoName(filename);
                        n.realmSet$savedVideoPath(filePath);
                        n.realmSet$captureLatitude(item.latitude);
                        n.realmSet$captureLongitude(item.longitude);
                        n.realmSet$recordMode(item.recordMode);
                        n.realmSet$recordTime(item.recordTime);
                        n.realmSet$movieWidth(item.width);
                        n.realmSet$movieHeight(item.height);
                        n.realmSet$isInternal(StorageUtils.isAppDataDirectory());

                        // The thumbnail is stored as PNG bytes; PNG is lossless, so the quality
                        // argument has no effect. With a null bitmap nothing is written, and a
                        // zero-length array is stored.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        if (item.thumbnailBitmap != null) {
                            item.thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        }
                        byte[] imageBytes = baos.toByteArray();

                        n.realmSet$thumbnailImageData(imageBytes);
                        realm.insert(n);
                    }
                });
        // ExecuteTransaction End.

        AppLog.info("", "insertVideoManagement: close");
        realm.close();

        return filePath;
    }

    /**
     * The target is "<AppDataDirectory preference, or the documents
     * path>/<recordMode>/<filename>". The mode folder is created if missing; a failure there is
     * only logged. The boolean returned by StorageUtils.copyFile decides whether the caller
     * records the item.
     */
    public boolean saveFile(ImportedMedia item, String filename, String sourcePath)
    {
        String directoryPath = StorageUtils.getPrefString(App.getAppContext(), "AppDataDirectory",
                StorageUtils.getDocumentsPath(App.getAppContext()));
        String targetDirectory = String.format("%s/%s", directoryPath, item.recordMode);
        File targetFile = new File(targetDirectory, filename);
        AppLog.info(LOG_TAG, "saveFile: " + targetFile.getAbsolutePath());
        if (!targetFile.getParentFile().exists()) {
            if (targetFile.getParentFile().mkdirs()) {
                AppLog.error(LOG_TAG, "Create new directory " + targetFile.getParentFile());
            } else {
                AppLog.error(LOG_TAG, "Could not create new directory " + targetFile.getParentFile());
            }
        }

        File sourceFile = new File(sourcePath);
        if (StorageUtils.copyFile(sourceFile, targetFile)) {
            AppLog.error(LOG_TAG, "Copy " + sourceFile.getAbsolutePath() + " to "
                    + targetFile.getAbsolutePath());
            return true;
        } else {
            AppLog.error(LOG_TAG, "Could not copy " + sourceFile.getAbsolutePath() + " to "
                    + targetFile.getAbsolutePath());
            return false;
        }
    }

    /**
     * Records the item, raises the persistent "AddedNewMediaData" counter by one and remembers the
     * relative path. The import task calls this only after a successful copy.
     */
    public void onMediaAdded(ImportedMedia item, String filename, ValueProvider<Void> cancelled)
    {
        String filePath = insertVideoRecord(item, filename);
        int currentDownloadedCount = StorageUtils.getPrefInt(DataImportActivity.this,
                "AddedNewMediaData");

        // Any negative stored value is treated as zero before incrementing; for example, a stored
        // -1 is written back as 1.
        if (currentDownloadedCount < 0) {
            currentDownloadedCount = 0;
        }

        currentDownloadedCount++;
        StorageUtils.setPrefInt(this, "AddedNewMediaData", currentDownloadedCount);

        if (downloadedFiles != null) {
            downloadedFiles.add(filePath);
            StorageUtils.setPrefStringSet(this, "DownloadFiles", downloadedFiles);
        }
    }

    /**
     * The bar target is 100 * current / total, truncated to an int; for example, 1 of 3 gives 33.
     * It is animated there from the bar's current value over 200 ms. Both labels show whole
     * numbers. Import skips an empty selection, so total is at least 1.
     */
    public void updateProgress(double currentProgress, double totalProgress)
    {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress",
                (int) (100.0 * currentProgress / totalProgress));
        animation.setDuration(200);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

        currentProgressText.setText(String.format(Locale.getDefault(), "%.0f", currentProgress));
        totalProgressText.setText(String.format(Locale.getDefault(), "%.0f", totalProgress));
    }

    public void updateFileInfo(String filename, Bitmap bitmap)
    {
        filenameText.setText(filename);
        thumbnailView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.import_button:

                // 選択されていなければ何もしない
                if (selectedItems.size() == 0) {
                    return;
                }

                importedCount = 0;
                new AsyncTask<String, String, String>() {
                    // The bitmap queue is filled on the background thread and drained on the UI
                    // thread, hence the synchronized list. Each add is paired with exactly one
                    // publishProgress, so remove(0) in onProgressUpdate takes bitmaps in first-in,
                    // first-out order.
                    private final List<Bitmap> thumbnails = Collections.synchronizedList(new ArrayList<Bitmap>());

                    @Override
                    protected String doInBackground(String... strings) {
                        AppLog.info(LOG_TAG, "doInBackground: " + strings);

                        for (int i = 0; i < selectedItems.size(); i++) {
                            StorageItem item = (StorageItem) selectedItems.get(i);

                            for (final ImportedMedia source : mediaItems) {
                                if (item.filePath.equals(source.filePath)) {
                                    String filename = "";
                                    // A new UUID names the copy, so importing the same source
                                    // twice produces two separate files and two rows.
                                    String uuidString = UUID.randomUUID().toString();
                                    // Non-photo items are videos. Their GPS log is saved under the
                                    // same UUID with ".LOG", then the video is copied as ".MOV".
                                    // An item whose copy fails gets no record and no count.
                                    if (!source.recordMode.equals("PHOTO")) {
                                        // The log path swaps ".MOV" for ".LOG"; the scan accepted
                                        // a video only when that sibling log existed.
                                        saveLogFile(source, String.format("%s.LOG", uuidString), source.filePath.replace(".MOV", ".LOG"));

                                        if (!saveFile(source, String.format("%s.MOV", uuidString), source.filePath)) {
                                            break;
                                        }
                                        filename = String.format("%s.MOV", uuidString);
                                    } else {
                                        if (!saveFile(source, String.format("%s.JPG", uuidString), source.filePath)) {
                                            break;
                                        }
                                        filename = String.format("%s.JPG", uuidString);
                                    }

                                    // コールバック関数のコール。
                                    onMediaAdded(source, filename, null);

                                    importedCount++;

                                    // Keeps the part after the last '/'; for example,
                                    // "/a/b/CLIP.MOV" gives "CLIP.MOV", which is shown as the file
                                    // name in the overlay.
                                    String prev = source.filePath;
                                    int fromIndex = prev.lastIndexOf("/");
                                    String content = prev.substring(fromIndex + 1);

                                    // publishProgress carries only Strings, so the bitmap for the
                                    // current item is queued for onProgressUpdate, one per update.
                                    thumbnails.add(source.thumbnailBitmap);

                                    // values[0] is the number copied so far, values[1] the
                                    // selection size and values[2] the source file name;
                                    // onProgressUpdate reads them in that order.
                                    publishProgress(String.valueOf(importedCount), String.valueOf(selectedItems.size()), content);

                                    break;
                                }
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);

                        AppLog.info(LOG_TAG, "onPostExecute: " + s);

                        resetImportViews();

                        findViewById(R.id.cancel_button).performClick();
                    }

                    @Override
                    protected void onProgressUpdate(String... values) {
                        super.onProgressUpdate(values);

                        AppLog.info(LOG_TAG, "onProgressUpdate: " + values[0] + ", " + values[1]);

                        // Pairs the file name with the oldest queued bitmap, which belongs to the
                        // same update.
                        updateFileInfo(values[2], thumbnails.remove(0));
                        updateProgress(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();

                        AppLog.info(LOG_TAG, "onCancelled");

                        resetImportViews();

                        findViewById(R.id.cancel_button).performClick();
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        AppLog.info(LOG_TAG, "onPreExecute");

                        showImportLayout();
                    }
                }.execute("DataImport");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fix the screen display to portrait mode.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Show Activity.
        setContentView(R.layout.activity_data_import);

        // cancel(true) interrupts the scan thread and makes isCancelled() true, which the scan
        // loops check. finish() then closes the activity with a slide-down exit animation and no
        // enter animation.
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // スキャン中のタスクがあれば終了。
                if (scanTask != null) {
                    scanTask.cancel(true);
                }
                finish();
                overridePendingTransition(0, R.anim.slide_out_down_animation);
            }
        });

        findViewById(R.id.import_button).setOnClickListener(this);

        storageLayout = (FrameLayout) findViewById(R.id.import_storage_layout);
        progressText = (TextView) findViewById(R.id.import_progress_text);
        recyclerView = (RecyclerView) findViewById(R.id.import_recycler_view);

        // Four columns; getSpanSize below decides how many each row takes.
        GridLayoutManager layoutManager = new GridLayoutManager(DataImportActivity.this, 4);
        layoutManager.setSpanSizeLookup(new
                                          GridLayoutManager.SpanSizeLookup() {
                                              @Override
                                              public int getSpanSize(int position) {
                                                  int viewType = adapter.getItemViewType(position);
                                                  switch (viewType) {
                                                      case 0:
                                                          return 4;
                                                      case 1:
                                                          return 1;
                                                  }
                                                  return -1;
                                              }
                                          }

        );
        // Set LayoutManager.
        recyclerView.setLayoutManager(layoutManager);

        importLayout = (RelativeLayout) findViewById(R.id.import_layout);

        filenameText = (TextView) findViewById(R.id.filename);
        thumbnailView = (ImageView) findViewById(R.id.thumbnail);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        currentProgressText = (TextView) findViewById(R.id.label_progress_current);
        totalProgressText = (TextView) findViewById(R.id.label_progress_total);

        // Created once per activity instance, so entries gathered across several onResume cycles
        // accumulate here.
        downloadedFiles = new HashSet<>();

        // Must follow setContentView, because it walks the inflated hierarchy from the decor view
        // and resizes the font of each view.
        List<View> views = AppUtil.getAllViews(getWindow().getDecorView());
        for (View view : views) {
            AppUtil.resizeFont(App.getAppContext(), view);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a scan that is still waiting on its delay, then cancels a running one. onResume
        // rebuilds the lists and starts a new scan, so returning to the screen rescans from
        // scratch.
        scanHandler.removeCallbacksAndMessages(null);
        if (scanTask != null) {
            scanTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 選択されたアイテムを保持するためのArrayListを設定
        selectedItems = new ArrayList<>();

        mediaItems = new ArrayList<>();

        storageLayout.setVisibility(View.VISIBLE);
        progressText.setText("");

        // Loading Startup Setting.
        StorageUtils.getPrefString(this, "AppDataDirectory", StorageUtils.getDocumentsPath(this));

        // Set RecyclerView adapter.
        listItems = new ArrayList<>();
        // A fresh adapter over the empty listItems; the scan fills it later.
        adapter = new StorageAdapter(DataImportActivity.this, listItems, new StorageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StorageItem item, int position) {
                // 選択されたアイテムを保持する
                if (selectedItems != null) {
                    // Toggles membership by equals(): the first tap adds the item and a second tap
                    // removes it.
                    boolean found = false;
                    for (int i = 0; i < selectedItems.size(); i++) {
                        if (selectedItems.get(i).equals(item)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        selectedItems.remove(item);
                    } else {
                        selectedItems.add(item);
                    }
                }
            }
        });
        // Puts the adapter into selection mode, so its item taps reach the listener above.
        adapter.setSelectionMode(true);
        recyclerView.setAdapter(adapter);

       progressText.setText(R.string.string_import_check);
        final List<String> directories = new ArrayList<>();
        // getExternalFilesDirs returns one app-specific directory per storage volume, with null
        // entries for volumes that are unavailable.
        final File[] files = getExternalFilesDirs(null);
        for (int i = 0; i < files.length; i++) {
            if (files[i] == null) {
                continue;
            }
            // Cuts the path at "/Android" to get the volume root; for example,
            // "/x/0/Android/data/pkg/files" gives "/x/0".
            String d = files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().indexOf("/Android"));  // i = 0 implies the primary (emulated) storage
            directories.add(d);

            AppLog.info(LOG_TAG, "add directory: " + d);
        }

        // The scan starts 2000 ms after onResume, on scanHandler.
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                scanTask = new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... strings) {

                        // The directory of the last accepted file. A directory path row is posted
                        // only when the next accepted file lives elsewhere. Directories are listed
                        // one after another, so each directory with accepted media gets exactly
                        // one row, placed before its items.
                        String previousDirectory = null;
                        // Subdirectories are appended to directories while it is being walked, and
                        // the size is re-read on every pass. The result is a breadth-first
                        // traversal of each volume's whole tree.
                        for (int j = 0; directories.size() > j; j++) {

                            // 中止指示があったら抜ける
                            if (isCancelled()) {
                                break;
                            }

                            final File directory = new File(directories.get(j));

                            // list() returns null when the path is not a readable directory, and
                            // such entries are skipped.
                            String[] fileNames = directory.list();
                            if (fileNames == null) {
                                continue;
                            }
                            for (int i = 0; fileNames.length > i; i++) {

                                // 中止指示があったら抜ける
                                if (isCancelled()) {
                                    break;
                                }

                                final File file = new File(directory.getPath() + "/" + fileNames[i]);

                                String statusText = "Checking.... " + file.getAbsolutePath();

                                // Posts the per-file status to the UI thread; the null check
                                // covers the text view having been cleared there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // UIスレッドの介入によって既にnullになっているケースを考慮。
                                        if (progressText != null) {
                                            progressText.setText(statusText);
                                        }
                                    }
                                });

                                if (file.isDirectory()) {
                                    // Ignore Application Data directory.
                                    if (file.getAbsolutePath().contains("jp.co.galrotra.daction360")) {
                                        continue;
                                    } else {
                                        directories.add(file.getAbsolutePath());
                                    }
                                } else {
                                    // A video is accepted only when a same-named .LOG file sits
                                    // next to it and its frame is 2880x2880 or 1440x1440.
                                    if (file.getName().endsWith(".MOV")) {

                                        // 同じ名前のログファイルの有無をチェックする
                                        File logFile = new File(file.getAbsolutePath().replace(".MOV", ".LOG"));

                                        // ログファイルがあればサイズをチェック
                                        if (logFile.exists())
                                        {

                                            final String absolutePath = file.getAbsolutePath();
                                            int s = absolutePath.lastIndexOf("/");
                                            final String directoryPath = absolutePath.substring(0, s);

                                            //MediaMetadataRetriever オブジェクトをクリエイトします。
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                                            //指定したパスをもとにメタデータを抽出する準備をします。
                                            retriever.setDataSource(absolutePath);

                                            //幅を取得します。
                                            String mediaWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                            int width = Integer.parseInt(mediaWidth);

                                            //高さを取得します。
                                            String mediaHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                            int height = Integer.parseInt(mediaHeight);

                                            // Any other frame size releases the retriever and
                                            // moves to the next file.
                                            if (!((width == 2880 && height == 2880) || (width == 1440 && height == 1440))) {
                                                releaseRetriever(retriever);
                                                continue;
                                            }

                                            final ImportedMedia importedMedia = new ImportedMedia();

                                            importedMedia.filePath = absolutePath;
                                            importedMedia.width = width;
                                            importedMedia.height = height;

                                            String captureTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                                            // Keeps everything before the first '.', giving the
                                            // yyyyMMdd'T'HHmmss form that is parsed below and in
                                            // insertVideoRecord.
                                            importedMedia.captureTime = captureTime.substring(0, captureTime.indexOf("."));

                                            importedMedia.fileSize = getFileSize(absolutePath);

                                            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                            // Duration is in milliseconds and is truncated to
                                            // whole seconds; for example, 59999 gives 59.
                                            importedMedia.recordTime = Integer.parseInt(duration) / 1000;
                                            releaseRetriever(retriever);

                                            importedMedia.thumbnailBitmap = getVideoThumbnail(absolutePath);

                                            try (FileInputStream fis = new FileInputStream(file)) {

                                                // The head of the file is decoded as US-ASCII, one
                                                // character per byte, so a string index equals a
                                                // byte offset. The four characters starting 12 after
                                                // the end of the first "udta" are converted back to
                                                // bytes and read as a big-endian int. For example,
                                                // if "udta" starts at 100, offsets 116 to 119 are
                                                // read.
                                                byte[] bh = readStreamBytes(fis);
                                                String s1 = new String(bh, "US-ASCII");

                                                String fourcc = "udta";
                                                int m = s1.indexOf(fourcc);

                                                byte[] bytes = s1.substring(m + fourcc.length() + 12, (m + fourcc.length() + 12) + 4).getBytes();
                                                int kind = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
                                                AppLog.info(LOG_TAG, "kind: " + kind);

                                                // A kind outside the four cases leaves recordMode at
                                                // its empty default.
                                                switch (kind) {
                                                    case 0:
                                                        importedMedia.recordMode = "VIDEO";
                                                        break;
                                                    case 1:
                                                        importedMedia.recordMode = "EVENT";
                                                        break;
                                                    case 2:
                                                        importedMedia.recordMode = "PARKING";
                                                        break;
                                                    case 3:
                                                        importedMedia.recordMode = "MANUAL";
                                                        break;
                                                }

                                                // Cleanup
                                                fis.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            mediaItems.add(importedMedia);
                                            // Removing 'T' gives yyyyMMddHHmmss, parsed as local
                                            // time. captureDate is the local midnight of the same
                                            // day, found by formatting to yyyyMMdd and parsing
                                            // again.
                                            String dateString = importedMedia.captureTime.replace("T", "");
                                            Date date = AppUtil.parseLocalDate(dateString, "yyyyMMddHHmmss");
                                            long captureDateTime = date.getTime();
                                            long captureDate = AppUtil.parseLocalDate(AppUtil.formatLocal(date, "yyyyMMdd"), "yyyyMMdd").getTime();
                                            // Only 2880 and 1440 widths get this far, so 2880 maps
                                            // to RESOLUTION_HIGH and 1440 to RESOLUTION_NORMAL.
                                            int mediaWidthType = (importedMedia.width == 2880) ? StorageItem.RESOLUTION_HIGH : StorageItem.RESOLUTION_NORMAL;

                                            if (previousDirectory == null || !previousDirectory.equals(directoryPath)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listItems.add(directoryPath);
                                                        adapter.notifyItemInserted(listItems.size() - 1);
                                                    }
                                                });
                                            }

                                            // The item carries filePath, which import later
                                            // matches against mediaItems; no separate id links the
                                            // two.
                                            final StorageItem item = new StorageItem(StorageItem.TYPE_MOVIE, null, importedMedia.filePath,
                                                    StorageItem.IMPORT_SOURCE, captureDate, captureDateTime,
                                                    importedMedia.recordMode, importedMedia.recordTime, mediaWidthType, StorageItem.SAVE_STATE_NONE, importedMedia.thumbnailBitmap, importedMedia.fileSize);

                                            // listItems and the adapter are changed only on the UI
                                            // thread, so each insertion and its notify are posted
                                            // together.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listItems.add(item);
                                                    adapter.notifyItemInserted(listItems.size() - 1);
                                                }
                                            });

                                            previousDirectory = directoryPath;
                                        }
                                    } else if (file.getName().endsWith(".JPG")) {
                                        try {
                                            final String absolutePath = file.getAbsolutePath();
                                            int s = absolutePath.lastIndexOf("/");
                                            final String directoryPath = absolutePath.substring(0, s);

                                            // カメラ画像のプロパティをチェック
                                            ExifInterface exif = new ExifInterface(absolutePath);
                                            int width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                                            int height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

                                            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);

                                            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
                                            // A photo is accepted only when the EXIF model
                                            // contains CameraConnection.CAMERA_MODEL, its size is
                                            // one of the two squares and a DateTime tag is
                                            // present.
                                            if (model != null && model.contains(CameraConnection.CAMERA_MODEL))
                                            {
                                                // 2880x2880または1440x1440の場合のみ撮影データとして認識する
                                                if (!((width == 2880 && height == 2880) || (width == 1440 && height == 1440))) {
                                                    continue;
                                                }

                                                if (dateTime == null)
                                                {
                                                    continue;
                                                }

                                                final ImportedMedia importedMedia = new ImportedMedia();

                                                importedMedia.filePath = absolutePath;
                                                importedMedia.width = width;
                                                importedMedia.height = height;

                                                // EXIF DateTime has the form "yyyy:MM:dd HH:mm:ss".
                                                // Dropping the colons and turning the space into 'T'
                                                // gives the same yyyyMMdd'T'HHmmss form that videos
                                                // use.
                                                importedMedia.captureTime = dateTime.replace(":", "").replace(" ", "T");

                                                importedMedia.fileSize = getFileSize(absolutePath);

                                                // Only an embedded EXIF thumbnail is used; without
                                                // one the bitmap stays null.
                                                if (exif.hasThumbnail()) {
                                                        importedMedia.thumbnailBitmap = BitmapFactory
                                                        .decodeByteArray(exif.getThumbnail(), 0, exif.getThumbnail().length);
                                                }

                                                float latLong[] = new float[2];
                                                // getLatLong leaves the array untouched when GPS
                                                // tags are missing, so such photos keep 0.0 and 0.0.
                                                exif.getLatLong(latLong);

                                                importedMedia.latitude = latLong[0];
                                                importedMedia.longitude = latLong[1];
                                                // "PHOTO" is the value the import loop tests to copy
                                                // the file as ".JPG" with no log.
                                                importedMedia.recordMode = "PHOTO";

                                                mediaItems.add(importedMedia);

                                                String dateString = importedMedia.captureTime.replace("T", "");
                                                Date date = AppUtil.parseLocalDate(dateString, "yyyyMMddHHmmss");
                                                long captureDateTime = date.getTime();
                                                long captureDate = AppUtil.parseLocalDate(AppUtil.formatLocal(date, "yyyyMMdd"), "yyyyMMdd").getTime();
                                                int mediaWidthType = (importedMedia.width == 2880) ? StorageItem.RESOLUTION_HIGH : StorageItem.RESOLUTION_NORMAL;

                                                if (previousDirectory == null || !previousDirectory.equals(directoryPath)) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            listItems.add(directoryPath);
                                                            adapter.notifyItemInserted(listItems.size() - 1);
                                                        }
                                                    });
                                                }

                                                final StorageItem item = new StorageItem(StorageItem.TYPE_PHOTO, null, importedMedia.filePath,
                                                        StorageItem.IMPORT_SOURCE, captureDate, captureDateTime,
                                                        importedMedia.recordMode, importedMedia.recordTime, mediaWidthType, StorageItem.SAVE_STATE_NONE, importedMedia.thumbnailBitmap, importedMedia.fileSize);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listItems.add(item);
                                                        adapter.notifyItemInserted(listItems.size() - 1);
                                                    }
                                                });

                                                previousDirectory = directoryPath;
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }


                                    }
                                }
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // AsyncTask calls this on the UI thread only when the scan was not
                        // cancelled; the completion text replaces the last "Checking...." status.
                        super.onPostExecute(s);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressText != null) {
                                    progressText.setText(R.string.string_import_check_complete);
                                }
                            }
                        });
                    }

                    @Override
                    protected void onProgressUpdate(String... values) {
                        super.onProgressUpdate(values);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                }.execute("LoadImportData");
            }
        }, 2000);

    }
}
