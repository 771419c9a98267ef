/*
 * Decrypts hex text made with AES/CBC/PKCS5Padding whose first cipher block is the IV. It also
 * turns a string into a 16-character hex key by running MD5 over the string plus a fixed suffix.
 * Such a key is 16 UTF-8 bytes, which is an AES-128 key length.
 */
package com.draradex.crypto;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtil
{
	/**
	 * The password's UTF-8 bytes are the key itself, so they must be 16, 24 or 32 bytes long;
	 * otherwise init fails and IllegalArgumentException is thrown. A padding failure, the usual
	 * sign of a wrong key or damaged text, returns null.
	 */
	static public String decrypt(String encryptedText, String password) throws UnsupportedEncodingException
	{
		byte[] key = password.getBytes("UTF-8");
		byte[] encrypted = HexCodec.decode(encryptedText);

		try
		{
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			int blockSize = c.getBlockSize();

			SecretKeySpec sks = new SecretKeySpec(key, "AES");

			// derive the IV from the first blockSize bytes of the encrypted text
			byte[] iv = new byte[blockSize];
			// Example: 64 hex characters decode to 32 bytes, which split into a 16-byte IV and 16
			// bytes of ciphertext.
			System.arraycopy(encrypted, 0, iv, 0, blockSize);
			IvParameterSpec ips = new IvParameterSpec(iv);

			// copy out the actual encrypted text
			byte[] encryptedData = new byte[encrypted.length - blockSize];
			System.arraycopy(encrypted, blockSize, encryptedData, 0, encryptedData.length);

			c.init(Cipher.DECRYPT_MODE, sks, ips);
			byte[] decrypted = c.doFinal(encryptedData);

			Charset utf8 = Charset.forName("UTF-8");
			String value = new String(decrypted, utf8);
			return value;
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalArgumentException("key argument does not contain a valid AES key");
		}
		catch (BadPaddingException e)
		{
			return null;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Unexpected exception during decryption", e);
		}
	}

	static public String deriveKey(String key) throws NoSuchAlgorithmException
	{
		key += "073003";
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		messageDigest.update(key.getBytes(),0,key.length());
		String digest = new BigInteger(1,messageDigest.digest()).toString(16);
		String encryptionKey = digest.substring(0,16);
		return encryptionKey;
	}
}
