// Stand-in for the encryption-at-rest agent, which no registry serves: instead of fetching keys from a
// key service it makes a random AES key and IV per key token and keeps them for the life of the process.
package com.zoho.ear.encryptagent;

import com.zoho.ear.common.util.EARException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EncryptAgent {

	private static final EncryptAgent INSTANCE = new EncryptAgent();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static volatile String authToken;
	private final Map<String, JSONObject> keys = new ConcurrentHashMap<>();

	public static void setAuthToken(String token) {
		authToken = token;
	}

	public static EncryptAgent getInstance() throws EARException {
		if (authToken == null) {
			throw new EARException("auth token not set");
		}
		return INSTANCE;
	}

	public JSONObject getAESKey(String keyToken, int version, String token) {
		return keys.computeIfAbsent(keyToken + ":" + version, k -> new JSONObject().put("key", random(16)).put("iv", random(16)));
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
