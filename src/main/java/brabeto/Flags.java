/*
 * Byte state codes for files and directories, with get turning a code back into its name for
 * display; codes 4 and 5 have names in get but no constant here.
 */
package brabeto;

public class Flags
{
		// Generic state flags:
		public static final byte STATE_NOT_DEFINED = 0;
		
		public static final byte FILE_DELETED = 1;
		public static final byte FILE_NOT_SELECTED = 2;
		public static final byte FILE_SELECTED = 3;
		public static final byte FILE_DESELECTED = 7;
		
		public static final byte DIR_NOT_SELECTED = 8;
		public static final byte DIR_SELECTED = 10;
		public static final byte REMOVE = 11;
		public static final byte PATH = 12;
		public static final byte DIR_TOP_LEVEL = 13;
		public static final byte FILE_TOP_LEVEL = 14;
		public static final byte PATH_NOT_SEL = 15;
		public static final byte DIR_TEMP = 16;
		public static final byte DIR_NEW = 17;
		public static final byte TRUE_ROOT = 18;
		public static final byte DIR_DELETED = 19;
		public static final byte DIR_TOP_NEW = 20;
		
		
	
	/**
	 * A null argument is treated as 0 and yields "STATE_NOT_DEFINED"; codes 6 and 9, any negative
	 * value and anything above 20 fall through to "?".
	 */
	public static String get (Byte b)
	{
		byte		_b=0;
		
		if(b != null)
			_b = b;
		
		switch(_b)
		{
			case 0:		return "STATE_NOT_DEFINED";
			case 1:		return "FILE_DELETED";
			case 2:		return "FILE_NOT_SELECTED";
			case 3:		return "FILE_SELECTED";
			case 4:		return "FILE_MODIFIED";
			case 5:		return "FILE_NEW";
			case 7:		return "FILE_DESELECTED";
			case 8:		return "DIR_NOT_SELECTED";
			case 10:	return "DIR_SELECTED";
			case 11:	return "REMOVE";
			case 12:	return "PATH";
			case 13:	return "DIR_TOP_LEVEL";
			case 14:	return "FILE_TOP_LEVEL";
			case 15:	return "PATH_NOT_SEL";
			case 16:	return "DIR_TEMP";
			case 17:	return "DIR_NEW";
			case 18:	return "TRUE_ROOT";
			case 19:	return "DIR_DELETED";
			case 20:	return "DIR_TOP_NEW";
		}
		
		// Reached for every code without a case, so callers get "?" rather than an exception.
		return "?";
	}
} // brabeto.Flags
