/*
 * Immutable pair of a backup directory name and its file count, as returned by getDir.
 */
package brabeto;

public class DirEntry
{
    public final String dir;
    public final int count;


    public DirEntry(String dir, int count)
    {
        this.dir = dir;
        this.count = count;
    }
}
