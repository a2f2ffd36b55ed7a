/*
 * Converts a video file into an H.264 MP4 of the RecordConfig size. Extracted samples are decoded
 * onto a SurfaceTexture over the renderer's texture; the renderer draws each frame into an EGL
 * surface over the encoder's input, and the muxer writes the encoded output. The renderer, config
 * and enabled flag must be set before render(). render() runs the EGL setup and the codec loop on
 * the calling thread and frees each resource before it tells the listener.
 */
package lib.panorama.render.encoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.render.OesTextureRenderer;
import app.render.RenderCallback;
import jp.co.galrotra.daction360.util.device.AppLog;
import lib.panorama.render.RecordConfig;

/**
 * Decodes the video track of the source onto the renderer's external texture, draws each frame
 * through the renderer into an H.264 encoder of the configured size and writes the result, video
 * only, to the output path. render() blocks the calling thread until the work is done; the
 * listener hears progress (0..1), completion or the error.
 */
public class GlVideoRenderer {
    private static final String TAG = "GlVideoRenderer";
    private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits at most 10 ms, so one pass of the loop can move on to the other codec
     * instead of blocking on a stage that has nothing ready.
     */
    private static final long TIMEOUT_US = 10000L;
    /** How long to wait for a decoded frame to reach the texture. */
    private static final long FRAME_TIMEOUT_MS = 2500L;
    /**
     * EGL attribute that asks for a config whose surfaces can feed a video encoder; setupEgl
     * passes it in its attribute list.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public interface RenderListener {
        void onProgress(double percent);

        void onError(Exception e);

        void onComplete();
    }

    private final String sourcePath;
    private final String outputPath;
    private OesTextureRenderer renderer;
    /**
     * Off by default, so a renderer that was never enabled does no work and calls no listener.
     */
    private boolean enabled = false;
    private RecordConfig config;
    private RenderListener listener;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private final Object frameLock = new Object();
    /**
     * The frame callback sets this and awaitFrame clears it, both under frameLock, so each drawn
     * frame waits for its own arrival.
     */
    private boolean frameAvailable = false;

