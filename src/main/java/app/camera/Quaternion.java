/*
 * Creates quaternions in (w, x, y, z) form, either the identity or from an axis and an angle in
 * radians.
 */
package app.camera;

public class Quaternion {
    private Quaternion(float w, float x, float y, float z) {

    }

    public static Quaternion identity() {
        return new Quaternion(1.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Example: angle π about unitY gives w = cos(π/2) ≈ 0 and y = 1. A zero axis normalizes to
     * zero, which leaves only w = cos(angle/2).
     */
    public static Quaternion fromAxisAngle(Vector3 axis, float angle) {
        Vector3 normal = axis.normalized();
        float w = (float)Math.cos(angle/2f);
        float x = normal.x * (float)Math.sin(angle/2f);
        float y = normal.y * (float)Math.sin(angle/2f);
        float z = normal.z * (float)Math.sin(angle/2f);

        return new Quaternion(w, x, y, z);
    }
}
