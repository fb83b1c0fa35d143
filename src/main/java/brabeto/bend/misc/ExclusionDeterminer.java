/*
 * Holds one shared set of file exclusions, parsed from a whitespace-separated string into exact
 * names and "*"-prefixed extension patterns. updateList replaces both lists and keeps the raw text
 * for getRawList. exclude checks names first, then the extension.
 */
package brabeto.bend.misc;

import java.util.ArrayList;

public class ExclusionDeterminer
{
	private static ExclusionDeterminer _inst = new ExclusionDeterminer();
	
	public static ExclusionDeterminer getInstance()
	{
		return _inst;
	}
	
	private String _rawEcList;
	// "filva.jfif"
	private final ArrayList<String> _nameList;
	// "*.txt"
	private final ArrayList<String> _extList;
	
	private ExclusionDeterminer()
	{
		_rawEcList = "";
		_nameList = new ArrayList<>();
		_extList = new ArrayList<>();
	}
	
	public void clear()
	{
		_nameList.clear();
		_extList.clear();
		_rawEcList = "";
	}
	
	public void updateList(String rawList)
	{
		_nameList.clear();
		_extList.clear();
		_rawEcList = rawList == null ? "" : rawList;
		storeExcl(rawList);
	}
	
	/**
	 * Splits on each single whitespace character, so a run of spaces yields empty entries, which
	 * land in the name list. Any entry starting with "*" is kept, star included, as an extension
	 * pattern.
	 */
	private void storeExcl(String l)
	{
		if (l == null) return;
		String[] entries = l.split("\\s");
		for (String s : entries)
		{
			if (s.startsWith("*"))
			{
				_extList.add(s);
				continue;
			}
			_nameList.add(s);
		}
	}
	
	/**
	 * Returns the text after the last dot, or "" when there is none. Example: "a.b.txt" gives
	 * "txt".
	 */
	private String getFileExtension(String argName)
	{
		char[] arc = argName.toCharArray();
		StringBuilder sb = new StringBuilder();
		String result = "";
		for (int i = arc.length - 1; i >= 0; i--)
		{
			char temp = arc[i];
			if (temp == '.')
			{
				result = sb.toString();
				break;
			}
			sb.insert(0, temp);
		}
		
		return result;
	}
	
	public String getRawList()
	{
		return _rawEcList;
	}
	
	public boolean exclude(String filename)
	{
		// Name matches are exact and case-sensitive; an extension matches as "*txt" or "*.txt".
		if (_nameList.contains(filename)) return true;
		String ext = getFileExtension(filename);
		return _extList.contains("*" + ext) || _extList.contains("*." + ext);
	}
}
