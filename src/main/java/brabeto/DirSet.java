/*
 * Mutable directory name and count, both null until set.
 */
package brabeto;

public class DirSet
{
    public String dir = null;
    public Integer count = null;
}
