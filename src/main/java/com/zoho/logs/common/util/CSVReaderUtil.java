package com.zoho.logs.common.util;

import com.csvreader.CsvReader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CSVReaderUtil {

    private CSVReaderUtil() {
        throw new UnsupportedOperationException("Utility class and cannot be instantiated");
    }

    /**
     * A reader of UTF-8 records split on delimiter; closing it closes the stream.
     */
    public static CsvReader getCSVReader(InputStream inputStream, char delimiter) {
        return new CsvReader(inputStream, delimiter, StandardCharsets.UTF_8);
    }
}
