/*
 * Checks that SecureUrlParam.encrypt hides a query string, that decrypt returns its name-value
 * pairs as a map, and that decrypt throws on a truncated or non-hex token.
 */
package QuariRix.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class SecureUrlParamTest
{
	static final String KEY = "ENCRYPT_KEY_PLACEHOLDER";

	@Test
	void encryptThenDecryptGivesTheParameters() throws Exception
	{
		String enc = SecureUrlParam.encrypt(KEY, "fid=f123&domain=a.com");
		assertFalse(enc.contains("f123"));
		HashMap<String, String> params = SecureUrlParam.decrypt(KEY, enc);
		assertEquals("f123", params.get("fid"));
		assertEquals("a.com", params.get("domain"));
	}

	@Test
	void decryptOfGarbledTextThrows() throws Exception
	{
		String enc = SecureUrlParam.encrypt(KEY, "fid=f123&domain=a.com");
		// Dropping the last two characters spoils the token, so decrypt must fail instead of
		// returning partial parameters.
		assertThrows(Exception.class, () -> SecureUrlParam.decrypt(KEY, enc.substring(0, enc.length() - 2)));
		assertThrows(Exception.class, () -> SecureUrlParam.decrypt(KEY, "zz-not-hex"));
	}
}
