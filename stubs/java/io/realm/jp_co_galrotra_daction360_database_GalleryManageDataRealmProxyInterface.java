package io.realm;

/**
 * Stand-in for the proxy interface that Realm's annotation processor generates for the model class
 * jp.co.galrotra.daction360.database.GalleryManageData: one accessor pair for each persisted field.
 */
public interface jp_co_galrotra_daction360_database_GalleryManageDataRealmProxyInterface {
    String realmGet$date();
    String realmGet$label();
    void realmSet$date(String date);
    void realmSet$label(String label);
}
