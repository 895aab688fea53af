/*
 * Consumes raw byte values from the "log" topic and runs each one through both the fast and the
 * high LZ4 compressors. Input bytes and compressed bytes for each compressor are accumulated in
 * static counters shared across calls. When consumption stops, the three totals are logged for
 * comparison.
 */
package com.zoho.logs.manager.test;

import com.zoho.logs.shaded.net.jpountz.lz4.LZ4Compressor;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4Factory;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecords;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;

import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KafkaLZ4CompressionTest {

    private static final Logger LOGGER = Logger.getLogger(KafkaLZ4CompressionTest.class.getName());

    public static void main(String[] args) {
        Properties props = new Properties();
        props.put("bootstrap.servers", System.getProperty("brokers", "broker-1.example:9092"));
        props.put("group.id", "test");
        // With auto-commit off and no explicit commit, consumed offsets are never stored for the
        // "test" group.
        props.put("enable.auto.commit", "false");
        props.put("key.deserializer", "com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer");
        props.put("value.deserializer", "com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer");
        KafkaConsumer<byte[],byte[]> consumer = new KafkaConsumer<>(props);
        consumer.subscribe(Arrays.asList("log"));
        int noMsg = 0;
        do {
            // Waits up to 100 ms per poll; an empty batch just loops again.
            ConsumerRecords<byte[],byte[]> records = consumer.poll(100);
            for (ConsumerRecord<byte[],byte[]> record : records) {
                byte[] msg = record.value();
                compressTest(msg);
                noMsg++;
            }

        } while (noMsg<=10);
        consumer.close();
        LOGGER.log(Level.INFO, "total --> {0}, fast --> {1}, high --> {2}", new Object[]{total, fast, high});

    }

    /**
     * These running byte totals are updated by compressTest and read when main logs its summary.
     */
    static long total = 0, fast=0, high = 0;

    private static void compressTest(byte[] data) {
        // Decodes the bytes with the platform default charset purely for logging.
        LOGGER.log(Level.INFO, new String(data));
        LZ4Factory factory = LZ4Factory.fastestInstance();

        int decompressedLength = data.length;
        total +=decompressedLength;
        LZ4Compressor compressor = factory.fastCompressor();
        // The destination buffer is sized to the worst-case output, and compress returns the
        // actual number of bytes written, which is what is accumulated.
        int maxCompressedLength = compressor.maxCompressedLength(decompressedLength);
        byte[] compressed = new byte[maxCompressedLength];
        int compressedLength = compressor.compress(data, 0, decompressedLength, compressed, 0, maxCompressedLength);
        fast += compressedLength;
        LOGGER.log(Level.INFO, "fast {0} --> {1}", new Object[]{decompressedLength, compressedLength});

        // Compresses the same input again with the high compressor so the two totals compare like
        // for like.
        LZ4Compressor compressor1 = factory.highCompressor();
        int maxCompressedLength1 = compressor1.maxCompressedLength(decompressedLength);
        byte[] compressed1 = new byte[maxCompressedLength1];
        int compressedLength1 = compressor1.compress(data, 0, decompressedLength, compressed1, 0, maxCompressedLength1);
        high += compressedLength1;
        LOGGER.log(Level.INFO, "high {0} --> {1}", new Object[]{decompressedLength, compressedLength1});
        LOGGER.log(Level.INFO, "------------------------------------------------");
    }


}
