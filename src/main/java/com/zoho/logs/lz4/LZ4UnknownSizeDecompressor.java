package com.zoho.logs.lz4;

/**
 * Decompressor implementation
 */
@Deprecated
public interface LZ4UnknownSizeDecompressor {

    /**
     * Decompress bytes.
     *
     * @param src        the compressed data
     * @param srcOff     the start offset of the compressed data
     * @param srcLen     the compressed length
     * @param dest       the buffer to store the restored data
     * @param destOff    the start offset of the restored data
     */
    int decompress(byte[] src, int srcOff, int srcLen, byte[] dest, int destOff);

    /**
     * Decompress bytes.
     *
     * @param src        the compressed data
     * @param srcOff     the start offset of the compressed data
     * @param srcLen     the compressed length
     * @param dest       the buffer to store the restored data
     * @param destOff    the start offset of the restored data
     * @param maxDestLen the maximum length for the restored data
     */
    int decompress(byte[] src, int srcOff, int srcLen, 
        byte[] dest, int destOff, int maxDestLen);

}
