/*
 * Maps the four EXIF orientation codes 1, 6, 3 and 8 to rotation angles of 0, 90, 180 and 270
 * degrees. fromExifCode searches the constants linearly and returns null for any other code, such
 * as 2.
 */
package app.camera;

public enum Orientation {
    ORIENTATION_NORMAL(1, 0),
    ORIENTATION_ROTATE_90(6, 90),
    ORIENTATION_ROTATE_180(3, 180),
    ORIENTATION_ROTATE_270(8, 270);

    private final int exifCode;
    private final int degrees;

    Orientation(int exifCode, int degrees) {
        this.exifCode = exifCode;
        this.degrees = degrees;
    }

    public int getExifCode() {
        return exifCode;
    }

    public int getDegrees() {
        return degrees;
    }

    public static Orientation fromExifCode(int exifCode) {
        for(Orientation o : values()) {
            if(o.getExifCode() == exifCode) {
                return o;
            }
        }
        return null;
    }
}
