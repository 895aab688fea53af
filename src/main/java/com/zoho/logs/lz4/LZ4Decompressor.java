package com.zoho.logs.lz4;

/**
 * Decompressor implementation.
 */
@Deprecated
public interface LZ4Decompressor {

    /**
     * Decompress bytes with a known decompressed size.
     *
     * @param src        the compressed data
     * @param srcOff     the start offset of the compressed data
     * @param dest       the buffer to store the restored data
     * @param destOff    the offset
     * @param decompressedLen the decompressed length
     */
    int decompress(byte[] src, int srcOff,
        byte[] dest, int destOff, int decompressedLen);

}
