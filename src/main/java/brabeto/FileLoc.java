/*
 * One file location row: its id, the file it belongs to, stored name, backup directory, version,
 * date and hash. Copy fills dir with a directory name or an error marker, and toString joins id,
 * file id, dir and name.
 */
package brabeto;

public class FileLoc
{
    public Long id = null;
    public Long fileId = null;
    public String name = null;
    public String dir = null;
    public Integer version = null;
    public String date = null;
    public String hash = null;


    @Override
    public String toString()
    {
        return id + " / " + fileId + " / " + dir + " / " + name;
    }
}
