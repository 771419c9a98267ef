package com.draradex.locationengine.authapk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/** Class to save/validate/load the authorized state **/
public final class AuthStateFile {
	// AuthState to store
	public enum AuthState {
		UNKNOWN, AUTHORIZED, NOT_AUTHORIZED
	}

	// The current state values
	AuthState state;
	String apiKey;
	String clientId;
	long expiresAt;
	private String separator;

	/** Constructor **/
	public AuthStateFile() {
		this.state = AuthState.UNKNOWN;
		this.apiKey = new String();
		this.clientId = new String();
		this.expiresAt = 0;
		this.separator = new String();
	}

	/** Method to save the authorized state file **/
	public final boolean save(String fullFilePath) {
		boolean saved = true;
		// Generate the plaintext payload
		final String token = this.state.name() + this.separator + this.apiKey
				+ this.separator + this.clientId + this.separator
				+ Long.toString(this.expiresAt);

		// Hash and generate final plaintext
		final String hash = Integer.toString(token.hashCode());
		final String payload = hash + this.separator + token;

		// Obscure the payload (weak obfuscation)
		final byte[] encrypted = xorEncrypt(payload, this.apiKey);

		// Write the file
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(fullFilePath);
			outStream.write(encrypted);
		} catch (IOException e) {
			saved = false;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					saved = false;
				}
			}
		}
		return saved;
	}

	/** Method to load the authorized state file **/
	public final boolean load(String fullFilePath) {
		boolean loaded = true;

		// Import the file
		final File file = new File(fullFilePath);
		byte[] fileData = null;
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(file);
			fileData = new byte[(int) file.length()];
			inStream.read(fileData);
		} catch (IOException e) {
			loaded = false;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					loaded = false;
				}
			}
		}
		if (loaded == false) {
			return false;
		}

		// "Decrypt" the payload
		final String decrypted = xorDecrypt(fileData, this.apiKey);

		// Extract token and hash
		final String chunks[] = decrypted.split(this.separator);
		if (chunks.length != 1 + 4) {
			return false;
			}
		final String token = decrypted.substring(decrypted
				.indexOf(this.separator) + 1);
		final int calculatedHash = token.hashCode();
		final int filesHash;
		try {
			filesHash = Integer.parseInt(chunks[0]);
		} catch (NumberFormatException e) {
			return false;
		}

		// Check hash
		if (calculatedHash != filesHash) {
			return false;
		}

		// OK, save the state values (in their proper type)
		try {
			this.state = Enum.valueOf(AuthState.class, chunks[1]);
			this.expiresAt = Long.parseLong(chunks[4]);
		} catch (Exception ex) {
			return false;
		}
		this.apiKey = chunks[2];
		this.clientId = chunks[3];

		// FINALLY we get to return true!
		return true;
	}

	/** "Encryption" of a string...WEAK obfuscation **/
	private static byte[] xorEncrypt(String payload, String password) {
		byte[] pass = new byte[] {};
		try {
			pass = payload.getBytes("UTF-8");
			final byte[] pKey = password.getBytes("UTF-8");
			final int pLen = pass.length;
			final int pKeyLen = pKey.length;
			for (int i = 0; i < pLen; ++i) {
				pass[i] ^= pKey[i % pKeyLen];
			}
		} catch (Exception e) { }
		return pass;
	}

	/** "Decryption" of a string...WEAK obfuscation **/
	private static String xorDecrypt(byte[] data, String password) {
		String str = new String();
		final byte[] pass = Arrays.copyOf(data, data.length);
		try {
			
			final byte[] pKey = password.getBytes("UTF-8");
			final int pLen = pass.length;
			final int pKeyLen = pKey.length;
			for (int i = 0; i < pLen; ++i) {
				pass[i] ^= pKey[i % pKeyLen];
			}
			str = new String(pass, Charset.forName("UTF-8"));
		} catch (Exception e) {  }

		return str;
	}
}
