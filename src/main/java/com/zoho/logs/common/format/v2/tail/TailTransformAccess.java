/*
 * Builds the shared tail setup, then flattens the params field to masked name=***** pairs and the
 * headers field to name=value pairs joined by ampersands.
 */
package com.zoho.logs.common.format.v2.tail;

import com.zoho.logs.common.format.v2.Message.Message;
import com.zoho.logs.common.format.v2.TransformationFunction;

import java.util.List;

public class TailTransformAccess extends TailTransform {

    public TailTransformAccess(List<String > customizedHeader) {
        super(customizedHeader);
        super.init();
        transformationTemplate.addTransformationFunction(TransformationFunction .ReplacingTransformationFunction.getNewTransformationFunction(TailTransformUtility::convertParams), "params");
        transformationTemplate.addTransformationFunction(TransformationFunction.ReplacingTransformationFunction.getNewTransformationFunction(TailTransformUtility::convertHeaders), "headers");
    }

    /**
     * The override adds no behaviour and returns exactly what TailTransform produces for the same
     * input.
     */
    @Override
    public byte[] processAndGetData(Message data, boolean includeExcludedFields) {
        return super.processAndGetData(data, includeExcludedFields);
    }
}
