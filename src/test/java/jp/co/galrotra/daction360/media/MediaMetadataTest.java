/*
 * Checks metadata on media the app writes and reads. A blue 400 by 200 bitmap goes through
 * PanoramaImageWriter, and the XMP of the resulting JPEG is parsed to check the GPano properties.
 * Movies built by cameraMovie carry user data entries for a record mode, a rotation and a
 * calibration record. VideoMetadataReader is expected to report resolution, orientation and
 * calibration from them. It should fall back to defaults for a missing file and throw on a
 * calibration record of the wrong length.
 */
package jp.co.galrotra.daction360.media;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.adobe.xmp.XMPMeta;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import app.camera.Orientation;
import app.camera.Resolution;
import app.camera.VideoMetadataReader;
import jp.co.galrotra.daction360.panorama.PanoramaImageWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaMetadataTest {
    /**
     * The namespace under which the GPano properties are looked up.
     */
    private static final String GPANO = "http://ns.google.com/photos/1.0/panorama/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void panoramaJpegCarriesGPanoXmp() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new PanoramaImageWriter().writePanoramaJpeg(bitmap, out);

        Metadata metadata = JpegMetadataReader.readMetadata(new ByteArrayInputStream(out.toByteArray()));
        // getFirstDirectoryOfType returns the first XMP directory found in the JPEG.
        XMPMeta xmp = metadata.getFirstDirectoryOfType(XmpDirectory.class).getXMPMeta();
        assertTrue(xmp.getPropertyBoolean(GPANO, "UsePanoramaViewer"));
        assertEquals("equirectangular", xmp.getPropertyString(GPANO, "ProjectionType"));
        // Full width and cropped height equal the bitmap's 400 and 200, and the left offset is 0,
        // so the whole image is the panorama.
        assertEquals(400, (int) xmp.getPropertyInteger(GPANO, "FullPanoWidthPixels"));
        assertEquals(200, (int) xmp.getPropertyInteger(GPANO, "CroppedAreaImageHeightPixels"));
        assertEquals(0, (int) xmp.getPropertyInteger(GPANO, "CroppedAreaLeftPixels"));
    }

    @Test
    public void videoInfoComesFromTheMovieAndItsUserData() throws Exception {
        // The 80-byte calibration record is the length the reader accepts, unlike the 72 bytes
        // below.
        File movie = cameraMovie(new byte[80]).write(folder.newFile("sample.MOV"));

        VideoMetadataReader.VideoInfo info = VideoMetadataReader.readVideoInfo(movie.getAbsolutePath());

        assertEquals(Resolution.DUAL_4K, info.getResolution());
        assertEquals(Orientation.ORIENTATION_ROTATE_180, info.getOrientation());
        assertNotNull(info.getCalibration());
    }

    @Test
    public void unreadableMovieFallsBackAndBadCalibrationIsRefused() throws Exception {
        File missing = new File(folder.getRoot(), "missing.MOV");
        // A missing file does not throw; it yields DUAL_FHD, normal orientation and a non-null
        // calibration.
        VideoMetadataReader.VideoInfo info = VideoMetadataReader.readVideoInfo(missing.getAbsolutePath());
        assertEquals(Resolution.DUAL_FHD, info.getResolution());
        assertEquals(Orientation.ORIENTATION_NORMAL, info.getOrientation());
        assertNotNull(info.getCalibration());

        // A calibration record of the wrong length is not caught by the reader.
        File movie = cameraMovie(new byte[72]).write(folder.newFile("short.MOV"));
        try {
            VideoMetadataReader.readVideoInfo(movie.getAbsolutePath());
            // fail is reached only if no exception was thrown; a caught IllegalArgumentException
            // lets the test pass.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A 4K movie as the camera records it: record mode EVENT, turned 180°, with a calibration record. */
    private static SampleMovie cameraMovie(byte[] calibration) {
        // 3840 by 1920 with three frames; each integer entry is four bytes, big-endian by
        // ByteBuffer's default order.
        return new SampleMovie().size(3840, 1920).frames(3)
                .userData(1298, ByteBuffer.allocate(4).putInt(1).array())
                .userData(1299, ByteBuffer.allocate(4).putInt(3).array())
                .userData(1301, calibration);
    }
}
