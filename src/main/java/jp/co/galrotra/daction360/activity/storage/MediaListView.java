/*
 * Interface a media list screen implements. It covers toolbar and progress visibility, selection
 * and edit mode, refresh and the empty state. It also covers per-item updates and delivery of GPS
 * and thumbnail data. No implementation or call order is defined here.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * リスト表示インターフェース
 */

public interface MediaListView {
    void showToolbar();

    void hideToolbar();

    void closeView();

    void refresh();

    void clearSelection();

    void onDataChanged();

    void selectAll();

    void setEditMode(boolean enabled);

    void updateMenu();

    Context getContext();

    void showEmptyView();

    void finishLoadMediaData();

    void setDimensions(int start, int newCount);

    void updateItem(StorageAdapter item, boolean selected);

    void showProgress();

    void hideProgress();

    void showDownloadProgress();

    void setGpsPosition(double latitude, double longitude);

    void setThumbnail(String path, Bitmap thumbnail);
}
