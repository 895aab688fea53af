/*
 * Lays out and reads record fields in byte arrays the caller allocates. Writers chain, each call
 * starting where the last one ended. Readers take an absolute position and leave advancing to the
 * caller, who adds the field's width: 2, 4, 8, or 4 plus the length. Nothing checks for room, so
 * too short an array throws ArrayIndexOutOfBoundsException.
 */
package com.zoho.logs.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Big-endian (network order) reads and writes of record fields. Strings are UTF-8. The put
 * methods return the position after what they wrote; a length-prefixed value is a 4-byte
 * length followed by the bytes.
 */
public class ByteUtil {

    /**
     * An empty payload, sent where only a keep-alive is meant.
     */
    public static final byte[] DUMMY_BYTE = new byte[0];

    private ByteUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    public static int putByte(byte[] arr, int pos, byte value) {
        arr[pos] = value;
        return pos + 1;
    }

    public static int putShort(byte[] arr, int pos, short value) {
        return putNumber(arr, pos, value, 2);
    }

    private static int putInt(byte[] arr, int pos, int value) {
        return putNumber(arr, pos, value, 4);
    }

    public static int putLong(byte[] arr, int pos, long value) {
        return putNumber(arr, pos, value, 8);
    }

    /**
     * Fills from the last byte backwards, shifting right eight bits each time, so bits above size
     * bytes are dropped: the short 0x0102 gives 01 02, and -1 gives FF FF.
     */
    private static int putNumber(byte[] arr, int pos, long value, int size) {
        for (int i = size - 1; i >= 0; i--) {
            arr[pos + i] = (byte) value;
            value >>>= 8;
        }
        return pos + size;
    }

    /**
     * Needs 4 + value.length free bytes from pos, with the prefix first.
     */
    public static int putByteArrayWithLength(byte[] arr, int pos, byte[] value) {
        pos = putInt(arr, pos, value.length);
        System.arraycopy(value, 0, arr, pos, value.length);
        return pos + value.length;
    }

    /**
     * The prefix counts UTF-8 bytes, not chars, so "é" is prefixed with 2.
     */
    public static int putStringWithLength(byte[] arr, int pos, String value) {
        return putByteArrayWithLength(arr, pos, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Masking each byte with 0xFF stops sign extension, so the result is unsigned in size bytes
     * and callers cast back: FF FF gives 65535, which (short) turns into -1.
     */
    private static long getNumber(byte[] arr, int pos, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (arr[pos + i] & 0xFF);
        }
        return value;
    }

    public static short getShort(byte[] arr, int pos) {
        return (short) getNumber(arr, pos, 2);
    }

    public static int getInt(byte[] arr) {
        return getInt(arr, 0);
    }

    public static int getInt(byte[] arr, int pos) {
        return (int) getNumber(arr, pos, 4);
    }

    public static long getLong(byte[] arr, int pos) {
        return getNumber(arr, pos, 8);
    }

    public static String getString(byte[] arr, int pos, int len) {
        return new String(arr, pos, len, StandardCharsets.UTF_8);
    }

    /**
     * A negative length prefix makes the allocation throw NegativeArraySizeException.
     */
    public static byte[] getByteArrayStartingWithLength(byte[] arr, int pos) {
        int len = getInt(arr, pos);
        byte[] value = new byte[len];
        System.arraycopy(arr, pos + 4, value, 0, len);
        return value;
    }

    public static String getStringStartingWithLength(byte[] arr, int pos) {
        // The text starts right after the 4-byte prefix.
        return getString(arr, pos + 4, getInt(arr, pos));
    }

    public static byte[] getIntAsByteArray(int value) {
        byte[] arr = new byte[4];
        putInt(arr, 0, value);
        return arr;
    }

    /**
     * The string's length-prefixed bytes on their own.
     */
    public static byte[] stringToBytesWithLength(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] arr = new byte[4 + bytes.length];
        // The array is sized exactly, so the returned position is not needed.
        putByteArrayWithLength(arr, 0, bytes);
        return arr;
    }

    public static byte[] getAsByteArr(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The bytes of prefix followed by bytes.
     */
    public static byte[] prependString(byte[] bytes, String prefix) {
        // The prefix is encoded as UTF-8 with no length, so a reader must know where it ends.
        byte[] head = getAsByteArr(prefix);
        byte[] arr = new byte[head.length + bytes.length];
        System.arraycopy(head, 0, arr, 0, head.length);
        System.arraycopy(bytes, 0, arr, head.length, bytes.length);
        return arr;
    }

    /**
     * The 4-byte value, as written by getIntAsByteArray.
     */
    public static int byteArrayToInteger(byte[] arr) {
        return getInt(arr);
    }

    /**
     * True when the first byte is not 0.
     */
    public static boolean byteArrayToBoolean(byte[] arr) {
        // An empty array throws ArrayIndexOutOfBoundsException.
        return arr[0] != 0;
    }
}
