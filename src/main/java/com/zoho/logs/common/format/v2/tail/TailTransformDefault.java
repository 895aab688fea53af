/*
 * Uses only the shared setup from init: header quote escaping, header inclusion and timestamp
 * formatting.
 */
package com.zoho.logs.common.format.v2.tail;

import java.util.List;

public class TailTransformDefault extends TailTransform {

    public TailTransformDefault(List<String> customizedHeader) {
        super(customizedHeader);
        super.init();
    }
}
