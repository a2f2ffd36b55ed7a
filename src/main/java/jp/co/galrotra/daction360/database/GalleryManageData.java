/*
 * Stores a date string and a label as a Realm object. The accessors read and write the two public
 * fields directly, and the constructor injects Realm's object context only when the instance is a
 * proxy subclass.
 */
package jp.co.galrotra.daction360.database;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_co_galrotra_daction360_database_GalleryManageDataRealmProxyInterface;

public class GalleryManageData extends RealmObject implements jp_co_galrotra_daction360_database_GalleryManageDataRealmProxyInterface {
    /**
     * Kept as a String, not a Date, so its format is whatever callers write; nothing here parses
     * or checks it.
     */
    public String date;
    public String label;

    public GalleryManageData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$label() {
        return label;
    }

    @Override
    public void realmSet$date(String date) {
        this.date = date;
    }

    @Override
    public void realmSet$label(String label) {
        this.label = label;
    }
}
