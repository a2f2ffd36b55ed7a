/*
 * Renders a 360-degree image on an OpenGL ES 2 surface through PanoramaRenderer and turns touch
 * and gyroscope input into renderer calls. One-finger drags go to drag and pinches to zoomBy.
 * Gyroscope readings, transformed by DeviceRotation for the screen orientation, go to rotateBy.
 * Taps, double taps, long presses and the renderer's ready Surface are reported to a
 * WarpingViewListener. Every renderer setter is posted with queueEvent, so it runs on the GL
 * thread in call order alongside drawing.
 */
package jp.co.galrotra.daction360.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;

import java.io.Serializable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import jp.co.galrotra.daction360.activity.settings.CutMode;
import jp.co.galrotra.daction360.render.DeviceRotation;
import jp.co.galrotra.daction360.render.PanoramaRenderer;
import jp.co.galrotra.daction360.util.device.OrientationUtil;

/**
 * Display VR 360 image with OpenGL
 */
public class GLWarpingView extends GLSurfaceView implements SensorEventListener, Serializable {

    /**
     * Marker type with no methods; an instance is only stored by setOnScreenShotListener.
     */
    public interface ScreenShotListener {
    }

    /**
     * Callbacks for the view's owner; each one is skipped while no listener is set.
     */
    public interface WarpingViewListener {
        void onSurfaceReady(Surface surface);

        void onDoubleTap(MotionEvent e);

        void onLongPress(MotionEvent e);

        void onSingleTapConfirmed(MotionEvent e);
    }

    private PanoramaRenderer renderer;
    private Context context;

    private SensorManager sensorManager;
    private DeviceRotation sensorHelper;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Set true by onScale and reset on each ACTION_DOWN. While it is true, later single-pointer
     * events of the same gesture bypass the gesture detector and long presses are not reported.
     */
    private boolean scaling = false;
    /**
     * Set by onScroll and reset on ACTION_DOWN; it suppresses the long-press callback once a drag
     * has started.
     */
    private boolean scrolling = false;
    /**
     * Start point for the next drag step; set on ACTION_DOWN and advanced after every onScroll.
     */
    private PointF lastPoint;
    /**
     * Reset to 1 on every ACTION_DOWN and assigned nowhere else, so the zoom formula in onScale
     * always works from 1.
     */
    private double baseScale;
    private WarpingViewListener listener;

    ScreenShotListener screenShotListener;

    public GLWarpingView(Context context) {
        this(context, null);
    }

    public GLWarpingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        sensorHelper = new DeviceRotation();

        // The EGL version and config chooser must be set before setRenderer, because GLSurfaceView
        // throws an exception if they are set afterwards.
        setupEglConfig();
        setupTouchListeners();

