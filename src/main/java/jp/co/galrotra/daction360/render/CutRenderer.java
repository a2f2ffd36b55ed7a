package jp.co.galrotra.daction360.render;

import android.graphics.PointF;
import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

/**
 * 切り出し画像生成
 */
public abstract class CutRenderer {
    /** ビューポート */
    protected Viewport viewport;

    /** 上下反転設定フラグ */
    protected boolean flipped = false;

    /**
     * 画像をzoom処理する
     * @param value zoom量
     */
    protected abstract void zoomBy(double value);

    /**
     * 画像をrotate処理する
     * @param dpitch pitch回転量
     * @param droll roll回転量
     * @param dyaw yaw回転量
     */
    protected abstract void rotateBy(double dpitch, double droll, double dyaw);

    /**
     * ビューポートを設定する
     *
     * @param width 表示幅
     * @param height 表示高さ
     */
    protected void setViewport(int width, int height) {
        // Called every frame by PanoramaRenderer, so viewport is null until the first draw, yet
        // subclass drag and zoomBy read it.
        viewport = new Viewport(0, 0, width, height);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * ドラッグ処理
     * @param previous 前回の座標
     * @param current 今回の座標
     */
    protected abstract void drag(PointF previous, PointF current);

    /**
     * 描画処理
     * @param gl OpenGLインターフェース
     * @param program 描画に使うシェーダ
     */
    protected abstract void draw(GL10 gl, DomeProgram program);

    /**
     * 上下反転加工設定
     * @param value 上下反転加工設定
     */
    protected void setFlipped(boolean value) {
        // Subclasses override this to react; AngleCut resets its view here.
        flipped = value;
    }

}
