/*
 * Reads a video file's QuickTime metadata to get the frame resolution, the orientation and the
 * optical calibration. Defaults fill in any value that is missing or that could not be read. The
 * result is packed into VideoInfo. rotationFor turns an orientation's degrees into a quaternion
 * about the Y axis.
 */
package app.camera;

import com.drew.imaging.CameraQuickTimeMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.mov.CameraUserDataDirectory;
import com.drew.metadata.mov.media.QuickTimeVideoDirectory;

import java.io.File;
import java.io.IOException;

public class VideoMetadataReader {
    /**
     * hasCalibration separates a calibration parsed from the file from the default one; both cases
     * leave calibration non-null.
     */
    public static class VideoInfo {
        Resolution resolution;
        Calibration calibration;
        Orientation orientation;
        boolean hasCalibration;

        public VideoInfo(Resolution resolution, Orientation orientation, Calibration calibration, boolean hasCalibration) {
            this.resolution = resolution;
            this.orientation = orientation;
            this.calibration = calibration;
            this.hasCalibration = hasCalibration;
        }

        public boolean hasCalibration() {
            return hasCalibration;
        }

        public Resolution getResolution() {
            return resolution;
        }

        public Calibration getCalibration() {
            return calibration;
        }

        public Orientation getOrientation() {
            return orientation;
        }
    }

    /**
     * The three caught exception types fall through to the defaults. An IllegalArgumentException
     * from a calibration record that is not 80 bytes is not caught and propagates to the caller.
     */
    public static VideoInfo readVideoInfo(String videoPath) {
        Orientation orientation = null;
        Calibration calibration = null;
        Resolution resolution = null;
        boolean hasCalibration = false;

        try {
            File source = new File(videoPath);
            Metadata metadata = CameraQuickTimeMetadataReader
                    .readMetadata(source);

            QuickTimeVideoDirectory videoDirectory =
                    metadata.getFirstDirectoryOfType(QuickTimeVideoDirectory.class);
            // tag 4: frame width
            resolution =
                    Resolution.fromWidth(
                            videoDirectory.getInt(4));

            CameraUserDataDirectory userDataDirectory =
                    metadata.getFirstDirectoryOfType(CameraUserDataDirectory.class);
            // tag 1299: orientation, tag 1301: optical calibration record
            Integer orientationCode = userDataDirectory == null ? null : userDataDirectory.getInteger(1299);
            if(orientationCode != null) orientation = Orientation.fromExifCode(orientationCode);
            // The default is set first, so calibration stays non-null when the user-data directory
            // or tag 1301 is absent.
            calibration = Calibration.createDefault();

            byte[] calibBytes = userDataDirectory == null ? null : userDataDirectory.getByteArray(1301);
            if(calibBytes != null) {
                calibration = Calibration.fromBytes(calibBytes);
                // Only reached if fromBytes returned, so the flag is true only for a parsed
                // record.
                hasCalibration = true;
            }
        } catch (IOException | ImageProcessingException | MetadataException e) {
            // Fallbacks below apply both when reading fails and when a lookup returns null
            // without throwing.
        }
        // Example: width 1920 maps to CENTER; width 1000 maps to null and falls back to DUAL_FHD.
        if(resolution == null) resolution = Resolution.DUAL_FHD;
        if(orientation == null) orientation = Orientation.ORIENTATION_NORMAL;
        if(calibration == null) calibration = Calibration.createDefault();

        return new VideoInfo(resolution, orientation, calibration, hasCalibration);
    }

    /**
     * A null orientation gives the identity. ORIENTATION_ROTATE_90 becomes π/2 radians about Y, so
     * w ≈ 0.707 and y ≈ 0.707.
     */
    public static Quaternion rotationFor(Orientation orientation) {
        if(orientation == null) return Quaternion.identity();

        int angle = orientation.getDegrees();
        return Quaternion.fromAxisAngle(Vector3.unitY(), (float)Math.toRadians(angle));
    }
}
