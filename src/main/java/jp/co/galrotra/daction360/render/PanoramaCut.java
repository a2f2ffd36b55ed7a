/*
 * Unrolls the circular image into a flat strip. Each mesh row samples one ring of the image around
 * (0.5, 0.5) and each column samples one direction, so a full turn lies side by side. The view
 * direction is baked into the texture coordinates through yaw, so drag changes yaw and rebuilds
 * the mesh, while zoomBy only changes the orthographic zoom used by draw. buildMesh also sets
 * height, which bounds the zoom.
 */
package jp.co.galrotra.daction360.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * パノラマ映像生成
 */
public class PanoramaCut extends CutRenderer {

    /** 頂点バッファ */
    private FloatBuffer vertexBuffer;

    /** インデックスバッファ */
    private ShortBuffer indexBuffer;

    /** ヨー角 */
    private float yaw;
    
    /** 円柱の高さの半分 */
    private float height;

    /** ズーム */
    private float zoom;

    public PanoramaCut() {
        yaw = 0f;
        height = 0;
        zoom = 1f;

        buildMesh();
    }

    protected void buildMesh() {

        // 展開する円柱の長さ
        float cylinderLength = (float) (2 * 0.31830987f * Math.PI);

        // 展開する円柱の高さ
        float cylinderHeight = (float) (0.31830987f * Math.toRadians(194) / 2);

        // The mesh has 100 × 100 cells: 101 × 101 = 10201 vertices and 60000 indices.
        int n = 100;

        int m = 100;

        float unitX = cylinderLength / m;
        float unitY = cylinderHeight / n;

        float[] verts = new float[(n + 1) * (m + 1) * 5];
        int vi = 0;

        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= m; j++) {
                // 座標
                verts[vi * 5 + 0] = -(cylinderLength / 2) + j * unitX;
                // Positions span -length/2..length/2 across and +height/2 down to -height/2, with
                // row 0 on top.
                verts[vi * 5 + 1] = (cylinderHeight / 2) - i * unitY;
                verts[vi * 5 + 2] = 0f;

                // テクスチャ座標
                float y = 0.5f - i * unitY;
                // Row i samples a ring of radius 0.5 - i·unitY, so row 0 reads the outer rim. x
                // divided by the constant used in cylinderLength spans -π..π, shifted by yaw. For
                // example, x = 0 with yaw 0 samples (0.5, 0.5 + radius).
                verts[vi * 5 + 3] = (float) (0.5f - y * Math.sin(verts[vi * 5 + 0] / 0.31830987f + yaw));
                verts[vi * 5 + 4] = (float) (0.5f + y * Math.cos(verts[vi * 5 + 0] / 0.31830987f + yaw));

                vi++;
            }
        }

        // Element 6 is the y of vertex 1 in row 0, which equals cylinderHeight / 2, the strip's
        // half height.
        height = verts[5 * 1 + 1];

        // インデックスバッファを構築する
        short lonLength = (short) (m + 1);
        short[] indices = new short[n * m * 6];
        int ii = 0;
        for (short i = 0; i < n; i++) {
            short k = (short) (i * lonLength);
            // Each cell gets two triangles, top-left/bottom-left/bottom-right and
            // top-left/bottom-right/top-right, and the ii++ in the loop header supplies the sixth
            // step.
            for (short j = 0; j < m; j++, ii++) {
                indices[ii++] = (short) (k + j); // 左上
                indices[ii++] = (short) (k + j + lonLength); // 左下
                indices[ii++] = (short) (k + j + lonLength + 1); // 右下
                indices[ii++] = (short) (k + j); // 左上
                indices[ii++] = (short) (k + j + lonLength + 1); // 右下
                indices[ii] = (short) (k + j + 1); // 右上
            }
        }

        vertexBuffer = GlBufferUtil.toFloatBuffer(verts);
        indexBuffer = GlBufferUtil.toShortBuffer(indices);

    }

    @Override
    public void zoomBy(double value) {
        zoom *= value;
        // draw shows ±1/aspect/zoom vertically, which equals height at the upper bound, so the
        // strip's height then fills the view.
        zoom = (float) GlBufferUtil.clamp(zoom, 1, 1f / viewport.getAspect() / height);
    }

    @Override
    public void rotateBy(double dpitch, double droll, double dyaw) {
    }

    @Override
    public void drag(PointF previous, PointF current) {

        // A leftward drag gives a positive x. At zoom 1 a quarter-width drag changes yaw by π/2,
        // and zooming in slows this by 1/zoom.
        double x = (previous.x - current.x) / viewport.getWidth();
        float value = (float) (x * 2 * Math.PI * (1f/zoom));

        yaw = flipped ? yaw - value : yaw + value;

        // Yaw exists only in the texture coordinates, so the mesh and both buffers are rebuilt on
        // every drag.
        buildMesh();

    }

    @Override
    protected void draw(GL10 gl, DomeProgram program) {
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(program.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);

        float[] projection = new float[16];
        // The half-width is 1/zoom and the half-height is 1/aspect/zoom.
        Matrix.orthoM(projection, 0, -1f / zoom, 1f / zoom, -1f / viewport.getAspect() / zoom, 1f / viewport.getAspect() / zoom, 0, 10);

        float[] view = new float[16];
        Matrix.setLookAtM(view, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0);
        // When flipped, the picture turns 180 degrees about the view axis.
        Matrix.rotateM(view, 0, flipped ? 180f : 0f, 0, 0, 1);

        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);

        GLES20.glUniformMatrix4fv(program.getMvpHandle(), 1, false, mvp, 0);

        // 描画
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    }

}
