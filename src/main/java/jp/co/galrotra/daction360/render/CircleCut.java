/*
 * Shows the whole circular image as a flat disc that the user can spin by dragging around the
 * screen centre and can zoom with a scale of 1 to 5. The disc mesh is built once in the
 * constructor. draw records the viewport centre each frame, and drag measures the angle swept
 * about that centre to update rotation, which draw applies about Z under an orthographic
 * projection. Before the first draw no centre exists, so drags then have no effect.
 */
package jp.co.galrotra.daction360.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 回転円映像生成
 */
public class CircleCut extends CutRenderer {
    /** 頂点バッファ */
    private FloatBuffer vertexBuffer;

    /** インデックスバッファ */
    private ShortBuffer indexBuffer;

    /** 画面中心座標 */
    protected PointF center;

    /** 拡縮係数 1-5 */
    private float scale = 1f;

    /** 回転角 radian */
    protected float rotation = 0;

    /**
     * 回転円映像生成クラスのコンストラクタ
     */
    public CircleCut() {
        buildMesh();
    }

    /**
     * 2つの角度の差分を求める
     * @param c1 比較位置1の基準位置
     * @param p1 比較位置1
     * @param c2 比較位置2の基準位置
     * @param p2 比較位置2
     * @return 差分 radian
     */
    private double angleBetween(PointF c1, PointF p1, PointF c2, PointF p2) {
        double x1 = p1.x - c1.x;
        double y1 = p1.y - c1.y;

        double x2 = p2.x - c2.x;
        double y2 = p2.y - c2.y;

        // Angles come from atan2(x, y), measured from the +y axis. A drag crossing the ±π boundary
        // can jump by 2π, which leaves the drawn rotation unchanged.
        return Math.atan2(x1, y1) - Math.atan2(x2, y2);
    }

    /**
     * 回転と考えられる移動量を取得する
     * @param previous 前フレームの座標
     * @param current 今フレームの座標
     * @return 移動量 radian
     */
    private double angleFromCenter(PointF previous, PointF current) {
        // This returns 0 while center is unset, which is the case before the first draw, or when
        // either point is null.
        if (center == null || previous == null || current == null) return 0;

        return angleBetween(center, previous, center, current);
    }

    /**
     * 円状のメッシュをビルドする
     */
    protected void buildMesh() {

        // 主点
        int n = 1;

        // 外側
        int m = 360;

        // One centre vertex plus 360 rim vertices, five floats each (x, y, z, u, v).
        float[] verts = new float[(n + m) * 3 + (n + m) * 2];

        // 座標
        verts[0] = 0; verts[1] = 0; verts[2] = 0;

        // テクスチャ座標
        verts[3] = 0.5f; verts[4] = 0.5f;

        // Rim vertex i sits at i degrees on the unit circle, so vertex 360 lands back on 0
        // degrees.
        for (int i = n; i < n + m; i++) {
            verts[i * 5 + 0] = (float) Math.cos(Math.toRadians(i));
            verts[i * 5 + 1] = (float) Math.sin(Math.toRadians(i));
            verts[i * 5 + 2] = 0;

            verts[i * 5 + 3] = verts[i * 5 + 0] / 2 + 0.5f;
            // v is negated, so the point (0, 1) gets texture coordinates (0.5, 0) and (0, -1) gets
            // (0.5, 1).
            verts[i * 5 + 4] = -(verts[i * 5 + 1] / 2) + 0.5f;
        }

        // インデックスバッファを構築する
        int length = 3 * m;
        short[] indices = new short[length];

        // 主点を基準に外側2点とで三角形を生成する
        int index = 0;
        // Each triple pairs the centre with rim vertices i+1 and i+2, and the last triple closes
        // the disc from vertex 360 back to vertex 1, giving 1080 indices in all.
        for (int i = 0; i < m; i++) {
            if (i == m - 1) {
                indices[index++] = 0;
                indices[index++] = (short) (i + 1);
                indices[index++] = 1;
            }
            else {
                indices[index++] = 0;
                indices[index++] = (short) (i + 1);
                indices[index++] = (short) (i + 2);
            }
        }

        vertexBuffer = GlBufferUtil.toFloatBuffer(verts);
        indexBuffer = GlBufferUtil.toShortBuffer(indices);
    }

    @Override
    public void zoomBy(double value) {
        // Scale multiplies on each step and is held to 1..5; for example, 4 × 2 gives 8, which is
        // clamped to 5.
        scale *= value;
        scale = (float) GlBufferUtil.clamp(scale, 1, 5);
    }

    @Override
    public void rotateBy(double dpitch, double droll, double dyaw) {
    }

    @Override
    public void drag(PointF previous, PointF current) {
        // The points are copied, and rotation gains the current angle minus the previous angle.
        rotation -= (float) angleFromCenter(new PointF(previous.x, previous.y), new PointF(current.x, current.y));
    }

    @Override
    protected void draw(GL10 gl, DomeProgram program) {
        // The centre is refreshed each frame from the viewport that the renderer sets just before
        // draw.
        center = new PointF(viewport.getCenterX(), viewport.getCenterY());

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(program.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);

        float[] projection = new float[16];
        // The bounds are divided by scale, so at scale 2 the unit disc appears twice as large. The
        // landscape branch fixes the vertical extent at ±1/scale and the portrait branch fixes the
        // horizontal extent.
        if (viewport.getWidth() >= viewport.getHeight()) {
            Matrix.orthoM(projection, 0, -viewport.getAspect() / scale, viewport.getAspect() / scale, -1f / scale, 1f / scale, 0, 10);
        }
        else {
            Matrix.orthoM(projection, 0, -1f / scale, 1f / scale, -1f / viewport.getAspect() / scale, 1f / viewport.getAspect() / scale, 0, 10);
        }

        float[] view = new float[16];
        // The eye is 2 units out on +Z looking at the origin, so the depth range 0..10 covers the
        // disc at z = 0.
        Matrix.setLookAtM(view, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0);
        // rotation is stored in radians and is converted to degrees for rotateM.
        Matrix.rotateM(view, 0, (float) Math.toDegrees(rotation), 0, 0, 1);

        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);

        GLES20.glUniformMatrix4fv(program.getMvpHandle(), 1, false, mvp, 0);

        // 描画
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

    }

}
