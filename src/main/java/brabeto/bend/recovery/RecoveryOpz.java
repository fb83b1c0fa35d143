/*
 * Rebuilds catalog file locations from the backup folders listed in the log file. recover() claims
 * the RECOVERY operation, opens the catalog, runs doRecover, closes the catalog according to the
 * return code and resets the operation to NOTHING. doRecover hands each plain file in each folder
 * to processFile, which skips it, marks it missing, deletes it, or records its location and
 * hashes.
 */
package brabeto.bend.recovery;

import brabeto.Apt;
import brabeto.BoatException;
import brabeto.Simpleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

public class RecoveryOpz {
    private final Apt      _mainf = Apt.getInst();
    /**
     * Volatile so that a cancel() from another thread is seen by doRecover's loop; nothing resets
     * it.
     */
    private volatile boolean _cancelled = false;
    
    public RecoveryOpz() {
    }
    /**
     * Requests cancellation of running recovery.
     */
    public void cancel() {
        this._cancelled = true;
    }
    public int recover() throws Exception {
        if (_mainf.opCoordinator.registerOp(Simpleton.Op.RECOVERY)) {
            throw new BoatException("Can't register op: RECOVERY");
        }
        _mainf.sql.openDB(); 
        int ret = this.doRecover();
        // Only a return of 0 uses the two-argument close; an exception from doRecover leaves
        // before any close or the NOTHING registration.
        if (ret == 0) {
            _mainf.sql.closeCatalog(false, true);
        } else {
            _mainf.sql.closeCatalog(false);
        }
        _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
        return ret;
    }
    private ArrayList <String> getDirs() throws IOException, BoatException {
        ArrayList <String>dirs = new ArrayList(); 
        Path lFile = _mainf.getSettings().logFile;
        try (BufferedReader bufReader = new BufferedReader(new FileReader(lFile.toFile()))) {
            String line;
            while ((line=bufReader.readLine()) != null) {
                // Keeps only lines of exactly 17 chars that start and end with '%'; removing the
                // '%' signs leaves a 15-char folder name.
                if (line.length() == 17 && line.indexOf("%") == 0 && line.lastIndexOf("%") == (line.length()-1)) {
                    dirs.add(line.replace("%", ""));
                }
            }
        }
        return dirs;
    }
    /**
     * @return 1 if stopped, 2 if cancelled
     * @throws Exception
     */
    private int doRecover() throws Exception {
        int retCode = 0;
        ArrayList<String> dirs = this.getDirs();
        
        int dLimit = dirs.size();
        for (int dNow = 0; dNow < dLimit; dNow++) {
            String backupDir  = dirs.get(dNow);
            // True only for the final logged folder: with 3 folders, dNow 2 gives 3 - 2 == 1.
            boolean lastDir = (dLimit - dNow) == 1;
            String resolvedDir = _mainf.resolveBackupDir(backupDir);
            if (resolvedDir.length() == 0) {
                continue;
            }
            // now get dir and check files there
            Path bDir = _mainf.getSettings().fileFolder;
            Path wDir = bDir.resolve(resolvedDir);
            try ( DirectoryStream <Path>stream = Files.newDirectoryStream(wDir) ) {
                for (Path path : stream) {
                    if (_mainf.isStopped()) {
                        retCode = 1;
                        // This break leaves only the current folder; the outer loop goes on, and
                        // each later folder stops at its first entry while the condition holds.
                        break;
                    }
                    if(_cancelled) {
                        retCode = 2;
                        break;
                    }
                    if (path.toFile().isDirectory()) {
                        continue;
                    }
                    // A file that can't be read or deleted is logged and left pending; the rest of the
                    // dir is still processed.
                    try {
                        processFile(path.toFile(), backupDir, lastDir);
                    } catch (IOException ex) {
                        Apt.log("@Recovery. Can't process file. " + ex.getMessage());
                    }
                }
            } catch (IOException ex) {
                Apt.log("@Recovery. Can't open dir. " + ex.getMessage());
                continue;
            }
        }
        return retCode;
    }
    private void processFile(File file, String backupDir, boolean lastDir) 
            throws SQLException, NoSuchAlgorithmException, IOException {
        // Files already recorded for this folder are skipped, so a rerun only touches unrecorded
        // ones.
        if (_mainf.sql.getFileLoc(backupDir, file.getName()) != null) {
            return;
        }
        Long fId = _mainf.sql.getIdFromFilelocs(file.getName());
        Path oFile = _mainf.getFilePath(fId);
        if (oFile == null || !oFile.toFile().exists()) {
            this.missedFile(fId, file, backupDir);
            return;
        }
        // Only in the last folder is a backup copy whose length differs from the original deleted,
        // and it is left unrecorded.
        if (lastDir) {
            if (oFile.toFile().length() != file.length()) {
                this.brokenFile(file, backupDir);
                return;
            }
        }
        // The signature is taken from the original file and the hash from the backup copy.
        String hash = _mainf.getFileSignature(oFile.toFile());
        String fhash= _mainf.getFileHash(file);
        this.realFile(fId, file, backupDir, hash, fhash);
    }
    private void missedFile(Long fId, File mFile, String backupDir) 
            throws SQLException, IOException, NoSuchAlgorithmException {
        // backupDir goes unused; the fixed values "@" and "noHash" are stored and the signature
        // becomes "00".
        _mainf.sql.assignFilelocDir("@", "noHash", mFile.getName());
        _mainf.sql.updateFileSignature(fId, "00");
    }
    private void brokenFile(File bFile, String backupDir) throws IOException {
        Files.deleteIfExists(bFile.toPath());
    }
    private void realFile(Long fId, File rFile, String backupDir, String hash, String fhash) throws SQLException {
        _mainf.sql.assignFilelocDir(backupDir, fhash, rFile.getName());
        _mainf.sql.updateFileSignature(fId, hash);
    }
}
