/*
 * Holds one deleted file's id, directory id and hash; toString shows only the id.
 */
package brabeto;

public class DeletedFile
{
    public Long dirId = null;
    public Long id = null;
    public String hash = null;


    @Override
    public String toString()
    {
        return "" + id;
    }
}
