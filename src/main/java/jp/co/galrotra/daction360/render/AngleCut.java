/*
 * Renders a limited-angle perspective view from inside a dome mesh that carries the circular
 * fisheye image, with the pole at the texture centre and the rim 97 degrees away at the texture
 * edge. Pitch, roll and field of view hold the view state. zoomBy, rotateBy and drag change that
 * state and re-clamp pitch so the view stays on the mesh, and draw turns it into an MVP matrix
 * each frame. The mesh is built once in the constructor, and setFlipped mirrors the pitch range
 * and roll direction and then resets the view.
 */
package jp.co.galrotra.daction360.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 視線方向制限映像生成
 */
public class AngleCut extends CutRenderer {
    /** 頂点バッファ */
    private FloatBuffer vertexBuffer;

    /** インデックスバッファ */
    private ShortBuffer indexBuffer;

    // region パラメータ

    /** 視線Yaw */
    private double yaw;

    /** 視線Pitch */
    private double pitch;

    /** 視線Roll */
    private double roll;

    /** 視線画角 度 */
    private double fov = 60;

    /** 最大画角 度 */
    private double maxFov = 120;

    /** 最小画角 度 */
    private double minFov = 10;

    // endregion

    public AngleCut() {
        // reset runs before any setFlipped call, so the starting pitch is the unflipped +60
        // degrees.
        reset();
        buildMesh();
    }

    /**
     * リセットする
     */
    private void reset() {
        yaw = 0;
        // The view starts tilted 60 degrees from the pole, on the side that clampPitch allows for
        // the current flip state; roll 180 is half a turn.
        pitch = flipped? -60 : 60;
        roll = 180;
        clampPitch();
    }

    /**
     * 視点のPitchを補正する
     */
    private void clampPitch() {

        // Pitchが極付近を超えないようにする
        double max = 97 - fov / 2;
        // With fov 60 the limit is 97 - 30 = 67, so the edge of the view reaches at most the mesh
        // rim, which lies 97 degrees from the pole.
        double min = - max;
        if (pitch > max) {
            pitch = max;
        }
        else if (pitch < min) {
            pitch = min;
        }

        // Pitch is then held to one side of the pole: 0..90 when not flipped and -90..0 when
        // flipped. For example, fov 10 allows 92 by the rim rule, but this line caps it at 90.
        pitch = flipped? GlBufferUtil.clamp(pitch, -90, 0) : GlBufferUtil.clamp(pitch, 0, 90);
    }

    /**
     * 半球状のメッシュをビルドする
     */
    protected void buildMesh() {

        // メッシュの緯線数
        int lat = 97;

        // メッシュの経線数
        int lon = 90;

        // メッシュの頂点バッファを構築する
        float[] verts = new float[(lat + 1) * (lon + 1) * 5];
        int vi = 0;
        // Rows i = 0..97 run from the rim to the pole and columns j = 0..90 run round the circle.
        // Column 90 repeats column 0 at 360 degrees, so the last quads close the ring.
        for (int i = 0; i <= lat; i++) {
            // Row i has an elevation of i - 7 degrees: row 0 is 7 degrees below the equator and
            // row 97 is the pole at z = -1.
            double y = Math.toRadians(i - 7f);
            for (int j = 0; j <= lon; j++) {
                // 360/lon is integer division, which gives 4 here, so column j sits at 4j degrees.
                double x = Math.toRadians(j * (360/lon));

                // This is a position on the unit sphere. The camera sits at the origin looking
                // down -Z, so at pitch 0 it faces the pole.
                verts[vi * 5 + 0] = (float) (Math.cos(y) * Math.sin(x));
                verts[vi * 5 + 1] = (float) (-Math.cos(y) * Math.cos(x));
                verts[vi * 5 + 2] = (float) (-Math.sin(y));

                // Texture radius falls linearly from 1 at the rim row to 0 at the pole; for
                // example, row 48 gives (97-48)/97 ≈ 0.505.
                float r = (float) (lat - i) / lat;
                // Theta makes one full turn per ring, and sin and cos are halved and shifted so
                // the circle fits inside 0..1 around (0.5, 0.5).
                double theta = (float) j / lon * 2 * (float) Math.PI;
                verts[vi * 5 + 3] = (float) Math.sin(theta) * r / 2 + 0.5f;
                verts[vi * 5 + 4] = (float) Math.cos(theta) * r / 2 + 0.5f;

                vi++;
            }
        }

        // インデックスバッファを構築する
        short lonLength = (short) (lon + 1);
        // Each cell gets six indices, forming two triangles: 97 × 90 × 6 = 52380 indices over 98 ×
        // 91 = 8918 vertices, few enough for short indices.
        short[] indices = new short[lat * lon * 6];
        int ii = 0;
        for (short i = 0; i < lat; i++) {
            short n = (short) (i * lonLength);
            // ii advances five times in the body and once in the loop header, so each cell fills
            // exactly six slots.
            for (short j = 0; j < lon; j++, ii++) {
                short k = (short) (n + j);
                indices[ii++] = k;                      // 左上
                indices[ii++] = (short) (k + 1);        // 右上
                indices[ii++] = (short) (k + lonLength);// 左下
                indices[ii++] = (short) (k + lonLength);// 左下
                indices[ii++] = (short) (k + 1);        // 右上
                indices[ii] = (short) (k + lonLength + 1);  // 右下
            }
        }

        vertexBuffer = GlBufferUtil.toFloatBuffer(verts);
        indexBuffer = GlBufferUtil.toShortBuffer(indices);
    }

