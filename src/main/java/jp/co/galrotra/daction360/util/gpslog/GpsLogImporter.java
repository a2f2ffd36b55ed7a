/*
 * Turns the text of one GPS log file into saved database records. The constructor splits off an
 * optional KEY=value header, which becomes a VideoManageLog, and parses the remaining lines into
 * RMC sentences, dropping any line that fails validation. After construction, saveDrivingLog
 * writes sentences newer than the latest stored driving log as DrivingLogData. saveValidDataLog
 * writes every valid-status sentence as GpsLogData and, when a header was found, one
 * GpsLogManagementData row in the same transaction. Both save methods open and close their own
 * default Realm, and they store a distance to the previous saved record only when the two are
 * under two seconds apart.
 */
package jp.co.galrotra.daction360.util.gpslog;

import android.location.Location;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.galrotra.daction360.database.DrivingLogData;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;
import jp.co.galrotra.daction360.util.device.AppLog;

public class GpsLogImporter {
    /**
     * Parsed sentences in file order; set once in the constructor and read by both save methods.
     */
    private List<RmcSentence> sentences;
    /**
     * Stays null when the file has at most one line before the first '$'; saveManagement needs it
     * non-null.
     */
    private VideoManageLog videoManageLog;

    private String fileName;
    private String folderName;

    private final static String LOG_TAG = "a";

    /**
     * All parsing happens here; the save methods only read the stored sentences, the header, and
     * the folder and file names given here.
     */
    public GpsLogImporter(String folderName, String fileName, String content) {
        super();
        String sub = extractVideoManageLog(content);
        parseSentences(sub);

        this.fileName = fileName;
        this.folderName = folderName;
    }

    private String extractVideoManageLog(String content) {
        String sub = "";

        String stripped = content.replace("\\r\\n", "");  // 文字列として残っている改行コードを除去

        // With a '$', everything before its first occurrence is the candidate header. Example: two
        // lines RNO=1 and UTC=x followed by $GPRMC... yield a VideoManageLog and sentence text
        // starting at the '$'.
        if (stripped.contains("$")) {
            String header = stripped.substring(0, stripped.indexOf("$"));
            String[] headerLines = header.split("\\n");
            // One line or fewer before the '$' is not treated as a header: the whole original
            // content, not the stripped copy, goes on to sentence parsing, where a stray header
            // line is simply dropped.
            if (headerLines.length <= 1) {
                sub = content;
                videoManageLog = null;
            } else {
                for (int i = 0; i < headerLines.length; i++) {
                    // Each line is re-terminated with a newline because VideoManageLog splits its
                    // input on newlines.
                    sub += String.format("%s\n", headerLines[i]);
                }
                videoManageLog = new VideoManageLog(sub);

                sub = stripped.substring(stripped.indexOf("$"), stripped.length());
            }
        } else {
            // $が含まれていない場合はヘッダ部分のみを読み込む
            String[] headerLines = stripped.split("\\n");
            // Without any '$' no line can validate as a sentence. A multi-line text is kept only
            // as a header and sub stays empty; a single line is passed on unchanged and yields no
            // sentences.
            if (headerLines.length <= 1) {
                sub = content;
                videoManageLog = null;
            } else {
                String header = "";
                for (int i = 0; i < headerLines.length; i++) {
                    header += String.format("%s\n", headerLines[i]);
                }
                videoManageLog = new VideoManageLog(header);
            }
        }
        return sub;
    }

    /**
     * Keeps only lines that RmcSentence accepts, in their original order; input with no valid line
     * leaves an empty list, never null.
     */
    private void parseSentences(String content) {
        String[] lines = content.split("\n");
        List<RmcSentence> sentences = new ArrayList<>(lines.length);
        for (String line : lines) {
            try {
                RmcSentence sentence = new RmcSentence(line);
                sentences.add(sentence);
            } catch (RmcSentence.RmcParseException e) {/*Don't care*/}
        }

        this.sentences = new ArrayList<>(sentences);
    }

    public List<RmcSentence> getSentences() {
        return sentences;
    }

