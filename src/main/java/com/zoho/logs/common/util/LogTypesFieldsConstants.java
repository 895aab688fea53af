/*
 * Two-way lookup between numeric field IDs and reserved field names, seeded in the static block.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.collect.BiMap;
import com.zoho.logs.shaded.com.google.common.collect.HashBiMap;

public class LogTypesFieldsConstants {

    /**
     * A Guava BiMap keeps values unique: putting an existing name under a new ID throws
     * IllegalArgumentException. Lookups of an unknown ID or name return null.
     */
    public static BiMap<Long,String> fieldIDVsFieldName = HashBiMap.create();

    static {
        fieldIDVsFieldName.put(1L,"_zl_timestamp");
        fieldIDVsFieldName.put(2L,"_zl_received_time");
    }

    public static String getFieldNameForID(Long id)
    {
        return fieldIDVsFieldName.get(id);
        
    }

    public static Long getFieldIDForFieldName(String fieldName)
    {
        return fieldIDVsFieldName.inverse().get(fieldName);
    }

}
