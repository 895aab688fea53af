/*
 * Variant of MessageWrapper whose byte form is Smile-encoded JSON whenever the body parses as
 * JSON, while non-JSON content passes through as plain bytes.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.json.JSONKeyValidator;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.JSONUtil;

import java.io.IOException;

public class MessageWrapperSmile extends MessageWrapper {

    public MessageWrapperSmile() {
        
    }

    @Override
    public byte[] toByteArray() throws IOException {
        if(! isDataSet) {
            return null;
        }
        // Re-encodes from the held JSON when it changed or no Smile bytes exist. Otherwise, bytes
        // that are JSON text or Smile are parsed and re-encoded, and a JSON string is parsed and
        // encoded. Anything else goes out as raw bytes.
        if(json != null && (json.isModified() || (bytes == null || ! JSONUtil.isSmileFormat(bytes)))) {            
            jsonToBytes();
        }
        else if(bytes != null) {
            if(JSONUtil.isJSONObject(bytes) || JSONUtil.isSmileFormat(bytes)) {
                json= new JSONObject(bytes, JSONKeyValidator.INSTANCE);
                jsonToBytes();
            }
        }
        else if(JSONUtil.isJSONObject(str)) {
            json = new JSONObject(str, JSONKeyValidator.INSTANCE);
            jsonToBytes();
        }
        else {
            bytes = str.getBytes();
        }
        return bytes;
    }

    private void jsonToBytes() {
        bytes = json.toSmile();
        json.resetModifiedFlag();
        str = null;
    }
    
    /**
     * Goes through toByteArray, so asking for the length may convert the body and cache the Smile
     * bytes.
     */
    public int length() throws IOException {
        if(! isDataSet) {
            return -1;
        }
        return toByteArray().length;
    }

    public String getAsString() throws Exception {
        if(! isDataSet) {
            return null;
        }
        // Unlike the base class, this does not reset the modified flag, so a later toByteArray
        // still re-encodes the JSON.
        if (json != null && (json.isModified() || str == null)) {                
            str = json.toString();
        } else if (str == null) {
            if (JSONUtil.isSmileFormat(bytes)) {
                json = new JSONObject(bytes, JSONKeyValidator.INSTANCE);
                str = json.toString();
            } else {
                str = new String(bytes);
            }
        }
        return str;
    }
}
