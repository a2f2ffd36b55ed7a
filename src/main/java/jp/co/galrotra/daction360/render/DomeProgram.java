/*
 * Builds and links one shader program from raw vertex and fragment resources, and caches its
 * attribute indices and uniform locations for the drawing code. It picks the OES fragment source
 * when useOES is set. Construction issues GL calls, so it needs a current GL context. Callers then
 * invoke useProgram and pass the cached handles to GLES20 calls.
 */
package jp.co.galrotra.daction360.render;

import android.content.Context;

import common.debug.MessageDialog;
import jp.co.galrotra.daction360.R;

public class DomeProgram
{
    private ShaderProgram program;
    private int           positionHandle;
    private int           texCoordHandle;
    private int           mvpHandle;
    private int           gammaHandle;
    private int           textureHandle;
    private int           texMatrixHandle;
    private int           needTexCoordReverseHandle;

    public DomeProgram(final Context context, final boolean useOES)
    {
        initProgram(context, useOES);
    }

    private void initProgram(final Context context, final boolean useOES)
    {
        program = useOES
                  ? new ShaderProgram(context, R.raw.dc3000renderer_vertex, R.raw.dc3000renderer_fragment_oes)
                  : new ShaderProgram(context, R.raw.dc3000renderer_vertex, R.raw.dc3000renderer_fragment);
        // Registration order fixes the bound locations: attrPosition gets 0 and
        // attrTextureCoordinate gets 1.
        program.addAttribute("attrPosition");
        program.addAttribute("attrTextureCoordinate");

        if (program.linkProgram() == false) {
            MessageDialog.fail("シェーダのリンクに失敗しました");
            throw null;
        }

        // These indices come from the registered name list, not from a GL query, so they are 0 and
        // 1 whatever the shader declares.
        positionHandle            = program.getAttributeIndex("attrPosition");
        texCoordHandle            = program.getAttributeIndex("attrTextureCoordinate");
        // Each location is -1 if the linked program has no active uniform by that name, and GLES20
        // ignores uniform calls at -1.
        mvpHandle                 = program.getUniformLocation("unifModelViewProjectionMatrix");
        gammaHandle               = program.getUniformLocation("unifGamma");
        textureHandle             = program.getUniformLocation("unifTexture");
        texMatrixHandle           = program.getUniformLocation("unifTexTransformMatrix");
        needTexCoordReverseHandle = program.getUniformLocation("unifNeedTexCoordReverse");

        if (program.validateProgram() == false) {
            MessageDialog.fail("シェーダが実行できません");
            throw null;
        }
    }

    public int getPositionHandle()
    {
        return positionHandle;
    }

    public int getTexCoordHandle()
    {
        return texCoordHandle;
    }

    public int getNeedTexCoordReverseHandle()
    {
        return needTexCoordReverseHandle;
    }

    public int getTexMatrixHandle()
    {
        return texMatrixHandle;
    }

    public int getGammaHandle()
    {
        return gammaHandle;
    }

    public int getMvpHandle()
    {
        return mvpHandle;
    }

    public int getTextureHandle()
    {
        return textureHandle;
    }

    public void useProgram()
    {
        program.useProgram();
    }
}
