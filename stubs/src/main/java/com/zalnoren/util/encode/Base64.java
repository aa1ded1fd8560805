/*
 * Stand-in for the platform's Base64 encoder: hands on to the JDK's.
 */
package com.zalnoren.util.encode;

public class Base64 {

	/**
	 * @param lineLength characters a line, or -1 for no line breaks
	 */
	public static byte[] encode(byte[] data, int lineLength) {
		java.util.Base64.Encoder encoder = lineLength < 0 ? java.util.Base64.getEncoder()
				: java.util.Base64.getMimeEncoder(lineLength, new byte[] { '\r', '\n' });
		return encoder.encode(data);
	}
}
