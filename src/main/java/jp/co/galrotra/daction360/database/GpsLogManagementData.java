/*
 * Keeps the reading state of GPS log files as one Realm object: the folder and file currently
 * being read, a read position, a date-change count, error information and several other string
 * codes, under a string key. Every value, the numeric ones included, is a String, and the
 * realmGet$/realmSet$ pairs copy straight to and from the public fields.
 */
package jp.co.galrotra.daction360.database;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_co_galrotra_daction360_database_GpsLogManagementDataRealmProxyInterface;

public class GpsLogManagementData extends RealmObject implements jp_co_galrotra_daction360_database_GpsLogManagementDataRealmProxyInterface {
    //ＦＬＧ
    public String FCT;
    //ＴＲＳ
    public String TRS;
    //読込位置
    public String PRT;
    //エラー情報
    public String EXP;
    //日付変更の回数
    public String RNO;
    //PCファイル名
    public String PCF;
    /**
     * Stored as free text like the other codes; nothing here parses it or checks its format.
     */
    public String UTC;
    //現在読み込んでいるGPSログフォルダ名
    public String gpsLogfolderName;
    //現在読み込んでいるGPSログファイル名
    public String gpsLogfileName;
    /**
     * Plain string key, neither generated nor checked in this class.
     */
    public String primaryKey;

    /**
     * Context injection happens only when this instance is a RealmObjectProxy; a plain instance
     * just keeps values in its fields.
     */
    public GpsLogManagementData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$EXP() {
        return EXP;
    }

    @Override
    public String realmGet$FCT() {
        return FCT;
    }

    @Override
    public String realmGet$PCF() {
        return PCF;
    }

    /**
     * PRT and RNO are Strings, so a caller that resumes from the read position or counts date
     * changes must parse them itself and handle null or non-numeric text; these accessors do no
     * conversion.
     */
    @Override
    public String realmGet$PRT() {
        return PRT;
    }

    @Override
    public String realmGet$RNO() {
        return RNO;
    }

    @Override
    public String realmGet$TRS() {
        return TRS;
    }

    @Override
    public String realmGet$UTC() {
        return UTC;
    }

    @Override
    public String realmGet$gpsLogfileName() {
        return gpsLogfileName;
    }

    @Override
    public String realmGet$gpsLogfolderName() {
        return gpsLogfolderName;
    }

    @Override
    public String realmGet$primaryKey() {
        return primaryKey;
    }

    @Override
    public void realmSet$EXP(String EXP) {
        this.EXP = EXP;
    }

    @Override
    public void realmSet$FCT(String FCT) {
        this.FCT = FCT;
    }

    @Override
    public void realmSet$PCF(String PCF) {
        this.PCF = PCF;
    }

    @Override
    public void realmSet$PRT(String PRT) {
        this.PRT = PRT;
    }

    @Override
    public void realmSet$RNO(String RNO) {
        this.RNO = RNO;
    }

    @Override
    public void realmSet$TRS(String TRS) {
        this.TRS = TRS;
    }

    @Override
    public void realmSet$UTC(String UTC) {
        this.UTC = UTC;
    }

    @Override
    public void realmSet$gpsLogfileName(String gpsLogfileName) {
        this.gpsLogfileName = gpsLogfileName;
    }

    @Override
    public void  realmSet$gpsLogfolderName(String gpsLogfolderName) {
        this.gpsLogfolderName = gpsLogfolderName;
    }

    @Override
    public void  realmSet$primaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }
}
