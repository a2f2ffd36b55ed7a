/*
 * Checks PanoramaRenderer by reading back what it passes to GL through RecordingGLES20. Each test
 * creates and sizes the surface with null GL arguments, sets a cut mode or view change, and draws
 * a frame. It then compares the recorded model-view-projection matrix, float and int uniforms, or
 * index count of the last draw. The shadow's maps are static and shared by every test, so setUp
 * clears them before a new renderer is made. Uniform locations are assigned by the shadow, so a
 * test that asks location for a name gets the same id the renderer received.
 */
package jp.co.galrotra.daction360.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.galrotra.daction360.activity.settings.CutMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * GL draws nothing here: a GLES20 shadow that links and validates every program records the
 * uniforms and index counts that the renderer hands to GL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanoramaRendererTest.RecordingGLES20.class)
public class PanoramaRendererTest {
    private PanoramaRenderer renderer;

    @Before
    public void setUp() {
        RecordingGLES20.reset();
        renderer = new PanoramaRenderer(RuntimeEnvironment.getApplication());
    }

    private void start(int width, int height) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /**
     * Draws once and clones the matrix recorded for the MVP uniform, so a later draw that
     * overwrites the map cannot change the returned array.
     */
    private float[] drawMvp() {
        renderer.onDrawFrame(null);
        return RecordingGLES20.matrices.get(RecordingGLES20.location("unifModelViewProjectionMatrix")).clone();
    }

    @Test
    public void eachCutModeBuildsItsMesh() {
        start(1080, 1920);
        CutMode[] modes = {CutMode.ORIGINAL, CutMode.TWINCUT, CutMode.PANORAMACUT, CutMode.ANGLECUT, CutMode.NOCUT};
        // Circle fan of 360 triangles, two hemispheres of 101 x 100 quads, a 100 x 100 cylinder,
        // a 97 x 90 dome, one quad strip.
        int[] indexCounts = {3 * 360, 6 * 101 * 100, 6 * 100 * 100, 6 * 97 * 90, 4};
        // The message names the mode, so a failure shows which cut drew the wrong count. The
        // expected counts are 1080, 60600, 60000, 52380 and 4.
        for (int i = 0; i < modes.length; i++) {
            renderer.setDisplayMode(modes[i]);
            renderer.onDrawFrame(null);
            assertEquals(modes[i].toString(), indexCounts[i], RecordingGLES20.lastIndexCount);
        }

        // Drive mode shows the circle half a turn around.
        renderer.setDisplayMode(CutMode.ORIGINAL);
        float[] circle = drawMvp();
        renderer.setRotated(true);
        renderer.setDisplayMode(CutMode.ORIGINAL);
        float[] flippedCircle = drawMvp();
        // A half turn in the screen plane negates the x and y scale terms on the diagonal,
        // elements 0 and 5, while leaving their size the same.
        assertEquals(circle[0], -flippedCircle[0], 1e-5f);
        assertEquals(circle[5], -flippedCircle[5], 1e-5f);
    }

    @Test
    public void dragZoomAndRotateMoveTheView() {
        start(1920, 1080);
        renderer.setDisplayMode(CutMode.ANGLECUT);
        // Each later step is compared with the matrix before it, so every drag, zoom and rotation
        // must change at least one element.
        float[] start = drawMvp();

        renderer.drag(new PointF(100, 100), new PointF(400, 100));
        float[] dragged = drawMvp();
        assertFalse(java.util.Arrays.equals(start, dragged));

        renderer.zoomBy(2.0);
        float[] zoomed = drawMvp();
        assertFalse(java.util.Arrays.equals(dragged, zoomed));

        renderer.rotateBy(-10, 20, 0);
        assertFalse(java.util.Arrays.equals(zoomed, drawMvp()));

        // The circle view turns with a drag around its centre and keeps its scale within 1..5.
        renderer.setDisplayMode(CutMode.ORIGINAL);
        float[] circle = drawMvp();
        // 100 is far past the cap of 5, so element 5, the vertical scale term, ends at exactly
        // five times its unzoomed value.
        renderer.zoomBy(100);
        float[] closest = drawMvp();
        assertEquals(circle[5] * 5, closest[5], 1e-4f);
        // The drag runs from right of the 960, 540 centre to above it, which sweeps an angle
        // around the centre and turns the circle.
        renderer.drag(new PointF(1500, 540), new PointF(960, 100));
        float[] turned = drawMvp();
        assertFalse(java.util.Arrays.equals(closest, turned));
    }

