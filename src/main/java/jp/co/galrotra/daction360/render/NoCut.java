/*
 * Shows the image unwarped on a flat square spanning -1..1, with panning and zoom from 1 to 10
 * handled by an inner camera. drag and zoomBy only change the camera's offset and zoom. draw
 * passes the viewport aspect to the camera and asks it for the MVP matrix, and the offset is
 * clamped while that matrix is built.
 */
package jp.co.galrotra.daction360.render;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 無加工映像生成
 */
public class NoCut extends CutRenderer {
    /** ワールド座標系における平面を示す頂点バッファ */
    private FloatBuffer vertexBuffer;

    /** 平面を示すポリゴンのインデックスバッファ */
    private ShortBuffer indexBuffer;

    private Camera camera;

    public NoCut() {
        camera = new Camera();
        buildMesh();
    }

    protected void buildMesh() {
        // Each corner is x, y, z, u, v, with u running from 1 at x = -1 to 0 at x = 1. This
        // reversal offsets the left-right mirroring of a camera that looks from -Z.
        float[] verts = new float[] {
            -1, 1, 0,       1, 0,
            -1, -1, 0,      1, 1,
            1, 1, 0,        0, 0,
            1, -1, 0,       0, 1,
        };

        // Drawn as a triangle strip, so 0-1-2 and 1-2-3 form the two halves of the square.
        short[] indices = new short[] {
            0, 1, 2, 3
        };

        vertexBuffer = GlBufferUtil.toFloatBuffer(verts);
        indexBuffer = GlBufferUtil.toShortBuffer(indices);
    }

    @Override
    public void zoomBy(double value) {
        camera.zoomBy((float) value);
    }

    @Override
    public void rotateBy(double dpitch, double droll, double dyaw) {
    }

    @Override
    public void drag(PointF previous, PointF current) {
        // Pan is the drag as fractions of the viewport size, and the camera scales it to world
        // units.
        PointF pan = new PointF(
            (current.x - previous.x) / viewport.getWidth(),
            (current.y - previous.y) / viewport.getHeight());
        camera.pan(pan);
    }

    @Override
    protected void draw(GL10 gl, DomeProgram program) {

        // The aspect must be set before getMatrix, because both projection branches use it.
        camera.setAspect(viewport.getAspect());

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(program.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);

        // getMatrix recomputes the matrix, clamping the offset first, on every frame.
        GLES20.glUniformMatrix4fv(program.getMvpHandle(), 1, false, camera.getMatrix(), 0);

        // 描画
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

    }

    private class Camera {
        private float aspect = 1;

        private float zoom = 1;

        /**
         * The eye sits on -Z and looks toward +Z, so world +x appears on the left of the screen.
         */
        private float[] eye = new float[] { 0, 0, -1 };

        private float[] center = new float[] { 0, 0, 0 };

        private float[] up = new float[] { 0, 1, 0 };

        /**
         * This is the pan offset in world units. It is added to both the eye and the target, so
         * the camera slides parallel to the plane.
         */
        private PointF offset = new PointF(0, 0);

        private float[] computeMatrix() {
            // Because clamping happens here, an offset pushed out of range by pan is pulled back
            // only at the next draw.
            clampOffset();

            float[] view = new float[16];
            Matrix.setLookAtM(view, 0,
                eye[0] + offset.x,
                eye[1] + offset.y,
                eye[2],
                center[0] + offset.x,
                center[1] + offset.y,
                center[2],
                up[0],
                up[1],
                up[2]);

            // scale is the half-size of the shorter visible side; for example, zoom 2 shows ±0.5.
            float scale = 1f / zoom;

            float[] projection = new float[16];
            // Landscape widens x by aspect and portrait widens y by 1/aspect. Far = 1 reaches the
            // plane, which is 1 unit from the eye.
            if (viewport.getWidth() >= viewport.getHeight()) {
                Matrix.orthoM(projection, 0, -scale * aspect, scale * aspect, -scale, scale, 0.1f, 1f);
            }
            else {
                Matrix.orthoM(projection, 0, -scale, scale, -scale / aspect, scale / aspect, 0.1f, 1f);
            }

            float[] mvp = new float[16];
            Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);
            return mvp;
        }

        /**
         * With the eye at x = y = 0, cameraPos equals offset, and these checks keep each axis
         * within [scale - 1, 1 - scale]: zoom 2 allows ±0.5 and zoom 1 forces 0. Like pan, this
         * method is synchronized, so the two never interleave.
         */
        private synchronized void clampOffset() {
            float scale = 1f / zoom;
            PointF cameraPos = new PointF(eye[0] + offset.x, eye[1] + offset.y);
            RectF frame = new RectF(-scale - cameraPos.x, scale - cameraPos.y, scale - cameraPos.x, -scale - cameraPos.y);

            if (frame.left < -1) {
                offset.x = 1 - scale;
            }
            if (frame.right > 1) {
                offset.x = -1 + scale;
            }
            if (frame.top > 1) {
                offset.y = -1 + scale;
            }
            if (frame.bottom < -1) {
                offset.y = 1 - scale;
            }

        }

        public void setAspect(float aspect) {
            this.aspect = aspect;
        }

        public synchronized void pan(PointF offset) {
            float scale = 1f / zoom;
            // At zoom 1 a full-width drag moves x by 2 × aspect, one full landscape view width. At
            // higher zoom the move shrinks by 1/zoom.
            this.offset.x += offset.x * (aspect * 2 * scale);
            this.offset.y += offset.y * 2 * scale;
        }

        public float[] getMatrix() {
            return computeMatrix();
        }

        public void zoomBy(float delta) {
            // Zoom multiplies on each step and is held to 1..10; for example, 8 × 2 gives 16,
            // which is clamped to 10.
            zoom *= delta;
            zoom = (float) GlBufferUtil.clamp(zoom, 1, 10);
        }
    }

}
