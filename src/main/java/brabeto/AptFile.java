/*
 * Holds public nullable fields for one file entry; toString renders id / name followed by the
 * flag's name from Flags.get in brackets.
 */
package brabeto;

public class AptFile {
    public Long id = null;
    public Long parentId = null;
    public String name = null;
    public Byte flag = null;
    public String sig = null;
    public Integer fileCount = null;

    @Override
    public String toString() {
        return id + " / " + name + "[" + Flags.get(flag) + "]";
    }
}
