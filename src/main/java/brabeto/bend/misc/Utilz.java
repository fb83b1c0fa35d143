package brabeto.bend.misc;

public class Utilz
{
	/**
	 * Two lower-case hex digits a byte, no separators: {0x0f, (byte) 0xa0} gives "0fa0".
	 */
	public static String byteToHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		
		for(byte b : bytes)
			sb.append(String.format("%02x", b));
		
		return sb.toString();
	}
}
