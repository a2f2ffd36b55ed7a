/*
 * Stores one GPS log point as a Realm model object, with the source folder and file, receive time,
 * coordinates, speed, heading, distance and a state flag under a string key. The values live in
 * public fields, and the realmGet$/realmSet$ pairs of the generated proxy interface only return or
 * assign those fields. The field set is the same as DrivingLogData's.
 */
package jp.co.galrotra.daction360.database;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_co_galrotra_daction360_database_GpsLogDataRealmProxyInterface;

import java.util.Date;

public class GpsLogData extends RealmObject implements jp_co_galrotra_daction360_database_GpsLogDataRealmProxyInterface {
    //コンテンツファイルが存在するフォルダのファイル名
    public String folderName;
    //gpsログファイルへ書き出した顷のログ出力時間
    public String fileName;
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
     * Neither generated nor checked here; whatever string the caller assigns is what gets stored.
     */
    public String primaryKey;

    /**
     * The context injection runs only for a RealmObjectProxy instance; a plain instance created
     * with new skips it and just holds its values in its fields.
     */
    public GpsLogData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Getters and setters do no validation, so a null Double, Date, String or Boolean passes
     * straight through, and code that unboxes a result such as speed or state must handle null
     * first.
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
