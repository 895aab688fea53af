/*
 * Holds one message body in up to three forms (bytes, string and JSONObject), filling the missing
 * forms on demand and caching them. Each set method clears the other forms and marks data present.
 * When the held JSONObject reports itself modified, the cached bytes or string are treated as
 * stale and rebuilt from it. A meta map, dcId, timestamp and Kafka headers travel beside the body.
 * getInstance returns the Smile-encoding subclass when the static useSmileFormat flag is on.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogKafkaException;
import com.zoho.logs.common.json.JSONKeyValidator;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteArrayProvider;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.org.apache.kafka.common.header.Headers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
 * To represent the message (map) along with metadata.
 */
public class MessageWrapper implements ByteArrayProvider {
    
    protected byte[] bytes;
    protected String str;
    protected JSONObject json;
    private long dcId;
    
    /**
     * False until a set call; while it is false the accessors return null, or -1 for length.
     */
    protected boolean isDataSet = false;
    protected Map<String, Object> meta;
    
    /**
     * Global switch read by each getInstance call, so changing it affects only wrappers created
     * afterwards.
     */
    public static boolean useSmileFormat = false;

    private long msgTimestamp;
    //kafka header
    private Headers msgHeader;
    
    public MessageWrapper() {
        
    }
    
    public Headers getMsgHeader() {
		return msgHeader;
	}

	public void setMsgHeader(Headers msgHeader) {
		this.msgHeader = msgHeader;
	}

	public static MessageWrapper getInstance() {
        return (useSmileFormat ? new MessageWrapperSmile() : new MessageWrapper());
    }
    
    public static MessageWrapper getInstance(byte[] bytes) {
        MessageWrapper instance = getInstance();
        instance.set(bytes);
        return instance;
    }
    
    public static MessageWrapper getInstance(JSONObject json) throws LogException {
        MessageWrapper instance = getInstance();
        instance.set(json);
        return instance;
    }
    
    /**
     * Clears the body and the meta entries but keeps the map instance; dcId, timestamp and headers
     * are left unchanged.
     */
    public MessageWrapper reset() {
        resetData();
        if(meta != null) {
            meta.clear();
        }
        return this;
    }
    
    public void resetData(){
        bytes = null;
        str = null;
        json = null;
        isDataSet = false;
    }

    public void set(byte[] bytes) {
        resetData();
        this.bytes = bytes;
        isDataSet = true;
    }
    
    public void set(String str) {
        resetData();
        this.str = str;
        isDataSet = true;
    }
    
    public void set(JSONObject jsonObj) throws LogException {
        // The check runs before resetData, so a rejected JSON leaves the previous body in place.
        Validator validator = jsonObj.getKeyValidator();
        if(! (validator instanceof JSONKeyValidator)) {
            throw new LogKafkaException(LogKafkaException.KafkaErrorCodes.INVALID_KEY_VALIDATOR,
                    "Invalid key validator, JSON should contain jsonKeyValidator");
        }
        resetData();
        json = jsonObj;
        isDataSet = true;
    }
    
    public JSONObject getAsJSONObject() throws Exception {
        if(! isDataSet) {
            return null;
        }        
        // Parses from the string when present, otherwise from the bytes, and caches the result for
        // later calls.
        if (json == null) {
            if (str != null) {                
                json = new JSONObject(str, JSONKeyValidator.INSTANCE);
            } else {
                json = new JSONObject(bytes, JSONKeyValidator.INSTANCE);
            }
        }
        return json;
    }
    
    /**
     * A modified JSON is re-serialized and the stale string is dropped. An unmodified one prefers
     * the existing bytes, then the string's bytes, then serialization. String.getBytes() uses the
     * platform default charset.
     */
    public byte[] toByteArray() throws Exception {
        if(! isDataSet) {
            return null;
        }
        if(json != null) {
            if(json.isModified()) {
                bytes = json.toByteArray();
                json.resetModifiedFlag();
                str = null;
            }
            else if(bytes == null) {
                if(str != null) {
                    bytes = str.getBytes();
                }
                else {
                    bytes = json.toByteArray();
                    json.resetModifiedFlag();
                }
            }
        }
        else if(bytes == null) {
            bytes = str.getBytes();
        }
        return bytes;
    }
    
    /**
     * Mirrors toByteArray, except that when only a string is available it returns str.length(), a
     * character count, without encoding anything.
     */
    public int length() throws IOException {
        if(! isDataSet) {
            return -1;
        }
        if(json != null) {
            if(json.isModified()) {
                bytes = json.toByteArray();
                json.resetModifiedFlag();
                str = null;
            }
            else if(bytes == null) {
                if(str != null) {
                    return str.length();
                }
                else {
                    bytes = json.toByteArray();
                    json.resetModifiedFlag();
                }
            }
        }
        else if(bytes == null) {
            return str.length();
        }
        return bytes.length;
    }

    /**
     * Same precedence as toByteArray with string and bytes swapped; new String(bytes) decodes with
     * the platform default charset.
     */
    public String getAsString() throws Exception {
        if(! isDataSet) {
            return null;
        }
        if(json != null) {
            if(json.isModified()) {
                str = json.toString();
                json.resetModifiedFlag();
                bytes = null;
            }
            else if(str == null) {
                if(bytes != null) {                    
                    str = new String(bytes);
                }
                else {
                    str = json.toString();
                    json.resetModifiedFlag();
                }
            }
        }
        else if(str == null) {
            str = new String(bytes);
        }
        return str;
    }
    
    /**
     * Meta lives beside the body and survives set and resetData; only reset clears it.
     */
    public void addMeta(String key, Object value) {
        if(meta == null) {
            meta = new HashMap<String, Object>();
        }
        meta.put(key, value);
    }
    
    public boolean hasMeta(String key) {
        return (meta != null && meta.containsKey(key));
    }
    
    public void removeMeta(String key) {
        if(meta != null) {
            meta.remove(key);
        }
    }

    public Object getMeta(String key) {
        if(meta != null) {
            return meta.get(key);
        }
        return null;
    }
    
    public long getDcId() {
        return dcId;
    }

    public void setDcId(long dcId) {
        this.dcId = dcId;
    }

	public void setMsgTimestamp(long timestamp) {
		this.msgTimestamp = timestamp;
		
	}
	
	public long getMsgTimestamp() {
		return this.msgTimestamp;
		
	}
}
