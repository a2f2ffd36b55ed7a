package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for GPUImage's PixelBuffer, whose EGL pbuffer and native bitmap code cannot run here.
 * It drives the renderer as an off-screen surface of the given size and reads the drawn pixels
 * back with glReadPixels. Use it on one thread only.
 */
public class PixelBuffer {
    private final int width;
    private final int height;
    private GLSurfaceView.Renderer renderer;

    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    public Bitmap getBitmap() {
        if (renderer == null) {
            return null;
        }
        renderer.onDrawFrame(null);
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows run bottom-up.
        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
    }

    public void destroy() {
        renderer = null;
    }
}
