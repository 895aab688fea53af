/*
 * Adds message_params as a default key before init runs. It then drops any per-key functions on
 * message and message_params and puts a merge function on message.
 */
package com.zoho.logs.common.format.v2.tail;

import com.zoho.logs.common.format.v2.TransformationFunction;

import java.util.List;

public class TailTransformApplication extends TailTransform {

    public TailTransformApplication(List<String> customizedHeader) {
        super(customizedHeader);
        transformationTemplate.addDefaultKey("message_params");
        super.init();
         transformationTemplate.removeTransfromationFunction("message");//Replaced below by the merging function
        transformationTemplate.removeTransfromationFunction("message_params");
        // The identity lambda returns its argument unchanged.
        transformationTemplate.addTransformationFunction(TransformationFunction.MergeMessageTransformationFunction.getNewTransformationFunction(key ->key), "message");
    }
}
