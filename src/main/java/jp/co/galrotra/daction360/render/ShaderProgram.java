/*
 * Compiles a vertex shader and a fragment shader from source strings or raw resources, and
 * attaches both to a new GL program in the constructor. Callers then register attribute names with
 * addAttribute and call linkProgram, which binds each name to its registration index before
 * linking. After that they query uniform locations and validate. Names added after linkProgram get
 * no GL binding, and getAttributeIndex reports positions in the name list rather than asking GL.
 */
package jp.co.galrotra.daction360.render;

import android.content.Context;
import android.opengl.GLES20;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import common.debug.MessageDialog;

public class ShaderProgram
{
    /**
     * Maps names to the GLES20 constants used in glGetProgramiv queries.
     */
    private enum ProgramParam
    {
        DELETE_STATUS(GLES20.GL_DELETE_STATUS),
        VALIDATE_STATUS(GLES20.GL_VALIDATE_STATUS),
        LINK_STATUS(GLES20.GL_LINK_STATUS),
        INFO_LOG_LENGTH(GLES20.GL_INFO_LOG_LENGTH),
        ATTACHED_SHADERS(GLES20.GL_ATTACHED_SHADERS),
        ACTIVE_ATTRIBUTES(GLES20.GL_ACTIVE_ATTRIBUTES),
        ACTIVE_ATTRIBUTE_MAX_LENGTH(GLES20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH),
        ACTIVE_UNIFORMS(GLES20.GL_ACTIVE_UNIFORMS),
        ACTIVE_UNIFORM_MAX_LENGTH(GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH);

        private final int value;

        ProgramParam(int i)
        {
            value = i;
        }

        public int getValue()
        {
            return value;
        }
    }

    private enum ShaderType
    {
        VERTEX_SHADER(GLES20.GL_VERTEX_SHADER),
        FRAGMENT_SHADER(GLES20.GL_FRAGMENT_SHADER);

        private final int value;

        ShaderType(int i)
        {
            value = i;
        }

        public int getValue()
        {
            return value;
        }
    }

    private enum ShaderParam
    {
        SHADER_TYPE(GLES20.GL_SHADER_TYPE),
        DELETE_STATUS(GLES20.GL_DELETE_STATUS),
        COMPILE_STATUS(GLES20.GL_COMPILE_STATUS),
        INFO_LOG_LENGTH(GLES20.GL_INFO_LOG_LENGTH),
        SHADER_SOURCE_LENGTH(GLES20.GL_SHADER_SOURCE_LENGTH);

        private final int value;

        ShaderParam(int i)
        {
            value = i;
        }

        public int getValue()
        {
            return value;
        }
    }

    private int vertexShaderId;
    private int fragmentShaderId;
    private int programId;

    private List<String> attributeNames = new ArrayList<>();

    /**
     * Reads the whole resource into a string using the platform default charset. On any exception
     * it prints the stack trace and returns "", which is then passed to the compiler.
     */
    private static String readRawResource(Context context, int resourceId)
    {
        String source_text = "";

        try (InputStream in = context.getResources().openRawResource(resourceId))
        {

            // The buffer is sized from available() and filled by a single read call.
            byte[] b = new byte[in.available()];

            in.read(b);
            source_text = new String(b);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return source_text;
    }

    public ShaderProgram(Context context, int vertShaderResourceId, int fragShaderResourceId)
    {
        this(readRawResource(context, vertShaderResourceId), readRawResource(context, fragShaderResourceId));
    }

    public ShaderProgram(String vertShaderSource, String fragShaderSource)
    {
        init(vertShaderSource, fragShaderSource);
    }

    private int getShaderParam(int shaderId, ShaderParam shaderParam)
    {
        int[] result = new int[1];
        GLES20.glGetShaderiv(shaderId, shaderParam.getValue(), result, 0);
        return result[0];
    }

    private int getProgramParam(ProgramParam programParam)
    {
        int[] result = new int[1];
        GLES20.glGetProgramiv(programId, programParam.getValue(), result, 0);
        return result[0];
    }

    /**
     * Returns the new shader name, or 0 after deleting the shader when compilation fails. GL never
     * hands out 0 as a shader name, so 0 marks failure.
     */
    private int compileShader(ShaderType type, String sourceStr)
    {
        int id = GLES20.glCreateShader(type.getValue());
        GLES20.glShaderSource(id, sourceStr);
        GLES20.glCompileShader(id);

        if (getShaderParam(id, ShaderParam.COMPILE_STATUS) == 0)
        {
            GLES20.glDeleteShader(id);
            id = 0;
        }

        return id;
    }

    private void init(String vertShaderSource, String fragShaderSource)
    {
        // The program object is created before compiling, so attachShaders has a name to attach
        // to.
        programId = GLES20.glCreateProgram();

        vertexShaderId = compileShader(ShaderType.VERTEX_SHADER, vertShaderSource);
        MessageDialog.checkNotEqual("バーテックスシェーダのコンパイルに失敗しました", 0, vertexShaderId);

        fragmentShaderId = compileShader(ShaderType.FRAGMENT_SHADER, fragShaderSource);
        MessageDialog.checkNotEqual("フラグメントシェーダのコンパイルに失敗しました", 0, fragmentShaderId);

        attachShaders();

        // Set once both shaders are attached; linkProgram and validateProgram return false without
        // it.
        this.linked = true;
    }

    private boolean linked;

    private void attachShaders()
    {
        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);
    }

    public int getAttributeIndex(String name)
    {
        // List.indexOf gives the registration position, or -1 for a name never added. After
        // linkProgram, that position is the bound attribute location.
        return attributeNames.indexOf(name);
    }

    public boolean linkProgram()
    {
        if (!linked)
        {
            return false;
        }

        // Example: with attrPosition then attrTextureCoordinate registered, they are bound to 0
        // and 1.
        int I = 0;
        for (String name : attributeNames)
        {
            GLES20.glBindAttribLocation(programId, I++, name);
        }

        GLES20.glLinkProgram(programId);
        // On success, LINK_STATUS is GL_TRUE, which equals 1.
        return getProgramParam(ProgramParam.LINK_STATUS) == 1;
    }

    public int getUniformLocation(String name)
    {
        // Returns -1 when the linked program has no active uniform of that name.
        return GLES20.glGetUniformLocation(programId, name);
    }

    public void useProgram()
    {
        GLES20.glUseProgram(programId);
    }

    public void addAttribute(String name)
    {
        attributeNames.add(name);
    }

    public boolean validateProgram()
    {
        if (linked)
        {
            // Validation checks the program against the current GL state.
            GLES20.glValidateProgram(programId);
            return getProgramParam(ProgramParam.VALIDATE_STATUS) == 1;
        }

        return false;
    }
}
