/*
 * Drives the GL surface: it owns the shader, the source texture and the current CutRenderer, and
 * hands each frame to that cutter. The image comes from a bitmap queued by setBitmap, or, after
 * enableExternalTexture, from a SurfaceTexture whose Surface goes to the SurfaceCallback.
 * onSurfaceCreated builds the shader, texture and cutter, and onSurfaceChanged records the size.
 * onDrawFrame latches frames or bitmaps, sets uniforms and the viewport, then lets the cutter
 * draw. Gestures go straight to the cutter, so one must already exist.
 */
package jp.co.galrotra.daction360.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.activity.settings.CutMode;

/**
 * パノラマレンダラ
 */

public class PanoramaRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /** 外部テクスチャ生成フラグ */
    private boolean externalTexture = false;

    /** 上下反転設定フラグ */
    private boolean flipped = false;

    /** 回転半球表示設定フラグ */
    private boolean rotated = false;

    /** レンダラ */
    private CutRenderer cutter;

    /** 画面サイズ */
    private Size viewSize;

    /** 画像切り替え設定 */
    private CutMode displayMode;

    /**
     * This value is sent to the shader's gamma uniform on every frame.
     */
    private float zoom = 1.0f;

    /** 画像を描画対象テクスチャにアップロードするbitmap */
    private Bitmap pendingBitmap = null;

    /** レンダリング対象テクスチャ */
    private Texture texture;

    /** 変換行列 */
    private TransformMatrix transform;

    /** Shader */
    private DomeProgram shader;

    /** 外部テクスチャ */
    private SurfaceTexture surfaceTexture = null;

    /** 外部テクスチャへの投影面 */
    private Surface surface = null;

    /** 受け取ったフレームの数 */
    private volatile int framesAvailable = 0;

    /** 処理済みフレームの数 */
    private int framesConsumed = 0;
    
    /** 座標変換行列 */
    private float[] texMatrix = new float[16];

    private Context context;
    private Handler handler;

    public interface SurfaceCallback {
        void onSurfaceReady(Surface surface);
    }

    private SurfaceCallback surfaceCallback;

    public PanoramaRenderer(Context context) {

        // Handler() binds to the calling thread's Looper, so construction needs a thread that has
        // one.
        handler = new Handler();
        this.context = context;
        // Only the mode is recorded here; the cutter is created in onSurfaceCreated.
        displayMode = CutMode.ORIGINAL;
        // The matrix starts as identity and serves as the texture matrix until external frames
        // arrive.
        transform = new TransformMatrix();

    }

    /**
     * 外部テクスチャを作成する
     */
    private void setupSurfaceTexture() {
        // Any previous Surface and SurfaceTexture are released before new ones are bound to the
        // current texture id.
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(texture.getId());
        // The listener only counts frames, and latching happens in updateFrames during
        // onDrawFrame.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        // The callback must be registered before onSurfaceCreated in order to receive this
        // Surface.
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceReady(surface);
        }
    }

    private void updateFrames() {
        if (surfaceTexture == null) return;
        if (framesConsumed == framesAvailable) return;

        texture.bind();

        // There is one updateTexImage per counted frame; for example, three arrivals since the
        // last draw give three calls.
        while (framesConsumed != framesAvailable) {
            surfaceTexture.updateTexImage();
            // setMatrix stores the texMatrix array itself, so getTransformMatrix on the next line
            // fills the array that transform hands to the shader.
            transform.setMatrix(getTexMatrix());
            surfaceTexture.getTransformMatrix(texMatrix);
            framesConsumed++;
        }

    }

    /**
     * The gesture methods forward to the current cutter and therefore need one to exist.
     */
    public void zoomBy(double value) {
        cutter.zoomBy(value);
    }

    public void rotateBy(double pitch, double roll, double yaw) {
        cutter.rotateBy(pitch, roll, yaw);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     *
     * @param bitmap テクスチャにアップロードするbitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // Only the last bitmap set before the next frame is uploaded, and the upload happens
        // inside onDrawFrame.
        pendingBitmap = bitmap;
    }

    public void drag(PointF start, PointF end) {
        cutter.drag(start, end);
    }

    /**
     * 表示形式を設定する
     * @param mode 表示形式
     */
    public void setDisplayMode(CutMode mode) {
        switch (mode) {
            case ORIGINAL:
                // rotated is read only here, so setRotated takes effect at the next ORIGINAL
                // selection.
                cutter = rotated ? new FlippedCircleCut() : new CircleCut();
                break;
            case TWINCUT:
                cutter = new SphereProjection();
                break;
            case PANORAMACUT:
                cutter = new PanoramaCut();
                break;
            case ANGLECUT:
                cutter = new AngleCut();
                break;
            case NOCUT:
                cutter = new NoCut();
                break;
            default:
                // fail() は戻らない
                MessageDialog.fail("正しい展開モードを設定してください");
                // throw null raises a NullPointerException, so every path that continues has
                // assigned cutter.
                throw null;
        }

        // A new cutter takes the current flip state; for AngleCut this also resets its view.
        cutter.setFlipped(flipped);
        displayMode = mode;
    }

    /**
     * 投影面を示すSurfaceのコールバック設定
     * 外部テクスチャとして使用する場合、投影面としてこのSurfaceを用いる
     * @param callback
     */
    public void setSurfaceCallback(SurfaceCallback callback) {
        surfaceCallback = callback;
    }

    public void setRotated(boolean value) {
        rotated = value;
    }

    public float[] getTexMatrix() {
        return texMatrix;
    }

    /**
     * 外部テクスチャ参照を設定する
     */
    public void enableExternalTexture() {
        // This flag is read in onSurfaceCreated, so it must be set before the surface is created.
        externalTexture = true;
    }

    public void setFlipped(boolean value) {
        flipped = value;
        // Without a cutter, the flag is applied when setDisplayMode next creates one.
        if (cutter != null) {
            cutter.setFlipped(value);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Both attribute arrays are enabled here, and the cutter's draw supplies their pointers.
        shader.useProgram();
        GLES20.glEnableVertexAttribArray(shader.getPositionHandle());
        GLES20.glEnableVertexAttribArray(shader.getTexCoordHandle());

        GLES20.glUniform1i(shader.getTextureHandle(), texture.getUnit());
        GLES20.glUniform1f(shader.getGammaHandle(), zoom);

        // An external texture sets the coordinate-reverse flag and latches pending frames before
        // drawing.
        if (externalTexture) {
            GLES20.glUniform1i(shader.getNeedTexCoordReverseHandle(), 1);
            updateFrames();
        }

        GLES20.glUniformMatrix4fv(shader.getTexMatrixHandle(), 1, false,
            transform.getMatrix(), 0);

        // The slot is cleared after upload, so each bitmap is uploaded once.
        if (pendingBitmap != null) {
            texture.upload(pendingBitmap);
            pendingBitmap = null;
        }

        // The viewport is reset every frame from viewSize, which onSurfaceChanged records.
        cutter.setViewport(viewSize.getWidth(), viewSize.getHeight());
        cutter.draw(gl, shader);

    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // This only counts the frame; the volatile counter is compared with framesConsumed in
        // updateFrames.
        framesAvailable++;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.viewSize = new Size(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // externalTexture selects the shader variant and the texture target.
        shader = new DomeProgram(context, externalTexture);

        if (externalTexture) {
            texture = new Texture(Texture.TextureTarget.TEXTURE_EXTERNAL_OES);
            setupSurfaceTexture();
        }
        else {
            texture = new Texture();
        }

        // The cutter is recreated for the recorded mode, so each new surface starts with a fresh
        // view.
        setDisplayMode(displayMode);

    }

}