    public GlVideoRenderer(String sourcePath, String outputPath) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
    }

    public void setRenderer(OesTextureRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * render() does nothing until this is set.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setConfig(RecordConfig config) {
        this.config = config;
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the whole conversion on the calling thread and returns only after cleanup and the
     * listener call.
     */
    public void render() {
        if (!enabled) {
            return;
        }
        Exception error = null;
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        SurfaceTexture surfaceTexture = null;
        Surface decoderSurface = null;
        Surface encoderSurface = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(sourcePath);
            int track = selectVideoTrack(extractor);
            if (track < 0) {
                throw new IOException("No video track in " + sourcePath);
            }
            extractor.selectTrack(track);
            MediaFormat inputFormat = extractor.getTrackFormat(track);
            // A missing duration leaves 0, which turns off progress reports in transcode.
            long durationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;

            // The output size comes from the config alone, not from the source track.
            MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, config.getWidth(), config.getHeight());
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // The bit rate is four times the pixel count; for example, 1920 x 960 gives 7,372,800
            // bits per second.
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.getWidth() * config.getHeight() * 4);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
            // The encoder must be configured before createInputSurface can give its input surface.
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoderSurface = encoder.createInputSurface();
            // From here the GL context is current on this thread, which initGl below needs; draw
            // and release must run on this thread too.
            setupEgl(encoderSurface);

            renderer.initGl();
            if (renderer instanceof RenderCallback) {
                ((RenderCallback) renderer).setViewport(config);
            }
            // Wrapping the renderer's texture makes decoded frames land where the renderer draws
            // from.
            surfaceTexture = new SurfaceTexture(renderer.getTextureId());
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    synchronized (frameLock) {
                        frameAvailable = true;
                        frameLock.notifyAll();
                    }
                }
            });
            decoderSurface = new Surface(surfaceTexture);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // Decoding to a surface leaves no bytes in the output buffers to copy;
            // releaseOutputBuffer with true sends the frame to the texture.
            decoder.configure(inputFormat, decoderSurface, null, 0);

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            encoder.start();
            decoder.start();
            transcode(extractor, decoder, encoder, muxer, surfaceTexture, durationUs);
        } catch (OutOfMemoryError e) {
            error = new EncoderOutOfMemoryException(e);
        } catch (Exception e) {
            error = e;
        } finally {
            // The codecs go first, then the muxer and extractor, then the surfaces; the EGL
            // surface is destroyed before encoderSurface, the window it draws into, is released.
            release(decoder);
            release(encoder);
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException e) {
                    AppLog.error(TAG, "muxer release: " + e);
                }
            }
            if (extractor != null) {
                extractor.release();
            }
            if (decoderSurface != null) {
                decoderSurface.release();
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            renderer.release();
            releaseEgl();
            if (encoderSurface != null) {
                encoderSurface.release();
            }
        }
        // Exactly one of onComplete or onError is called; with no listener the outcome is dropped.
        if (listener != null) {
            if (error == null) {
                listener.onComplete();
            } else {
                listener.onError(error);
            }
        }
    }

    /**
     * Each pass feeds at most one sample to the decoder, drains at most one encoded buffer and
     * moves at most one decoded frame through GL into the encoder. The loop ends only when the
     * encoder emits its end-of-stream buffer, which follows signalEndOfInputStream.
     */
    private void transcode(MediaExtractor extractor, MediaCodec decoder, MediaCodec encoder, MediaMuxer muxer,
                           SurfaceTexture surfaceTexture, long durationUs) throws IOException {
        MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encodeInfo = new MediaCodec.BufferInfo();
        int trackIndex = -1;
        boolean inputDone = false;
        boolean decoderDone = false;
        boolean encoderDone = false;

        while (!encoderDone) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer buffer = decoder.getInputBuffer(index);
                    int size = extractor.readSampleData(buffer, 0);
                    // A negative size means the extractor has no more samples; an empty buffer
                    // with the end flag tells the decoder so.
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            // Encoded output goes to the muxer, which starts once the encoder tells its format.
            int encoded = encoder.dequeueOutputBuffer(encodeInfo, TIMEOUT_US);
            if (encoded == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can start only after its track is added, and the encoder reports its
                // format before the first encoded data.
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (encoded >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(encoded);
                boolean config = (encodeInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec config buffers are skipped, because the muxer takes that data from the
                // format given to addTrack.
                if (!config && encodeInfo.size > 0 && trackIndex >= 0) {
                    muxer.writeSampleData(trackIndex, data, encodeInfo);
                }
                encoder.releaseOutputBuffer(encoded, false);
                encoderDone = (encodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }

            if (!decoderDone) {
                int decoded = decoder.dequeueOutputBuffer(decodeInfo, TIMEOUT_US);
                if (decoded >= 0) {
                    // Empty buffers, such as a bare end-of-stream buffer, are released without
                    // rendering, so no frame wait follows them.
                    boolean draw = decodeInfo.size != 0;
                    decoder.releaseOutputBuffer(decoded, draw);
                    if (draw) {
                        // Blocks until the frame released above is signalled, and throws after 2.5
                        // s without it.
                        awaitFrame();
                        renderer.draw(surfaceTexture);
                        // EGL wants nanoseconds: a frame at 33,333 us is stamped 33,333,000 ns,
                        // which the encoder keeps as its timestamp.
                        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, decodeInfo.presentationTimeUs * 1000);
                        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                        if (listener != null && durationUs > 0) {
                            // Progress is the frame time over the duration, capped at 1: 2,500,000
                            // us of 10,000,000 gives 0.25.
                            listener.onProgress(Math.min(1.0, (double) decodeInfo.presentationTimeUs / durationUs));
                        }
                    }
                    if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // An encoder fed through a surface cannot take a flagged input buffer, so
                        // end of input is signalled this way.
                        encoder.signalEndOfInputStream();
                        decoderDone = true;
                    }
                }
            }
        }
        // If the encoder never reported a format, the muxer never started, and stopping it would
        // fail.
        if (trackIndex >= 0) {
            muxer.stop();
        }
    }

    /**
     * Waits for the decoded frame to reach the texture; the frame callback comes on another thread.
     */
    private void awaitFrame() throws IOException {
        synchronized (frameLock) {
            // The deadline is fixed once, so an early wakeup shortens the remaining wait instead
            // of restarting it.
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new IOException("Timed out waiting for a decoded frame");
                }
                try {
                    frameLock.wait(wait);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            frameAvailable = false;
        }
    }

    /**
     * Returns the first track whose MIME type starts with video/, or -1; audio tracks are never
     * selected, so the output has no sound.
     */
    private static int selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a GL ES 2 context current on this thread, drawing into the encoder's input surface.
     */
    private void setupEgl(Surface surface) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("Unable to initialize EGL");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested; a count of 0 means none met the attributes.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new IllegalStateException("No EGL config for recording");
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        // The window surface sits on the encoder's input surface, so each swap submits a frame for
        // encoding.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglSurface == null
                || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new IllegalStateException("Unable to make the EGL context current");
        }
    }

    private void releaseEgl() {
        if (eglDisplay != null && eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Stops the codec before releasing it; stop throws when the codec was never started, as after
     * an early failure, so that is logged and release still runs.
     */
    private static void release(MediaCodec codec) {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (RuntimeException e) {
            AppLog.error(TAG, "codec stop: " + e);
        }
        codec.release();
    }
}
