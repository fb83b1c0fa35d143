package brabeto.bend.partscan;

import brabeto.Apt;
import brabeto.AptFile;
import brabeto.Directory;
import brabeto.Flags;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Little information register of directories chosen for partial scan.
 */
public class Register {
    private final Apt _mainf = Apt.getInst();
    private final ArrayList <AptFile> _files = new ArrayList();
    private final ArrayList <PSRDir> _dirs   = new ArrayList();
    
    /**
     * Adds dir unless it is already in or lies under a stored deep dir.
     * @param pDir
     * @return
     * @throws SQLException 
     */
    public boolean register(PSRDir pDir) throws SQLException {
        // Only flags 13 and 10 can be registered; any other flag returns false and nothing is
        // stored.
        if (pDir.dir.flag.byteValue() != Flags.DIR_TOP_LEVEL && pDir.dir.flag.byteValue() != Flags.DIR_SELECTED) {
            System.out.println("Kannot ... " + pDir);
            return false;
        }
        // This loop only logs the current entries.
        for (PSRDir rdir : _dirs) {
            if (rdir.isDeep) {
                    Apt.w("++ ", _mainf.getDirPath(rdir.dir.id));
            } else {
                    Apt.w("_+ ", _mainf.getDirPath(rdir.dir.id));
            }
        }
        // This returns false when some ancestor path is a stored deep dir, so dirs under a deep
        // dir are refused.
        if (!parentAlreadyStored(pDir.dir)) {
            Apt.w("Okz this is not ...!!!");
            return false;
        } else {
            boolean canAdd = true;
            // Entries match by resolved path, not by id. A stored shallow dir can be replaced by a
            // deep one at the same path; any other repeat is refused.
            PSRDir spDir = alreadyIn(pDir);
            if (spDir != null) {
                // just remember if this is deep
                if (pDir.isDeep) {
                    if (!spDir.isDeep) {
                        // ok, first time might be deep and emplace default state
                    } else {
                        canAdd = false;
                    }
                } else {
                    canAdd = false;
                }
            }
            if (canAdd) {
                Apt.w("Ok .. @dd " , pDir.dir);
                if (pDir.isDeep) {
                    // if we add deep dir, implicitly clean under and under nodes 
                    this.clearChildrenDirs(pDir);
                }
                this._dirs.add(pDir);
            } else {
                Apt.w("Kannot add becaus eit's already in ...");
            }
            return canAdd;
        }
    }
    /**
     * @param aDir to check
     * @return non null only when aDir equals by path to stored one.
     * @throws SQLException 
     */
    private PSRDir alreadyIn(PSRDir aDir) throws SQLException {
        Path aDirPath = _mainf.getDirPath(aDir.dir.id);
        PSRDir storedDir = null;
        for (PSRDir pdr : this._dirs) {
            if (aDirPath.equals(_mainf.getDirPath(pdr.dir.id))) {
                storedDir = pdr;
                break;
            }
        }
        return storedDir;
    }
    private void clearChildrenDirs(PSRDir pDir) throws SQLException {
        Path dirPath = _mainf.getDirPath(pDir.dir.id);
        ArrayList <PSRDir> removeList = new ArrayList();
        for (PSRDir pdDir : _dirs) {
            Path nodePath = _mainf.getDirPath(pdDir.dir.id);
            // Path.startsWith compares whole name elements, so /a/b is under /a but /ab is not.
            if (nodePath.startsWith(dirPath)) {
                Apt.w("dP: ", dirPath);
                Apt.w("dc: ", nodePath);
                removeList.add(pdDir);
            }
        }
        // Entries are removed in a second pass so that _dirs is not changed while it is being
        // iterated.
        for (PSRDir remDir : removeList) {
            _dirs.remove(remDir);
            Apt.w("d-", remDir);
        }
    }
    /**
     * Check if parent is deep dir.
     * @param dir
     * @return true only if is not deep. So true means we can add it.
     */
    private boolean parentAlreadyStored(Directory dir) throws SQLException {
        Path dPath  = _mainf.getDirPath(dir.id);
        Path parent = dPath.getParent();
        PSRDir pdir;
        boolean canAdd = true;
        // For /a/b/c this checks /a/b, then /a, then the root; getParent returns null above the
        // root.
        while (parent != null) {
            pdir = getStoredPDRDir(parent);
            if (pdir != null) {
                if (pdir.isDeep) {
                    canAdd = false;
                    break;
                }
            }
            parent = parent.getParent();
        }
        return canAdd;
    }
    private PSRDir getStoredPDRDir(Path path) throws SQLException {
        PSRDir rDir = null;
        for (PSRDir sdr : this._dirs) {
            if (path.equals(_mainf.getDirPath(sdr.dir.id))) {
                rDir = sdr;
                break;
            }
        }
        return rDir;
    }
    private void resetList() {
        this._dirs.clear();
        this._files.clear();
    }
    /**
     * This is the live list, so changes made by the caller change the register.
     */
    public ArrayList<PSRDir> getDirs() {
        return this._dirs;
    }
    
    public void clear() {
        this.resetList();
    }

    public void store() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * This matches by dir id, not by path, and removes the first match only.
     */
    public void remove(PSRDir rDir) {
        for (int dDir=0; dDir<this._dirs.size(); dDir++) {
            if (this._dirs.get(dDir).dir.id.equals(rDir.dir.id)) {
                this._dirs.remove(dDir);
                break;
            }
        }
    }
}
