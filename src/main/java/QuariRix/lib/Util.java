/*
 * Small static helpers: normalising path separators, copying a file over any existing one,
 * lowercase hex encoding and decoding, and DESede in ECB mode with PKCS5 padding. Both cipher
 * directions go through one private routine that builds the 24-byte key and runs the cipher.
 */
package QuariRix.lib;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Path, file copy, hex and 3DES helpers shared by the lib and mail classes.
 */
public class Util
{
	public static String fixFileSeparator(String strPath)
	{
		// Both slash kinds become the platform separator, so on Unix "a/b\\c" turns into "a/b/c".
		return strPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	public static void fileCopy(String strFrom, String strTo) throws Exception
	{
		Files.copy(Paths.get(strFrom), Paths.get(strTo), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String toHexa(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
		{
			// Masking with 0xff stops negative bytes from sign-extending, so byte -1 gives "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] fromHexa(String strHex)
	{
		// The length is halved and rounded down, so an odd-length string loses its last character:
		// "abc" gives one byte.
		byte[] data = new byte[strHex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte)Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	public static byte[] enc3DES(byte[] key, byte[] data) throws Exception
	{
		return des3(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] dec3DES(byte[] key, byte[] data) throws Exception
	{
		return des3(Cipher.DECRYPT_MODE, key, data);
	}

	// The key bytes are repeated or cut to the 24 bytes of a DESede key.
	private static byte[] des3(int nMode, byte[] key, byte[] data) throws Exception
	{
		byte[] key24 = new byte[24];
		for (int i = 0; i < key24.length; i++)
		{
			// A 16-byte key fills the 24 bytes as bytes 0 to 15 and then 0 to 7 again. An empty
			// key throws ArithmeticException from the modulo by zero.
			key24[i] = key[i % key.length];
		}
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(nMode, new SecretKeySpec(key24, "DESede"));
		return cipher.doFinal(data);
	}
}