    /**
     * Stores the header fields under a fresh random key inside the caller's open transaction;
     * videoManageLog must be non-null, and header keys absent from the file are passed as null.
     */
    public void saveManagement(Realm realm) {
        GpsLogManagementData management = new GpsLogManagementData();
        management.realmSet$primaryKey(UUID.randomUUID().toString());
        management.realmSet$gpsLogfileName(fileName);
        management.realmSet$gpsLogfolderName(folderName);
        management.realmSet$RNO(videoManageLog.RNO);
        management.realmSet$UTC(videoManageLog.UTC);
        management.realmSet$TRS(videoManageLog.TRS);
        management.realmSet$PRT(videoManageLog.PRT);
        management.realmSet$PCF(videoManageLog.PCF);
        management.realmSet$EXP(videoManageLog.EXP);
        management.realmSet$FCT(videoManageLog.FCT);
        realm.insert(management);
    }

    // 最初のデータ: 警告データであっても無条件で保存する
    // 最後のデータ or 警告データでない場合は保存
    public boolean shouldSave(RmcSentence sentence, long currentIdx, long concentSize) {
        // currentIdx is compared with 0 and with concentSize - 1, so the caller decides what it
        // counts. saveDrivingLog passes the number of records already saved, so its first accepted
        // record is kept even with a warning status. Later records are kept only when valid or
        // when that count reaches concentSize - 1.
        if (currentIdx == 0) {
            return true;
        } else {
            if (currentIdx == concentSize -1 || sentence.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps Location.distanceBetween, which writes the distance in metres into the first element
     * of the returned one-element array.
     */
    public float[] computeDistance(double srcLat, double srcLon, double targetLat, double targetLon) {
        float[] distance = new float[1];
        Location.distanceBetween(srcLat, srcLon, targetLat, targetLon, distance);
        return distance;
    }

    /**
     * 保存済みの走行ログの中で最も新しいgpsReceptionTime以前のセンテンスを除いて、
     * 走行ログとして保存する
     */
    public long saveDrivingLog() {
        // Reads the newest stored driving log time first, so importing the same file again adds
        // only sentences newer than anything already saved.
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<DrivingLogData> query = realm.where(DrivingLogData.class);
        query.sort("gpsReceptionTime", Sort.ASCENDING);
        RealmResults<DrivingLogData> resultSet = query.findAll();
        Date lastTime = null;
        if (resultSet.size() > 0) {
            // Sorted ascending, so last() is the latest gpsReceptionTime across all stored driving
            // logs, from any file.
            lastTime = resultSet.last().realmGet$gpsReceptionTime();
            AppLog.debug(LOG_TAG, "lastTime: " + lastTime);
        }

        AppLog.debug(LOG_TAG, "saveDrivingLog: beginTransaction");
        // All inserts from this call go into one transaction and become visible together at
        // commitTransaction.
        realm.beginTransaction();

        List<RmcSentence> sentences = getSentences();
        AtomicLong savedLogCount = new AtomicLong(0);
        DrivingLogData beforeDrivingLog = null;
        for (RmcSentence sentence : sentences) {
            // Sentences up to and including lastTime are skipped. Clearing the previous entry keeps
            // the next distance from spanning the skipped part.
            if (lastTime != null && !sentence.getReceptionTime().after(lastTime)) {
                beforeDrivingLog = null;
                continue;
            }
            // Sentences rejected here do not clear beforeDrivingLog, so the next saved record
            // measures from the last saved one, still limited by the two-second check.
            if (shouldSave(sentence, savedLogCount.get(), sentences.size())) {
                DrivingLogData drivingLog = new DrivingLogData();
                drivingLog.realmSet$primaryKey(UUID.randomUUID().toString());
                drivingLog.realmSet$latitude(sentence.getLatitude());
                drivingLog.realmSet$longitude(sentence.getLongitude());
                drivingLog.realmSet$gpsReceptionTime(sentence.getReceptionTime());
                drivingLog.realmSet$speed(sentence.getSpeedKmh());
                drivingLog.realmSet$course(sentence.getCourse());
                drivingLog.realmSet$state(sentence.isValid());
                drivingLog.realmSet$talkerId(sentence.getSentenceType());
                drivingLog.realmSet$fileName(this.fileName);
                drivingLog.realmSet$folderName(this.folderName);

                // 距離を保存
                float[] distance = new float[1];
                if (beforeDrivingLog != null) {
                    // Absolute difference, so order does not matter. Example: 12:00:00.000 then
                    // 12:00:01.000 gives 1000 ms and a real distance; a 3000 ms gap leaves the
                    // distance at 0.
                    long mSec = Math.abs(beforeDrivingLog.realmGet$gpsReceptionTime().getTime() - drivingLog.realmGet$gpsReceptionTime().getTime());
                    if (mSec < 2000) {  // 2秒以上差がある場合はスキップ
                        distance = computeDistance(beforeDrivingLog.realmGet$latitude(), beforeDrivingLog.realmGet$longitude(), drivingLog.realmGet$latitude(), drivingLog.realmGet$longitude());
                    }
                }
                // The first saved record, and any record after a gap of two seconds or more, store
                // 0.
                drivingLog.realmSet$distance((double) distance[0]);
                realm.insert(drivingLog);

                savedLogCount.incrementAndGet();
                beforeDrivingLog = drivingLog;
            }
        }
        realm.commitTransaction();
        realm.close();
        AppLog.debug(LOG_TAG, "saveDrivingLog: close");
        AppLog.error(LOG_TAG, "savedLogCount: " + String.valueOf(savedLogCount.get()));
        return savedLogCount.get();
    }

    /**
     * Saves only sentences with status A, with no check against earlier imports, so each call adds
     * its rows again; returns the number of GpsLogData rows written, not counting the management
     * row.
     */
    public long saveValidDataLog() {
        Realm realm = Realm.getDefaultInstance();
        AtomicLong savedLogCount = new AtomicLong(0);
        try {

        AppLog.debug(LOG_TAG, "saveValidDataLog: beginTransaction");
        realm.beginTransaction();

        List<RmcSentence> sentences = getSentences();
        GpsLogData beforeData = null;
        for (RmcSentence sentence : sentences) {
            if (sentence.isValid()) {
                GpsLogData gpsLogData = new GpsLogData();
                gpsLogData.realmSet$primaryKey(UUID.randomUUID().toString());
                gpsLogData.realmSet$latitude(sentence.getLatitude());
                gpsLogData.realmSet$longitude(sentence.getLongitude());
                gpsLogData.realmSet$gpsReceptionTime(sentence.getReceptionTime());
                gpsLogData.realmSet$speed(sentence.getSpeedKmh());
                gpsLogData.realmSet$course(sentence.getCourse());
                gpsLogData.realmSet$state(sentence.isValid());
                gpsLogData.realmSet$talkerId(sentence.getSentenceType());
                gpsLogData.realmSet$fileName(this.fileName);
                gpsLogData.realmSet$folderName(this.folderName);

                // 距離を保存
                float[] distance = new float[1];
                if (beforeData != null) {
                    long mSec = Math.abs(beforeData.realmGet$gpsReceptionTime().getTime() - gpsLogData.realmGet$gpsReceptionTime().getTime());
                    if (mSec < 2000) {  // 2秒以上差がある場合はスキップ
                        distance = computeDistance(beforeData.realmGet$latitude(), beforeData.realmGet$longitude(), gpsLogData.realmGet$latitude(), gpsLogData.realmGet$longitude());
                    }
                }
                gpsLogData.realmSet$distance((double) distance[0]);
                realm.insert(gpsLogData);

                savedLogCount.incrementAndGet();
                beforeData = gpsLogData;
            }
        }

        // The header row is committed together with the sentence rows, so either both are saved or
        // neither is.
        if (videoManageLog != null) {
            saveManagement(realm);
        }
        realm.commitTransaction();
        } finally {
            // A transaction is still open here only when something above threw; cancelling
            // discards every insert from this call before the Realm is closed.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
        AppLog.debug(LOG_TAG, "saveValidDataLog: close");
        return savedLogCount.get();
    }
}
