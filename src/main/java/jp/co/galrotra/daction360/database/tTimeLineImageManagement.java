/*
 * Records a folder name and a last-updated time, both as Strings, per string key in a Realm
 * object, and exposes a fixed default value through getDefaultDay.
 */
package jp.co.galrotra.daction360.database;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_co_galrotra_daction360_database_tTimeLineImageManagementRealmProxyInterface;

public class tTimeLineImageManagement extends RealmObject implements jp_co_galrotra_daction360_database_tTimeLineImageManagementRealmProxyInterface {

    public String primaryKey;
    public String folderName;
    /**
     * A String, not a Date: nothing here parses it, so any comparison depends on the exact text
     * callers store.
     */
    public String lastUpdatedTime;

    public tTimeLineImageManagement() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$folderName() {
        return folderName;
    }

    @Override
    public String realmGet$lastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public String realmGet$primaryKey() {
        return primaryKey;
    }

    @Override
    public void realmSet$folderName(String folderName) {
        this.folderName = folderName;
    }

    @Override
    public void realmSet$lastUpdatedTime(String lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @Override
    public void realmSet$primaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Returns the constant below, which is static and final, so it belongs to the class rather
     * than to any stored record and never changes at runtime.
     */
    public static String getDefaultDay() {
        return defaultDay;
    }

    private static final String defaultDay = "20160101000000";
}
