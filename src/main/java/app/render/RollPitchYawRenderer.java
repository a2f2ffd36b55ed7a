/*
 * Renders the external texture with a shader that takes the viewport resolution and roll, pitch
 * and yaw angles instead of the texture transform matrix. Both transform hooks are no-ops, so the
 * base never looks up or uploads unifTexTransformMatrix. setViewport must be called before draw,
 * because uploadUniforms reads the viewport.
 */
package app.render;

import android.opengl.GLES20;

import lib.panorama.render.RecordConfig;
import lib.panorama.render.RenderMode;

public class RollPitchYawRenderer extends OesTextureRenderer implements AngleAwareRenderer {
    private RecordConfig viewport;
    private RenderMode rotationSource;

    public RollPitchYawRenderer(String vertexShader, String fragmentShader, RenderMode rotationSource) {
        super(vertexShader, fragmentShader);

        setRotationSource(rotationSource);
    }

    /**
     * Calling super would look up unifTexTransformMatrix, which this shader need not declare, and
     * getLocation would throw.
     */
    @Override
    protected void lookupTransformLocation() {
        // nothing. Do not call super !
    }

    public void setRotationSource(RenderMode rotationSource) {
        this.rotationSource = rotationSource;
    }

    @Override
    public void setViewport(RecordConfig viewport) {
        this.viewport = viewport;
    }

    @Override
    protected void uploadTransformMatrix() {
        // nothing. Do not call super !
    }

    @Override
    protected void uploadUniforms() {
        // The angles are read from rotationSource on every frame, so changes show up on the next
        // draw.
        int uRollPitchYawAngleLocation = getLocation("uniformRollPitchYawAngle");
        GLES20.glUniform2f(getLocation("uniformResolution"), viewport.getWidth(), viewport.getHeight());
        GLES20.glUniform3fv(uRollPitchYawAngleLocation, 1, rotationSource.getRollPitchYaw().toArray(), 0);
    }

    @Override
    public void initGl() {
        // The base setup must run first so the program exists before the two extra uniforms are
        // looked up.
        super.initGl();

        // Checks both uniforms at setup so a shader missing either one fails here rather than in
        // uploadUniforms.
        getLocation("uniformRollPitchYawAngle");
        getLocation("uniformResolution");
    }
}
