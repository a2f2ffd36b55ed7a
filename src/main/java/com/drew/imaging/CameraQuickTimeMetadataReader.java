/*
 * Reads a QuickTime movie's metadata through the library, then scans the file's atoms itself to
 * collect the camera's tagged user data. readMetadata opens the file a second time and passes the
 * RandomAccessFile down. readAtoms walks the top-level atoms and the atoms inside moov,
 * readUserData decodes each child of udta into the directory, and readType reads the
 * four-character codes. A malformed atom ends the scan without an error, and the values read
 * before it are kept.
 */
package com.drew.imaging;

import com.drew.imaging.quicktime.QuickTimeMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.mov.CameraUserDataDirectory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a QuickTime movie with metadata-extractor's reader and adds the camera's user data
 * (see CameraUserDataDirectory). The directory is always added, empty when the movie has none.
 */
public class CameraQuickTimeMetadataReader {
    public static Metadata readMetadata(File file) throws ImageProcessingException, IOException {
        Metadata metadata = QuickTimeMetadataReader.readMetadata(file);
        CameraUserDataDirectory directory = new CameraUserDataDirectory();
        RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            // The scan covers the whole file, [0, length), independent of what the library already
            // parsed.
            readAtoms(input, 0, input.length(), directory);
        } finally {
            // Closing in finally releases the handle even when a read throws; the IOException
            // still propagates, so addDirectory is never reached then.
            input.close();
        }
        metadata.addDirectory(directory);
        return metadata;
    }

    /**
     * Walks the atoms in [start, end): descends into moov and reads the children of udta.
     */
    private static void readAtoms(RandomAccessFile input, long start, long end, CameraUserDataDirectory directory)
            throws IOException {
        long position = start;
        while (position + 8 <= end) {
            input.seek(position);
            // Masking reads the size as unsigned, so 0x80000000 gives 2147483648 instead of a
            // negative size.
            long size = input.readInt() & 0xFFFFFFFFL;
            String type = readType(input);
            int header = 8;
            // Size 1 means a 64-bit size follows the type, making the header 16 bytes; size 0
            // means the atom runs to the end of the range.
            if (size == 1) {
                size = input.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            // Without this, an atom smaller than its header would not advance the loop past
            // itself.
            if (size < header || position + size > end) {
                return;
            }
            // Only moov is descended into, so udta is found at top level or directly inside moov.
            if ("moov".equals(type)) {
                readAtoms(input, position + header, position + size, directory);
            } else if ("udta".equals(type)) {
                readUserData(input, position + header, position + size, directory);
            }
            position += size;
        }
    }

    private static void readUserData(RandomAccessFile input, long start, long end, CameraUserDataDirectory directory)
            throws IOException {
        long position = start;
        // A child needs at least 12 bytes (size, type, tag); size 16 leaves a 4-byte value stored
        // as an int, size 20 leaves 8 bytes stored as an array.
        while (position + 12 <= end) {
            input.seek(position);
            long size = input.readInt() & 0xFFFFFFFFL;
            if (size < 12 || position + size > end) {
                return;
            }
            readType(input);
            int tag = input.readInt();
            byte[] value = new byte[(int) size - 12];
            input.readFully(value);
            if (value.length == 4) {
                // Big-endian, so bytes 00 00 01 02 give 258.
                directory.setInt(tag, ((value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16)
                        | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF));
            } else {
                directory.setByteArray(tag, value);
            }
            position += size;
        }
    }

    private static String readType(RandomAccessFile input) throws IOException {
        byte[] type = new byte[4];
        input.readFully(type);
        // ISO-8859-1 maps each byte to one char, so four bytes always give four characters.
        return new String(type, "ISO-8859-1");
    }
}
