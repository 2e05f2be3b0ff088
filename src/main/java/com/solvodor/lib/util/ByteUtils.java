/*
 * Static helpers that split ints and shorts into little-endian byte arrays and join four bytes
 * back into an int. They work only by shifts and masks and check no lengths.
 */
package com.solvodor.lib.util;

/**
 * Little-endian conversions between numbers and bytes. intToBytes and bytesToInt share the order,
 * so what one writes the other reads back (for example PirMotion.toBytes and queryPirMotion).
 */
public class ByteUtils {
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        // The low byte goes first: 0x12345678 becomes 78 56 34 12.
        bytes[0] = (byte) value;
        bytes[1] = (byte) (value >> 8);
        bytes[2] = (byte) (value >> 16);
        bytes[3] = (byte) (value >> 24);
        return bytes;
    }

    /**
     * Reads the four bytes at off..off+3. A buffer shorter than that throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int bytesToInt(byte[] bytes, int off) {
        // The & 0xff masks stop sign extension, so a byte of -1 adds 255 and not -1. Four FF bytes
        // join back into -1.
        return (bytes[off] & 0xff)
                | (bytes[off + 1] & 0xff) << 8
                | (bytes[off + 2] & 0xff) << 16
                | (bytes[off + 3] & 0xff) << 24;
    }

    /**
     * This also writes the low byte first: 0x0102 becomes 02 01.
     */
    public static byte[] shortToBytes(short value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) value;
        bytes[1] = (byte) (value >> 8);
        return bytes;
    }

    /**
     * Same as bytesToInt.
     */
    public static int readInt(byte[] bytes, int off) {
        return bytesToInt(bytes, off);
    }
}
