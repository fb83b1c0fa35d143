/*
 * Restores backed-up files to disk, either as chosen versions of one file or as the latest version
 * of every file under one or more folders, and deletes stored versions. Each public restore
 * registers the RESTORE_DB_ACCESS op first, then walks the database rows through Apt, resolves
 * each backed-up location, and sends every copy through copyFile. Failures never stop a run; they
 * go through logFailure, which appends a line to a lazily created log file and sets _logged so
 * that an OK result comes back as PART_OK. cancel() may be called from another thread and is
 * noticed before the next file; it is cleared when the restore returns.
 */
package brabeto.bend.restore;

import brabeto.Apt;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.Directory;
import brabeto.FileLoc;
import brabeto.FileVersion;
import brabeto.Flags;
import brabeto.RestorePane;
import brabeto.ResultWrapper;
import brabeto.Simpleton;
import brabeto.VersionDeleter;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;

public class RestoreOpz{
    /**
     * PART_OK is returned only in place of OK, when at least one copy failed and was logged during
     * the same call.
     */
    public enum EndStat{OK,PART_OK,STOPPED,CANCEL,ERROR}
    /**
     * The constant's name is written, prefixed by '@', at the start of each log line.
     */
    private enum Reason4Failure{FILE_EXISTS,IO_EXCEPTION,NOT_BACKEDUP,DEST_INVALID,SOURCE_DEST_NULL}
    
    private final Apt _mainf;
    /**
     * Parent directories already found or created during the current folder restore, so that each
     * is checked on disk once; emptied at the start of every folder restore.
     */
    private final ArrayList<Path> _okDirs;
    /**
     * Volatile so that a cancel() from another thread is seen by the loop running the restore.
     */
    private volatile boolean _cancel=false;
    /**
     * Log file for failed copies; created on the first failure and then reused by every later
     * restore of this instance.
     */
    private Path _collisionLog;
    /**
     * Set by each logged failure and reset at the start and end of every restore, so it reports
     * only the current call.
     */
    private boolean _logged;

    public RestoreOpz() {
        _mainf = Apt.getInst();
        _okDirs = new ArrayList<>();
        this._collisionLog=null;
        _logged=false;
    }
  
