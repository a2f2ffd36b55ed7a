/*
 * Builds a flat grid of quads at z = -100 whose texture coordinates trace circles around the
 * texture centre, unrolling a disc of the image into a rectangle. The disc is swept as two halves,
 * the second turned by π in yaw, each with 51 rings of 101 angle steps. buildMesh fills screenX
 * and screenY, and uploadBuffers turns them into interleaved vertices and triangle indices.
 * zoomBy, drag and setFlipped change the view state and rebuild both buffers; draw only sets
 * attribute pointers and a projection.
 */
package jp.co.galrotra.daction360.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SphereProjection extends CutRenderer
{
    private static final int DIV = 100;

    // two hemispheres, each (DIV / 2 + 1) rings of (DIV + 1) points
    private double[] screenX = new double[2 * (DIV + 1) * (DIV / 2 + 1)];
    /**
     * Parallel to screenX and indexed as ring * (DIV + 1) + angle step, in texture units from 0 to
     * 100 around the centre (50, 50).
     */
    private double[] screenY = new double[2 * (DIV + 1) * (DIV / 2 + 1)];

    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;

    private double zoom;
    private double yaw;
    private double pitchBase;
    private double pitch;

    public SphereProjection()
    {
        zoom      = 4;
        yaw       = 0;
        pitchBase = 0;
        pitch     = 0;

        buildMesh(yaw, pitch, 1, 1);
        uploadBuffers();
    }

    /**
     * Ring x has radius f1W - x * f2W / W, so the rings step inward over a total of f2W; with zoom
     * 1 and pitch 0 they run from 50 down to 0. One half covers angles from yaw - π/2 to yaw +
     * π/2, and flipped reverses both the ring order and the angle order.
     */
    private void buildMesh(double yaw, final double pitch, final double zoom, double zoomh)
    {
        final int Wi = DIV / 2;
        final double W = 50;
        final int    O = 0;
        double       f1W = W / (zoom * 2) * (zoom + 1) - pitch;
        final double f2W = W / zoom;

        // Keeps f1W within [f2W, W] by pinning pitch to ±(W - f2W) / 2. With zoom 2, f1W is 37.5 -
        // pitch and f2W is 25, so pitch is held between -12.5 and 12.5.
        if (f1W < f2W) {
            pitchBase = (this.pitch - (pitch - pitchBase));
            this.pitch = (W - f2W) / 2;
            f1W = f2W;
        } else if (W < f1W) {
            pitchBase = (this.pitch - (pitch - pitchBase));
            this.pitch = -(W - f2W) / 2;
            f1W        = W;
        }

        final int flip = flipped ? 1 : 0;

        int p = 0;
        for (int x = O; x <= Wi; ++x) {
            for (int y = O; y <= DIV; ++y) {
                final double r     = f1W - (int) ((-x + (Wi - x)) * flip + x) * f2W / W;
                final double angle = (int) (y + flip * (-y + (DIV - y))) * (Math.PI / DIV) + yaw + 0 * Math.PI / 2
                                     - Math.PI / 2;
                final double xx    = W + r * Math.sin(angle);
                final double yy    = W - r * Math.cos(angle);

                screenX[p] = xx;
                screenY[p] = yy;
                ++p;
            }
        }

        double yaw2   = yaw + Math.PI;
        double f1H2   = W / (zoomh * 2) * (zoomh + 1) - pitch;
        double f2H2   = W / zoomh;
        if (f1H2 < f2H2) {
            pitchBase = this.pitch - (pitch - pitchBase);
            this.pitch = (W - f2H2) / 2;
            f1H2  = f2H2;
        } else if (W < f1H2) {
            pitchBase = this.pitch - (pitch - pitchBase);
            this.pitch = -(W - f2H2) / 2;
            f1H2  = W;
        }

        for (int x = O; x <= Wi; ++x) {
            for (int y = O; y <= DIV; ++y) {
                final double r2     = f1H2 - (int) ((-x + (Wi - x)) * flip + x) * f2H2 / W;
                final double angle2 = (int) (y + flip * (-y + (DIV - y))) * (Math.PI / DIV) + yaw2 + 0 * Math.PI / 2
                                      - Math.PI / 2;
                final double xx2    = W + r2 * Math.sin(angle2);
                final double yy2    = W - r2 * Math.cos(angle2);

                screenX[p] = xx2;
                screenY[p] = yy2;
                ++p;
            }
        }
    }

    private void refreshMesh()
    {
        // The mesh zoom is 5 - zoom, so zoom's range of 1 to 4 becomes 4 down to 1.
        buildMesh(yaw, pitch, 5 - zoom, 5 - zoom);
        uploadBuffers();
    }

    protected void uploadBuffers()
    {
        int li = 0;
        // 102 rows of 101 vertices with five floats each, one row per ring in screenX and screenY.
        float[] vertex = new float[(DIV + 2) * (DIV + 1) * (3 + 2)];
        int bias = 0;

        for (int y = 0; y <= DIV + 1; ++y)
        {
            // rows of the second hemisphere are shifted up by one
            if (y == DIV / 2 + 1) {
                // Rows 50 and 51, the seam rows of the two halves, both sit at height 0, so the
                // rows span +50 down to -50.
                bias = -1;
            }

            for (int x = 0; x <= DIV; ++x)
            {
                // Columns are (5 - zoom) units apart; at zoom 4 the grid runs from -50 to +50.
                vertex[li++] = (float) ((x - (DIV / 2)) * (5 - zoom));
                vertex[li++] = DIV / 2 - (y + bias);
                vertex[li++] = -100.0f;

                vertex[li++] = (float) (screenX[y * (DIV + 1) + x] / DIV);
                vertex[li++] = (float) (screenY[y * (DIV + 1) + x] / DIV);
            }
        }

        vertexBuffer = GlBufferUtil.toFloatBuffer(vertex);

        // Two triangles per cell over 101 row pairs and 100 columns; the highest index, 10301,
        // fits in a short.
        short[] index = new short[(DIV + 1) * DIV * 2 * 3];
        int ii = 0;
        for (int y = 0; y < DIV + 1; ++y)
        {
            int iy = y * (DIV + 1);

            for (int x = 0; x < DIV + 0; ++x)
            {
                final int A = iy + x;
                final int B = iy + x + +DIV + 1;
                final int C = iy + x + 1 + +DIV + 1;
                final int D = iy + x + 1;

                index[ii++] = (short) A;
                index[ii++] = (short) B;
                index[ii++] = (short) C;

                index[ii++] = (short) A;
                index[ii++] = (short) C;
                index[ii++] = (short) D;
            }
        }

        indexBuffer = GlBufferUtil.toShortBuffer(index);
    }

    @Override
    public void zoomBy(double factor)
    {
        zoom /= factor;
        // Example: zoom 4 with factor 2 gives 2, which is mesh zoom 3. A factor of 0 gives
        // infinity, which clamps to 4.
        zoom = GlBufferUtil.clamp(zoom, 1.0, 4.0);
        refreshMesh();
    }

    @Override
    public void rotateBy(double roll, double pitch, double yaw)
    {
        // NOP
    }

    @Override
    public void drag(PointF start, PointF end)
    {
        // A drag across the full view width turns yaw by π at zoom 4 and by π/4 at zoom 1.
        final double delta = (start.x - end.x) / viewport.getWidth() * Math.PI * (zoom / 4);

        final double dzoom = zoom / 4;

        final double deltap = (start.y - end.y) / viewport.getHeight() * dzoom;
        if (flipped == false) {
            yaw += delta;
            // Pitch moves from pitchBase by 100 * dy / height * zoom / 4. buildMesh may clamp it,
            // and pitchBase then takes the result, so successive calls add up.
            pitch       = (pitchBase + deltap * 100);
        } else {
            yaw -= delta;
            pitch       = (pitchBase - deltap * 100);
        }

        refreshMesh();

        pitchBase = pitch;
    }

    @Override
    protected void draw(final GL10 gl, final DomeProgram program)
    {
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(
            program.getPositionHandle(),
            3,
            GLES20.GL_FLOAT,
            false,
            4 * (3 + 2),
            vertexBuffer);

        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(
            program.getTexCoordHandle(),
            2,
            GLES20.GL_FLOAT,
            false,
            (3 + 2) * 4,
            vertexBuffer);

        float[] M = new float[16];
        // 2 * atan(50 / 100) is about 53.13 degrees, so the vertical field of view spans exactly
        // ±50 at z = -100, which is the grid's row range.
        final double angleH = (Math.atan2(50, DIV) * 2);
        Matrix.perspectiveM(M, 0, (float) Math.toDegrees(angleH),
                            (viewport.getWidth() >= viewport.getHeight()) ? viewport.getAspectRatio()
                                                                          : 1 / viewport.getAspectRatio(),
                            0.1f, 300);
        // Only a projection is uploaded; the grid already sits in view space inside the 0.1 to 300
        // depth range.
        GLES20.glUniformMatrix4fv(program.getMvpHandle(), 1, false, M, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(),
                                       GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    }

    @Override
    public void setFlipped(boolean flipped)
    {
        super.setFlipped(flipped);
        refreshMesh();
    }
}
