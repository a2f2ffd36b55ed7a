/*
 * Parses fixed RMC sentences with RmcSentence. It checks field conversion for a good fix, negative
 * values for south and west, zero for empty speed or course fields, an exception for a bad
 * checksum, and null from validateSentence for lines that are not whole RMC sentences.
 */
package jp.co.galrotra.daction360.util.gpslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class RmcSentenceTest {
    private static final String GOOD = "$GPRMC,123519.000,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W,A*19";
    private static final String VOID_SOUTH_WEST = "$GPRMC,123520.000,V,4807.040,S,01131.010,W,000.0,000.0,230394,,,N*7D";

    @Test
    public void parsesAFixWithAGoodChecksum() throws Exception {
        RmcSentence rmc = new RmcSentence(GOOD);

        assertEquals("GPRMC", rmc.getSentenceType());
        assertTrue(rmc.isValid());
        // 4807.038 is 48 degrees and 7.038 minutes, about 48.1173 degrees.
        assertEquals(48 + 7.038 / 60, rmc.getLatitude(), 1e-9);
        assertEquals(11 + 31.0 / 60, rmc.getLongitude(), 1e-9);
        // The sentence gives speed in knots and the getter returns km/h: 22.4 * 1.852 = 41.4848.
        assertEquals(22.4 * 1.852, rmc.getSpeedKmh(), 1e-4);
        assertEquals(84.4, rmc.getCourse(), 1e-9);
        assertEquals(new Date(764426119000L), rmc.getReceptionTime());
    }

    @Test
    public void southAndWestAreNegativeAndAVoidFixIsNotValid() throws Exception {
        RmcSentence rmc = new RmcSentence(VOID_SOUTH_WEST);

        assertFalse(rmc.isValid());
        assertTrue(rmc.getLatitude() < 0);
        assertTrue(rmc.getLongitude() < 0);
    }

    @Test
    public void anEmptySpeedOrCourseReadsAsZero() throws Exception {
        // Standing still: a fix without a course.
        assertEquals(0, new RmcSentence("$GPRMC,123519.000,A,4807.038,N,01131.000,E,000.0,,230394,003.1,W,A*3B").getCourse(), 0);
        // No fix yet: neither speed nor course.
        RmcSentence noFix = new RmcSentence("$GPRMC,123520.000,V,,,,,,,230394,,,N*45");
        assertEquals(0, noFix.getSpeedKmh(), 0);
        assertEquals(0, noFix.getCourse(), 0);
    }

    @Test(expected = RmcSentence.RmcParseException.class)
    public void aBadChecksumIsRefused() throws Exception {
        // Only the checksum digits change, so the exception comes from the checksum check and not
        // from the fields.
        new RmcSentence(GOOD.replace("*19", "*18"));
    }

    @Test
    public void linesThatAreNotWholeRmcSentencesAreRefused() throws Exception {
        RmcSentence rmc = new RmcSentence(GOOD);

        // The three lines are refused for different reasons: no leading $, a sentence type other
        // than GPRMC, and too few fields.
        assertNull(rmc.validateSentence("GPRMC,123519.000,A*19"));
        assertNull(rmc.validateSentence("$GPGGA,1*4B"));
        assertNull(rmc.validateSentence("$GPRMC,123519.000,A,4807.038,N*49"));
    }
}
