/*
 * Builds the shared tail setup through init, then renders the params field as name=***** pairs
 * joined by ampersands, so parameter values are masked.
 */
package com.zoho.logs.common.format.v2.tail;

import com.zoho.logs.common.format.v2.TransformationFunction;

import java.util.List;

public class TailTransformAWSAccess extends TailTransform {

    public TailTransformAWSAccess(List<String > customizedHeader) {
        super(customizedHeader);
        super.init();
        transformationTemplate.addTransformationFunction(TransformationFunction.ReplacingTransformationFunction.getNewTransformationFunction(TailTransformUtility::convertParams), "params");
    }
}
