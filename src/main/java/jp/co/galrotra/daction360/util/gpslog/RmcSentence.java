/*
 * Validates and holds one NMEA RMC line. The constructor runs validateSentence, which uses
 * splitChecksum to strip the '$' and separate the checksum, then verifyChecksum to compare it,
 * then checks for 13 comma fields with RMC in the first. Only after that does parseFields store
 * the fields. The getters convert latitude, longitude, speed, course and date-time on demand, and
 * GpsLogImporter drops any line whose constructor throws.
 */
package jp.co.galrotra.daction360.util.gpslog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.galrotra.daction360.download.Triple;

/**
 * Holds one RMC sentence as raw strings. The numeric getters parse on every call, and an empty
 * numeric field gives 0.
 */
public class RmcSentence {
    /**
     * Thrown when a line fails validation or field splitting; the code argument is accepted but
     * not kept.
     */
    public class RmcParseException extends Exception {
        public RmcParseException(String message, String code) {
            super(message);
        }
    }

    private String sentenceType;        // センテンスの種類
    private String time;                // UTC時間(hhmmss.sss形式)
    private String status;              // 受信状態(A:データ取得、V:警告データ)
    private String rawLatitude;         // 緯度(ddmm.mmmmm形式)
    private String latitudeHemisphere;  // 緯度の半球(N: 北緯, S: 南緯)
    private String rawLongitude;        // 経度(dddmm.mmmmm形式)
    private String longitudeHemisphere; // 経度の半球(E: 東経, W: 西経)
    private String speedKnots;          // 移動速度(ノット)
    private String course;              // 移動方向
    private String date;                // UTC日付(ddmmyy形式)

    /**
     * コンストラクタ
     */
    public RmcSentence(String rmcSentence) throws RmcParseException {
        String verifiedSentence = validateSentence(rmcSentence);
        if (verifiedSentence == null) {
            throw new RmcParseException("初期化できない", "RMC_PARAMS_NOT_INITIALIZED_EXCEPTION");
        }
        // Splits the original line, so fields[0] still begins with '$', which parseFields removes,
        // and the last field still carries the '*' and the checksum.
        parseFields(rmcSentence);
    }

    /**
     * センテンスからRMCセンテンスを判定する、$GPRMC,,,,,,のような値も判定可能
     */
    public static boolean isRmcSentence(String sentence) {
        // Matches RMC anywhere in the text, so any talker prefix such as GP or GN passes.
        return sentence.indexOf("RMC") != -1;
    }

    public String validateSentence(String sentence) {
        Triple<Boolean, String, String> verifyDollarResult = splitChecksum(sentence);
        // 成功した場合、$を除いたデータとチェックサムが返ってくる
        if (!verifyDollarResult.first) {
            return null;
        }

        // チェックサム検証
        boolean valid = verifyChecksum(verifyDollarResult.second, verifyDollarResult.third);

        // チェックサムを元にした検証に失敗
        if (!valid) {
            return null;
        }

        // フィールド数の検証
        String[] fields = verifyDollarResult.second.split(",");
        // Thirteen means the type field plus twelve data fields, the last of which is the mode
        // indicator.
        if (fields.length != 13) {  // フィールド数13以外はRMCセンテンスではない
            return null;
        }

        if (!isRmcSentence(fields[0])) {
            return null;
        }

        return verifyDollarResult.second;
    }

