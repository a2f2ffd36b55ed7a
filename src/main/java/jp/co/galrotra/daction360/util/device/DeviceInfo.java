/*
 * Decodes a fixed-layout binary device record into numeric fields. The constructor picks a layout
 * by array length (80, 68 or 64 bytes) and reads each value at a fixed offset through the inner
 * ByteReader, which reads big-endian as ByteBuffer does by default. The three layouts share the
 * first 64 bytes, and only the 80-byte form carries the floats at offsets 68, 72 and 76.
 */
package jp.co.galrotra.daction360.util.device;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

public class DeviceInfo {

    private short sensorX;
    private short versionMinor;
    private long flags;
    private long duration;
    private long versionMajor;
    private long totalSize;
    private float sensorY;
    private float timestamp;
    private float sensorZ;

    /**
     * Any other length, including an empty array, reads nothing, so every field stays zero; the
     * 68- and 64-byte forms leave the three float fields at 0.0.
     */
    public DeviceInfo(byte[] data) {
        if (data.length == 80) {
            ByteReader byteReader = new ByteReader();

            this.sensorX = byteReader.readUnsignedByte(data[0]);
            this.versionMinor = byteReader.readUnsignedByte(data[1]);
            byteReader.readUnsignedByte(data[2]);
            byteReader.readUInt32(data, 4);
            // flags holds the unsigned 32-bit word at offset 8; isBit1Set tests it.
            this.flags = byteReader.readUInt32(data, 8);
            this.duration = byteReader.readUInt32(data, 12);
            this.versionMajor = byteReader.readUInt32(data, 16);
            byteReader.readString(data, 20, 32);
            this.totalSize = byteReader.readUInt32(data, 52);
            byteReader.readUnsignedByte(data[56]);
            byteReader.readUInt32(data, 60);
            byteReader.readUInt32(data, 64);
            this.sensorY = byteReader.readFloat(data, 68);
            this.timestamp = byteReader.readFloat(data, 72);
            this.sensorZ = byteReader.readFloat(data, 76);
        } else if (data.length == 68) {
            ByteReader byteReader = new ByteReader();

            this.sensorX = byteReader.readUnsignedByte(data[0]);
            this.versionMinor = byteReader.readUnsignedByte(data[1]);
            byteReader.readUnsignedByte(data[2]);
            byteReader.readUInt32(data, 4);
            this.flags = byteReader.readUInt32(data, 8);
            this.duration = byteReader.readUInt32(data, 12);
            this.versionMajor = byteReader.readUInt32(data, 16);
            byteReader.readString(data, 20, 32);
            this.totalSize = byteReader.readUInt32(data, 52);
            byteReader.readUnsignedByte(data[56]);
            byteReader.readUInt32(data, 60);
            byteReader.readUInt32(data, 64);
        } else if (data.length == 64) {
            ByteReader byteReader = new ByteReader();

            this.sensorX = byteReader.readUnsignedByte(data[0]);
            this.versionMinor = byteReader.readUnsignedByte(data[1]);
            byteReader.readUnsignedByte(data[2]);
            byteReader.readUInt32(data, 4);
            this.flags = byteReader.readUInt32(data, 8);
            this.duration = byteReader.readUInt32(data, 12);
            this.versionMajor = byteReader.readUInt32(data, 16);
            byteReader.readString(data, 20, 32);
            this.totalSize = byteReader.readUInt32(data, 52);
            byteReader.readUnsignedByte(data[56]);
            byteReader.readUInt32(data, 60);
        }
    }

    /**
     * Returns the float read from offset 68.
     */
    public float getSensorX() {
        return sensorY;
    }

    /**
     * Returns the float read from offset 72.
     */
    public float getSensorY() {
        return timestamp;
    }

    public float getSensorZ() {
        return sensorZ;
    }

    public short getVersionMinor() {
        return versionMinor;
    }

    /**
     * Returns the unsigned byte at offset 0.
     */
    public short getVersionMajor() {
        return sensorX;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the unsigned 32-bit word at offset 16.
     */
    public long getTimestamp() {
        return versionMajor;
    }

    /**
     * Bit 1 has the value 2: flags 6 (binary 110) gives true, flags 5 (binary 101) gives false.
     */
    public boolean isBit1Set() {
        return BigInteger.valueOf(flags).testBit(1);
    }

    protected class ByteReader {
        /**
         * Reads four big-endian bytes from index as an IEEE 754 float; wrap throws
         * IndexOutOfBoundsException when fewer than four bytes remain after index.
         */
        public float readFloat(byte[] buffer, int index) {
            return ByteBuffer.wrap(buffer, index, 4).getFloat();
        }

        public String readString(byte[] buffer, int index, int length) {
            try {
                return new String(buffer, index, length, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return e.getMessage();
            }
        }

        /**
         * Masking with 0xFF widens the byte without sign extension: byte 0xFF, which Java holds as
         * -1, becomes 255.
         */
        public short readUnsignedByte(byte data) {
            return (short)(ByteBuffer.wrap(new byte[]{data}).get() & 0xFF);
        }

        /**
         * getInt reads four big-endian bytes as a signed int, and the long mask restores the
         * unsigned value, so bytes FF FF FF FF give 4294967295 rather than -1.
         */
        public long readUInt32(byte[] buffer, int index) {
            return ByteBuffer.wrap(buffer, index, 4).getInt() & 0xFFFFFFFFl;
        }
    }
}
