/*
 * Wraps the standard Base64 encoder and decoder, each created once, to convert between bytes and
 * Base64 text.
 */
package brabeto.bend.misc;

import java.util.Base64;

public class Bs64
{
	private static final Base64.Decoder _decoder;
	private static final Base64.Encoder _encoder;
	
	static
	{
		_decoder = Base64.getDecoder();
		_encoder = Base64.getEncoder();
	}
	
	public static byte[] decode(String c)
	{
		return _decoder.decode(c);
	}
	
	public static String encode(byte[] c)
	{
		return _encoder.encodeToString(c);
	}
}