    /**
     * ログを保存する際のgpsReceptionTimeを取得する
     */
    public Date getReceptionTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss.SSS", Locale.getDefault());
        // Fallback result: stays the epoch when the date or time text cannot be parsed, for
        // example when either field is empty.
        Date new_date = new Date(0);
        // The date and time fields are UTC, so the parse is fixed to UTC whatever the device zone.
        // Example: date 230394 and time 123519.000 form 230394123519.000, the 23rd of March at
        // 12:35:19 UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            new_date = dateFormat.parse( String.format("%s%s", date, time) );
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new_date;
    }

    /**
     * 与えたデータからチェックサムを算出し、与えたチェックサムと同じかどうかを調べる
     * 同じならtrue, 異なるならfalse
     * @param data                  チェックサムを算出したいデータ
     * @param sentenceCheckSum      データにすでに付与されているチェックサム文字列
     */
    public boolean verifyChecksum(String data, String sentenceCheckSum) {
        // データのチェックサム値を算出
        int parity = 0;
        // XORs every character between '$' and '*'. Example: data AB gives 0x41 ^ 0x42 = 0x03,
        // which becomes 3, is padded to 03 and is upper-cased before the comparison.
        for (int i = 0; i < data.length(); i++) {
            parity ^= data.charAt(i);
        }
        String dataCheckSum = Integer.toHexString(parity);
        if (dataCheckSum.length() == 1) {
            dataCheckSum = "0" + dataCheckSum;
        }
        dataCheckSum = dataCheckSum.toUpperCase();

        // データのチェックサム値とセンテンスのそれが同じか、チェックする
        return dataCheckSum.equals(sentenceCheckSum);
    }

    /**
     * 移動方向を取得
     */
    public double getCourse() {
        // A receiver that is standing still may leave the course empty.
        if (course.isEmpty()) {
            return 0;
        }
        return Double.parseDouble(course);
    }

    /**
     * NMEA形式のセンテンスのみを判定する
     * チェックサムを抜き出す
     */
    public Triple<Boolean, String, String> splitChecksum(String sentence) {
        Boolean success = false;
        String noDollarSentence = null;
        String checkSum = null;

        // Fails when there is no '$', no '*', or the split on '*' does not give exactly two parts;
        // a trailing '*' with nothing after it gives one part and fails.
        int startIndex = sentence.indexOf("$");
        if (startIndex == -1) {	// $が開始されていない
            return new Triple<Boolean, String, String>(success, noDollarSentence, checkSum);
        }
        noDollarSentence = sentence.substring(startIndex + 1);	// $を取り除く

        // データとチェックサムに分割
        if (noDollarSentence.indexOf("*") == -1) {	// チェックサムを含む"*"が含まれていない
            return new Triple<Boolean, String, String>(success, null, checkSum);
        }
        String[] splitCheckSum = noDollarSentence.split("\\*");	// 「*」を区切り文字として、データとチェックサムに分割
        if (splitCheckSum.length != 2) {	// 分割した結果が2つになっていない
            return new Triple<Boolean, String, String>(success, null, checkSum);
        }

        // 成功
        success = true;
        // Example: $GPRMC,...*6A gives data GPRMC,... and checksum 6A.
        noDollarSentence = splitCheckSum[0];
        checkSum = splitCheckSum[1];

        return new Triple<Boolean, String, String>(success, noDollarSentence, checkSum);
    }

    /**
     * 緯度を取得(南緯はマイナス表示);
     */
    public double getLatitude() {
        // Format ddmm.mmmm: the first two characters are degrees and the rest are minutes.
        // Example: 4807.038 gives 48 + 7.038 / 60 = 48.1173; S makes it negative.
        if (rawLatitude.length() < 3) {
            return 0;
        }
        double degrees = Double.parseDouble(rawLatitude.substring(2)) / 60;
        degrees += Double.parseDouble(rawLatitude.substring(0, 2));
        if (latitudeHemisphere.startsWith("S")) {
            degrees = -degrees;
        }
        return degrees;
    }

    /**
     * 各フィールドをパースしてフィールドに割り当てる
     */
    public void parseFields(String rmcSentenceFields) throws RmcParseException {
        String[] fields = rmcSentenceFields.split(",");
        if (fields.length != 13) {
            throw new RmcParseException("必ず13個の要素を[,]で結合したデータを入れてください", "INVALID_RMC_PARAMS");
        }
        // Drops the leading '$', so GPRMC rather than $GPRMC is stored.
        sentenceType = fields[0].substring(1);
        time = fields[1];
        status = fields[2];
        rawLatitude = fields[3];
        latitudeHemisphere = fields[4];
        rawLongitude = fields[5];
        longitudeHemisphere = fields[6];
        speedKnots = fields[7];
        course = fields[8];
        date = fields[9];
        String magneticVariation = fields[10];
        String magneticDirection = fields[11];
        String modeIndicator = fields[12];
    }

    /**
     * 経度を取得(西経はマイナス表示);
     */
    public double getLongitude() {
        // Format dddmm.mmmm, with three degree digits. Example: 01131.000 gives 11 + 31.000 / 60 =
        // 11.5167; W makes it negative.
        if (rawLongitude.length() < 3) {
            return 0;
        }
        double degrees = Double.parseDouble(rawLongitude.substring(3)) / 60;
        degrees += Double.parseDouble(rawLongitude.substring(0, 3));
        if (longitudeHemisphere.startsWith("W")) {
            degrees = -degrees;
        }
        return degrees;
    }

    public String getSentenceType() {
        return sentenceType;
    }

    /**
     * 速度取得(km/時)
     */
    public double getSpeedKmh() {
        // A sentence without a fix may leave the speed empty.
        if (speedKnots.isEmpty()) {
            return 0;
        }
        double sp = Double.parseDouble(speedKnots);
        // One knot is 1.852 km/h; the constant is a float and is widened to double before
        // multiplying. Example: 10 knots gives about 18.52.
        return sp * 1.852f;
    }

    /**
     * 受信状態が正常かどうか
     */
    public boolean isValid() {
        // Only status A counts as a fix; V or anything else, including empty, counts as a warning.
        return status.equals("A");
    }
}
