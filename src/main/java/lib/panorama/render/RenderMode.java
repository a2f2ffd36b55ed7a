package lib.panorama.render;

import app.camera.Vector3;

/**
 * How the camera is mounted, as the roll, pitch and yaw (radians) that the fisheye to
 * equirectangular conversion turns the image by. The angles are those of the photo share.
 */
public enum RenderMode {
    UPPER(0.0f, (float) Math.PI, 0.0f),
    UNDER(0.0f, 0.0f, (float) Math.PI),
    FRONT_UPPER(0.0f, (float) Math.PI / 2, 0.0f),
    FRONT_UNDER(0.0f, -(float) Math.PI / 2, (float) Math.PI);

    private final float roll;
    private final float pitch;
    private final float yaw;

    RenderMode(float roll, float pitch, float yaw) {
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public Vector3 getRollPitchYaw() {
        return Vector3.of(roll, pitch, yaw);
    }
}
