/*
 * Lets a renderer receive the RecordConfig that describes its output viewport.
 */
package app.render;

import lib.panorama.render.RecordConfig;

public interface RenderCallback {
    void setViewport(RecordConfig viewport);
}
