/*
 * Holds one GPS log record as a Realm model object: position, speed, heading, distance, receive
 * time, a state flag, and the folder and file it came from, plus a string key. The public fields
 * carry the values, and the realmGet$/realmSet$ pairs of the generated proxy interface read and
 * write those same fields with no checks or conversion. Its fields match GpsLogData's one for one.
 */
package jp.co.galrotra.daction360.database;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_co_galrotra_daction360_database_DrivingLogDataRealmProxyInterface;

import java.util.Date;

public class DrivingLogData extends RealmObject implements jp_co_galrotra_daction360_database_DrivingLogDataRealmProxyInterface {
    //gpsログファイルへ書き出した顷のログ出力時間
    public String fileName;
    //コンテンツファイルが存在するフォルダのファイル名
    public String folderName;
    //GPS受信時間
    public Date gpsReceptionTime;
    //ログ出力の时のタラルＩＤ
    public String talkerId;
    //纬度の数值
    public Double latitude;
    //经度の数值
    public Double longitude;
    //移动速度［km/h］
    public Double speed;
    //进行方位角度
    public Double course;
    //移动距离
    public Double distance;
    //状态のログ出力の判断フラグ
    public Boolean state;
    /**
     * Nothing in this class generates or checks the key, so its value and format come entirely
     * from the code that fills it.
     */
    public String primaryKey;

    /**
     * Realm's object context is injected only when the instance is a RealmObjectProxy subclass; a
     * plain new DrivingLogData() skips the call and just keeps its values in the fields above.
     */
    public DrivingLogData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Each getter below returns its field as is and each setter stores its argument as is, so null
     * goes in and comes back unchanged; the Double and Boolean values are boxed, and callers must
     * check for null before unboxing them.
     */
    @Override
    public Double realmGet$course() {
        return course;
    }

    @Override
    public Double realmGet$distance() {
        return distance;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public String realmGet$folderName() {
        return folderName;
    }

    @Override
    public Date realmGet$gpsReceptionTime() {
        return gpsReceptionTime;
    }

    @Override
    public Double realmGet$latitude() {
        return latitude;
    }

    @Override
    public Double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$primaryKey() {
        return primaryKey;
    }

    @Override
    public Double realmGet$speed() {
        return speed;
    }

    @Override
    public Boolean realmGet$state() {
        return state;
    }

    @Override
    public String realmGet$talkerId() {
        return talkerId;
    }

    @Override
    public void realmSet$course(Double course) {
        this.course = course;
    }

    @Override
    public void realmSet$distance(Double distance) {
        this.distance = distance;
    }

    @Override
    public void realmSet$fileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void realmSet$folderName(String folderName) {
        this.folderName = folderName;
    }

    @Override
    public void realmSet$gpsReceptionTime(Date gpsReceptionTime) {
        this.gpsReceptionTime = gpsReceptionTime;
    }

    @Override
    public void realmSet$latitude(Double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$primaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public void realmSet$speed(Double speed) {
        this.speed = speed;
    }

    @Override
    public void realmSet$state(Boolean state) {
        this.state = state;
    }

    @Override
    public void realmSet$talkerId(String talkerId) {
        this.talkerId = talkerId;
    }
}
