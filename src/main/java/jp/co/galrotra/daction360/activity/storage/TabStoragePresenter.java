package jp.co.galrotra.daction360.activity.storage;

import android.support.annotation.Keep;

/**
 * ストレージタブ表示側のAPIテンプレート
 */
public interface TabStoragePresenter {

    /**
     * メディアアダプタの読み込みを行う。
     */
    @Keep
    void loadMediaAdapter();

    /**
     * ダウンロード完了時の呼び出し用。
     */
    @Keep
    void downloadFinish();

    /**
     * ファイルリスト取得の進捗を通知する用。
     */
    @Keep
    void updateGetFileListProgress(String addText);

    /**
     * アダプタから選択しているアイテムを削除する。
     */
    @Keep
    void removeSelectedItemsFromAdapter();

    /**
     * サムネイルを保存する。
     */
    @Keep
    void saveThumbnailsTo();
}
