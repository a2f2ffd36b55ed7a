/*
 * Shows two storage lists and lets the user select, delete, download and move their entries. The
 * media side is a timeline of phone-side recordings read from Realm and grouped by day. The camera
 * side is fed by mainActivity.mediaController and the connection callbacks registered in onCreate.
 * storageMode (0 media, 1 camera) and the 0/1 tags on the image buttons record which list is
 * active and whether it is in selection mode. toggleSelectMode hands bottom-menu actions to the
 * activity through StorageHost, and resetSelectionState returns every control to idle. onCreate
 * must set mainActivity before onCreateView runs, and popups are only built while resumed is true,
 * between onResume and onPause.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.util.Locale;
import java.util.Set;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.SDCardBroadcastReceiver;
import jp.co.galrotra.daction360.activity.CameraConnection;
import jp.co.galrotra.daction360.activity.CameraConnection.CameraListener;
import jp.co.galrotra.daction360.activity.DataImportActivity;
import jp.co.galrotra.daction360.activity.MainActivity;
import jp.co.galrotra.daction360.activity.StorageDownloadPresenter;
import jp.co.galrotra.daction360.activity.ViewerActivity;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.activity.settings.DateFormat;
import jp.co.galrotra.daction360.activity.settings.RecordingType;
import jp.co.galrotra.daction360.activity.timeline.MediaItem;
import jp.co.galrotra.daction360.activity.timeline.MediaListAdapter;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.database.tVideoManagement;
import jp.co.galrotra.daction360.dialog.CustomAlertDialog;
import jp.co.galrotra.daction360.dialog.SingleDialog;
import jp.co.galrotra.daction360.util.device.AppLog;
import jp.co.galrotra.daction360.util.device.AppUtil;
import jp.co.galrotra.daction360.util.device.StorageUtils;
import jp.co.galrotra.daction360.view.CameraDisconnectionDialog;
import jp.co.galrotra.daction360.view.CameraNotFoundDialog;
import jp.co.galrotra.daction360.view.GetFileListPopup;
import jp.co.galrotra.daction360.view.LoadingAnimationPopup;
import jp.co.galrotra.daction360.view.NotificationDialog;

public class StorageFragment extends android.support.v4.app.Fragment
		implements MediaListView, View.OnClickListener, StorageAdapter.OnItemClickListener, MediaListAdapter.ItemSelectListener
, SwipeRefreshLayout.OnRefreshListener, SDCardBroadcastReceiver.MediaListener {

	/**
	 * Log tag; hasEnoughFreeSpace uses it for its size log line.
	 */
	static final String TAG = StorageFragment.class.getSimpleName();
	/**
	 * Registered in onCreate with this fragment as its listener and unregistered in onDestroy. Its
	 * onMediaMounted and onMediaUnavailable callbacks are the only runtime writers of canMove
	 * besides onResume.
	 */
	private final SDCardBroadcastReceiver sdCardReceiver = new SDCardBroadcastReceiver();
	/**
	 * Shown when the media list leaves selection mode and hidden when it enters it; every use
	 * checks it for null first.
	 */
	private ImageView deleteHint;
	/**
	 * Visible only while the AddedNewMediaData preference is above 0. It is recomputed in
	 * setEditMode, onResume, the media button click and selectAll.
	 */
	private ImageView newBadge;
	/**
	 * Created by showConnectingPopup only while this is null, and nulled again by showToolbar's
	 * delayed dismissal, so at most one connecting popup exists at a time.
	 */
	private PopupWindow connectingPopup;

	/**
	 * Turns the camera adapter's selection off through setAdapterEnabled(false), then refreshes
	 * the count and size labels from the controller's summary. When the activity or controller is
	 * missing, updateItemsInfo applies the same null check and leaves the labels alone.
	 */
	private void deselectAllCameraItems() {
		if (mainActivity != null && mainActivity.mediaController != null) {
			mainActivity.mediaController.setAdapterEnabled(false);
		}
		updateItemsInfo();
    }

	/**
	 * Clears the media selection in place on the adapter's current rows, so it does not need a
	 * list reload.
	 */
	private void deselectAllMediaItems() {
		if (timelineAdapter != null) {
			// The adapter list mixes date header entries with MediaItem rows. Only entries whose
			// class is exactly MediaItem are touched, so headers are skipped.
			List<Object> timelineItems = ((MediaListAdapter) mediaRecycler.getAdapter()).items;
			for (int i = 0; i < timelineItems.size(); i++) {
				if (timelineItems.get(i).getClass() == MediaItem.class) {
					MediaItem item = (MediaItem) timelineItems.get(i);
					item.selectionState = MediaItem.UNSELECTED;
					// Each row is removed from selectedItems as it is unmarked, which keeps the
					// list and the rows' selectionState in step. A single notifyDataSetChanged
					// afterwards redraws every row at once.
					selectedItems.remove(item);
				}
			}
			timelineAdapter.notifyDataSetChanged();
		}
   }

	/**
	 * Mirror of deselectAllCameraItems: setAdapterEnabled(true) selects on the controller side,
	 * and updateItemsInfo then shows the new count and megabyte total.
	 */
	private void selectAllCameraItems() {
		if (mainActivity != null && mainActivity.mediaController != null) {
			mainActivity.mediaController.setAdapterEnabled(true);
		}
		updateItemsInfo();
   }

	/**
	 * Marks every MediaItem row in the timeline SELECTED and adds it to selectedItems, then
	 * redraws the whole adapter once.
	 */
	private void selectAllMediaItems() {
		if (timelineAdapter != null) {
			List<Object> timelineItems = ((MediaListAdapter) mediaRecycler.getAdapter()).items;
			for (int i = 0; i < timelineItems.size(); i++) {
				if (timelineItems.get(i).getClass() == MediaItem.class) {
					MediaItem item = (MediaItem) timelineItems.get(i);
					item.selectionState = MediaItem.SELECTED;
					// The contains check keeps selectedItems free of duplicates. Rows already
					// picked by tapping are skipped, because ArrayList.remove drops only one copy
					// and a second copy would survive a later deselect.
					if (!selectedItems.contains(item)) {
						selectedItems.add(item);
					}
    			}
    		}
			timelineAdapter.notifyDataSetChanged();
    	}
	}

	/**
	 * Puts both lists back into non-selection mode. fileSelectMode tag 0 is what
	 * onItemClick(StorageItem) and the file_select_mode click test for. The media adapter and
	 * camera adapter are both deactivated, the bottom menu is hidden and the info labels are
	 * zeroed. The views and timelineAdapter are used without null checks, so onCreateView and
	 * loadMediaList must already have run.
	 */
	final void resetSelectionState() {
		fileSelectMode.setTag(0);
		fileSelectMode.setImageResource(R.drawable.menu_item_select);
		cameraTitle.setImageResource(R.drawable.top_title03);
		timelineAdapter.resetSelection(false);
		mainActivity.mediaController.setAdapterActive(false);
		allFileSelect.setVisibility(View.INVISIBLE);
		// deselectAllCameraItems ends in updateItemsInfo, which makes the info layout visible.
		// hideItemsInfo therefore has to stay last, or the layout would remain on screen after the
		// reset.
		deselectAllCameraItems();

		if (storageHost != null) {
			storageHost.hideBottomMenu();
		}
		hideItemsInfo();
	}

	/**
	 * Deletes each selected media file from storage and then the Realm rows that describe it.
	 * Video rows are matched by savedVideoPath, and GPS log rows by a .LOG file name in the same
	 * folder. All row deletions share one transaction, so they are committed together.
	 */
	private void deleteSelectedFiles() {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();

		// Every deleteFromRealm call in this loop runs between realm.beginTransaction() and realm.commitTransaction(). Keep new
		// row removals inside that span. selectedItems is not cleared here; the callers clear it
		// afterwards.
		for (MediaItem item : selectedItems) {
			// remove files
			String[] split = item.path.split("\\/");
			// item.path has the form "/folder/name", so splitting on '/' yields an empty first
			// element: "/dirA/clip.MOV" gives ["", "dirA", "clip.MOV"], making split[1] the folder
			// and split[2] the file name.
			String deleteDir = split[1];
			String deletePath = split[2];

			// The file is resolved under the folder returned by AppUtil.getOrCreateFolder. A file
			// that is already absent leaves success true, so its rows are still removed.
			File f = new File(AppUtil.getOrCreateFolder(mainActivity, deleteDir) + "/" + deletePath);
			boolean success = true;
			if (f.exists()) {
				// When an existing file cannot be deleted, success becomes false and every row for
				// that item is kept, so the database still lists a file that remains on disk.
				if (!f.delete()) {
					success = false;
					AppLog.error("", "Failed delete: " + f.getAbsolutePath());
				}
			}

			// remove DB
			if (success) {
				// The path is rebuilt in the same "/folder/name" form stored in savedVideoPath.
				// Only the first matching tVideoManagement row is deleted.
				String fPath = "/" + deleteDir + "/" + deletePath;
				RealmQuery<tVideoManagement> videoQuery = realm.where(tVideoManagement.class);
				videoQuery.equalTo("savedVideoPath", fPath);
				tVideoManagement video = videoQuery.findFirst();
				if (video != null) video.deleteFromRealm();

				// also remove associated GPS LOG file
				String extension = deletePath.replace(".MOV", "").replace(".JPG", "");
				// The base name is taken by removing ".MOV" and ".JPG" and then appending ".LOG":
				// "clip.MOV" gives "clip" and then "clip.LOG". The replace is case-sensitive, so
				// "clip.mov" would give "clip.mov.LOG".
				String gLogPath = extension + ".LOG";
				RealmQuery<GpsLogData> logQuery = realm.where(GpsLogData.class);
				logQuery.equalTo("fileName", gLogPath);
				// folderName is stored with a leading slash, so the folder is prefixed with "/"
				// before matching.
				logQuery.equalTo("folderName", "/" + deleteDir);

				// Every GpsLogData row with this file and folder is deleted, not just the first
				// match.
				RealmResults<GpsLogData> gpsLogDataRealmResults = logQuery.findAll();
				for (GpsLogData data : gpsLogDataRealmResults) {
					if (data != null) data.deleteFromRealm();
				}

				// The matching GpsLogManagementData rows, keyed by the same .LOG name and folder,
				// go in the same transaction.
				RealmQuery<GpsLogManagementData> gpsLogManagementQuery = realm.where(GpsLogManagementData.class);
				gpsLogManagementQuery.equalTo("gpsLogfileName", gLogPath);
				gpsLogManagementQuery.equalTo("gpsLogfolderName", "/" + deleteDir);
				RealmResults<GpsLogManagementData> gpsLogManagementDataRealmResults = gpsLogManagementQuery.findAll();

				for (GpsLogManagementData gpsLogManagementData : gpsLogManagementDataRealmResults) {
					if (gpsLogManagementData != null) gpsLogManagementData.deleteFromRealm();
				}
			}
		}
		// The commit applies every deletion made in the loop at once. Close releases this method's
		// own Realm instance.
		realm.commitTransaction();
		realm.close();
  	}

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment. hideToolbar, showEmptyView, showProgress and clearSelection use it for
	 * delayed popup work.
	 */
	final private Handler handler = new Handler();
	/**
	 * Built once on the first closeView call and reused afterwards; closeView only shows it when
	 * it is not already showing.
	 */
	private SingleDialog alertDialog;
	SingleDialog messageDialog;

	/**
	 * Dismisses the shared confirmDialog on the UI thread. It returns without posting when the
	 * activity is gone or destroyed.
	 */
	private void dismissConfirmDialog() {
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (confirmDialog != null) {
					confirmDialog.dismissIfShowing();
				}
			}
		});
   	}

	/**
	 * Hides the selection info bar and writes "0" into both of its labels, so the bar holds zeroed
	 * values until updateItemsInfo fills it again.
	 */
	private void hideItemsInfo() {
		if (itemsInfoLayout != null) {
			itemsInfoLayout.setVisibility(View.INVISIBLE);
			TextView selectedItems = (TextView) itemsInfoLayout.findViewById(R.id.item_size);
			TextView downloadSize = (TextView) itemsInfoLayout.findViewById(R.id.download_size);
			selectedItems.setText("0");
			downloadSize.setText("0");
    	}
  	}

	/**
	 * Asks the controller for the list that belongs to selectedFolder and shows that folder's
	 * button image. It then saves the folder's value under selectedFolderPosition and leaves
	 * selection mode, because the camera list is being replaced.
	 */
	private void updateFolderSelector() {
		switch (selectedFolder) {
			case VIDEO: {
				mainActivity.mediaController.requestVideoList();
				selectFolderButton.setImageResource(R.drawable.rec_mode_button01_off);
				selectFolderButton.setVisibility(View.VISIBLE);
				break;
        	}
		case EVENT: {
			mainActivity.mediaController.requestEventList();
			selectFolderButton.setImageResource(R.drawable.rec_mode_button02_off);
			selectFolderButton.setVisibility(View.VISIBLE);
			break;
        	}
		case PARKING: {
			mainActivity.mediaController.requestParkingList();
			selectFolderButton.setImageResource(R.drawable.rec_mode_button03_off);
			selectFolderButton.setVisibility(View.VISIBLE);
			break;
			}
		case MANUAL: {
			mainActivity.mediaController.requestManualList();
			selectFolderButton.setImageResource(R.drawable.rec_mode_button04_off);
			selectFolderButton.setVisibility(View.VISIBLE);
			break;
			}
		case PHOTO: {
			mainActivity.mediaController.requestPhotoList();
			selectFolderButton.setImageResource(R.drawable.rec_mode_button06_off);
			selectFolderButton.setVisibility(View.VISIBLE);
			break;
			}
		// Any other RecordingType requests no list and leaves the button image unchanged, but the
		// preference is still written and the selection still reset.
		default:
			break;
		      	}
	    // onResume maps this stored value back with its own switch (0 VIDEO, 1 EVENT, 2 PARKING, 3
	    // MANUAL, 4 PHOTO), so RecordingType values and that switch have to agree.
	    StorageUtils.setPrefInt(mainActivity, "selectedFolderPosition", selectedFolder.getValue());
	    resetSelectionState();
   	}

	/**
	 * Rebuilds the media timeline from Realm and installs a fresh MediaListAdapter. Rows are
	 * grouped by local capture day and laid out newest day first, with a date header before each
	 * group. Callers clear selectedItems before calling, because the new adapter holds new
	 * MediaItem objects that all start UNSELECTED.
	 */
	final void loadMediaList() {
		Realm realm = Realm.getDefaultInstance();
		RealmQuery<tVideoManagement> query = realm.where(tVideoManagement.class);
		query.sort("captureTime", Sort.DESCENDING);
		// Only rows whose isInternal flag equals StorageUtils.isAppDataDirectory() are listed, so
		// the timeline shows one storage location at a time.
		query.equalTo("isInternal", Boolean.valueOf(StorageUtils.isAppDataDirectory()));
		RealmResults<tVideoManagement> videos = query.findAll();
		// treeKeys sorts the day keys as strings, and fixed-width yyyyMMdd strings sort in
		// chronological order. arrayListValues keeps insertion order within a day, which here is
		// the query's descending captureTime order.
		ListMultimap multimap = MultimapBuilder.treeKeys().arrayListValues().build();

		for (tVideoManagement video : videos) {
			// Record modes PHOTO and PHOTOLOG, compared case-insensitively, give type 1. Every
			// other mode gives type 0.
			int type = !video.realmGet$recordMode().equalsIgnoreCase("PHOTO")
					&& !video.realmGet$recordMode().equalsIgnoreCase("PHOTOLOG") ? 0 : 1;
			byte[] thumbnail = video.realmGet$thumbnailImageData();
			String path = video.realmGet$savedVideoPath();
			Date captureDate = video.realmGet$captureTime();
			long time = captureDate.getTime();
			// The day key is formatted in local time, and dayTime is the millisecond value of that
			// key parsed back, so every item of one day shares the same dayTime.
			String dayKey = AppUtil.formatLocal(captureDate, "yyyyMMdd");
			long dayTime = AppUtil.parseDate(dayKey, "yyyyMMdd").getTime();
			String recordMode = video.realmGet$recordMode();
			long recordTime = video.realmGet$recordTime();
			// Only a movie width of exactly 2880 maps to RESOLUTION_4K; any other width is
			// RESOLUTION_FULL_HD.
			int resolution = video.realmGet$movieWidth().intValue() == 2880
					? MediaItem.RESOLUTION_4K
					: MediaItem.RESOLUTION_FULL_HD;

			// mark files that were just downloaded
			Set<String> downloadFiles = StorageUtils.getPrefStringSet(mainActivity, "DownloadFiles", null);
			int downloaded = 0;
			if (downloadFiles != null) {
				for (String name : downloadFiles) {
					if (path.equals(name)) {
						downloaded = 1;
						break;
					}
				}
			}

			multimap.put(dayKey, new MediaItem(type, thumbnail, path, MediaItem.UNSELECTED, dayTime, time,
					recordMode, recordTime, resolution, downloaded));
		}

		// Every field was copied into plain MediaItem objects above, so the Realm instance can be
		// closed before the list is built.
		realm.close();

		List<String> keys = new LinkedList<>();
		for (String key : (Set<String>) multimap.keySet()) {
				keys.add(key);
		}

		listItems = new LinkedList<>();

		for (int i = 0; i < keys.size(); i++) {
			// Keys are walked from the last one backwards, which puts the newest day at the top of
			// the list.
			String key = keys.get(keys.size() - 1 - i);
			String result = null;
			// Key characters 0–4 are the year, 4–6 the month and 6–8 the day, and each case
			// rearranges them with slashes. When dateFormat is null or matches no case, the header
			// entry is null.
			if (dateFormat != null) {
				switch (dateFormat) {
				case YYYYMMDD:
					result = key.substring(0, 4) + "/" + key.substring(4, 6) + "/" + key.substring(6, 8);
					break;
				case MMDDYYYY:
					result = key.substring(4, 6) + "/" + key.substring(6, 8) + "/" + key.substring(0, 4);
					break;
				case DDMMYYYY:
					result = key.substring(6, 8) + "/" + key.substring(4, 6) + "/" + key.substring(0, 4);
					break;
				default:
					result = null;
					break;
				}
			}
			// Each header is added directly before its day's items. The media grid's span lookup
			// gives view type 0 a full row of 4 columns and type 1 one column.
			listItems.add(result);
			listItems.addAll(multimap.get(key));
		}
		timelineAdapter = new MediaListAdapter(mainActivity, listItems, this);
		mediaRecycler.setAdapter(timelineAdapter);

		// The download marks are cleared after one load, so the downloaded flag appears only on
		// the first load after the preference was filled.
		StorageUtils.setPrefStringSet(mainActivity, "DownloadFiles", null);
	}

	/**
	 * 保存先変更
	 */
	private void showMoveStorageDialog() {
		// Builds a full-screen, untitled, dimmed dialog that asks whether to switch the storage
		// location. Its confirm button is handled by DeleteConfirmClickListener, which receives
		// both paths.
		final Dialog dialog = new Dialog(mainActivity);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_alert_dialog);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setDimAmount(0.85f);

		// The dialog is 20 px narrower than the screen: on a 1080 px wide display it is 1060 px
		// wide.
		int dialogWidth = getResources().getDisplayMetrics().widthPixels - 20;
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = dialogWidth;
		dialog.getWindow().setAttributes(layoutParams);

		Button okButton = (Button) dialog.findViewById(R.id.positive_button);
		Button cancelButton = (Button) dialog.findViewById(R.id.negative_button);

		String documentsPath = StorageUtils.getDocumentsPath(mainActivity);
		// When the AppDataDirectory preference is unset, it defaults to the documents path, so the
		// "moving to external" message is chosen.
		String appDataDirectory = StorageUtils.getPrefString(mainActivity, "AppDataDirectory", documentsPath);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(R.string.string_title_move_storage);
		if (appDataDirectory.equals(documentsPath)) {
			((TextView) dialog.findViewById(R.id.message)).setText(R.string.string_message_moving_file_to_external);
		} else {
			((TextView) dialog.findViewById(R.id.message)).setText(R.string.string_message_moving_file_to_internal);
		}
		okButton.setText(R.string.string_app_data_copy);
		okButton.setOnClickListener(new DeleteConfirmClickListener(this, dialog, appDataDirectory, documentsPath));

		cancelButton.setText(R.string.string_app_data_not_copy);
		cancelButton.setAllCaps(true);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Fonts are resized over every view in the decor tree after the content is set, so the
		// dialog's own text views are included.
		for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
			AppUtil.resizeFont(App.getAppContext(), view);
		}

		dialog.show();
	}

	/**
	 * Gives the bottom menu the camera-list actions. Delete confirms and then calls
	 * removeSelectedItems. Download first checks free space against the selection size, then
	 * starts the transfer. Both end by resetting the select-all button and selection mode, and an
	 * empty selection only shows the not-selected alert.
	 */
	private void registerDownloadActions() {
		if (storageHost != null) {
			storageHost.showBottomMenu(new SelectionListener() {
				@Override
				public void onDeleteSelected() {
					CustomAlertDialog confirmDeleteDialog;

					if (mainActivity.mediaController.getSelectedItems().size()  > 0) {
						confirmDeleteDialog = new CustomAlertDialog(mainActivity);
						confirmDeleteDialog.setTitleAndMessage(R.string.string_title_delete, R.string.string_message_delete);
						confirmDeleteDialog.setPositiveButton(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mainActivity.mediaController.removeSelectedItems();
								allFileSelect.setTag(0);
								allFileSelect.setImageResource(R.drawable.menu_item_selectall);
								resetSelectionState();
							}
						});
						confirmDeleteDialog.setNegativeButton(null);
					} else {
						SingleDialog alert = new SingleDialog(mainActivity);
						// SingleDialog is assigned to a CustomAlertDialog variable, so either
						// dialog kind goes through the same show call at the end.
						confirmDeleteDialog = alert;
						alert.setMessage(R.string.string_error_file_not_selected);
						alert.setPositiveButton(null);
					}

					confirmDeleteDialog.show();
				}

				@Override
				public void onDownloadSelected() {
					CustomAlertDialog confirmDialog;

					if (mainActivity.mediaController.getSelectedItems().size() > 0) {
						// The summary's megabytes are turned into bytes: 1.5 MB times 1024 times
						// 1024 is 1572864 bytes. hasEnoughFreeSpace then asks for twice that
						// amount free.
						long fileSize = (long)(mainActivity.mediaController.getSelectionSummary().totalMb * 1024f * 1024f);
						if (hasEnoughFreeSpace(fileSize)) {
							confirmDialog = new CustomAlertDialog(mainActivity);
							confirmDialog.setTitleAndMessage(R.string.string_title_download, R.string.string_message_download);
							confirmDialog.setPositiveButton(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
									// Passes null as the list, whereas the single-item download in
									// onItemClick passes a one-item list.
									mainActivity.updateStorageList(null);

									allFileSelect.setTag(0);
									allFileSelect.setImageResource(R.drawable.menu_item_selectall);
									resetSelectionState();
								}
							});
							confirmDialog.setNegativeButton(null);
						} else {
							SingleDialog alert = new SingleDialog(mainActivity);
							confirmDialog = alert;
							alert.setMessage(R.string.string_error_file_download_free_space);
							alert.setPositiveButton(null);
						}
					} else {
						SingleDialog alert = new SingleDialog(mainActivity);
						confirmDialog = alert;
						alert.setMessage(R.string.string_error_file_not_selected);
						alert.setPositiveButton(null);
					}
					confirmDialog.show();
				}

				@Override
				public void onMenuClosed() {
				}
			});
		}
	}

	/**
	 * Gives the bottom menu the media-list actions: the delete entry goes to
	 * confirmDeleteSelected, and the download entry is used as "move" through confirmMoveSelected.
	 */
	private void registerMoveActions() {
		if (storageHost != null) {
			storageHost.showBottomMenu(new SelectionListener() {
				@Override
				public void onDeleteSelected() {
					confirmDeleteSelected();
				}

				@Override
				public void onDownloadSelected() {
					confirmMoveSelected();
				}

				@Override
				public void onMenuClosed() {
				}
			});
		}
	}

	/**
	 * Called when a storage move ends. It dismisses the loading popup and shows a 3000 ms
	 * notification, but only while resumed and the activity is alive. It then reloads the timeline
	 * and returns the media buttons to tag 0, the non-selection state.
	 */
	final void onDataMoveFinished() {
		dismissLoadingPopup();
		if (resumed && !mainActivity.isDestroyed()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NotificationDialog notificationDialog = new NotificationDialog(mainActivity, getString(R.string.string_result_app_data_moving_failed), 3000);
					notificationDialog.show();
				}
			});
		}

		// Realm最新のデータに更新
		loadMediaList();

		// リストを更新する
		mediaTitle.setImageResource(R.drawable.top_title19);
		// selectedItems is cleared before the reload so it holds no objects from the adapter that
		// the reload discards.
		selectedItems.clear();
		loadMediaList();

		deleteButton.setTag(0);
		deleteButton.setImageResource(R.drawable.menu_item_check);
		cancelButton.setTag(0);
		cancelButton.setImageResource(R.drawable.menu_item_selectall);
		cancelButton.setVisibility(View.INVISIBLE);

		resetSelectionState();
	}

	/**
	 * With nothing selected, only shows the not-selected alert. Otherwise it confirms, deletes
	 * files and rows, reloads the timeline and leaves selection mode.
	 */
	private void confirmDeleteSelected() {
		CustomAlertDialog dialog;

		if (selectedItems.size() == 0) {
			SingleDialog alert = new SingleDialog(mainActivity);
			dialog = alert;
			alert.setMessage(R.string.string_error_file_not_selected);
			alert.setPositiveButton(null);
		} else {
			dialog = new CustomAlertDialog(mainActivity);
			dialog.setTitleAndMessage(R.string.string_title_delete, R.string.string_message_delete);
			dialog.setPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// deleteSelectedFiles iterates selectedItems, so it must run before the clear
					// below or nothing would be deleted.
					deleteSelectedFiles();
					loadMediaList();

					mediaTitle.setImageResource(R.drawable.top_title19);
					selectedItems.clear();
					loadMediaList();

					deleteButton.setImageResource(R.drawable.menu_item_check);
					deleteButton.setTag(0);
					cancelButton.setTag(0);
					cancelButton.setImageResource(R.drawable.menu_item_selectall);
					cancelButton.setVisibility(View.INVISIBLE);

					resetSelectionState();
				}
			});
			dialog.setNegativeButton(null);
		}

		dialog.show();
	}
	/**
	 * A move needs at least one selected media item; otherwise only the alert is shown and the
	 * move dialog never opens.
	 */
	private void confirmMoveSelected() {
		if (selectedItems.size() == 0) {
			SingleDialog dialog = new SingleDialog(mainActivity);
			dialog.setMessage(R.string.string_error_file_not_selected);
			dialog.setPositiveButton(null);
			dialog.show();
			return;
		}
		showMoveStorageDialog();
	}

	/**
	 * storageMode picks which list the shared controls act on, and onResume uses it to choose the side
	 * to reopen.
	 */
	private int storageMode = 0; // 0: media, 1: camera

	/**
	 * Enters selection mode for the list chosen by storageMode. On the media side, the activity's
	 * download button becomes a move button, enabled at full alpha only when canMove is true and
	 * at 0.5 alpha otherwise. On the camera side, the controller's adapter is made active and the
	 * select-all button appears. Any other storageMode value changes nothing.
	 */
	private void toggleSelectMode() {
		switch (storageMode) {
		case 0:
			deleteButton.setTag(1);
			deleteButton.setImageResource(R.drawable.menu_item_cancel);
			mediaTitle.setImageResource(R.drawable.top_title20);
			downloadButton.setImageResource(R.drawable.menu_item_move);
		    downloadButton.setEnabled(canMove);
		    downloadButton.setAlpha(canMove ? 1f : 0.5f);
			timelineAdapter.resetSelection(true);
			registerMoveActions();
			break;
		case 1:
			fileSelectMode.setTag(1);
			fileSelectMode.setImageResource(R.drawable.menu_item_cancel);
			cameraTitle.setImageResource(R.drawable.top_title20);
			downloadButton.setImageResource(R.drawable.download);
			mainActivity.mediaController.setAdapterActive(true);
			registerDownloadActions();

			allFileSelect.setTag(0);
			allFileSelect.setImageResource(R.drawable.menu_item_selectall);
			allFileSelect.setVisibility(View.VISIBLE);
			updateItemsInfo();
			break;
		}
	}

	/**
	 * Fills the info bar from the controller's SelectionSummary using the default locale: a count
	 * of 3 shows "3", and 12.345 MB shows "12.3" (or "12,3" where the locale uses a decimal
	 * comma).
	 */
	private void updateItemsInfo() {
		if (mainActivity != null && mainActivity.mediaController != null) {
			StorageDownloadPresenter.SelectionSummary summary = mainActivity.mediaController.getSelectionSummary();
			if (itemsInfoLayout != null) {
				itemsInfoLayout.setVisibility(View.VISIBLE);
				TextView selectedItems = (TextView) itemsInfoLayout.findViewById(R.id.item_size);
				TextView downloadSize = (TextView) itemsInfoLayout.findViewById(R.id.download_size);
				selectedItems.setText(String.format(Locale.getDefault(), "%d", summary.count));
				downloadSize.setText(String.format(Locale.getDefault(), "%.1f", summary.totalMb));
			}
		}
	}

	/**
	 * The progress bar and the views below it belong to the camera download layout. showProgress
	 * resets them, and setGpsPosition and setThumbnail update them.
	 */
	private ProgressBar progressBar;
	private TextView currentProgressText;
	private TextView totalProgressText;
	private TextView fileNameText;
	private ImageView thumbnailView;
	/**
	 * Created by onDataChanged and dismissed and nulled by clearSelection after 100 ms.
	 */
	private PopupWindow deletingPopup;
 	/**
 	 * Created by updateMenu and dismissed and nulled by showEmptyView.
 	 */
 	private PopupWindow abortingPopup;
	/**
	 * Popups and the connection dialogs are created only while this is true. It is set in onResume and
	 * cleared in onPause.
	 */
	boolean resumed = false;
	/**
	 * Reset to false in onResume and set true after onReconnecting or onCameraSettings has run. It
	 * limits the disconnection dialog to one per resume.
	 */
	private boolean streamingReturned = false;
	/**
	 * Set from the external document directories in onResume and then by the SD card callbacks;
	 * toggleSelectMode reads it to enable the move button.
	 */
	private boolean canMove = false;

	/**
	 * Over 200 ms, slides the view 200 px up while fading it from alpha 1 to 0. The dialog is
	 * dismissed only in onAnimationEnd and may be null.
	 */
	private void fadeOutAndDismiss(final View v, final Dialog dialog) {
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
				PropertyValuesHolder.ofFloat("translationY", 0, -200),
				PropertyValuesHolder.ofFloat("alpha", 1, 0));
		animator.setDuration(200);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (dialog != null) dialog.dismiss();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}

	/**
	 * Starts the download of the current camera selection on the UI thread, keeping the screen on,
	 * then leaves selection mode. It does the same as the download confirmation button but without
	 * a confirmation dialog.
	 */
	private void startDownloadSelected() {
		if (mainActivity == null || mainActivity.isDestroyed()) {
			return;
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mainActivity.updateStorageList(null);

				allFileSelect.setTag(0);
				allFileSelect.setImageResource(R.drawable.menu_item_selectall);
				resetSelectionState();
			}
		});
	}

	/**
	 * Reverse of fadeOutAndDismiss: the view drops 200 px into place and fades in over 200 ms, and
	 * nothing is dismissed afterwards.
	 */
	private void fadeInDialog(final View v, final Dialog dialog) {
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
				PropertyValuesHolder.ofFloat("translationY", -200, 0),
				PropertyValuesHolder.ofFloat("alpha", 0, 1));
		animator.setDuration(200);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}

	/**
	 * The count sits between two string resources: 3 failures give the first string, then "3",
	 * then the second string.
	 */
	private String buildFailedDownloadMessage(int numFailedDownloads) {
		return getResources().getString(R.string.string_message_failed_download_first) +
				numFailedDownloads +
				getResources().getString(R.string.string_message_failed_download_second);
	}

	/**
	 * Compares the free space on the volume of the AppDataDirectory path (the documents path when
	 * unset) with twice the requested size. A 500 MB download needs at least 1000 MB free. A null
	 * path leaves the free space at 0, which fails any positive size.
	 */
	private boolean hasEnoughFreeSpace(long fileSize) {
		String appDataDirectory = StorageUtils.getPrefString(mainActivity, "AppDataDirectory", StorageUtils.getDocumentsPath(mainActivity));
		long freeByteSize = 0;

		if (appDataDirectory != null) {
			File saveAppDataDirectory = new File(appDataDirectory);
			freeByteSize = saveAppDataDirectory.getFreeSpace();
		}

		AppLog.error(TAG, "fileSize: " + String.valueOf(fileSize) + ", freeByteSize: " + String.valueOf(freeByteSize));
		// require at least twice the file size as free space
		return (freeByteSize >= fileSize * 2);
	}

	/**
	 * Shows the file-list popup only when none exists and the fragment is resumed. Its button
	 * calls onMoveCancelClicked. hideToolbar later dismisses and nulls it.
	 */
	@Override
	public void hideProgress() {
		if (progressDialog == null && resumed) {
			progressDialog = new GetFileListPopup(getActivity(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMoveCancelClicked();
				}
			});
			progressDialog.show();
		}
	}

	/**
	 * Stops the activity's media tasks when the activity is still alive, then schedules the
	 * file-list popup's removal through hideToolbar.
	 */
	public void onMoveCancelClicked() {
		if (null != mainActivity && !mainActivity.isDestroyed()) {
			mainActivity.stopMediaTasks();
		}
		hideToolbar();
	}

	/**
	 * Dismisses the loading popup on the UI thread, and only when it exists and is showing.
	 */
	public void dismissLoadingPopup() {
		if (!mainActivity.isDestroyed()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loadingPopup != null && loadingPopup.isShowing()) {
						loadingPopup.dismiss();
					}
				}
			});
		}
	}
	private LoadingAnimationPopup loadingPopup;

	/**
	 * Does nothing unless resumed. The loading popup is built once and reused, its two labels are
	 * set on every call, and showAnimated runs only when it is not already showing.
	 */
	public void showLoadingPopup() {
		if (!resumed) {
			return;
		}

		if (null == loadingPopup) {
			loadingPopup = new LoadingAnimationPopup(mainActivity, R.layout.popup_loading_change_app_data_directory);
		}

		TextView labelLoading = (TextView) loadingPopup.getContentView().findViewById(R.id.label_loading);
		labelLoading.setText(R.string.string_loading_change_data_directory);

		TextView labelLoadingMessage = (TextView) loadingPopup.getContentView().findViewById(R.id.label_loading_message);
		labelLoadingMessage.setText(R.string.string_loading_change_file_data_directory_message);

		if (!mainActivity.isDestroyed()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loadingPopup != null && !loadingPopup.isShowing()) {
						loadingPopup.showAnimated();
					}
 				}
			});
		}
	}

	/**
	 * Shows a full-screen connecting popup with a looping frame animation. The animation is
	 * stopped in the dismiss listener. showToolbar is the method that removes it.
	 */
	public void showConnectingPopup() {
		if (connectingPopup == null && resumed && mainActivity != null && !mainActivity.isDestroyed()) {
			connectingPopup = new PopupWindow(mainActivity);
			LayoutInflater inflater = (LayoutInflater) this.mainActivity.getLayoutInflater();

			View layout = inflater.inflate(R.layout.popup_connecting_animation, null);
			connectingPopup.setContentView(layout);
			connectingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			connectingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			connectingPopup.setBackgroundDrawable(null);
			connectingPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);

			View view = layout.findViewById(R.id.image_animation);
			final AnimationDrawable animation = (AnimationDrawable)view.getBackground();
			animation.setOneShot(false);
			animation.start();
			connectingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					animation.stop();
				}
			});
		}
	}

	/**
	 * The failure count is the size of the SelectedItems preference set minus the size of
	 * DownloadedOriginalFileNames, and a missing set counts as 0. With 5 selected and 3
	 * downloaded, 2 failures are reported. A count of 0 or less shows nothing.
	 */
	public void showFailedDownloadDialog() {
		final Set<String> downloadedFilesSet = StorageUtils.getPrefStringSet(getContext(), "DownloadedOriginalFileNames", null);
		int numDownloadedFiles = (downloadedFilesSet != null) ? downloadedFilesSet.size() : 0;
		final Set<String> selectedItemNames = StorageUtils.getPrefStringSet(getContext(), "SelectedItems", null);
		int numSelectedFiles = (selectedItemNames != null) ? selectedItemNames.size() : 0;
		int numFailedDownloads = numSelectedFiles - numDownloadedFiles;
		if (numFailedDownloads > 0) {
			confirmDialog = new CustomAlertDialog(mainActivity);
			String message = buildFailedDownloadMessage(numFailedDownloads);
			confirmDialog.setMessageOnly(message);
			confirmDialog.setPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismissIfShowing();
					// The retry button re-enters selection mode, reselects through selectItems
					// using both name sets, and refreshes the info bar. It restarts the download
					// only when selectItems returns true; otherwise it resets selection mode.
					toggleSelectMode();
					Boolean storageReady = mainActivity.mediaController.selectItems(selectedItemNames, downloadedFilesSet);
					updateItemsInfo();
					if (!storageReady) {
						resetSelectionState();
						return;
					}
					startDownloadSelected();
				}
			}, getResources().getString(R.string.string_ok_btn_failed_download));
			confirmDialog.setNegativeButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismissIfShowing();
					// The other button resets the progress views, removes any aborting popup and
					// requests the current folder's list again.
					showProgress();
					showEmptyView();
					updateFolderSelector();
				}
			});
			confirmDialog.show();
		}
	}


	/**
	 * Shared by showFailedDownloadDialog, which sets it, and dismissConfirmDialog, which closeView
	 * calls.
	 */
	private CustomAlertDialog confirmDialog;

	/**
	 * On the UI thread, dismisses any confirm dialog and shows the single download-error alert
	 * unless it is already showing.
	 */
	@Override
	public void closeView() {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissConfirmDialog();
				if (alertDialog == null) {
					alertDialog = new SingleDialog(getContext());
					alertDialog.setMessage(R.string.string_finish_download_gallary_error_alert_title);
					alertDialog.setPositiveButton(null);
					alertDialog.setPositiveButton(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alertDialog.dismissIfShowing();
						}
					});
				}
				if (!alertDialog.isShowing()) {
					AppLog.error("aaa", "ERROR: showDisconnectingDialog");
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Inflates the storage tab and wires its controls. All mode tags start at 0. The camera-side
	 * buttons start disabled at 0.5 alpha until onCameraSettings enables them. downloadButton is
	 * looked up on the activity's layout, not in this fragment's root.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_tab_storage, container, false);
		cameraStorageLayout = (FrameLayout)root.findViewById(R.id.camera_storage_layout);
		mediaStorageLayout = (FrameLayout)root.findViewById(R.id.media_storage_layout);
		cameraTopBar = (FrameLayout)root.findViewById(R.id.camera_top_bar);
		mediaTopBar = (FrameLayout)root.findViewById(R.id.media_top_bar);

		cameraButton = (ImageView)root.findViewById(R.id.camera_button_layout);
		cameraButton.setOnClickListener(this);
		mediaButton = (ImageView)root.findViewById(R.id.media_button_layout);
		mediaButton.setOnClickListener(this);

		deleteButton = (ImageView)root.findViewById(R.id.delete_button);
		deleteButton.setTag(0);
		deleteButton.setOnClickListener(this);
		cancelButton = (ImageView)root.findViewById(R.id.cancel_button);
		cancelButton.setTag(0);
		cancelButton.setOnClickListener(this);
		root.findViewById(R.id.import_button).setOnClickListener(this);

		downloadButton = (ImageView)mainActivity.findViewById(R.id.btn_download_media);

		newBadge = (ImageView)root.findViewById(R.id.new_badge);

    selectFolderButton = (ImageView)root.findViewById(R.id.select_storage_folder);
    selectFolderButton.setOnClickListener(this);
	selectFolderButton.setEnabled(false);
	selectFolderButton.setAlpha(0.5f);

    allFileSelect = (ImageView)root.findViewById(R.id.all_file_select);
    allFileSelect.setOnClickListener(this);
	allFileSelect.setVisibility(View.INVISIBLE);
	allFileSelect.setEnabled(false);
	allFileSelect.setAlpha(0.5f);

    fileSelectMode = (ImageView)root.findViewById(R.id.file_select_mode);
    fileSelectMode.setTag(0);
	fileSelectMode.setOnClickListener(this);
	fileSelectMode.setEnabled(false);
	fileSelectMode.setAlpha(0.5f);

	thumbnailRecycler = (RecyclerView)root.findViewById(R.id.thumbnail_recycler_view);
	// There are 4 columns. getItemViewType gives the row's view type: 0 takes the whole row and 1
	// takes one cell.
	GridLayoutManager gridLayoutManager = new GridLayoutManager(mainActivity, 4);
	// The camera grid asks the controller for each position's view type to choose its span.
	gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			// sections span the whole row, items take one column
			int viewType = mainActivity.mediaController.getItemViewType(position);
			switch (viewType) {
			case 0: return 4;
			case 1: return 1;
			}
			return -1;
		}
	});
	thumbnailRecycler.setLayoutManager(gridLayoutManager);

	refreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.thumbnail_refresh_view);
	refreshLayout.setOnRefreshListener(this);

	itemsInfoLayout = (LinearLayout)root.findViewById(R.id.items_info_layout);
	downloadLayout = (RelativeLayout)root.findViewById(R.id.download_layout);

	fileNameText = (TextView)root.findViewById(R.id.filename);
	thumbnailView = (ImageView)root.findViewById(R.id.thumbnail);
	progressBar = (ProgressBar)root.findViewById(R.id.progress_bar);
	progressBar.setProgress(0);
	progressBar.setMax(100);
	currentProgressText = (TextView)root.findViewById(R.id.label_progress_current);
	totalProgressText = (TextView)root.findViewById(R.id.label_progress_total);

	mediaRecycler = (RecyclerView)root.findViewById(R.id.media_recycler_view);
	GridLayoutManager grid = new GridLayoutManager(mainActivity, 4);
	// Before loadMediaList has set timelineAdapter, every position falls through to the final
	// return.
	grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			if (timelineAdapter != null) {
				switch (timelineAdapter.getItemViewType(position)) {
				case 0:
					return 4;
				case 1:
					return 1;
				}
				return -1;
			}
			return -1;
		}
	});
	mediaRecycler.setLayoutManager(grid);

	cameraTitle = (ImageView)root.findViewById(R.id.camera_top_bar_title);
	mediaTitle = (ImageView)root.findViewById(R.id.media_top_bar_title);

	// First-run notice in two steps. Touching the first popup dismisses it and shows the camera
	// notice. Touching that one dismisses it and sets didNoticeStorage, so neither is shown again.
	// Both interceptors return false, so the touch still reaches the popup.
	if (!StorageUtils.getPrefBoolean(mainActivity, "didNoticeStorage")) {
		final PopupWindow popup = new PopupWindow(mainActivity);
		View layout = mainActivity.getLayoutInflater().inflate(R.layout.popup_notice_smartphone_storage, null);
		popup.setContentView(layout);
		popup.setHeight(AppUtil.getContentHeight(mainActivity));
		popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.showAtLocation(layout, Gravity.TOP, 0, AppUtil.getStatusBarHeight(mainActivity));

		popup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popup.dismiss();
				final PopupWindow cameraPopup = new PopupWindow(mainActivity);
				View cameraLayout = mainActivity.getLayoutInflater().inflate(R.layout.popup_notice_camera_storage, null);
				cameraPopup.setContentView(cameraLayout);
				cameraPopup.setHeight(AppUtil.getContentHeight(mainActivity));
				cameraPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				cameraPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				cameraPopup.showAtLocation(cameraLayout, Gravity.TOP, 0, AppUtil.getStatusBarHeight(mainActivity));

				cameraPopup.setTouchInterceptor(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						cameraPopup.dismiss();
						StorageUtils.setPrefBoolean(mainActivity, "didNoticeStorage", true);
						return false;
					}
				});
				return false;
			}
		});
	}

		// resize font
		for (View view : AppUtil.getAllViews(root)) {
			AppUtil.resizeFont(App.getAppContext(), view);
		}

		return root;
	}

	/**
	 * Called when a camera transfer ends. It drops the keep-screen-on flag set when the download
	 * started, refreshes the new-media badge and leaves selection mode. A canceled transfer also
	 * offers the retry dialog.
	 */
	@Override
	public void setEditMode(boolean canceled) {
		mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		newBadge.setVisibility((StorageUtils.getPrefInt(mainActivity, "AddedNewMediaData") > 0) ? View.VISIBLE : View.INVISIBLE);

		mainActivity.updateMediaBadge();
		resetSelectionState();

		if (canceled) {
			showFailedDownloadDialog();
		}
	}

	@Override
	public void setGpsPosition(double d, double duration) {
		// Progress is a percentage: d of 12.5 with duration 50 animates the bar to 25 over 200 ms.
		// Both values are shown with one decimal.
		ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", (int)(100 * d / duration));
		animator.setDuration(200);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();
		currentProgressText.setText(String.format(Locale.getDefault(), "%.1f", d));
		totalProgressText.setText(String.format(Locale.getDefault(), "%.1f", duration));
	}

	/**
	 * Forwards the two values to the file-list popup's updateProgress, and only while that popup
	 * exists.
	 */
	@Override
	public void setDimensions(int width, int height) {
		if (progressDialog != null) {
			progressDialog.updateProgress(width, height);
		}
	}

	/**
	 * Each view is checked for null, so calls before onCreateView leave the views untouched.
	 */
	@Override
	public void setThumbnail(String filename, Bitmap thumbnail) {
		if (fileNameText != null) {
			fileNameText.setText(filename);
		}

		if (thumbnailView != null) {
			thumbnailView.setImageBitmap(thumbnail);
		}
  }

	/**
	 * A tap outside camera selection mode opens an action dialog for that item. In selection mode
	 * the tap only refreshes the count and size labels. Type 0 items get a movie dialog and any
	 * other type gets the photo dialog. The chosen dialog is shown and the info bar hidden.
	 */
	@Override
	public void onItemClick(final StorageItem item, int position) {
		if (fileSelectMode != null && fileSelectMode.getTag().equals(0)) {
			Dialog dialog;
			if (item.type == 0) {
				// Firmware from 1.0.0 up to but not including 1.1.0 gets the old-firmware layout,
				// which wires only download, delete and cancel. Every other version gets the
				// layout with the streaming button.
				long fwVersion = StorageUtils.getPrefLong(mainActivity, "ConnectedFirmwareVersion");
				if (fwVersion < VersionUtil.parseVersion("1.1.0")
					&& fwVersion >= VersionUtil.parseVersion("1.0.0")) {
					dialog = new Dialog(mainActivity);
					dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.custom_alert_movie_control_oldfw_dialog);
					dialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					dialog.getWindow().setDimAmount(0.75f);

					int dialogWidth = getResources().getDisplayMetrics().widthPixels - 20;
					WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
					layoutParams.width = dialogWidth;
					dialog.getWindow().setAttributes(layoutParams);

					final Dialog popupDialog = dialog;

					dialog.findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDialog.dismiss();
							// Check for free space
							if (hasEnoughFreeSpace(item.fileSize)) {
								mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								List<StorageItem> selectedItems = new ArrayList<StorageItem>();
								selectedItems.add(item);
								mainActivity.updateStorageList(selectedItems);
							} else {
								SingleDialog alert = new SingleDialog(mainActivity);
								alert.setMessage(R.string.string_error_file_download_free_space);
								alert.setPositiveButton(null);
								alert.show();
							}
						}
					});

					dialog.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDialog.dismiss();
							// The item is marked selected before removeSelectedItems runs;
							// keep that order.
							item.selectionState = StorageItem.SELECTED;
							mainActivity.mediaController.removeSelectedItems();
						}
					});

					dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDialog.dismiss();
						}
					});

					// resize font
					for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
						AppUtil.resizeFont(App.getAppContext(), view);
					}

				} else {
					dialog = new Dialog(mainActivity);
					dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.custom_alert_movie_control_dialog);
					dialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					dialog.getWindow().setDimAmount(0.75f);

					int dialogWidth = getResources().getDisplayMetrics().widthPixels - 20;
					WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
					layoutParams.width = dialogWidth;
					dialog.getWindow().setAttributes(layoutParams);

					// resize font
					for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
						AppUtil.resizeFont(App.getAppContext(), view);
					}

					final Dialog popupDialog = dialog;

					dialog.findViewById(R.id.streaming_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDialog.dismiss();

							// OpenStreamingActivity is set before the activity starts, so it is
							// already stored when StreamingActivity opens.
							StorageUtils.setPrefBoolean(mainActivity, "OpenStreamingActivity", true);

							ArrayList<StorageItem> itemList = new ArrayList<StorageItem>();
							// Every StorageItem in the camera adapter loses its thumbnail in place
							// before being put in the intent. The list shown afterwards holds the
							// same objects, now without bitmaps.
							ArrayList<Object> currentItems = ((StorageAdapter)thumbnailRecycler.getAdapter()).items;
							for (int i = 0; i < currentItems.size(); i++) {
								if (currentItems.get(i).getClass() == StorageItem.class) {
									StorageItem mediaItem = (StorageItem)currentItems.get(i);
									mediaItem.thumbnail = null;
									itemList.add(mediaItem);
								}
							}

							Intent intent = new Intent(mainActivity, StreamingActivity.class);
							intent.putExtra("item", item);
							intent.putExtra("itemList", itemList);
							intent.putExtra("fullscreen", false);
							startActivity(intent);
							mainActivity.overridePendingTransition(
									R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
						}
					});

					dialog.findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDialog.dismiss();
							// Check for free space
							if (hasEnoughFreeSpace(item.fileSize)) {
								mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								List<StorageItem> selectedItems = new ArrayList<StorageItem>();
								selectedItems.add(item);
								mainActivity.updateStorageList(selectedItems);
							} else {
								SingleDialog alert = new SingleDialog(mainActivity);
								alert.setMessage(R.string.string_error_file_download_free_space);
								alert.setPositiveButton(null);
								alert.show();
							}
						}
					});

					dialog.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDialog.dismiss();
							// As in the old-firmware dialog, the item is marked SELECTED first so
							// removeSelectedItems includes it.
							item.selectionState = StorageItem.SELECTED;
							mainActivity.mediaController.removeSelectedItems();
						}
					});

					dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDialog.dismiss();
						}
					});
				}

			} else {
				dialog = new Dialog(mainActivity);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_alert_photo_control_dialog);
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.getWindow().setDimAmount(0.75f);

				int dialogWidth = getResources().getDisplayMetrics().widthPixels - 20;
				WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
				layoutParams.width = dialogWidth;
				dialog.getWindow().setAttributes(layoutParams);

				final Dialog popupDialog = dialog;

				dialog.findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupDialog.dismiss();
						// Check for free space
						if (hasEnoughFreeSpace(item.fileSize)) {
							mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							List<StorageItem> selectedItems = new ArrayList<StorageItem>();
							selectedItems.add(item);
							mainActivity.updateStorageList(selectedItems);
						} else {
							SingleDialog alert = new SingleDialog(mainActivity);
							alert.setMessage(R.string.string_error_file_download_free_space);
							alert.setPositiveButton(null);
							alert.show();
						}
					}
				});

				dialog.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupDialog.dismiss();
						// Same rule as the movie dialogs: mark the item SELECTED before asking the
						// controller to remove selected items.
						item.selectionState = StorageItem.SELECTED;
						mainActivity.mediaController.removeSelectedItems();
					}
				});

				dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupDialog.dismiss();
					}
				});

				// resize font
				for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
					AppUtil.resizeFont(App.getAppContext(), view);
				}
			}
			dialog.show();
			hideItemsInfo();
		} else {
			updateItemsInfo();
		}
	}

	@Override
	public void updateItem(StorageAdapter adapter, boolean clear) {
		if (thumbnailRecycler != null) {
			thumbnailRecycler.setVisibility(View.VISIBLE);
			thumbnailRecycler.removeAllViews();
			thumbnailRecycler.setAdapter(adapter);
		}
  }

	private ImageView selectFolderButton;
	private ImageView allFileSelect;
	private ImageView fileSelectMode;
	ImageView mediaTitle;
	private ImageView cameraTitle;
	private RecyclerView thumbnailRecycler;
	private SwipeRefreshLayout refreshLayout;
	private LinearLayout itemsInfoLayout;
	private RelativeLayout downloadLayout;
	private FrameLayout mediaStorageLayout;
	private FrameLayout cameraStorageLayout;
	private FrameLayout mediaTopBar;
	private FrameLayout cameraTopBar;
	private ImageView mediaButton;
	private ImageView cameraButton;
	private RecyclerView mediaRecycler;
	/**
	 * Replaced on every loadMediaList call; the media grid's span lookup and the selection helpers
	 * read it.
	 */
	private MediaListAdapter timelineAdapter;
	/**
	 * Holds header entries and MediaItem rows in display order; loadMediaList rebuilds it and it
	 * backs timelineAdapter.
	 */
	private List<Object> listItems;
  	/**
  	 * Set in onCreate from getActivity(); nearly every method uses it, many without a null check.
  	 */
  	MainActivity mainActivity;
	/**
	 * Tag 0 means the media list is not in selection mode, and any other value means it is.
	 * onItemClick(MediaItem) reads it to choose between toggling and opening the viewer.
	 */
	ImageView deleteButton;
	/**
	 * Tag 0 means the next press selects every media row, and 1 means it deselects them.
	 */
	ImageView cancelButton;
	private ImageView downloadButton;
	/**
	 * Set in onResume only when the activity implements StorageHost. Every use checks it for null.
	 */
	private StorageHost storageHost;

	/**
	 * Implemented by the hosting activity. showBottomMenu receives the listener for the current
	 * list's actions, and hideBottomMenu closes the menu.
	 */
	public interface StorageHost {
		public void showBottomMenu(SelectionListener listener);
		public void hideBottomMenu();
	}
	/**
	 * Two implementations exist here: the camera one maps onDownloadSelected to a download, and
	 * the media one maps it to a storage move.
	 */
	public interface SelectionListener {
		public void onDeleteSelected();
		public void onDownloadSelected();
		public void onMenuClosed();
	}

  	/**
  	 * The media-list selection. Taps, select-all and deselect-all keep it in step with each row's
  	 * selectionState, and deletes and moves read it.
  	 */
  	public ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();

	/**
	 * The GetFileListPopup created by hideProgress and dismissed by hideToolbar.
	 */
	private GetFileListPopup progressDialog;

	/**
	 * MANUAL is the folder used until onResume reads the saved position.
	 */
	private RecordingType selectedFolder = RecordingType.MANUAL;
	/**
	 * Created anew on each tap of the cancel-download icon; selectAll dismisses the latest one.
	 */
	private CustomAlertDialog cancelDownloadDialog;

    /**
     * Read from the SelectedFormatDate preference in onCreate. When it is null, every date header
     * in the timeline is null.
     */
    private DateFormat dateFormat = null;

	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
				if (!mainActivity.mediaController.isDownloading()) {
					updateFolderSelector();
				}
			}
		}, 200);
	}

	  @Override
	  public Context getContext() {
		  return super.getContext();
	  }

	  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The SDCardBroadcastReceiver gets this fragment as its listener, which keeps canMove
		// in step with SD card mounting.
		sdCardReceiver.setListener(this);
		IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media mount intents carry file: URIs, and a filter that declares no data scheme matches
		// only intents without data, so this scheme is needed for the filter to match.
		mediaFilter.addDataScheme("file");
		getActivity().registerReceiver(sdCardReceiver, mediaFilter);

		// mainActivity is assigned here, after the receiver is registered; everything below and
		// onCreateView depend on it.
		mainActivity = (MainActivity)getActivity();
		dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(mainActivity, "SelectedFormatDate"));
		mainActivity.showStorageFiles(this, this);

		CameraConnection camera = mainActivity.getCameraConnection();
		if (null != camera) {
			camera.onItemSelected(new CameraListener() {
				@Override
				public void onSessionOpening() {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showConnectingPopup();
							}
						});
					}
				}

				@Override
				public void onSessionOpened(boolean fromCheck) {
				}

				@Override
				public void onModeChanged(final String message) {

				}

				@Override
				public void onSessionClosed(boolean fromCheck) {
				}

				@Override
				public void onError(Exception exception) {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToolbar();
							}
						});
					}
				}

				@Override
				public void onReconnecting() {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToolbar();
								// A reconnect while resumed disables the camera controls only when
								// the camera side is showing. It clears the camera grid either
								// way.
								if (resumed) {
									if (storageMode == 1) {
										if (selectFolderButton != null) {
											selectFolderButton.setEnabled(false);
											selectFolderButton.setAlpha(0.5f);
										}

										if (allFileSelect != null) {
											allFileSelect.setEnabled(false);
											allFileSelect.setAlpha(0.5f);
										}

										if (fileSelectMode != null) {
											fileSelectMode.setEnabled(false);
											fileSelectMode.setAlpha(0.5f);
										}
									}

									if (thumbnailRecycler != null) {
										thumbnailRecycler.removeAllViews();
									}
									// The disconnection dialog shows at most once per resume,
									// because onResume resets streamingReturned to false.
									if (!streamingReturned) {
										final CameraDisconnectionDialog dialog = new CameraDisconnectionDialog(mainActivity);
										dialog.show();
									}
									streamingReturned = true;
								}
						}
						});
						StorageUtils.setPrefBoolean(mainActivity, "ReturnFromStreaming", false);
					}
				}

				@Override
				public void onDeviceMismatch() {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToolbar();
							}
						});
					}
				}

				@Override
				public void onDisconnected() {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToolbar();
								// A disconnect while resumed disables the camera controls when the
								// camera side is showing, clears the grid and shows the
								// camera-not-found dialog on every occurrence.
								if (resumed) {
									if (storageMode == 1) {
										if (selectFolderButton != null) {
											selectFolderButton.setEnabled(false);
											selectFolderButton.setAlpha(0.5f);
										}

										if (allFileSelect != null) {
											allFileSelect.setEnabled(false);
											allFileSelect.setAlpha(0.5f);
										}

										if (fileSelectMode != null) {
											fileSelectMode.setEnabled(false);
											fileSelectMode.setAlpha(0.5f);
										}
									}

									if (thumbnailRecycler != null) {
										thumbnailRecycler.removeAllViews();
									}
									new CameraNotFoundDialog(mainActivity).show();
								}
							}
						});
						StorageUtils.setPrefBoolean(mainActivity, "ReturnFromStreaming", false);
					}
				}

				@Override
				public void onConnectionChecked(boolean opened) {
				}

				@Override
				public void onSessionCloseRequested() {
				}

				@Override
				public void onCameraSettings(boolean connected, String ssid, String password) {
					if (mainActivity != null && !mainActivity.isDestroyed()) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToolbar();
								// Camera settings arriving while resumed on the camera side
								// re-enable the three camera controls at full alpha.
								if (resumed && storageMode == 1) {
									if (selectFolderButton != null) {
										selectFolderButton.setEnabled(true);
										selectFolderButton.setAlpha(1.0f);
									}

									if (allFileSelect != null) {
										allFileSelect.setEnabled(true);
										allFileSelect.setAlpha(1.0f);
									}

									if (fileSelectMode != null) {
										fileSelectMode.setEnabled(true);
										fileSelectMode.setAlpha(1.0f);
									}

									// The folder list is re-requested unless the
									// ReturnFromStreaming preference is set or a mode 2 download
									// is running.
									if (!StorageUtils.getPrefBoolean(getContext(), "ReturnFromStreaming") && !(mainActivity.mediaController.isDownloading() && mainActivity.mediaController.mode == 2)) {
										updateFolderSelector();
									}
								}
							}
						});
						StorageUtils.setPrefBoolean(mainActivity, "ReturnFromStreaming", false);
					}
					// Set even when the activity check fails, so a later reconnect in this resume
					// skips the disconnection dialog.
					streamingReturned = true;
				}
			});
		}
	}

	@Override
	public void showToolbar() {
		if (connectingPopup == null) return;
	    if (mainActivity != null && !mainActivity.isDestroyed()) {
		    mainActivity.runOnUiThread(new Runnable() {
		    	@Override
		    	public void run() {
		    		new Handler().postDelayed(new Runnable() {
		    			@Override
		    			public void run() {
		    				if (connectingPopup != null) {
		    					connectingPopup.dismiss();
		    					connectingPopup = null;
    						}
		    		    }
	    		    }, 1000);
	      		}
	    	});
		}
	}

	@Override
	public void hideToolbar() {
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}, 100);
		}
  	}

	  @Override
	  public void onDestroyView() {
		  super.onDestroyView();
	  }

	  @Override
	  public void onDestroy() {
		  super.onDestroy();
		  // Pairs with the registerReceiver call in onCreate.
		  getActivity().unregisterReceiver(sdCardReceiver);
	  }

	  @Override
	public void onPause() {
		super.onPause();
		// Cleared first so that callbacks arriving after pause create no popups or dialogs.
		resumed = false;
    // While a mode 2 download is running, the storage notifier is started instead of finishing the
    // controller. onResume stops the notifier again on return.
    if (mainActivity.mediaController.isDownloading() &&
	      mainActivity.mediaController.mode == 2) {
	    mainActivity.mediaController.startStorageNotifier();
    } else {
	    mainActivity.mediaController.onFinished();
    }
	    // Pause always drops the keep-screen-on flag, whatever the download state.
	    mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();

		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mainActivity.initAppDataDirectory();

		resumed = true;
		streamingReturned = false;
		// Moving is allowed only when at least one external documents directory is found.
		canMove = !(StorageUtils.getExternalDocumentDirs(mainActivity).isEmpty());

		// Maps the saved position back to a folder; any value outside 0 to 4 falls back to MANUAL.
		int value = StorageUtils.getPrefInt(mainActivity, "selectedFolderPosition");
		switch (value) {
		case 0: {
			selectedFolder = RecordingType.VIDEO;
			break;
      	}
		case 1: {
			selectedFolder = RecordingType.EVENT;
			break;
	    }
		case 2: {
			selectedFolder = RecordingType.PARKING;
			break;
	    }
		case 3: {
			selectedFolder = RecordingType.MANUAL;
			break;
	    }
		case 4: {
			selectedFolder = RecordingType.PHOTO;
			break;
	    }
		default: {
			selectedFolder = RecordingType.MANUAL;
			break;
	    }
		}

		if (mainActivity instanceof StorageHost) {
			storageHost = (StorageHost)mainActivity;
		}

		mainActivity.updateFirmwareBadge();

		// A running mode 0 download makes the activity start its media tasks again.
		if (mainActivity.mediaController.isDownloading() && mainActivity.mediaController.mode == 0) {
			mainActivity.startMediaTasks();
		}

		if (mainActivity.mediaController.isDownloading() &&
                mainActivity.mediaController.mode == 2) {
			cameraStorageLayout.setVisibility(View.VISIBLE);
			mediaStorageLayout.setVisibility(View.INVISIBLE);
			cameraTopBar.setVisibility(View.VISIBLE);
			mediaTopBar.setVisibility(View.INVISIBLE);

			cameraButton.setEnabled(false);
			mediaButton.setEnabled(true);

			// Stopping the storage notifier undoes what onPause started for a mode 2 download. The
			// controller's adapter is then reattached and the progress bar shown.
			mainActivity.mediaController.stopStorageNotifier();
			updateItem(mainActivity.mediaController.mediaAdapter, false);
			showDownloadProgress();

			if (thumbnailRecycler != null) {
				thumbnailRecycler.setVisibility(View.VISIBLE);
			}

      	} else if (StorageUtils.getPrefBoolean(mainActivity, "OpenMediaStorage") || storageMode != 1) {
			cameraStorageLayout.setVisibility(View.INVISIBLE);
			mediaStorageLayout.setVisibility(View.VISIBLE);
			cameraTopBar.setVisibility(View.INVISIBLE);
			mediaTopBar.setVisibility(View.VISIBLE);
			cameraButton.setEnabled(true);
			mediaButton.setEnabled(false);
			loadMediaList();
			// Opening the timeline counts the new media as seen, so the badge below turns
			// invisible.
			StorageUtils.setPrefInt(mainActivity, "AddedNewMediaData", 0);

			if (thumbnailRecycler != null) {
				thumbnailRecycler.setVisibility(View.INVISIBLE);
			}
		} else {
			cameraStorageLayout.setVisibility(View.VISIBLE);
			mediaStorageLayout.setVisibility(View.INVISIBLE);
			cameraTopBar.setVisibility(View.VISIBLE);
			mediaTopBar.setVisibility(View.INVISIBLE);
			cameraButton.setEnabled(false);
			mediaButton.setEnabled(true);

			// When returning from streaming, the camera grid keeps its views and visibility;
			// otherwise it is emptied and hidden.
			if (!StorageUtils.getPrefBoolean(mainActivity, "ReturnFromStreaming")) {
				if (thumbnailRecycler != null) {
					thumbnailRecycler.removeAllViews();
				}
 			}

			CameraConnection camera = mainActivity.getCameraConnection();
			if (null != camera) {
				camera.onCancel();
			}

			if (!StorageUtils.getPrefBoolean(mainActivity, "ReturnFromStreaming")) {
				if (thumbnailRecycler != null) {
					thumbnailRecycler.setVisibility(View.INVISIBLE);
				}
			}
 		}

		newBadge.setVisibility((StorageUtils.getPrefInt(mainActivity, "AddedNewMediaData") > 0) ? View.VISIBLE : View.INVISIBLE);
		mainActivity.updateMediaBadge();
		// OpenMediaStorage is a one-shot request: it is cleared at the end of every resume.
		StorageUtils.setPrefBoolean(mainActivity, "OpenMediaStorage",false);
  }

	@Override
	public void onDataChanged() {
		if (deletingPopup == null && resumed) {
			deletingPopup = new PopupWindow(mainActivity);
			LayoutInflater inflater = (LayoutInflater) mainActivity.getLayoutInflater();

			View layout = inflater.inflate(R.layout.popup_deleting_animation, null);
			deletingPopup.setContentView(layout);
			deletingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			deletingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			deletingPopup.setBackgroundDrawable(null);
			deletingPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);

			View view = layout.findViewById(R.id.image_animation);
			final AnimationDrawable animation = (AnimationDrawable)view.getBackground();
			animation.start();
			deletingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					animation.stop();
				}
			});
		}
	}

	@Override
	public void finishLoadMediaData() {
		if (thumbnailRecycler.getAdapter().getItemCount() <= 0) {
			SingleDialog alert = new SingleDialog(mainActivity);
			alert.setMessage(R.string.string_error_empty_file);
			alert.setPositiveButton(null);
			alert.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.camera_button_layout:
				// Tapping the camera side while it is already visible does nothing.
				if (cameraStorageLayout.getVisibility() == View.VISIBLE) {
					return;
				}

				storageMode = 1;
				thumbnailRecycler.setVisibility(View.VISIBLE);
				cameraStorageLayout.setVisibility(View.VISIBLE);
				mediaStorageLayout.setVisibility(View.INVISIBLE);
				cameraTopBar.setVisibility(View.VISIBLE);
				mediaTopBar.setVisibility(View.INVISIBLE);

				cameraButton.setEnabled(false);
				mediaButton.setEnabled(true);

	      // During a mode 2 download, the controller's adapter and progress are reattached.
	      // Otherwise the camera connection's onCancel is called.
	      if (mainActivity.mediaController.isDownloading() && mainActivity.mediaController.mode == 2) {
					updateItem(mainActivity.mediaController.mediaAdapter, false);
					showDownloadProgress();
				} else {
					CameraConnection camera = mainActivity.getCameraConnection();
					if (null != camera) {
						camera.onCancel();
					}
				}
				break;
			case R.id.all_file_select:
				// Tag 0 selects every camera item and switches the icon to release-all. Tag 1 does
				// the reverse.
				boolean selectAll = allFileSelect.getTag().equals(0);
				if (selectAll) {
				// select all
				allFileSelect.setTag(1);
				allFileSelect.setImageResource(R.drawable.menu_item_releaseall);
				selectAllCameraItems();
				} else {
				// deselect all
				allFileSelect.setTag(0);
				allFileSelect.setImageResource(R.drawable.menu_item_selectall);
				deselectAllCameraItems();
				}
				break;
			case R.id.cancel_button:
				// Same toggle for the media list, using cancelButton's tag.
				selectAll = cancelButton.getTag().equals(0);
				if (selectAll) {
				// select all
				cancelButton.setTag(1);
				cancelButton.setImageResource(R.drawable.menu_item_releaseall);
                    selectAllMediaItems();
				} else {
				// deselect all
				cancelButton.setTag(0);
				cancelButton.setImageResource(R.drawable.menu_item_selectall);
                    deselectAllMediaItems();
				}
				break;
			case R.id.delete_button:
				// toggle selection mode of the media list
				selectAll = deleteButton.getTag().equals(0);
				// A tag other than 0 means selection mode is on. That press clears the selection,
				// reloads the timeline and resets the buttons. Tag 0 enters selection mode and
				// shows the select-all button.
				if (!selectAll) {
					mediaTitle.setImageResource(R.drawable.top_title19);

					selectedItems.clear();
					loadMediaList();

					deleteButton.setImageResource(R.drawable.menu_item_check);
					deleteButton.setTag(0);
					cancelButton.setVisibility(View.INVISIBLE);
					if (deleteHint != null) {
						deleteHint.setVisibility(View.VISIBLE);
					}
					cancelButton.setTag(0);
					cancelButton.setImageResource(R.drawable.menu_item_selectall);
					resetSelectionState();
				} else {
					toggleSelectMode();
					cancelButton.setVisibility(View.VISIBLE);
					if (deleteHint != null) {
						deleteHint.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case R.id.file_select_mode:
				// Tag 0 enters camera selection mode; any other value leaves it.
				if (fileSelectMode.getTag().equals(0)) {
					toggleSelectMode();
				} else {
					// cancel selection mode
					resetSelectionState();
				}
				break;
			case R.id.media_button_layout:
				if (mediaStorageLayout.getVisibility() == View.VISIBLE) {
					return;
				}

				// Switching to the timeline reloads it, clears AddedNewMediaData and re-reads that
				// value for the badge, so the badge always ends invisible.
				storageMode = 0;

				cameraStorageLayout.setVisibility(View.INVISIBLE);
				mediaStorageLayout.setVisibility(View.VISIBLE);
				cameraTopBar.setVisibility(View.INVISIBLE);
				mediaTopBar.setVisibility(View.VISIBLE);
				cameraButton.setEnabled(true);
				mediaButton.setEnabled(false);
				loadMediaList();
				StorageUtils.setPrefInt(mainActivity, "AddedNewMediaData", 0);
				newBadge.setVisibility((StorageUtils.getPrefInt(mainActivity, "AddedNewMediaData") > 0) ? View.VISIBLE : View.INVISIBLE);

				mainActivity.updateMediaBadge();
				resetSelectionState();
				if (storageHost != null) {
					storageHost.hideBottomMenu();
				}
				break;
			case R.id.select_storage_folder:
        // The folder button is hidden while the picker is open. It comes back through
        // updateFolderSelector on a choice, or through the cancel listener.
        selectFolderButton.setVisibility(View.INVISIBLE);
				final Dialog dialog = new Dialog(mainActivity);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.getWindow().getAttributes().gravity = Gravity.TOP;
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.getWindow().setDimAmount(0.75f);
				dialog.setContentView(R.layout.selector_storage_folder);

				final LinearLayout folderLayout = (LinearLayout)dialog.findViewById(R.id.select_folder);

        dialog.findViewById(R.id.select_video_folder).setOnClickListener(new View.OnClickListener() {
		  		@Override
		  		public void onClick(View v) {
          // Each folder choice sets selectedFolder, requests that list, shows the button again and
          // animates the picker out.
          selectedFolder = RecordingType.VIDEO;
          updateFolderSelector();
          fadeOutAndDismiss(folderLayout, dialog);
          }
        });
        dialog.findViewById(R.id.select_event_folder).setOnClickListener(new View.OnClickListener() {
		  		@Override
		  		public void onClick(View v) {
          selectedFolder = RecordingType.EVENT;
          updateFolderSelector();
          fadeOutAndDismiss(folderLayout, dialog);
	    		}
        });
        dialog.findViewById(R.id.select_parking_folder).setOnClickListener(new View.OnClickListener() {
		  		@Override
		  		public void onClick(View v) {
          selectedFolder = RecordingType.PARKING;
          updateFolderSelector();
          fadeOutAndDismiss(folderLayout, dialog);
	  		}
        });
        dialog.findViewById(R.id.select_manual_folder).setOnClickListener(new View.OnClickListener() {
		  		@Override
		  		public void onClick(View v) {
          selectedFolder = RecordingType.MANUAL;
          updateFolderSelector();
          fadeOutAndDismiss(folderLayout, dialog);
	    		}
        });
        dialog.findViewById(R.id.select_photo_folder).setOnClickListener(new View.OnClickListener() {
		  		@Override
		  		public void onClick(View v) {
          selectedFolder = RecordingType.PHOTO;
          updateFolderSelector();
          fadeOutAndDismiss(folderLayout, dialog);
	    		}
        });

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// restore the button for the current folder when the dialog is cancelled
						switch (selectedFolder) {
						case VIDEO:
							selectFolderButton.setImageResource(R.drawable.rec_mode_button01_off);
							break;
						case EVENT:
							selectFolderButton.setImageResource(R.drawable.rec_mode_button02_off);
							break;
						case PARKING:
							selectFolderButton.setImageResource(R.drawable.rec_mode_button03_off);
							break;
						case MANUAL:
							selectFolderButton.setImageResource(R.drawable.rec_mode_button04_off);
							break;
						case PHOTO:
							selectFolderButton.setImageResource(R.drawable.rec_mode_button06_off);
							break;
						default:
							break;
						}
						selectFolderButton.setVisibility(View.VISIBLE);
            fadeOutAndDismiss(folderLayout, dialog);
						}
				});

				// Marks the current folder both in the picker's header image and on its own menu
				// button.
				switch (selectedFolder) {
				case VIDEO:
				((ImageView)dialog.findViewById(R.id.selected_folder)).setImageResource(R.drawable.rec_mode_button01_fade);
				((ImageView)dialog.findViewById(R.id.select_video_folder)).setImageResource(R.drawable.rec_mode_menu_button01_on);
          		break;
				case EVENT:
				((ImageView)dialog.findViewById(R.id.selected_folder)).setImageResource(R.drawable.rec_mode_button02_fade);
				((ImageView)dialog.findViewById(R.id.select_event_folder)).setImageResource(R.drawable.rec_mode_menu_button02_on);
          		break;
				case PARKING:
				((ImageView)dialog.findViewById(R.id.selected_folder)).setImageResource(R.drawable.rec_mode_button03_fade);
				((ImageView)dialog.findViewById(R.id.select_parking_folder)).setImageResource(R.drawable.rec_mode_menu_button03_on);
          		break;
				case MANUAL:
				((ImageView)dialog.findViewById(R.id.selected_folder)).setImageResource(R.drawable.rec_mode_button04_fade);
				((ImageView)dialog.findViewById(R.id.select_manual_folder)).setImageResource(R.drawable.rec_mode_menu_button04_on);
          		break;
				case PHOTO:
				((ImageView)dialog.findViewById(R.id.selected_folder)).setImageResource(R.drawable.rec_mode_button06_fade);
				((ImageView)dialog.findViewById(R.id.select_photo_folder)).setImageResource(R.drawable.rec_mode_menu_button06_on);
          		break;
				default:
					break;
	      	}

        // The slide-in starts once the dialog is shown, so the animated layout is already
        // attached.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialogInterface) {
            fadeInDialog(folderLayout, dialog);
          }
        });

        for (View view : AppUtil.getAllViews(dialog.getWindow().getDecorView())) {
          AppUtil.resizeFont(App.getAppContext(), view);
        }

				dialog.show();

				break;
			case R.id.import_button:
				// Opens the import screen with an upward slide.
				Intent intent = new Intent(getContext(), DataImportActivity.class);
	      startActivity(intent);
	      mainActivity.overridePendingTransition(R.anim.slide_in_up_animation, 0);
			  break;
			default:
				break;
      	}
	}

	@Override
	public void onItemClick(MediaItem item, int position) {
		if (deleteButton != null && !deleteButton.getTag().equals(0)) {
			// check selection mode for the recycler and select the item
			if (item.selectionState == MediaItem.UNSELECTED) {
				item.selectionState = MediaItem.SELECTED;
				selectedItems.add(item);
			} else {
				item.selectionState = MediaItem.UNSELECTED;
				selectedItems.remove(item);
			}
			timelineAdapter.notifyItemChanged(position);
		} else {
			ArrayList<MediaItem> itemList = new ArrayList<MediaItem>();
			List<Object> currentItems = ((MediaListAdapter)mediaRecycler.getAdapter()).items;
			for (int i = 0; i < currentItems.size(); i++) {
				if (currentItems.get(i).getClass() == MediaItem.class) {
					MediaItem mediaItem = (MediaItem)currentItems.get(i);
					// The adapter's own MediaItem objects lose thumbnail in place before the
					// list is passed to the viewer.
					mediaItem.thumbnail = null;
					itemList.add(mediaItem);
    			}
			}

			Intent intent = new Intent(mainActivity, ViewerActivity.class);
			intent.putExtra("item", item);
			intent.putExtra("itemList", itemList);
			intent.putExtra("fullscreen", false);
			startActivity(intent);
			mainActivity.overridePendingTransition(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
		}
	}
	@Override
	public void onMediaMounted() {
  	canMove = true;
	}

	@Override
	public void onMediaUnavailable() {
  	canMove = false;
	}

	@Override
	public void refresh() {
  	updateFolderSelector();
  }

	/**
	 * Dismisses the aborting popup on the handler's next turn and nulls it, so updateMenu
	 * can create another one.
	 */
	@Override
	public void showEmptyView() {
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (abortingPopup != null) {
						abortingPopup.dismiss();
						abortingPopup = null;
					}
				}
			}, 0);
		}
	}

	@Override
	public void updateMenu() {
		if (abortingPopup == null && resumed) {
			abortingPopup = new PopupWindow(mainActivity);
			LayoutInflater inflater = (LayoutInflater) mainActivity.getLayoutInflater();

			View layout = inflater.inflate(R.layout.popup_download_aborting_animation, null);
			abortingPopup.setContentView(layout);
			abortingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			abortingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			abortingPopup.setBackgroundDrawable(null);
			abortingPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);

			View view = layout.findViewById(R.id.image_animation);
			final AnimationDrawable animation = (AnimationDrawable)view.getBackground();
			animation.start();
			abortingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					animation.stop();
				}
			});
		}
 	}

  	@Override
  	public void showProgress() {
  		if (handler != null) {
  			handler.postDelayed(new Runnable() {
  				@Override
  				public void run() {
					downloadLayout.setVisibility(View.INVISIBLE);
					progressBar.setProgress(0);
					progressBar.setMax(100);
					currentProgressText.setText("0");
					totalProgressText.setText("0");

					fileNameText.setText("");
					thumbnailView.setImageBitmap(null);
  				}
  			}, 0);
  		}
	}

	@Override
	public void showDownloadProgress() {
		if (downloadLayout != null) {
			downloadLayout.setVisibility(View.VISIBLE);
			downloadLayout.setOnClickListener(null);

			downloadLayout.findViewById(R.id.cancel_download_iv).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelDownloadDialog = new CustomAlertDialog(mainActivity);
					cancelDownloadDialog.setTitleAndMessage(R.string.string_title_cancel_download, R.string.string_message_cancel_download);
					cancelDownloadDialog.setPositiveButton(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mainActivity.mediaController.abortDownload();
						}
					});
					cancelDownloadDialog.setNegativeButton(null);
					cancelDownloadDialog.show();
				}
			});
		}
	}


	@Override
	public void clearSelection() {
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (deletingPopup != null) {
						deletingPopup.dismiss();
						deletingPopup = null;
					}
				}
			}, 100);
		}
	}

	@Override
	public void selectAll() {
		mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (cancelDownloadDialog != null) {
			cancelDownloadDialog.dismissIfShowing();
		}

		resetSelectionState();
		newBadge.setVisibility((StorageUtils.getPrefInt(mainActivity, "AddedNewMediaData") > 0) ? View.VISIBLE : View.INVISIBLE);
		mainActivity.updateMediaBadge();
  	}

}
