/*
 * Parses hex text, two digits per byte, after trimming surrounding whitespace.
 */
package com.draradex.crypto;

/**
 * Hex text to bytes.
 */
public final class HexCodec
{
	private HexCodec()
	{
	}

	static public byte[] decode(String hex)
	{
		String text = hex.trim();
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// "ff" parses to 255 and casts to -1; a non-hex digit throws NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
