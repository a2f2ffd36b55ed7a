package io.realm;

/**
 * Stand-in for the proxy interface that Realm's annotation processor generates for the model class
 * jp.co.galrotra.daction360.database.tTimeLineImageManagement: one accessor pair for each persisted field.
 */
public interface jp_co_galrotra_daction360_database_tTimeLineImageManagementRealmProxyInterface {
    String realmGet$folderName();
    String realmGet$lastUpdatedTime();
    String realmGet$primaryKey();
    void realmSet$folderName(String folderName);
    void realmSet$lastUpdatedTime(String lastUpdatedTime);
    void realmSet$primaryKey(String primaryKey);
}
