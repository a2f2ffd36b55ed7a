/*
 * Derives both Realm locations from the context: the migration target, a path ending in
 * "/sdcard.realm" under the app's external Documents directory, and the migration source, the
 * Documents directory on the first removable volume.
 */
package jp.co.galrotra.daction360.database.migration;

import android.content.Context;

import java.util.List;

import jp.co.galrotra.daction360.util.device.StorageUtils;

/**
 * Realmデータベースファイルのパスを一元管理するクラス
 */
public class RealmPaths {
    private final Context context;

    public RealmPaths(Context context) {
        this.context = context;
    }

    public String getRealmPath(){
        if(StorageUtils.getDocumentsPath(context) == null){
            return null;
        }

        return StorageUtils.getDocumentsPath(context) + "/sdcard.realm";
    }

    public String getStoragePath(){
        List<String> paths = StorageUtils.getExternalDocumentDirs(context);
        if(paths.isEmpty()){
            return null;
        }

        // Only the first removable volume is used; further ones are ignored.
        return paths.get(0);
    }
}
