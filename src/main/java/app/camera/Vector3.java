/*
 * A mutable vector with public fields. scale and normalized return new instances and leave this
 * one unchanged.
 */
package app.camera;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public static Vector3 of(float x, float y, float z) {
        return new Vector3(x, y, z);
    }

    public static Vector3 unitY() {
        return new Vector3(0.0f, 1.0f, 0.0f);
    }

    public static Vector3 zero() {
        return new Vector3(0.0f, 0.0f, 0.0f);
    }

    private Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 scale(float f) {
        return new Vector3(x*f, y*f, z*f);
    }

    public float[] toArray() {
        return new float[] {x, y, z};
    }

    public float length() {
        return (float)Math.sqrt(x*x + y*y + z*z);
    }

    /**
     * Example: (3, 0, 4) has length 5 and normalizes to (0.6, 0, 0.8).
     */
    public Vector3 normalized() {
        float length = length();

        // A zero length returns the zero vector instead of dividing by zero, which would produce
        // infinite or NaN components.
        if(Float.compare(length, 0.0f) == 0) {
            return zero();
        }

        return this.scale(1 / length);
    }
}
