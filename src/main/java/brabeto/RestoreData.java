/*
 * Holds one restore-list entry: an id, a name, a directory flag, a flag byte and an observable
 * list of FileVersion items. Every field is set once in the constructor. The list is stored as the
 * given reference, so changes made through getVersions() show up for every holder of that list.
 */
package brabeto;

import javafx.collections.ObservableList;

public class RestoreData {
    private final String name;
    private final boolean isDir;
    private final ObservableList<FileVersion> versions;
    private final byte flag;
    private final Long id;
    
    public RestoreData(final Long id,
            final String name,
            final boolean isDir,
            final ObservableList<FileVersion> versions,
            final byte flag) {
        this.id = id;
        this.name = name;
        this.isDir = isDir;
        this.flag = flag;
        this.versions = versions;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Returns whether the entry was built as a directory.
     */
    public boolean dir() {
        return isDir;
    }
    
    public ObservableList<FileVersion> getVersions() {
        return versions;
    }
    
    public Long getId() {
        return id;
    }
    
    public byte getFlag() {
        return this.flag;
    }
    
}
