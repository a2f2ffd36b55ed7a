package io.realm;

import java.util.Date;

/**
 * Stand-in for the proxy interface that Realm's annotation processor generates for the model class
 * jp.co.galrotra.daction360.database.DrivingLogData: one accessor pair for each persisted field.
 */
public interface jp_co_galrotra_daction360_database_DrivingLogDataRealmProxyInterface {
    Double realmGet$course();
    Double realmGet$distance();
    String realmGet$fileName();
    String realmGet$folderName();
    Date realmGet$gpsReceptionTime();
    Double realmGet$latitude();
    Double realmGet$longitude();
    String realmGet$primaryKey();
    Double realmGet$speed();
    Boolean realmGet$state();
    String realmGet$talkerId();
    void realmSet$course(Double course);
    void realmSet$distance(Double distance);
    void realmSet$fileName(String fileName);
    void realmSet$folderName(String folderName);
    void realmSet$gpsReceptionTime(Date gpsReceptionTime);
    void realmSet$latitude(Double latitude);
    void realmSet$longitude(Double longitude);
    void realmSet$primaryKey(String primaryKey);
    void realmSet$speed(Double speed);
    void realmSet$state(Boolean state);
    void realmSet$talkerId(String talkerId);
}
