/*
 * Marker interface that adds nothing to RenderCallback's setViewport.
 */
package app.render;

public interface AngleAwareRenderer extends RenderCallback {
}
