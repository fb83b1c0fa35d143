/*
 * Catalog directory with id, name, parent id and flag; toString shows the flag through Flags.get.
 */
package brabeto;

public class Directory
{
    public Long id = null;
    public String name = null;
    public Long parentId = null;
    public Byte flag = null;


    @Override
    public String toString()
    {
        return id + " / " + name + "[" + Flags.get(flag) + "]";
    }
}
