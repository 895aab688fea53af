/*
 * Turns one input Message into one line of quoted, space-separated fields. The constructor builds
 * a TransformationTemplate with the timestamp key as a default. Subclasses call init from their
 * constructors; it adds quote escaping on every header column, includes only those columns, and
 * formats the timestamp. processAndGetData runs the template from the input into a fresh
 * CSVMessage and serializes it in keysOrder. If keysOrder is unset, it is filled from the header
 * list on the first call.
 */
package com.zoho.logs.common.format.v2.tail;

import com.zoho.logs.common.format.v2.Message.CSVMessage;
import com.zoho.logs.common.format.v2.Message.Message;
import com.zoho.logs.common.format.v2.TransformationFunction;
import com.zoho.logs.common.format.v2.TransformationTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TailTransform {
    private static final Logger LOGGER = Logger.getLogger(TailTransform.class.getName());
    TransformationTemplate transformationTemplate;
    List<String> headerList;
    String[] keysOrder;

    /**
     * A null header list is replaced by an empty one, so headerList is not null after
     * construction.
     */
    public TailTransform(List<String> customizedHeader) {
        if(customizedHeader == null) {
            headerList = new ArrayList<>();
        }else {
            headerList = customizedHeader;
        }
        transformationTemplate = TransformationTemplate.getNewTransformationTemplate();
        transformationTemplate.addDefaultKey("_zl_timestamp");
    }

    public void setKeysOrder(String[] keysOrder) {
        this.keysOrder = keysOrder;
    }

    protected void init() {
        if(headerList != null) {
            transformationTemplate.addTransformationFunction(TransformationFunction.ReplacingTransformationFunction.getNewTransformationFunction(TailTransformUtility::escapeQuotes),headerList.toArray(new String[0]));
            transformationTemplate.includeKey(headerList.toArray(new String[0]));
        }
        transformationTemplate.addTransformationFunction(TransformationFunction.ReplacingTransformationFunction.getNewTransformationFunction(TailTransformUtility::formatTime),
                "_zl_timestamp");
        LOGGER.log(Level.INFO, "Creating tail transform with headers {0}", headerList);
    }

    public byte[] processAndGetData(Message inputMessage, boolean includeExcludedFields) {
        setKeysOrderIfNone();
        Message outputMessage = new CSVMessage();
        LOGGER.log(Level.FINER, "Input Message is {0}", inputMessage);
        transformationTemplate.transform(inputMessage, outputMessage, includeExcludedFields);
        LOGGER.log(Level.FINE, "Output Message is {0}", outputMessage);
        return outputMessage.serialize(keysOrder);
    }

    private void setKeysOrderIfNone() {
        // An empty header list leaves keysOrder null, and CSVMessage then writes every output
        // field in insertion order.
        if(keysOrder == null && headerList != null && headerList.size() != 0){
            keysOrder = headerList.toArray(new String[0]);
        }
    }

}
