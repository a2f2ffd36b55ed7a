/*
 * Builds the camera calibration, either by parsing an 80-byte big-endian record or from a fixed
 * default. parseBuffer reads twenty floats in sequence: three rows of a 3x3 rotation, each
 * followed by one translation component, then two pole points and two radii. These values go to
 * two LensModel instances and the Calibration constructor. The default uses centred poles, radius
 * 1, an identity rotation and a translation of 40 along z.
 */
package app.camera;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Calibration {
    /**
     * 80 bytes is twenty 4-byte floats; parseBuffer rejects any other length.
     */
    private static final int RECORD_LENGTH = 80;

    public static class LensModel {
        public LensModel(PointF pole, float radius) {

        }
    }

    public Calibration(LensModel primary, LensModel secondary, float[] rotation, Vector3 translation) {

    }

    /**
     * The byte order is always big-endian, whatever the platform's native order is.
     */
    public static Calibration fromBytes(byte[] data) {
        return parseBuffer(data, ByteOrder.BIG_ENDIAN);
    }

    public static Calibration createDefault() {
        LensModel primary = new LensModel(new PointF(0.5f, 0.5f), 1.0f);
        LensModel secondary = new LensModel(new PointF(0.5f, 0.5f), 1.0f);
        float translateZ = 40.0f;
        Vector3 translation = Vector3.of(0.0f, 0.0f, translateZ);
        float[] rotation = new float[9];
        for (int i = 0; i < 9; i++) {
            rotation[i] = 0.0f;
        }
        // A step of 4 over a row-major 3x3 array hits indices 0, 4 and 8, the diagonal, which
        // gives the identity matrix.
        for (int i = 0; i < 9; i += 4) {
            rotation[i] = 1.0f;
        }

        return new Calibration(primary, secondary, rotation, translation);
    }

    private static Calibration parseBuffer(byte[] data, ByteOrder order) {
        // A null record or a record of any length other than 80 throws IllegalArgumentException
        // before anything is read.
        if (data == null || data.length != RECORD_LENGTH) {
            throw new IllegalArgumentException("正しい光学補正情報を入力してください");
        }

        float[] rotation = new float[9];
        Vector3 translation = Vector3.zero();
        PointF primaryPole = new PointF();
        PointF secondaryPole = new PointF();

        // Reads start at position 0 of the duplicate, so each getFloat below advances through the
        // record strictly in order.
        ByteBuffer buffer = ByteBuffer.wrap(data).duplicate().order(order);
        // The layout is a row-major 3x4 [R|t] block: floats 0-2 are rotation row 0, float 3 is
        // translation x, and so on through float 11.
        rotation[0] = buffer.getFloat();
        rotation[1] = buffer.getFloat();
        rotation[2] = buffer.getFloat();

        translation.x = buffer.getFloat();

        rotation[3] = buffer.getFloat();
        rotation[4] = buffer.getFloat();
        rotation[5] = buffer.getFloat();

        translation.y = buffer.getFloat();

        rotation[6] = buffer.getFloat();
        rotation[7] = buffer.getFloat();
        rotation[8] = buffer.getFloat();

        translation.z = buffer.getFloat();

        // Java evaluates arguments left to right, so x is read before y; floats 12-13 are the
        // primary pole and 14-15 the secondary.
        primaryPole.set(buffer.getFloat(), buffer.getFloat());
        secondaryPole.set(buffer.getFloat(), buffer.getFloat());

        // Floats 18 and 19 end the record, which uses all 80 bytes.
        float primaryRadius = buffer.getFloat();
        float secondaryRadius = buffer.getFloat();

        LensModel primary = new LensModel(primaryPole, primaryRadius);
        LensModel secondary = new LensModel(secondaryPole, secondaryRadius);

        return new Calibration(primary, secondary, rotation, translation);
    }
}
