/*
 * Fetches an AES key and IV for a service and version from the encrypt agent, authenticating with
 * the refresh token that the parent endpoint holds.
 */
package com.zoho.logs.logclient.ear;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.logs.common.util.containers.Tuple;

import org.json.JSONObject;

public class EARAgentEndPoint extends EAREndPoint {
    private EncryptAgent instance =null;

    EARAgentEndPoint(String earOAuthRefreshToken){
        super(earOAuthRefreshToken);
    }

    @Override
    public void init() throws EARException {
        EncryptAgent.setAuthToken(earOAuthRefreshToken);
        instance = EncryptAgent.getInstance();
    }

    @Override
    public Tuple<byte[],byte[]> getKeyAndIV(String service, int version) throws Exception
    {
        JSONObject keyIV= instance.getAESKey(getKeyToken(service,version),1,earOAuthRefreshToken);
        // Both the key and iv entries must hold byte arrays, or the cast throws
        // ClassCastException.
        return new Tuple<byte[], byte[]>((byte[])keyIV.get("key"), (byte[])keyIV.get("iv"));
    }
}