        renderer = new PanoramaRenderer(context);
        // Forwards the surface to whichever listener is set at that moment; if none is set yet,
        // the surface is not delivered later.
        renderer.setSurfaceCallback(new PanoramaRenderer.SurfaceCallback() {
            @Override
            public void onSurfaceReady(Surface surface) {
                if (listener != null) {
                    listener.onSurfaceReady(surface);
                }
            }
        });
        setRenderer(renderer);
    }

    /**
     * UI for touch controll
     */
    private void setupTouchListeners() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gesture flags and the drag anchor are reset here before the detectors see the
                // event, so the first onScroll step is measured from the touch-down point.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scaling = false;
                        scrolling = false;
                        lastPoint = new PointF(event.getX(), event.getY());
                        baseScale = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                        // This listener consumes every event, so performClick is called here to
                        // keep standard click and accessibility handling.
                        v.performClick();
                        break;
                }

                // One pointer goes to the tap and drag detector unless a pinch already started in
                // this gesture. Two or more pointers go only to the scale detector, so lifting one
                // finger after a pinch does not turn into a drag.
                if (event.getPointerCount() == 1) {
                    if (!scaling) {
                        gestureDetector.onTouchEvent(event);
                    }
                } else {
                    scaleDetector.onTouchEvent(event);
                }
                // Consuming every event keeps the view receiving the rest of the gesture.
                return true;
            }
        });

        // UI for scaling
        ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaling = true;
                double newScale = detector.getScaleFactor();
                // With baseScale at 1, both branches reduce to gamma = 2 * factor - 1. For
                // example, factor 1.05 gives 1.1 and factor 0.95 gives 0.9.
                double gamma = 1.0f;

                if (newScale >= 1) {
                    gamma = 1 - (baseScale - newScale) * 2.0;
                } else if (newScale < 1) {
                    gamma = 1 + (newScale - baseScale) * 2.0;
                }
                renderer.zoomBy(gamma);

                return true;
            }
        };
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);

        // UI for moving
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleTap(e);
                }
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                // A long press after a drag or pinch has begun in the same gesture is not
                // reported.
                if (scaling || scrolling) {
                    return;
                }
                if (listener != null) {
                    listener.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                // Drags from the previous event's point, not from e1, so each call passes only the
                // movement since the last scroll.
                renderer.drag(lastPoint, new PointF(e2.getX(), e2.getY()));
                lastPoint = new PointF(e2.getX(), e2.getY());
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTapConfirmed(e);
                }
                return super.onSingleTapConfirmed(e);
            }
        };

        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    private void setupEglConfig() {
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {
            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                // Requests an ES 2 RGB888 config with a 16-bit depth buffer and 4-sample
                // multisampling at the main frame-buffer level.
                int[] configAttributes = {
                        EGL10.EGL_LEVEL, 0,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_SAMPLE_BUFFERS, 1,
                        EGL10.EGL_SAMPLES, 4,
                        EGL10.EGL_NONE
                };

                EGLConfig[] eglConfigs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // Only one config is asked for; numConfigs reports how many were returned, at most
                // that one.
                egl.eglChooseConfig(display, configAttributes, eglConfigs, 1, numConfigs);
                // When no config offers the sample count, asks again without multisampling.
                // Returns null only when that also finds no config.
                if (numConfigs[0] == 0) {
                    int[] fallbackAttributes = {
                            EGL10.EGL_LEVEL, 0,
                            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                            EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                            EGL10.EGL_RED_SIZE, 8,
                            EGL10.EGL_GREEN_SIZE, 8,
                            EGL10.EGL_BLUE_SIZE, 8,
                            EGL10.EGL_DEPTH_SIZE, 16,
                            EGL10.EGL_NONE
                    };
                    egl.eglChooseConfig(display, fallbackAttributes, eglConfigs, 1, numConfigs);
                    if (numConfigs[0] == 0) {
                        return null;
                    }
                }
                return eglConfigs[0];
            }
        });
    }


    /**
     * Invoked (sensor function)
     * 센서 해제 함수
     */
    public void stopSensor() {
        // Does nothing before the first startSensor, since sensorManager is assigned only there.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Invoked (sensor function)
     * 센서 실행 함수
     */
    public Boolean startSensor() {
        // Fetched again on each call; returns false when the sensor service or a gyroscope is
        // unavailable.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return false;
        }
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            // The third argument is a sampling period in microseconds, so 16000 asks for about 62
            // readings per second.
            sensorManager.registerListener(this, gyroscope, 16000);
            return true;
        }
        return false;
    }


    public void release() {
        // Runs on the GL thread after any renderer calls queued earlier.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.enableExternalTexture();
                }
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new screen orientation to the DeviceRotation helper that transforms every
        // later gyroscope event.
        sensorHelper.setScreenOrientation(OrientationUtil.getScreenOrientation(context));
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Only gyroscope events are used, matching the one sensor startSensor registers.
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        // The transform runs on the sensor callback thread; only the resulting three components
        // are handed to the GL thread.
        final float[] rotation = sensorHelper.transformVector(event);

        queueEvent(new Runnable() {
            public void run() {
                if (renderer != null) {
                    renderer.rotateBy(rotation[0], rotation[1], rotation[2]);
                }
            }
        });
    }

    /**
     * @param bRotate Whether to rotate
     */
    public void setDriveMode(final boolean bRotate) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.setRotated(bRotate);
                }
            }
        });
    }

    /**
     * @param bFlipped Whether to flip
     */
    public void setFlipMode(final boolean bFlipped) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.setFlipped(bFlipped);
                }
            }
        });
    }

    /**
     * Image correction function
     * 감마변경 함수
     */
    public void setGamma(final float gamma) {
        queueEvent(new Runnable() {
            public void run() {
                if (renderer != null) {
                    renderer.setZoom(gamma);
                }
            }
        });
    }

    /**
     * Read only when a callback fires, so it can be replaced or set to null at any time.
     */
    public void setGlWarpingViewListener(WarpingViewListener listener) {
        this.listener = listener;
    }

    public void setOnScreenShotListener(ScreenShotListener listener) {
        screenShotListener = listener;
    }

    public void setTextureBitmap(final Bitmap bitmap) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.setBitmap(bitmap);
                }
            }
        });
    }

    public void setWarpingMode(final CutMode mode) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.setDisplayMode(mode);
                }
            }
        });
    }

}
