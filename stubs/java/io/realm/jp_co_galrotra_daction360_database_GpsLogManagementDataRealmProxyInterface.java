package io.realm;

/**
 * Stand-in for the proxy interface that Realm's annotation processor generates for the model class
 * jp.co.galrotra.daction360.database.GpsLogManagementData: one accessor pair for each persisted field.
 */
public interface jp_co_galrotra_daction360_database_GpsLogManagementDataRealmProxyInterface {
    String realmGet$EXP();
    String realmGet$FCT();
    String realmGet$PCF();
    String realmGet$PRT();
    String realmGet$RNO();
    String realmGet$TRS();
    String realmGet$UTC();
    String realmGet$gpsLogfileName();
    String realmGet$gpsLogfolderName();
    String realmGet$primaryKey();
    void realmSet$EXP(String EXP);
    void realmSet$FCT(String FCT);
    void realmSet$PCF(String PCF);
    void realmSet$PRT(String PRT);
    void realmSet$RNO(String RNO);
    void realmSet$TRS(String TRS);
    void realmSet$UTC(String UTC);
    void realmSet$gpsLogfileName(String gpsLogfileName);
    void realmSet$gpsLogfolderName(String gpsLogfolderName);
    void realmSet$primaryKey(String primaryKey);
}
