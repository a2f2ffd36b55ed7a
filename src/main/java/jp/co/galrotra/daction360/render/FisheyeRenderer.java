/*
 * Draws one bitmap over the whole view through a shader pair, passing three angles picked from a
 * FaceOrientation. setBitmap may run on any thread: it stores the bitmap under the object lock and
 * marks it pending, and the next onDrawFrame uploads it on the GL thread. onSurfaceCreated builds
 * the program and texture, and onSurfaceChanged records the viewport size. onDrawFrame clears the
 * view, uploads a pending bitmap, binds the interleaved quad and draws it. setOrientation must be
 * called before the first frame, because the switch in toAngles throws NullPointerException on a
 * null value.
 */
package jp.co.galrotra.daction360.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.R;

public class FisheyeRenderer implements GLSurfaceView.Renderer
{
    private Context context;

    private ShaderProgram shaderProgram;

    /**
     * Guarded by this; true while bitmap has not yet been copied into textureId.
     */
    private boolean        bitmapPending;

    private int            textureId;
    private int            positionHandle;
    private int            texCoordHandle;
    private int            rollPitchYawHandle;
    private int            textureHandle;

    private int            viewWidth;
    private int            viewHeight;

    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;

    private Bitmap        bitmap;
    private FaceOrientation orientation;

    /**
     * Each corner holds two position floats followed by two texture floats, so one vertex is 16
     * bytes. Texture v is 0 at the top corners, so the bitmap's first row appears at the top.
     */
    private static final float[] VERTICES = {
        // vertex:x y  texCoord:x y
        -1.0f, +1.0f,  0.0f, 0.0f, // Left top
        +1.0f, +1.0f,  1.0f, 0.0f, // Right top
        -1.0f, -1.0f,  0.0f, 1.0f, // Left bottom
        +1.0f, -1.0f,  1.0f, 1.0f, // Right bottom
    };

    private static final short[] INDICES = {
        0, 2, 1,
        2, 3, 1
    };

    /**
     * Returns three angles in radians, in the order sent to the roll-pitch-yaw uniform; for
     * example, FRONT_UNDER gives (0, -π/2, π).
     */
    private float[] toAngles(final FaceOrientation orien)
    {
        float f[] = new float[3];
        switch (orien) {
            case UPPER:
                f[0] = 0.0f;
                f[1] = 1 * (float) Math.PI;
                f[2] = 0.0f;
                break;
            case UNDER:
                f[0] = 0.0f;
                f[1] = -0 * (float) Math.PI;
                f[2] = 1 * (float) Math.PI;
                break;
            case FRONT_UPPER:
                f[0] = 0.0f;
                f[1] = 1 / 2.0f * (float) Math.PI;
                f[2] = 0.0f;
                break;
            case FRONT_UNDER:
                f[0] = 0.0f;
                f[1] = -1 / 2.0f * (float) Math.PI;
                f[2] = 1 * (float) Math.PI;
                break;
            default:
                MessageDialog.check("正しい向きを選択してください", false);
        }
        return f;
    }

    public enum FaceOrientation {
        UPPER,
        FRONT_UPPER,
        FRONT_UNDER,
        UNDER,
    }

    /**
     * Builds only CPU-side buffers, so it needs no GL context; the GL objects are made later in
     * onSurfaceCreated.
     */
    public FisheyeRenderer(final Context context)
    {
        bitmapPending = false;
        this.context  = context;

        vertexBuffer = GlBufferUtil.toFloatBuffer(VERTICES);
        indexBuffer = GlBufferUtil.toShortBuffer(INDICES);
    }

    public synchronized void setBitmap(final Bitmap bitmap)
    {
        this.bitmap   = bitmap;
        bitmapPending = true;
    }

    /**
     * Not synchronized; the value is read once per frame in onDrawFrame.
     */
    public void setOrientation(final FaceOrientation orientation)
    {
        this.orientation = orientation;
    }

    // 毎描画時に呼び出されるメソッド
    @Override
    public void onDrawFrame(GL10 gl10)
    {
        // GLビューのサイズを設定
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        // 背景色をクリーンする（設定している色で塗り替える）
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        shaderProgram.useProgram();

        // The lock covers both the pending check and the upload, so a concurrent setBitmap cannot
        // swap the bitmap between them.
        synchronized (this) {
        if (bitmapPending)
        {
            if (bitmap == null) {
                MessageDialog.fail("Bitmapがnullです");
                throw null;
            }

            // texImage2D writes into whichever texture is bound, so binding comes first.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmapPending = false;
        }
        }

        // AttributeHandle("attrPosition")が有効となるように設定
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // A stride of (2 + 2) * 4 = 16 bytes steps from one vertex to the next; the buffer's
        // position, 0 here, marks the first float read.
        GLES20.glVertexAttribPointer(
                positionHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                (2 + 2) * 4,
                vertexBuffer);

        // AttributeHandle("attrTextureCoordinate")が有効となるように設定
        vertexBuffer.position(2);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // Position 2 starts this attribute at the third float of each vertex, its u coordinate.
        GLES20.glVertexAttribPointer(
                texCoordHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                (2 + 2) * 4,
                vertexBuffer);

        // UniformHandle("unifTexture") は 0 が有効となるように設定
        GLES20.glUniform1i(textureHandle, 0);

        final float rpy[] = toAngles(orientation);
        // Recomputed every frame, so a setOrientation call takes effect on the next draw.
        GLES20.glUniform3f(rollPitchYawHandle, rpy[0], rpy[1], rpy[2]);

        // The count is the capacity of indexBuffer, which holds six indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexBuffer.capacity(),
                              GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    }

    // サーフェイスのサイズが変更されるとき呼ばれる
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height)
    {
        // Only stored here; glViewport applies them at the start of the next frame.
        viewWidth  = width;
        viewHeight = height;
    }

    // EGLのサーフェイスが作成されるときに呼ばれる
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
    {
        // Built here because a GL context exists only once the surface is created. If the context
        // is recreated, this runs again and replaces the program and the texture.
        shaderProgram = new ShaderProgram(context,
                                          R.raw.fisheye2equirectangular_vertex, R.raw.fisheye2equirectangular_fragment);
        shaderProgram.addAttribute("attrPosition");
        shaderProgram.addAttribute("attrTextureCoordinate");

        if (shaderProgram.linkProgram() == false) {
            MessageDialog.fail("シェーダのリンクに失敗しました");
            throw null;
        }

        // These are 0 and 1, the registration order used during linking.
        positionHandle     = shaderProgram.getAttributeIndex("attrPosition");
        texCoordHandle     = shaderProgram.getAttributeIndex("attrTextureCoordinate");
        rollPitchYawHandle = shaderProgram.getUniformLocation("unifRollPitchYawAngle");
        textureHandle      = shaderProgram.getUniformLocation("unifTexture");

        if (shaderProgram.validateProgram() == false) {
            MessageDialog.fail("シェーダが実行できません");
            throw null;
        }

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Linear filtering without mipmaps plus edge clamping lets GLES 2.0 sample textures of any
        // size, including non-power-of-two sizes.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // The new texture is empty, so a stored bitmap is uploaded again on the next frame.
        synchronized (this) {
            bitmapPending = bitmap != null;
        }
    }
}
