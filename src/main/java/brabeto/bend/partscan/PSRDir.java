/*
 * Pairs a catalog directory with a deep marker; Register refuses directories beneath a stored deep
 * entry.
 */
package brabeto.bend.partscan;

import brabeto.Directory;

/**
 * PSRDir = partial scan register directory.
 * 
 */
public class PSRDir {
    public final Directory dir;
    public final boolean   isDeep;

    public PSRDir(Directory dir, boolean isDeep) {
        this.dir    = dir;
        this.isDeep = isDeep;
    }
}
