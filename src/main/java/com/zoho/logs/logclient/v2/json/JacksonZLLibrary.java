/*
 * Holds Jackson writers, built once from the shared JSON and Smile mappers, that turn ZLMap and
 * ZLList values into JSON text, JSON bytes or Smile binary. The static block builds all four
 * writers before the INSTANCE field is set, since static initializers run in textual order. The
 * instance methods just pick the writer matching the argument type and output form.
 */
package com.zoho.logs.logclient.v2.json;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JacksonZLLibrary {

    /**
     * Records are logged under the common JacksonLibrary's logger name, not this class's.
     */
    private static final Logger LOGGER = Logger.getLogger(com.zoho.logs.common.json.JacksonLibrary.class.getName());
    /**
     * Starts true and is cleared only after all four writers are built; if building fails,
     * initialization throws, so the class stays unusable rather than exposing true.
     */
    public static boolean initFailed = true;

    /** {@link ObjectWriter} for {@link ZLMap} */
    private static final ObjectWriter ZLMAP_WRITER;

    /** {@link ObjectWriter} for {@link ZLList} */
    private static final ObjectWriter ZLLIST_WRITER;

    /** {@link ObjectWriter} for Smile format binary data */
    private static final ObjectWriter SMILE_ZLMAP_WRITER;

    /** {@link ObjectWriter} to serialize list as Smile format binary data */
    private static final ObjectWriter SMILE_ZLLIST_WRITER;

    static {
        // Locals let each final field be assigned exactly once after the try; the catch always
        // throws, so the compiler knows they are set below.
        ObjectWriter tempZlMapWriter;
        ObjectWriter tempZlListWriter;
        ObjectWriter tempSmileZlMapWriter;
        ObjectWriter tempSmileZlListWriter;
        try {
            tempZlMapWriter = JacksonLibrary.MAPPER.writerFor(ZLMap.class);
            tempZlListWriter = JacksonLibrary.MAPPER.writerFor(ZLList.class);
            tempSmileZlMapWriter = JacksonLibrary.SMILE_MAPPER.writerFor(ZLMap.class);
            tempSmileZlListWriter = JacksonLibrary.SMILE_MAPPER.writerFor(ZLList.class);
            initFailed = false;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Critical: Jackson Library initialization failed", t);
            // Rethrown as ExceptionInInitializerError so later uses of the class fail, rather than
            // the final writers being left unset.
            throw new ExceptionInInitializerError("Jackson Library initialization failed: " + t.getMessage());
        }
        ZLMAP_WRITER = tempZlMapWriter;
        ZLLIST_WRITER = tempZlListWriter;
        SMILE_ZLMAP_WRITER = tempSmileZlMapWriter;
        SMILE_ZLLIST_WRITER = tempSmileZlListWriter;
    }

    /**
     * Declared after the static block, so the writers exist before this instance is made.
     */
    public static final JacksonZLLibrary INSTANCE = new JacksonZLLibrary();

    public String serializeAsString(ZLMap map) throws JsonProcessingException {
        return ZLMAP_WRITER.writeValueAsString(map);
    }

    public byte[] serializeAsByteArray(ZLMap map) throws JsonProcessingException {
        return ZLMAP_WRITER.writeValueAsBytes(map);
    }

    /**
     * Smile output is binary, so it is returned only as bytes, with no string form.
     */
    public byte[] serializeAsSmile(ZLMap map) throws JsonProcessingException {
        return SMILE_ZLMAP_WRITER.writeValueAsBytes(map);
    }

    public String serializeAsString(ZLList list) throws JsonProcessingException {
        return ZLLIST_WRITER.writeValueAsString(list);
    }

    public byte[] serializeAsByteArray(ZLList list) throws JsonProcessingException {
        return ZLLIST_WRITER.writeValueAsBytes(list);
    }

    public byte[] serializeAsSmile(ZLList list) throws JsonProcessingException {
        return SMILE_ZLLIST_WRITER.writeValueAsBytes(list);
    }

}
