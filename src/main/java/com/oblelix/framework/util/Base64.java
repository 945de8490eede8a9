package com.oblelix.framework.util;

public class Base64
{
	/**
	 * Base64 decode function.
	 *
	 * @param encoded Base64 encoded string.
	 * @return Decoded bytes array.
	 * @throws Exception
	 */
	public static byte[] decode(String encoded) throws Exception
	{
		// A null or empty input decodes to an empty array.
		if (encoded == null || encoded.length() == 0) return new byte[0] ;
		return java.util.Base64.getMimeDecoder().decode(encoded) ;
	}

	/**
	 * Base64 encode function.
	 *
	 * @param buffer Bytes need to be encoded.
	 * @return Encoded string presentation.
	 */
	public static String encode(byte[] buffer)
	{
		// A null or empty buffer encodes to null rather than "", unlike decode.
		if (buffer == null || buffer.length == 0) return null ;
		return java.util.Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(buffer) ;
	}
}
