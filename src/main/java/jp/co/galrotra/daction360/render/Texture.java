/*
 * Owns one GL texture object. The constructor checks the unit, generates a name and applies wrap
 * and filter settings; bind and upload later make it current on its unit and load a bitmap. The
 * enums map choices to GLES20 constants. The shorter constructors default to a 2D target, unit 0,
 * clamp-to-edge wrapping and linear filtering. All methods issue GL calls, so they need the GL
 * thread with a current context.
 */
package jp.co.galrotra.daction360.render;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import common.debug.MessageDialog;

public class Texture
{
    public enum TextureTarget
    {
        TEXTURE2D(GLES20.GL_TEXTURE_2D),
        TEXTURE_EXTERNAL_OES(GLES11Ext.GL_TEXTURE_EXTERNAL_OES),
        CUBE_MAP(GLES20.GL_TEXTURE_CUBE_MAP);
        private final int value;

        TextureTarget(int val)
        {
            value = val;
        }

        public int getValue()
        {
            return value;
        }
    }

    public enum WrapMode
    {
        REPEAT(GLES20.GL_REPEAT),
        CLAMP_TO_EDGE(GLES20.GL_CLAMP_TO_EDGE),
        MIRRORED_REPEAT(GLES20.GL_MIRRORED_REPEAT);
        private final int value;

        WrapMode(int val)
        {
            value = val;
        }

        public int getValue()
        {
            return value;
        }
    }

    public enum MinFilter
    {
        NEAREST(GLES20.GL_NEAREST),
        LINEAR(GLES20.GL_LINEAR),
        NEAREST_MIPMAP_NEAREST(GLES20.GL_NEAREST_MIPMAP_NEAREST),
        LINEAR_MIPMAP_NEAREST(GLES20.GL_LINEAR_MIPMAP_NEAREST),
        NEAREST_MIPMAP_LINEAR(GLES20.GL_NEAREST_MIPMAP_LINEAR),
        LINEAR_MIPMAP_LINEAR(GLES20.GL_LINEAR_MIPMAP_LINEAR);
        private final int value;

        MinFilter(int val)
        {
            value = val;
        }

        public int getValue()
        {
            return value;
        }
    }

    public enum MagFilter
    {
        NEAREST(GLES20.GL_NEAREST),
        LINEAR(GLES20.GL_LINEAR);
        private final int value;

        MagFilter(int val)
        {
            value = val;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Read only once, in the constructor; changing the fields afterwards does not alter the
     * texture.
     */
    public static class TextureParams
    {
        public WrapMode wrapS     = WrapMode.CLAMP_TO_EDGE;
        public WrapMode wrapT     = WrapMode.CLAMP_TO_EDGE;
        public MinFilter minFilter = MinFilter.LINEAR;
        public MagFilter magFilter = MagFilter.LINEAR;
    }

    private TextureTarget target;
    private int       unit;
    private int       textureId;
    private TextureParams   params;

    public Texture()
    {
        this(TextureTarget.TEXTURE2D);
    }

    public Texture(final TextureTarget target)
    {
        this(target, 0);
    }

    public Texture(final TextureTarget target, final int textureUnit)
    {
        this(target, textureUnit, new TextureParams());
    }

    public Texture(final TextureTarget target, final int textureUnit, final TextureParams params)
    {
        // The unit must be non-negative and is compared with GL_MAX_TEXTURE_IMAGE_UNITS as queried
        // from the driver.
        MessageDialog.check("指定のテクスチャユニットがGPUにありません",
                            textureUnit >= 0 && textureUnit <= getMaxTextureUnits());

        this.target = target;
        this.unit   = textureUnit;
        this.params = params;

        // Generation must come first because applyParams binds textureId before setting
        // parameters.
        generateTexture();
        applyParams();
    }

    private void generateTexture()
    {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // GL never hands out 0 as a texture name, so 0 means generation failed.
        MessageDialog.checkNotEqual("テクスチャオブジェクトの生成に失敗しました",
                                    0, textures[0]);
        textureId = textures[0];
    }

    private int getMaxTextureUnits()
    {
        int[] temp = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, temp, 0);

        return temp[0];
    }

    private void applyParams()
    {
        // glTexParameter affects the texture bound on the active unit, so binding first targets
        // this texture. It also leaves this unit active and this texture bound.
        bind();
        GLES20.glTexParameteri(target.getValue(), GLES20.GL_TEXTURE_WRAP_S, params.wrapS.getValue());
        GLES20.glTexParameteri(target.getValue(), GLES20.GL_TEXTURE_WRAP_T, params.wrapT.getValue());
        GLES20.glTexParameterf(target.getValue(), GLES20.GL_TEXTURE_MIN_FILTER, params.minFilter.getValue());
        GLES20.glTexParameterf(target.getValue(), GLES20.GL_TEXTURE_MAG_FILTER, params.magFilter.getValue());
    }

    public void bind()
    {
        // Unit constants are consecutive, so unit 2 selects GL_TEXTURE2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target.getValue(), textureId);
    }

    public void upload(Bitmap bitmap)
    {
        bind();
        // Binds first so the bitmap lands in this texture, as mip level 0 with the format taken
        // from the bitmap.
        GLUtils.texImage2D(target.getValue(), 0, bitmap, 0);
    }

    public int getId()
    {
        return textureId;
    }

    public int getUnit()
    {
        return unit;
    }
}
