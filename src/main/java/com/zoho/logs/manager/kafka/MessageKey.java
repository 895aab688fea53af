/*
 * Packs a log message's routing metadata (version, org, log type, source, service, message format,
 * account, ip and optional extra meta) into one length-prefixed byte array, or holds the same
 * values directly when built from a key JSON. Fixed fields sit at constant offsets, while init
 * works out where the variable sections start and clears the cached decoded values. Because of
 * that reset, the lazy getters re-read from the current bytes on their next call. The getters read
 * the key array only when their cached field is null, so setData must run, or the JSON constructor
 * must fill the caches, before they are used. Partition id, last-used time, non-serializable meta
 * and topic partition travel with the key but are not written into the bytes.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.date.DateTimeUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.kafka.OrgServiceLogType;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageKey {
    private static final Logger LOGGER = Logger.getLogger(MessageKey.class.getName());
    
    /**
     * Byte widths of byte, short, int and long, used to lay out the fixed header.
     */
    private static final int B = Byte.SIZE / 8;    
    private static final int S = Short.SIZE / 8;    
    private static final int I = Integer.SIZE/ 8;    
    private static final int L = Long.SIZE / 8;
    
    // fixed fields plus the length prefixes of account and ip
    private static final int KNOWN_LEN = B + (L * 3) + (S * 2) + (I * 2); // 37
    /**
     * The offsets follow the write order in setData: version at 0, org at 1, log type at 9, source
     * at 17, service at 19 and message format at 27, so account starts at 29.
     */
    private static final int VER_LOC = 0;
    private static final int ORG_LOC = VER_LOC + B;
    private static final int LT_LOC = ORG_LOC + L;
    private static final int SRC_LOC = LT_LOC + L;
    private static final int SER_LOC = SRC_LOC + S;
    private static final int MSG_FORMAT_LOC = SER_LOC + L;
    
    /**
     * Offsets of the account, ip and other-meta sections. They depend on the string lengths, so
     * init recomputes them whenever the bytes change; each string section is a 4-byte length
     * followed by its content.
     */
    private int accLoc ;
    private int ipLoc;
    private int othLoc;
    
    private static final byte OLDVERSION = 1; // keys formed with old version
    private static final byte NEWVERSION = 2;

    /**
     * The serialized key. toBytes hands out this same array, and setData overwrites it in place
     * when the new key has the same length.
     */
    private byte[] key;
    /**
     * Other meta held as bytes. It is set from the JSON in setData or from the key JSON in the
     * six-argument constructor; when it is null, otherMeta() reads it out of key at othLoc.
     */
    private byte[] otherMeta;
    private JSONObject keyJSON;
    /**
     * partId defaults to 0 and lastUsedtime to the creation time; neither is part of the
     * serialized bytes.
     */
    private Integer partId = 0;
    private long lastUsedtime = DateTimeUtil.getCurrentTimeMillis();
    
    /**
     * Decoded values cached by the lazy getters; resetKeyComponents sets them back to null.
     */
    private Integer msgFormat;
    private Integer source;
    private String account;
    private String ip;
    private JSONObject otherMetaJson;

    public static final String PARSERID = "parserid";
    public static final String STOREIP = "storeip";
    public static final String MULTIMASTERIP = "mmip";
    public static final String DATACENTER = "datacenter";
    public static final String DELIMITER = "delimiter";
    
    private OrgServiceLogType oslCacheKey = null;		// cached org, service and log type ids, read lazily from the byte array if not given
    
    //using this hash map to  keep value which might by non serialize-able 
    private Map<String, Object> nonSerializableMeta;
    private TopicPartition topicPartition;
    
    public MessageKey() {
        
    }
    
    /**
     * Sets the section offsets from lengths the caller already knows; with account and ip both of
     * length 1 this gives accLoc 29, ipLoc 34 and othLoc 39.
     */
    private void init(int accountLen, int ipLen, boolean resetNonSerializableMeta){
        this.accLoc = MSG_FORMAT_LOC + S;
        this.ipLoc = accLoc + 4 + accountLen;
        this.othLoc = ipLoc + 4  + ipLen;
		resetKeyComponents(resetNonSerializableMeta);
    }
        
    @Deprecated
    public MessageKey(long orgID, long logtype, short messageFormat, short source, long serviceId) throws LogException {
        this (NEWVERSION, orgID, logtype, messageFormat, source, serviceId, "*", "*", null);
    }
    
    @Deprecated
    public MessageKey(long orgID, long logtype, short messageFormat, short source, long serviceId, String account, String ip, JSONObject otherMeta) throws LogException {
        this (NEWVERSION, orgID, logtype, messageFormat, source, serviceId, account, ip, otherMeta);
    }
    
    @Deprecated
    private MessageKey(byte version, long orgID, long logtype, short messageFormat, short source, long serviceId, String account, String ip, JSONObject otherMeta) throws LogException {
        setData(version, orgID, logtype, messageFormat, source, serviceId, account, ip, otherMeta); 
    }
    
    @Deprecated
    public MessageKey setData(long orgID, long logtype, short messageFormat, short source, long serviceId, String account, String ip) throws LogException {
        return setData(NEWVERSION, orgID, logtype, messageFormat, source, serviceId, account, ip, null);
    }
    
    /**
     * The length is 37, plus the account and ip lengths as counted by StringUtil.length, plus 4
     * and the meta size when other meta is present; account and ip of length 1 with no meta give
     * 39 bytes.
     */
    private MessageKey setData(int version, long orgID, long logtype, short messageFormat, short source, long serviceId, String account, String ip, JSONObject otherMeta) throws LogException {
        this.otherMeta = otherMeta == null ? null : otherMeta.toByteArray();
        int otherMetaLen = this.otherMeta == null ? 0 : 4+ this.otherMeta.length;
        int accountLen = StringUtil.length(account);
        int ipLen = StringUtil.length(ip);
        int len = KNOWN_LEN + accountLen + ipLen + otherMetaLen;
        LOGGER.log(Level.FINE, "Key length: {0} Source: {1}", new Object[] { len, source });
        // Keys over 1048576 bytes are refused with LogException before the key array is touched.
        if (len > 1048576) {
            throw new LogException(LogException.LogErrorCodes.SIZE_IS_GREATER_THAN_ALLOWED_VALUE, "Key length (" + len + ") is greater than allowed value (1048576).");
        }
        // The array is reused when the length matches, so a caller still holding an earlier
        // toBytes result sees it overwritten.
        if (this.key == null || this.key.length != len) {
            this.key = new byte[len];
        }
        
        // The write order must match the *_LOC constants; each ByteUtil put returns the position
        // after the value it wrote.
        int pos = 0;
        pos = ByteUtil.putByte(this.key, pos, (byte)version);
        pos = ByteUtil.putLong(this.key, pos, orgID);
        pos = ByteUtil.putLong(this.key, pos, logtype);
        pos = ByteUtil.putShort(this.key, pos, source);
        pos = ByteUtil.putLong(this.key, pos, serviceId);
        pos = ByteUtil.putShort(this.key, pos, messageFormat);
        pos = ByteUtil.putStringWithLength(this.key, pos, account);
        pos = ByteUtil.putStringWithLength(this.key, pos, ip);
        if(this.otherMeta != null) {
            pos = ByteUtil.putByteArrayWithLength(this.key, pos, this.otherMeta);
        }
        
        // Recomputes the offsets and clears the cached values, including the non-serializable
        // meta.
        init(StringUtil.length(account), StringUtil.length(ip), true);
        return this;
    }
    
    /**
     * Derives offsets from an existing key array. On a server, per CommonMMOrServerConf, it reads
     * the account length at 29 and then the ip length after the account. Elsewhere othLoc is set
     * to the array end, so other meta is not read from the bytes and ipLoc keeps its previous
     * value.
     */
    private void init(boolean resetNonSerializableMeta) {
        this.accLoc = MSG_FORMAT_LOC + S;
        if(CommonMMOrServerConf.confObj.isServer()) {
            int aLen = ByteUtil.getInt(this.key, this.accLoc);
            this.ipLoc = accLoc + 4 + aLen;

            int iLen = ByteUtil.getInt(this.key, this.ipLoc);
            this.othLoc = ipLoc + 4 + iLen;
        }
        else {
            this.othLoc = this.key.length;
        }
		resetKeyComponents(resetNonSerializableMeta);
    }
    
    @Deprecated
    public MessageKey(byte[] data) {
        setData(data, true);
    }
    /**
	 * Creates a key with account and ip set to "*", carrying the unique ID meta of the key JSON.
	 * 
	 * @param keyJSON
	 * @param orgID
	 * @param serviceID
	 * @param logTypeID
	 * @param msgFormat
	 * @param source
	 */
	public MessageKey(JSONObject keyJSON, String orgID, long serviceID, long logTypeID, int msgFormat, int source) {
		this(keyJSON, orgID, serviceID, logTypeID, msgFormat, source, "*", "*");
		// Runs after the delegated constructor, so the unique-ID meta bytes become what
		// otherMeta() returns; no key array is built on this path.
		this.otherMeta = KafkaConfUtil.getUniqueIDMetaByteArr(keyJSON);
	}

	/**
	 * Objective to create object with given paramerters
	 * 
	 * @param keyJSON
	 * @param orgID
	 * @param serviceID
	 * @param logTypeID
	 * @param msgFormat
	 * @param source
	 * @param account
	 * @param ip
	 */
	public MessageKey(JSONObject keyJSON, String orgID, long serviceID, long logTypeID, int msgFormat, int source,
			String account, String ip) {
		super();
		// Fills the caches directly instead of building bytes, so the org, service, log type,
		// format, source, account and ip getters answer from these fields while key stays null.
		this.keyJSON = keyJSON;
		this.oslCacheKey = new OrgServiceLogType(orgID, serviceID, logTypeID);
		this.msgFormat = msgFormat;
		this.source = source;
		this.account = account;
		this.ip = ip;
	}

	@Deprecated
    public MessageKey setData(byte[] data, boolean resetNonSerializableMeta) {
        this.key = data;
        this.otherMeta = null;
        init(resetNonSerializableMeta);
        return this;
    }
    /**
	 * @return key JSON this key was created with
	 */
	public JSONObject getKeyJSON() {
		return keyJSON;
	}

	public Object opt(String jsonKey) {
		return keyJSON != null ? keyJSON.opt(jsonKey) : null;
	}

	@Deprecated
    public byte getVersion() {
        return key[VER_LOC];
    }

    public void setPartId(Integer partId) {
    	this.partId = partId;
    }
    
    public Integer getPartId() {
    	return partId;
    }

	public Long getOrgID() {
		// Long.parseLong throws NumberFormatException when the org ID given to the JSON
		// constructor is not numeric.
		return Long.parseLong(getOrgServiceLogTypeCacheKey().getOrgID());
	}

	public String getOrgIDAsString() {
		return getOrgServiceLogTypeCacheKey().getOrgID();
	}
    	
	public Long getServiceID() {
		return getOrgServiceLogTypeCacheKey().getServiceID();
	}

	public Long getLogTypeID() {
		return getOrgServiceLogTypeCacheKey().getLogTypeID();
	}

	public Integer getMsgFormat() {
		if (this.msgFormat == null) {
			// Read once from offset 27 and cached until the next reset; setMsgFormat can override
			// the cached value without touching the bytes.
			this.msgFormat = (int) ByteUtil.getShort(this.key, MSG_FORMAT_LOC);
		}
		return msgFormat;
	}

	
	public Integer getSource() {
		if (this.source == null) {
			this.source = (int) ByteUtil.getShort(this.key, SRC_LOC);
		}
		return source;
	}

    /**
     * Decoding failures are swallowed and leave account null, so the read is retried on the next
     * call.
     */
    public String getAccount() {
        if(this.account == null) {
            try {
                this.account = ByteUtil.getStringStartingWithLength(key, this.accLoc);
            } catch (Exception e) {}
        }
        return account;
    }
    
    /**
     * Only replaces the cached value; the bytes keep the old account, and the next setData or init
     * discards this one.
     */
    public void setAccount(String account) {
        this.account = account;
    }

    public String getIP() {
        if(this.ip == null) {
            try {
                this.ip = ByteUtil.getStringStartingWithLength(key, this.ipLoc);
            } catch (Exception e) {}
        }
        return ip;
    }

    @Deprecated
    public byte[] otherMeta() {
        return otherMeta(true);
    }

    /**
     * The flag only controls logging, since any failure yields null either way.
     */
    private byte[] otherMeta(boolean throwException) {
        try{
            if(this.otherMeta != null) {
                return this.otherMeta;
            }
            // An othLoc at or past the end leaves no room for other meta.
            if(this.key == null || this.othLoc >= this.key.length) {
                return null;
            }
            return ByteUtil.getByteArrayStartingWithLength(this.key, this.othLoc);
        }
        catch (Exception e) {
            if(throwException) {
                LOGGER.log(Level.INFO, "Exception while getting other meta, so returning null.", e);
            }
            return null;
        }
    }
    
    @Deprecated
    public boolean hasOtherMeta() {
        // True when the bytes extend past othLoc or a non-empty other-meta array is held. Off a
        // server, othLoc equals the array length, so only the held array counts.
        return (this.key != null && this.othLoc < this.key.length) || (this.otherMeta != null && this.otherMeta.length != 0);
    }
    
    @Deprecated
    public byte[] toBytes() {
        return key;
    }
    
    @Override
    public String toString() {
        return new JSONObject(this).toString();
    }

	public long getLastUsedtime() {
		return lastUsedtime;
	}

	public void setLastUsedtime(long lastUsedtime) {
		this.lastUsedtime = lastUsedtime;
	}

	public JSONObject getOtherMetaJson() {
		return otherMetaJson;
	}

	public void setOtherMetaJson(JSONObject otherMetaJson) {
		this.otherMetaJson = otherMetaJson;
	}

	/**
	 * Built lazily from the org, service and log type longs, with the org ID turned into its
	 * decimal string, then reused until resetKeyComponents.
	 */
	public OrgServiceLogType getOrgServiceLogTypeCacheKey() {
		if (oslCacheKey == null) {
			String orgID = String.valueOf(ByteUtil.getLong(this.key, ORG_LOC));
			long serviceID = ByteUtil.getLong(this.key, SER_LOC);
			long logTypeID = ByteUtil.getLong(this.key, LT_LOC);
			oslCacheKey = new OrgServiceLogType(orgID, serviceID, logTypeID);
		}
		return oslCacheKey;
	}

	/**
	 * Must run whenever key changes; otherwise the lazy getters would keep returning values
	 * decoded from the old bytes.
	 */
	private void resetKeyComponents(boolean resetNonSerializableMeta) {
		this.msgFormat = null;
		this.source = null;
		this.account = null;
		this.ip = null;
		this.otherMetaJson = null;
		this.oslCacheKey = null;
		if (resetNonSerializableMeta) {
			this.nonSerializableMeta = null;
		}
	}

	public void setMsgFormat(int msgFormat) {
		this.msgFormat = msgFormat;
	}
	/**
	 * This method is to add nonSerializable meta value for key
	 * @param key
	 * @param value
	 */
	public void addNonSerializableMeta(String key, Object value) {
		if(nonSerializableMeta == null) {
			nonSerializableMeta = new HashMap<String, Object>();
		}
		nonSerializableMeta.put(key, value);
	}
	
	public boolean hasNonSerializableMeta(String key) {
		return nonSerializableMeta != null && nonSerializableMeta.containsKey(key);
	}
	
	public Object getNonSerializableMeta(String key) {
	    if (nonSerializableMeta != null) {
	        return nonSerializableMeta.get(key);
	    }
	    return null;
	}
	
	public void setTopicPartition(TopicPartition topicPartition) {
		this.topicPartition = topicPartition;
	}
	
	public TopicPartition getTopicPartition() {
		return topicPartition;
	}
}
