/*
 * Draws an external SurfaceTexture image over a full-screen quad. initGl must run with a current
 * GL context before draw; it compiles the program, caches locations and creates the texture. draw
 * then reads the SurfaceTexture's transform, clears the screen, binds the texture and sets the
 * vertex attribute. It calls the overridable uploadTransformMatrix and uploadUniforms hooks, draws
 * and blocks in glFinish. Subclasses change the uniforms by overriding those hooks and
 * lookupTransformLocation.
 */
package app.render;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import app.viewer.video.camera.GlUtil;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

public class OesTextureRenderer {
    private String vertexShader;
    private String fragmentShader;

    private FloatBuffer vertexBuffer;
    /**
     * Triangle-strip order: bottom-left, bottom-right, top-left, top-right. The two triangles
     * cover all of clip space.
     */
    private final float[] vertices = {
            -1.0f,-1.0f,0.0f,
            1.0f,-1.0f,0.0f,
            -1.0f,1.0f,0.0f,
            1.0f,1.0f,0.0f,
    };

    /**
     * Placeholder until initGl stores the generated texture name.
     */
    private int textureId = -12345;
    private int program;

    /**
     * Protected so subclasses can change the RGBA clear color used at the start of every draw.
     */
    protected float[] clearColor = new float[]{0f,0f,0f,1f};
    private float[] transformMatrix = new float[16];

    /**
     * Attribute and uniform locations share this one map, keyed by name.
     */
    private final HashMap<String,Integer> locationCache = new HashMap<>();

    /**
     * The vertex shader maps clip position to 0..1 coordinates, for example (-1,-1) to (0,0) and
     * (1,1) to (1,1). It then applies the SurfaceTexture matrix.
     */
    public OesTextureRenderer() {
        this(
                "uniform mat4 unifTexTransformMatrix;\n" +
                        "attribute vec4 position;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = position;\n" +
                        "  vTextureCoord = (unifTexTransformMatrix * vec4(position.xy * 0.5 + 0.5, 0.0, 1.0)).xy;\n" +
                        "}\n",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n");

    }

    public OesTextureRenderer(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;

        // A direct, native-order buffer of 12 floats × 4 = 48 bytes, which glVertexAttribPointer
        // can read as a client-side array.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
        // Identity until the first draw overwrites it from the SurfaceTexture.
        Matrix.setIdentityM(transformMatrix,0);
    }

    /**
     * Tries the name as an attribute, then as a uniform, and caches any hit. A name the linked
     * program does not expose gives -1 from both lookups and throws IllegalStateException.
     */
    protected final int getLocation(String name) {
        Integer location = locationCache.get(name);
        if(location != null) {
            return location.intValue();
        }

        location = glGetAttribLocation(program, name);

        if (location == -1) {
            location = glGetUniformLocation(program, name);
        }

        if (location != -1) {
            locationCache.put(name, location);
        } else {
            throw new IllegalStateException("Could not get attrib or uniform location for " + name);
        }

        return location;
    }

    /**
     * initGl calls this so a missing transform uniform fails at setup instead of on the first
     * draw; subclasses whose shader lacks it override it.
     */
    protected void lookupTransformLocation() {
        getLocation("unifTexTransformMatrix");
    }

    /**
     * Hook run each frame with the program in use, after the transform upload and before
     * glDrawArrays.
     */
    protected void uploadUniforms() {
        // nothing
    }

    public void draw(SurfaceTexture surfaceTexture) {
        GlUtil.checkGlError("onDrawFrame start");
        // The matrix matches the SurfaceTexture's most recent updateTexImage, which this method
        // does not call.
        surfaceTexture.getTransformMatrix(transformMatrix);
        glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        glUseProgram(program);
        GlUtil.checkGlError("glUseProgram");

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(36197, textureId);

        // glVertexAttribPointer reads from the buffer's current position, so it is reset to the
        // first vertex.
        vertexBuffer.position(0);
        glVertexAttribPointer(getLocation("position"), 3, GL_FLOAT, false, 3*4, vertexBuffer);
        glEnableVertexAttribArray(getLocation("position"));

        uploadTransformMatrix();
        uploadUniforms();

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");
        // Blocks until every queued GL command, including the draw, has completed.
        glFinish();
    }

    public void release() {
        // nothing.
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Must run on the thread that owns the GL context, and before draw, since draw needs program,
     * textureId and the cached locations.
     */
    public void initGl() {
        int vShader = GlUtil.loadShader(vertexShader, GL_VERTEX_SHADER);
        int fShader = GlUtil.loadShader(fragmentShader, GL_FRAGMENT_SHADER);

        program = GlUtil.createProgram(vShader, fShader);
        if(program == 0) {
            throw new RuntimeException("failed creating program");
        }

        // Looked up now so a shader without a position attribute fails at setup.
        getLocation("position");
        lookupTransformLocation();

        int[] textures = new int[1];
        glGenTextures(1, textures, 0);

        textureId = textures[0];
        glBindTexture(36197, textureId);
        GlUtil.checkGlError("glBindTexture textureID");

        // Linear filtering and clamp-to-edge wrapping on both axes.
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER,
                GL_LINEAR);
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER,
                GL_LINEAR);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S,
                GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T,
                GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
    }

    /**
     * transpose is false, so transformMatrix is passed in the column-major order that
     * getTransformMatrix fills.
     */
    protected void uploadTransformMatrix() {
        glUniformMatrix4fv(getLocation("unifTexTransformMatrix"), 1, false, transformMatrix, 0);
    }
}