    @Override
    public void zoomBy(double value) {
        // Dividing narrows the view when value is greater than 1: fov 60 with value 2 becomes 30,
        // which is then held within 10..120 degrees.
        fov /= value;
        fov = GlBufferUtil.clamp(fov, minFov, maxFov);

        // 視線の向きがメッシュ範囲外に出ないようにZoom処理をする
        if (pitch < 0) {
            // A wider fov pulls pitch back so the view edge stays inside ±97 degrees; for example,
            // pitch 80 with fov 60 becomes 67. Pitch 0 needs no check.
            if (pitch - fov / 2 < -97) {
                pitch =  -97 + fov / 2;
            }
        } else if (pitch > 0){
            if (pitch + fov / 2 > 97) {
                pitch = 97 - fov / 2;
            }
        }

    }

    @Override
    public void rotateBy(double dpitch, double droll, double dyaw) {

        // Turn speed scales with fov/maxFov, so droll 10 at fov 60 adds 5 degrees. Flipped
        // reverses the roll direction, and dyaw is not used.
        roll = flipped ? roll - droll * (fov/maxFov) : roll + droll * (fov/maxFov);
        pitch += dpitch * (fov/maxFov);
        clampPitch();
    }

    @Override
    public void drag(PointF previous, PointF current) {
        // x, yは回転量
        double x = (current.x - previous.x) / viewport.getWidth();
        // x and y are the drag distance as fractions of the viewport width and height.
        double y = (current.y - previous.y) / viewport.getHeight();

        // x * 360 * 0.01 is taken as radians, so a full-width drag gives 3.6 rad ≈ 206 degrees,
        // which the fov/maxFov factor reduces to about 103 degrees at fov 60.
        roll = flipped ? roll - Math.toDegrees(x * 360 * 0.01f) * (fov/maxFov) : roll + Math.toDegrees(x * 360 * 0.01f) * (fov/maxFov);
        pitch += Math.toDegrees(y * 360 * 0.01f) * (fov/maxFov);
        clampPitch();
    }

    @Override
    protected void draw(GL10 gl, DomeProgram program) {
        vertexBuffer.position(0);
        // Each vertex is 5 floats (20 bytes) with the texture coordinates starting at float 3, so
        // the buffer is repositioned before each pointer call.
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(program.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);

        float[] projection = new float[16];
        // fov is the vertical field of view, and the near plane at 0.1 keeps the unit-radius mesh
        // in front of the camera.
        Matrix.perspectiveM(projection, 0, (float) fov, viewport.getAspect(), 0.1f, 300);

        float[] view = new float[16];
        Matrix.setIdentityM(view, 0);
        Matrix.setLookAtM(view, 0,
            0, 0, 0,
            0, 0, -1,
            0, 1, 0);

        // 上下回転は-X軸, 左右回転は-Y軸, 水平回転は-Z軸に対する回転となるように変換
        Matrix.rotateM(view, 0, (float) yaw,    0, -1, 0);
        // Matrix order means vertices are turned by roll first, about the pole axis Z, then tilted
        // by pitch, then turned by yaw.
        Matrix.rotateM(view, 0, (float) pitch,  -1, 0, 0);
        Matrix.rotateM(view, 0, (float) roll,   0, 0, -1);

        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);

        GLES20.glUniformMatrix4fv(program.getMvpHandle(), 1, false, mvp, 0);

        // 描画
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

    }

    @Override
    public void setFlipped(boolean value) {
        super.setFlipped(value);
        // Changing the flip state re-runs reset, which discards the current view.
        reset();
    }

}