    /**
     * Restores next to the file's own parent folder, as looked up by preRestoreFiles.
     */
    public EndStat restoreFiles(long parentId, ArrayList<FileVersion> fileIds) throws SQLException, IOException, BoatException {
        return preRestoreFiles(parentId,fileIds,null);
    }
    public EndStat restoreFiles(long parentId, ArrayList<FileVersion> fileIds, Path dest) throws SQLException, IOException, BoatException {
        return preRestoreFiles(parentId,fileIds,dest);
    }
    private EndStat preRestoreFiles(long parentId, ArrayList<FileVersion> fileIds, Path dest)throws SQLException, BoatException, IOException{
        // A true result from registerOp aborts with BoatException before any state is touched.
        if(_mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_DB_ACCESS)){
            throw new BoatException("@Restore, can't register OP");
        }
        // Failures logged by an earlier restore don't count for this one.
        _logged=false;
        AptFile restFile=_mainf.getFile(parentId);
        // An unknown parent id ends the restore as ERROR with nothing logged.
        if(restFile==null){
            return EndStat.ERROR;
        }
        // With no explicit target the versions go back into the folder the file belonged to; if
        // that folder no longer resolves, the whole restore fails below.
        if(dest==null) dest=_mainf.getDirPath(restFile.parentId);
        EndStat ret;
        if(dest==null){ //if destination folder deleted.
            logFailure("??","(null)",Reason4Failure.DEST_INVALID);
            ret = EndStat.ERROR;
        }else{
            ret = doRestoreFiles(restFile, fileIds, dest);
        }
        // A cancel ends only the restore it was given for. Failures logged by this restore turn
        // OK into PART_OK.
        _cancel=false;
        if(ret == EndStat.OK && _logged){
            _logged=false;
            return EndStat.PART_OK;
        }else{
            return ret;
        }
    }
    /**
     * Copies each listed version to dest, naming all but the first with a running number; always
     * returns OK unless stopped or cancelled, because copy failures are only logged.
     */
    private EndStat doRestoreFiles(AptFile restFile, ArrayList<FileVersion> fileIds, Path dest) throws BoatException, SQLException {
        String resStr;
        int tag=0;
        for (FileVersion ver : fileIds) {
            if (ver == null) {continue;}
            // Stop and cancel are checked before every non-null version, so a restore ends between
            // copies and never during one.
            if(_mainf.isStopped()){return EndStat.STOPPED;}
            if(_cancel){return EndStat.CANCEL;}
            FileLoc fL = _mainf.sql.getFileLocById(ver.getVersionId());
            // A version with no location row is skipped without a log entry and without advancing
            // tag.
            if (fL == null) {continue;}
            // every version after the first gets a numeric prefix
            if(tag > 0){
                // For three found versions of "a.txt" the targets are "a.txt", "1_a.txt" and
                // "2_a.txt".
                resStr = tag + "_" + restFile.name;
            }else{
                resStr = restFile.name;
            }
            String loc = _mainf.resolveBackupDir(fL.dir);
            Path src;
            // An empty backup location means the file has no readable backup; the null src makes
            // copyFile log NOT_BACKEDUP.
            if("".equalsIgnoreCase(loc)){
                src=null;
            }else{
                src=Paths.get(loc, fL.name);
            }
            Path res;
            if(dest != null){
                res = dest.resolve(resStr);
            }else{
                res=null;
            }
            // copyFile reports problems only through the log, so the loop goes on after a failed
            // copy.
            copyFile(src,res);
            tag++;
        }
        return EndStat.OK;
    }
    public EndStat restoreFolder(long id, RestorePane.Mode mode) throws SQLException, IOException, BoatException {
        ArrayList<Long> ids=new ArrayList<>();
        ids.add(id);
        return restoreFolder(ids,mode,null);
    }
    public EndStat restoreFolder(long id, Path dest, RestorePane.Mode mode) throws SQLException, IOException, BoatException {
        ArrayList<Long> ids=new ArrayList<>();
        ids.add(id);
        return restoreFolder(ids,mode,dest);
    }
    /**
     * Restores each folder id in turn, stopping at the first result other than OK and returning
     * it; an empty list yields OK.
     */
    private EndStat restoreFolder(ArrayList<Long> ids, RestorePane.Mode mode, Path dest) throws SQLException, IOException, BoatException {
        if(_mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_DB_ACCESS)){
            throw new BoatException("@Restore, can't register OP");
        }
        _logged=false;
        EndStat ret=EndStat.OK;//in case array is empty
        for(Long id : ids){
            ret = doRestoreFolder(id,dest,mode);
            if(ret != EndStat.OK){
                break;
            }
        }
        _cancel=false;
        if(ret == EndStat.OK && _logged){
            _logged=false;
            return EndStat.PART_OK;
        }else{
            return ret;
        }
    }
    /**
     * Collects the folder and every folder below it, copies the latest version of each file that
     * the mode keeps, and afterwards creates the folders that had no files at all.
     */
    private EndStat doRestoreFolder(long id,Path dest,RestorePane.Mode mode) throws SQLException, BoatException, IOException {
        _okDirs.clear();
        ArrayList<Directory> dirs  = new ArrayList<>(); //dirs without files, created empty afterwards
        ArrayList<Directory> tempDirs;
        // The requested folder itself is appended after its descendants, so it is processed last.
        tempDirs = _mainf.getAllDirs(id);
        tempDirs.add(_mainf.sql.getDir(id));
        while(!tempDirs.isEmpty()){
            Directory dir = tempDirs.remove(0);
            ResultWrapper files;
            files = null;
            // Stays 1 only when the first page query returns null, marking the folder as holding
            // no files; a folder whose files were all skipped still counts as non-empty.
            int x=1;
            // Each call receives the previous page and returns the next one, or null when there
            // are no more.
            while((files=_mainf.sql.getAllChildrenFiles(files,dir.id))!=null){
                x=0;
                for(AptFile file : (ArrayList<AptFile>) files.obj){
                    if(_mainf.isStopped()){return EndStat.STOPPED;}
                    if(_cancel){return EndStat.CANCEL;}
                    // Filtered files are passed over before any database lookup.
                    if(skip(mode,file.flag)){continue;}
                    // Folder restores always take the newest stored version of a file.
                    FileLoc fL=_mainf.sql.getLatestVersion(file.id);
                    if(fL==null){continue;}
                    String loc = _mainf.resolveBackupDir(fL.dir);
                    Path src;
                    if("".equalsIgnoreCase(loc)){
                        src=null;
                    }else{
                        src=Paths.get(loc, fL.name);
                    }
                    Path res;
                    // Without a target the file goes back to its original path; with one, its path
                    // relative to the restored folder is placed under dest, e.g. "docs/a.txt"
                    // under dest "/tmp/r" gives "/tmp/r/docs/a.txt".
                    if(dest==null){
                        res=_mainf.getFilePath(file.id);
                    }else{
                        Path filePath=_mainf.getFilePathForRestoreHalted(file.id,id);
                        if(filePath!=null){
                            res = dest.resolve(filePath);
                        }else{
                            res=null;
                        }
                    }
                    copyFile(src, res);
                }
            }
            // Only file-less folders allowed by validDir are remembered for createEmptyDirs.
            if(x!=0 && validDir(dir,mode)){
                dirs.add(dir);
            }
        }
        createEmptyDirs(id,dirs,dest,mode);
        return EndStat.OK;
    }
    /**
     * PATH and PATH_NOT_SEL folders are never recreated empty; in ACTIVE mode only top-level,
     * selected and not-selected folders are, and any other mode accepts every remaining folder.
     */
    private boolean validDir(Directory dir, RestorePane.Mode mode){
        if(dir.flag==Flags.PATH) {return false;}
        if(dir.flag==Flags.PATH_NOT_SEL) {return false;}
        if(mode== RestorePane.Mode.ACTIVE){
            return dir.flag==Flags.DIR_TOP_LEVEL||dir.flag==Flags.DIR_SELECTED||dir.flag==Flags.DIR_NOT_SELECTED;
        }else{
            return true;
        }
    }
    private void createEmptyDirs(long id,ArrayList<Directory> dirs,Path dest,RestorePane.Mode mode) throws SQLException, IOException {
        // Other modes restore files only and create no empty folders; folders that already exist
        // or whose path does not resolve are left alone.
        if(mode== RestorePane.Mode.ALL || mode== RestorePane.Mode.ACTIVE){
            for(Directory dir : dirs){
                if(dest==null){
                    Path res = _mainf.getDirPath(dir.id);
                    if(res != null && !res.toFile().exists()){
                        Files.createDirectories(res);
                    }
                }else{
                    Path resRel = _mainf.getDirPathForRestoreHalted(dir.id,id);
                    if(resRel != null){
                        Path res = dest.resolve(resRel);
                        if(!res.toFile().exists()){
                            Files.createDirectories(res); 
                        }
                    }
                }
            }
        }
    }
   
    public EndStat restoreAll(Path dest,RestorePane.Mode mode) throws SQLException, IOException, BoatException {
        // Restores every root folder in order, with the same stop-at-first-failure rule as
        // restoreFolder.
        return restoreFolder(_mainf.sql.getRootDirs(),mode,dest);
    }
    /**
     * ALL keeps every file. DELETED modes keep only flag 1, DESELECT modes only flags 11 and 7,
     * and ACTIVE modes only flags 3 and 14. Any other mode skips everything.
     */
    private boolean skip(RestorePane.Mode mode, byte flag){
        switch(mode){
            case ALL:return false;
            case DELETED:
            case DELETED_VERSION:return flag!=Flags.FILE_DELETED;
            case DESELECT:
            case DESELECT_VERSION:return flag!=Flags.REMOVE&&flag!=Flags.FILE_DESELECTED;
            case ACTIVE:
            case ACTIVE_VERSION:return !(flag==Flags.FILE_SELECTED||flag==Flags.FILE_TOP_LEVEL);
        }
        return true;
    }

    /**
     * Copies a backed up file to its restore location, logging any failure.
     * @param src backed up file, relative to the file folder
     * @param res restore target
     * @throws brabeto.BoatException
     */
    private void copyFile(Path src, Path res) throws BoatException {
        // The both-null case is tested first so that each single-null case below can print the
        // other path.
        if(src == null && res == null){
            logFailure("?","?",Reason4Failure.SOURCE_DEST_NULL);
            return;
        }
        if(src == null){
            logFailure("?",res.toString(),Reason4Failure.NOT_BACKEDUP);
            return;
        }
        if(res == null){
            logFailure(src.toString(),"?",Reason4Failure.DEST_INVALID);
            return;
        }
        // src is relative to the configured file folder and is made absolute here.
        Path abSrc = _mainf.getSettings().fileFolder.resolve(src);
        Path resDir = res.getParent();
        // A target with no parent is dropped silently, without a log entry.
        if(resDir==null){return;}
        // A parent that cannot be created logs DEST_INVALID for this file; it is not cached, so
        // the next file in it tries again.
        if(!_okDirs.contains(resDir)){
            if(!resDir.toFile().exists()){
                try {
                    Files.createDirectories(resDir);
                } catch (IOException ex) {
                    logFailure(src.toString(), res.toString(),Reason4Failure.DEST_INVALID);
                    return;
                }
            }
            _okDirs.add(resDir);
        }
        try {
            // Without copy options Files.copy never replaces an existing target, so an existing
            // file is kept and reported as FILE_EXISTS.
            Files.copy(abSrc, res);
        } catch(FileAlreadyExistsException e){
            logFailure(src.toString(),res.toString(),Reason4Failure.FILE_EXISTS);
        } catch (IOException ex) {
            logFailure(src.toString(),res.toString(),Reason4Failure.IO_EXCEPTION);
        }
    }
    private void logFailure(String src, String res, Reason4Failure reason){
        // Set before any file work so the failure is reported through PART_OK even when the log
        // itself cannot be written.
        this._logged=true;
        if(_collisionLog==null){//make file first
            try {
                Path dir=_mainf.getSettings().restoreErrorFolder;
                if(!dir.toFile().exists()){
                    Files.createDirectories(dir);
                }
                // The name joins Apt.currentDate and the current time in milliseconds with "_" and
                // ends in ".txt".
                this._collisionLog=dir.resolve(Apt.currentDate+"_"+System.currentTimeMillis()+".txt");
                Files.createFile(this._collisionLog); 
            } catch (BoatException | IOException ex) {
            }
        }
        // A log that could not be made is not written to; _logged still reports the failure.
        if(_collisionLog==null){return;}
        try {
            // A failed copy of "x/a" to "/r/a" is written as "@FILE_EXISTS x/a --> /r/a".
            String contents = '@'+reason.toString()+' '+src+" --> "+res+'\n';
            Files.write(this._collisionLog,contents.getBytes(), StandardOpenOption.APPEND);
        } catch (IOException ex) {
        }
    }
    public EndStat deleteVersions(long parentId, ArrayList<FileVersion> fileIds,boolean delBackup) throws BoatException, IOException, SQLException{
        if(_mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_DB_ACCESS)){
            throw new BoatException("Can't register op");
        }
        // Version rows are removed and the parent's versions reset before the backed-up files are
        // deleted.
        _mainf.sql.deleteVersions(fileIds);
        _mainf.sql.resetVersions(parentId);
        VersionDeleter fileDel = new  VersionDeleter(delBackup);
        fileDel.deleteBackedUpFiles(fileIds);
        // The stop check comes only after all deletions, so STOPPED does not mean any step was
        // skipped.
        if(_mainf.isStopped()) {return EndStat.STOPPED;}
        return EndStat.OK;
    }
    /**
     * Ends the running restore at its next checked item.
     */
    public void cancel(){this._cancel=true;}
}
