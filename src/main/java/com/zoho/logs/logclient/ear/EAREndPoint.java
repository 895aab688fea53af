package com.zoho.logs.logclient.ear;

import com.zoho.ear.common.util.EARException;
import com.zoho.logs.common.util.containers.Tuple;

/**
 * Source of the AES key and IV that encrypt a service's logs at rest. A key is named by its key
 * token, formed from the service and the key version.
 */
public abstract class EAREndPoint {
    protected String earOAuthRefreshToken;

    protected EAREndPoint(String earOAuthRefreshToken) {
        this.earOAuthRefreshToken = earOAuthRefreshToken;
    }

    public abstract void init() throws EARException;

    public abstract Tuple<byte[], byte[]> getKeyAndIV(String service, int version) throws Exception;

    public String getKeyToken(String service, int version) {
        return service + "_" + version;
    }
}
