/*
 * Holds the 4x4 texture matrix sent to the shader: identity at first, then whatever array
 * setMatrix hands in, kept by reference rather than copied.
 */
package jp.co.galrotra.daction360.render;

import android.opengl.Matrix;

/**
 * テクスチャの座標変換行列
 */
public class TransformMatrix {
    /** 変換行列 */
    private float[] matrix = new float[16];

    public TransformMatrix()  {
        Matrix.setIdentityM(matrix, 0);
    }
    
    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    public float[] getMatrix() {
        return matrix;
    }

}
