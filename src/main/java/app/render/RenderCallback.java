package app.render;

import app.viewer.video.RecordConfig;

/**
 * Receives the output viewport the renderer draws into.
 */
public interface RenderCallback {
    void setViewport(RecordConfig viewport);
}
