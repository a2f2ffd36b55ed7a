/*
 * Turns Java arrays into direct, native-order NIO buffers that GLES20 pointer calls can read, and
 * clamps doubles to a range.
 */
package jp.co.galrotra.daction360.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlBufferUtil
{
    public static double clamp(double value, double min, double max)
    {
        // Example: clamp(5, 1, 4) gives 4 and clamp(0.5, 1, 4) gives 1.
        return Math.max(min, Math.min(max, value));
    }

    public static FloatBuffer toFloatBuffer(float[] vertex)
    {
        FloatBuffer floatBuffer = ByteBuffer.allocateDirect(vertex.length * 4)
                                            .order(ByteOrder.nativeOrder())
                                            .asFloatBuffer();
        // The position is reset to 0 after put, so readers start at the first element.
        floatBuffer.put(vertex).position(0);
        return floatBuffer;
    }

    public static ShortBuffer toShortBuffer(short[] vertex)
    {
        ShortBuffer shortBuffer = ByteBuffer.allocateDirect(vertex.length * 2)
                                            .order(ByteOrder.nativeOrder())
                                            .asShortBuffer();
        shortBuffer.put(vertex).position(0);
        return shortBuffer;
    }
}
