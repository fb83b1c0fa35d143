/*
 * Immutable record of one stored version of a file, with its ids, date, directory and name;
 * toString renders it as a list line such as "Ver. 2  (yyyy-MM-dd) : dir name".
 */
package brabeto;

public class FileVersion
{
private final String version;
private final String date;
private final long id;
private final long versionId;
private final String dir;
private final String name;

public FileVersion (long fileid, long versionid, int version, String date, String dir, String name)
{
this.id = fileid;
this.versionId = versionid;
// Stored one-based as text: a version argument of 0 becomes "1", and 4 becomes "5".
this.version = version + 1 + "";
this.date = date;
this.dir = dir;
this.name = name;
}

public String getVersion()
{
return version;
}

public String getDate()
{
return date;
}

// Turns a yyyyMMdd date into yyyy-MM-dd, or "?" for any other length.
private String formatDate()
{
StringBuilder sb = new StringBuilder();
// A null date throws here, since toCharArray is called on it.
char [] ar = date.toCharArray();

if(ar.length == 8)
{
sb.append(ar[0]);
sb.append(ar[1]);
sb.append(ar[2]);
sb.append(ar[3]);
sb.append('-');
sb.append(ar[4]);
sb.append(ar[5]);
sb.append('-');
sb.append(ar[6]);
sb.append(ar[7]);
}
else
sb.append("?");

return sb.toString();
}

public long getId ()
{
return id;
}

public long getVersionId()
{
return versionId;
}

public String getDir()
{
return dir;
}

public String getName()
{
return name;
}

@Override
public String toString()
{	
StringBuilder sb = new StringBuilder();

sb.append("Ver. ");
sb.append(version);
sb.append("  (");
sb.append(formatDate());
sb.append(") : ");
sb.append(dir);
sb.append(" ");
sb.append(name);

return sb.toString();
}
} // brabeto.FileVersion
