/*
 * Immutable holder of one restore-view entry: an optional id, a name, whether it is a folder, its
 * list of file versions and a state flag, all fixed in the constructor; the versions list is
 * stored and returned as passed.
 */
package brabeto.bend.restore;

import brabeto.FileVersion;

import java.util.ArrayList;

public class XRestoreData {

    private final String name;
    private final boolean isDir;
    private final ArrayList<FileVersion> versions;
    private final Long id;
    private final byte flag;

    public XRestoreData(Long id, String name, boolean isDir, ArrayList<FileVersion> versions, byte flag) {
        this.id = id;
        this.name = name;
        this.isDir = isDir;
        this.flag = flag;
        this.versions = versions;
    }

    public String getName() {
        return name;
    }

    public boolean dir() {
        return this.isDir;
    }

    public ArrayList<FileVersion> getVersions() {
        return versions;
    }

    public Long getId() {
        return this.id;
    }

    public byte getFlag() {
        return this.flag;
    }
}