    @Test
    public void flipAndGammaReachTheProgram() {
        start(1920, 1080);
        renderer.setDisplayMode(CutMode.PANORAMACUT);
        float[] upright = drawMvp();
        // unifGamma starts at 1.0, and the value passed to setZoom below is the one read back from
        // that uniform.
        assertEquals(1.0f, RecordingGLES20.floats.get(RecordingGLES20.location("unifGamma")), 0f);

        renderer.setFlipped(true);
        renderer.setZoom(1.8f);
        float[] flipped = drawMvp();
        assertEquals(1.8f, RecordingGLES20.floats.get(RecordingGLES20.location("unifGamma")), 0f);
        // Turned half a turn in the screen plane.
        assertEquals(upright[0], -flipped[0], 1e-5f);
        assertEquals(upright[5], -flipped[5], 1e-5f);

        // The flag outlives the cut: a new mode starts flipped.
        renderer.setDisplayMode(CutMode.PANORAMACUT);
        // Zero tolerance: the matrix drawn after selecting the mode again must match the flipped
        // one exactly.
        assertArrayEquals(flipped, drawMvp(), 0f);
    }

    @Test
    public void videoFramesComeThroughASurface() {
        final List<Surface> surfaces = new ArrayList<>();
        renderer.setSurfaceCallback(new PanoramaRenderer.SurfaceCallback() {
            @Override
            public void onSurfaceReady(Surface surface) {
                surfaces.add(surface);
            }
        });
        // Enabled before start, so the surface is reported through the callback once, during
        // surface creation and sizing.
        renderer.enableExternalTexture();
        start(1920, 1080);
        assertEquals(1, surfaces.size());
        assertNotNull(surfaces.get(0));

        renderer.onDrawFrame(null);
        // With the external texture enabled, the renderer sets unifNeedTexCoordReverse to 1.
        assertEquals(1, (int) RecordingGLES20.ints.get(RecordingGLES20.location("unifNeedTexCoordReverse")));
    }

    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        public static final Map<String, Integer> locations = new HashMap<>();
        public static final Map<Integer, float[]> matrices = new HashMap<>();
        public static final Map<Integer, Float> floats = new HashMap<>();
        public static final Map<Integer, Integer> ints = new HashMap<>();
        /**
         * Holds the count of the most recent glDrawElements call; each draw overwrites the
         * previous one.
         */
        public static int lastIndexCount;

        public static void reset() {
            locations.clear();
            matrices.clear();
            floats.clear();
            ints.clear();
            lastIndexCount = 0;
        }

        public static int location(String name) {
            Integer location = locations.get(name);
            if (location == null) {
                // The id is the number of names seen so far plus 10, so the first name gets 10 and
                // the second 11. A name keeps its id until reset, whether the renderer or the test
                // asks first.
                location = locations.size() + 10;
                locations.put(name, location);
            }
            return location;
        }

        @Implementation
        protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
            // Every program parameter that is queried, link and validate status included, reads as
            // 1, which GL takes as true, so the renderer's checks pass without a real driver.
            params[offset] = 1;
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            return location(name);
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // Copies the 16 floats at offset, so a caller reusing its array for the next frame
            // leaves the recorded matrix unchanged.
            float[] copy = new float[16];
            System.arraycopy(value, offset, copy, 0, 16);
            matrices.put(location, copy);
        }

        @Implementation
        protected static void glUniform1f(int location, float value) {
            floats.put(location, value);
        }

        @Implementation
        protected static void glUniform1i(int location, int value) {
            ints.put(location, value);
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
            lastIndexCount = count;
        }
    }
}
