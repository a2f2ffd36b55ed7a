package com.drew.metadata.mov;

import com.drew.metadata.Directory;
import com.drew.metadata.TagDescriptor;

import java.util.HashMap;

/**
 * Values the camera writes into the movie's user data (moov/udta). Each child atom of udta holds
 * one tagged value: [size:uint32][type:4 chars][tag:uint32][value]. A 4-byte value is kept as an
 * int, any other length as bytes. The record mode comes first (0 VIDEO, 1 EVENT, 2 PARKING,
 * 3 MANUAL), so that its value sits 12 bytes after "udta", where the data import reads it.
 */
public class CameraUserDataDirectory extends Directory {
    public static final int TAG_RECORD_MODE = 1298;
    /** EXIF orientation code of the camera. */
    public static final int TAG_ORIENTATION = 1299;
    /** 80-byte big-endian lens calibration record. */
    public static final int TAG_CALIBRATION = 1301;

    private static final HashMap<Integer, String> tagNameMap = new HashMap<>();

    static {
        tagNameMap.put(TAG_RECORD_MODE, "Record Mode");
        tagNameMap.put(TAG_ORIENTATION, "Orientation");
        tagNameMap.put(TAG_CALIBRATION, "Calibration");
    }

    public CameraUserDataDirectory() {
        setDescriptor(new TagDescriptor<>(this));
    }

    @Override
    public String getName() {
        return "Camera User Data";
    }

    @Override
    protected HashMap<Integer, String> getTagNameMap() {
        return tagNameMap;
    }
}
