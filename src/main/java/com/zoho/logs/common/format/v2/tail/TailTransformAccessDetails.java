/*
 * Builds the shared tail setup and masks the params field to name=***** pairs. It then flattens
 * both request_headers and response_headers to name=value pairs joined by ampersands, using the
 * same converter for each.
 */
package com.zoho.logs.common.format.v2.tail;

import com.zoho.logs.common.format.v2.TransformationFunction;

import java.util.List;

public class TailTransformAccessDetails extends TailTransform {

    public TailTransformAccessDetails(List<String > customizedHeader) {
        super(customizedHeader);
        super.init();
        transformationTemplate.addTransformationFunction(TransformationFunction.ReplacingTransformationFunction.getNewTransformationFunction(TailTransformUtility::convertParams), "params");
        // Each header field needs its own registration, so a separate function is created for each
        // key.
        transformationTemplate.addTransformationFunction(TransformationFunction.ReplacingTransformationFunction.getNewTransformationFunction(TailTransformUtility::convertHeaders), "request_headers");
        transformationTemplate.addTransformationFunction(TransformationFunction.ReplacingTransformationFunction.getNewTransformationFunction(TailTransformUtility::convertHeaders), "response_headers");
    }
}
