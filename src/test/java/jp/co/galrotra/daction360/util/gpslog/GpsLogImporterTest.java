/*
 * Feeds generated NMEA text to GpsLogImporter and reads the stored rows back from the default
 * Realm. rmc builds each sentence from a time and position, with a checksum that validates unless
 * a test changes it, and utc formats the time and date fields. The clip test checks which fixes
 * are kept, how distances restart after a gap, and the single management row built from the
 * header. The day-log test checks the void first fix and that a second import of the same file
 * adds only newer fixes. Expected distances come from Location.distanceBetween, in metres.
 */
package jp.co.galrotra.daction360.util.gpslog;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import jp.co.galrotra.daction360.database.DrivingLogData;
import jp.co.galrotra.daction360.database.GpsLogData;
import jp.co.galrotra.daction360.database.GpsLogManagementData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * GPS log import: a clip's log (header and RMC sentences) into GpsLogData and GpsLogManagementData,
 * and a day log into DrivingLogData, with distances between points.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsLogImporterTest {
    private static final long T0 = 1700000000000L;
    private static final double LAT = 35.0, LON = 139.0;

    /** One RMC sentence at the given time and place, with its checksum. */
    public static String rmc(long time, char status, double lat, double lon) {
        // Positions are written as degrees followed by decimal minutes, as NMEA writes them: LON +
        // 0.0001 is 139 degrees and 0.006 minutes, printed as 13900.0060. Speed 10.5 and course
        // 90.0 are the same in every sentence.
        String body = String.format(Locale.US, "GPRMC,%s,%c,%02d%07.4f,N,%03d%07.4f,E,10.5,90.0,%s,,,A",
                utc("HHmmss.SSS", time), status, (int) lat, (lat - (int) lat) * 60,
                (int) lon, (lon - (int) lon) * 60, utc("ddMMyy", time));
        int sum = 0;
        // The checksum is the XOR of every character between $ and *. The body holds exactly those
        // characters, so it is XORed whole and printed as two upper-case hex digits.
        for (char c : body.toCharArray()) sum ^= c;
        // The trailing newline lets sentences be concatenated into a log with one sentence per
        // line.
        return String.format(Locale.US, "$%s*%02X\n", body, sum);
    }

    public static String utc(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // UTC keeps the time and date fields matching the epoch millis whatever the test machine's
        // zone is.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static float distance(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    @Test
    public void aClipLogGivesItsFixesWithDistancesAndOneManagementRow() {
        // Only the two checksum digits change, so this sentence differs from a well-formed one
        // only in its checksum.
        String badChecksum = rmc(T0 + 3000, 'A', LAT, LON).replaceFirst("\\*..", "*00");
        String log = "PRT=1\nTRS=0.5\nRNO=00000012\nUTC=2023.11.14 22:13:20\nEXP=-5\n"
                + rmc(T0, 'A', LAT, LON)
                + rmc(T0 + 1000, 'A', LAT, LON + 0.0001)
                + rmc(T0 + 2000, 'V', LAT, LON + 0.0002)
                + badChecksum
                + rmc(T0 + 5000, 'A', LAT, LON + 0.0005);

        long saved = new GpsLogImporter("/VIDEO", "x.LOG", log).saveValidDataLog();

        // Of the five sentences, the void fix at +2 s and the one with the changed checksum are
        // dropped, leaving the fixes at 0, +1 and +5 s.
        assertEquals(3, saved);
        Realm realm = Realm.getDefaultInstance();
        RealmResults<GpsLogData> rows = realm.where(GpsLogData.class).sort("gpsReceptionTime", Sort.ASCENDING).findAll();
        assertEquals(3, rows.size());
        assertEquals(new Date(T0 + 5000), rows.get(2).realmGet$gpsReceptionTime());
        assertEquals("/VIDEO", rows.get(0).realmGet$folderName());
        assertEquals("x.LOG", rows.get(0).realmGet$fileName());
        assertEquals(LON + 0.0001, rows.get(1).realmGet$longitude(), 1e-6);
        // The first point and one after a gap of 2 s or more have no distance.
        assertEquals(0.0, rows.get(0).realmGet$distance(), 0);
        assertEquals(distance(LAT, LON, LAT, LON + 0.0001), rows.get(1).realmGet$distance(), 1e-3);
        // The fix at +5 s comes 4 s after the last kept fix at +1 s, which is past the gap, so its
        // distance restarts at 0.
        assertEquals(0.0, rows.get(2).realmGet$distance(), 0);

        List<GpsLogManagementData> management = realm.where(GpsLogManagementData.class).findAll();
        assertEquals(1, management.size());
        assertEquals("x.LOG", management.get(0).realmGet$gpsLogfileName());
        assertEquals("/VIDEO", management.get(0).realmGet$gpsLogfolderName());
        assertEquals("00000012", management.get(0).realmGet$RNO());
        assertEquals("2023.11.14 22:13:20", management.get(0).realmGet$UTC());
        assertEquals("-5", management.get(0).realmGet$EXP());
        assertEquals("0.5", management.get(0).realmGet$TRS());
        assertEquals("1", management.get(0).realmGet$PRT());

        // A log without the header still gives its fixes, and no management row.
        assertEquals(1, new GpsLogImporter("/VIDEO", "y.LOG", rmc(T0, 'A', LAT, LON)).saveValidDataLog());
        // Still only the row from x.LOG, since the default Realm keeps rows between the two
        // imports.
        assertEquals(1, realm.where(GpsLogManagementData.class).findAll().size());
        realm.close();
    }

    @Test
    public void aDayLogKeepsItsFirstFixEvenVoidAndLaterOnlyWhatIsNewer() {
        String day = rmc(T0, 'V', LAT, LON)
                + rmc(T0 + 1000, 'A', LAT, LON + 0.0001)
                + rmc(T0 + 2000, 'V', LAT, LON + 0.0002)
                + rmc(T0 + 3000, 'A', LAT, LON + 0.0003);
        // Three of the four are saved: the void first fix and the valid fixes at +1 and +3 s,
        // while the void fix at +2 s is dropped.
        assertEquals(3, new GpsLogImporter("/LOGDATA", "/LOGDATA/G_231114.LOG", day).saveDrivingLog());

        // The camera's day log again, now longer: what is older than the newest stored fix is left out.
        String longer = rmc(T0 + 1000, 'A', LAT, LON + 0.0001)
                + rmc(T0 + 10000, 'A', LAT, LON + 0.0010)
                + rmc(T0 + 11000, 'A', LAT, LON + 0.0011);
        // The fix at +1 s is not newer than the stored fix at +3 s, so only the fixes at +10 and
        // +11 s are added.
        assertEquals(2, new GpsLogImporter("/LOGDATA", "/LOGDATA/G_231114.LOG", longer).saveDrivingLog());

        Realm realm = Realm.getDefaultInstance();
        RealmResults<DrivingLogData> rows = realm.where(DrivingLogData.class).sort("gpsReceptionTime", Sort.ASCENDING).findAll();
        // Three rows come from the first import and two from the second. Rows 0 to 2 are at 0, +1
        // and +3 s, and rows 3 and 4 are at +10 and +11 s.
        assertEquals(5, rows.size());
        assertEquals(new Date(T0), rows.get(0).realmGet$gpsReceptionTime());
        assertEquals(false, rows.get(0).realmGet$state());
        assertEquals(new Date(T0 + 1000), rows.get(1).realmGet$gpsReceptionTime());
        assertEquals(new Date(T0 + 3000), rows.get(2).realmGet$gpsReceptionTime());
        // One second after the void first fix: measured from it.
        assertEquals(distance(LAT, LON, LAT, LON + 0.0001), rows.get(1).realmGet$distance(), 1e-3);
        // The first new fix starts afresh; the next one is measured from it.
        assertEquals(0.0, rows.get(3).realmGet$distance(), 0);
        assertEquals(distance(LAT, LON + 0.0010, LAT, LON + 0.0011), rows.get(4).realmGet$distance(), 1e-3);
        assertTrue(rows.get(4).realmGet$distance() > 0);
        realm.close();
    }
}
