/*
 * Wraps a string-to-string metadata map for one clip and parses an entry into a typed value on
 * each getter call. The numeric getters return a sentinel instead of throwing when an entry is
 * absent or malformed: Double.MAX_VALUE for the coordinates and -1 for height, width, record time
 * and size.
 */
package jp.co.galrotra.daction360.util.device;

import java.util.Date;
import java.util.HashMap;

public class ClipMetadata {
    /**
     * The constructor stores the caller's map reference as is, so later changes the caller makes
     * to the map show through the getters.
     */
    private HashMap<String, String> metadata;

    public ClipMetadata(HashMap<String, String> metadata) {
        this.metadata = metadata;
    }

    public Date getCaptureDate() {
        return AppUtil.parseUtcDate(metadata.get("capture_date"), "yyyyMMdd'T'HHmmss");
    }

    public double getCaptureLatitude() {
        double latitude = Double.MAX_VALUE;

        try {
            // Double.parseDouble throws NullPointerException for a missing key, while
            // Integer.parseInt and Long.parseLong throw NumberFormatException, so only the
            // coordinate getters catch both.
            latitude = Double.parseDouble(metadata.get("caputure_latitude"));
        } catch (NumberFormatException | NullPointerException e) {
        }

        return latitude;

    }

    public double getCaptureLongitude() {
        double longitude = Double.MAX_VALUE;

        try {
            longitude = Double.parseDouble(metadata.get("caputure_longitude"));
        } catch (NumberFormatException | NullPointerException e) {
        }

        return longitude;
    }

    public int getHeight() {
        int height = -1;
        try {
            height = Integer.parseInt(metadata.get("height"));
        } catch (NumberFormatException e) {
        }

        return height;
    }

    public String getRecordMode() {
        return metadata.get("record_mode");
    }

    public long getRecordTime() {
        long recordTime = -1;
        try {
            recordTime = Long.parseLong(metadata.get("record_time"));
        } catch (NumberFormatException e) {
        }

        return recordTime;
    }

    public Long getSize() {
        long size = -1;
        try {
            size = Long.parseLong(metadata.get("size"));
        } catch (NumberFormatException e) {
        }

        return size;
    }

    public int getWidth() {
        int width = -1;
        try {
            width = Integer.parseInt(metadata.get("width"));
        } catch (NumberFormatException e) {
        }

        return width;
    }
}
