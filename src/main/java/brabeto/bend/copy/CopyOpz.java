/*
 * Copies each file the catalog lists as needing backup into numbered backup directories, checking
 * every copy by comparing MD5 digests of the bytes read and written. copy() waits, registers the
 * COPY op, opens the database and makes sure the backup root exists; doCopy() then pages through
 * batches of pending entries. For each entry, DirGetter supplies a directory, copyFile() claims a
 * free name there, and the stream copy returns the hash, which is stored in the catalog with the
 * directory name. cleanUp() closes the catalog and, unless stopped, resets the op and reports
 * through the done callback. pause() sets a volatile flag that the loop checks before each file.
 */
package brabeto.bend.copy;

import brabeto.Apt;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.DirEntry;
import brabeto.FileLoc;
import brabeto.RestoreDirectories;
import brabeto.ResultWrapper;
import brabeto.Settings;
import brabeto.Simpleton;
import brabeto.bend.misc.Utilz;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

public class CopyOpz 
{
private final Apt _mainf;    
private final CopyInProgressCallback _copyCB;
private final CopyDoneCallback _doneCB;
/**
 * Set when any copy returns no hash and never reset, so it covers the whole run and is passed to
 * the done callback.
 */
private boolean _someFailed;            
/**
 * Volatile so a pause() from another thread is seen by the copy loop; the flag is checked only
 * between files, so the file in transfer finishes first.
 */
private volatile boolean _pause = false;

// ------- constants
public static final String ERR_NO_FILE = "@no_file";
/**
 * Stored in the fileloc entry's directory column, with "x" as its hash, when no source path can be
 * found for the file id.
 */
public static final String ERR_NULL_PATH = "@null_path";
public static final String ERR_NULL_HASH = "@null_hash";
// --------------------    

public CopyOpz(Apt mainf, CopyInProgressCallback icb, CopyDoneCallback dcb)
{
_mainf = mainf;
_copyCB = icb;
_doneCB = dcb;
_someFailed = false;
}

// ========================================
public void copy() throws Exception
{
// wait a little before starting
Thread.sleep(1500L);    
Settings sets = _mainf.getSettings();
// notify main op manager
_mainf.opCoordinator.registerOp(Simpleton.Op.COPY);
_mainf.sql.openDB();                
// The root must exist before DirGetter creates its subdirectories and resolves paths under it.
if(!sets.fileFolder.toFile().exists())
    Files.createDirectories(sets.fileFolder);    
doCopy();
cleanUp();
}

// ========================================

private void doCopy() throws SQLException, IOException, BoatException, NoSuchAlgorithmException
{
ResultWrapper rw;
ArrayList<FileLoc> fileLocs;
double tCount = 0.0, 
        copied = 0.0,
        prog = 0.0;    
// Construction creates the backup log with CREATE_NEW, so it throws FileAlreadyExistsException if
// the log file is already there.
DirGetter directories = new DirGetter(1000); // 1000 files in a directory    
boolean exit = false;    
                                        
rw = null;                                
// The total serves as the divisor for progress and as the base of the overrun cap below.
tCount = (double)_mainf.sql.getFilesToCopyCount();

// Passing the previous wrapper fetches the next batch, and null ends paging; the exit flag is
// tested after that fetch, so one more batch is read once exit is set.
while((rw = _mainf.sql.getFilesToCopy(rw)) != null && exit == false)
    {        
    fileLocs = (ArrayList<FileLoc>)rw.obj;
    for(FileLoc md : fileLocs)
        {
        if(_mainf.isStopped() || _pause == true) return;
        copied++; 
        // Caps the run when the batches yield more rows than were counted, e.g. tCount 100 stops
        // on the 111th entry.
        if(copied > tCount + 10)
            {
            exit = true;
            break;
            }        
        // get a valid backup directory
        GetterValue gv = directories.getBackupDir();
        String mdHash = null,
                backupDirName;
        Path backupDir = gv.path,
                dest,
                src = _mainf.getFilePath(md.fileId);
        
        if(src == null)
            {
            _mainf.sql.updateFilelocEntry(md.id, ERR_NULL_PATH, "x");
            _copyCB.toCopy(ReportType.SRC_NULL, prog, "id (" + md.fileId + ")");                             
            continue;                                    
            }
                    
        // Guards the division; with 25 copied of 100 the progress is 0.25, and at tCount 0 no OK
        // report is sent.
        if(tCount > 0)
            {
            String fn = src.getFileName().toString();
            prog = copied/tCount;
            _copyCB.toCopy(ReportType.OK, prog, fn);
            }        
                    
        // md.name is only the first try; copyFile may choose another name and record it in the
        // catalog.
        dest = backupDir.resolve(md.name);
        mdHash = copyFile(src, dest, md);                    
            
        if(mdHash != null)            
            {
            // The signature is read from the source after the copy and stored only when non-empty.
            String sigValue = _mainf.getFileSignature(src.toFile());
            backupDirName = gv.dir;                    
            // Only the directory name is stored, not the full path; it is resolved against the
            // file folder through resolveBackupDir.
            _mainf.sql.updateFilelocEntry(md.id, backupDirName, mdHash);
            if(sigValue.length() > 0)
                _mainf.sql.updateFileSignature(md.fileId, sigValue);            
            }
        else
            {
            _someFailed = true;
            _copyCB.toCopy(ReportType.COPY_FAILED, prog, src.toString());               
            }                              
        }        
    }    
}

// =================================================

private void cleanUp() throws IOException, SQLException, BoatException
{
// Runs on stop and pause too, so the catalog is closed on every normal return from doCopy.
_mainf.sql.closeCatalog(false, true);
if(_mainf.isStopped() == false)
    {    
    // notify main op manager
    _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
            
    // The pause flag is reported as the cancelled value.
    _doneCB.done(_pause, _someFailed);
    }
}

// =================================================

private String copyFile(Path src, Path dest, FileLoc fl) throws SQLException, BoatException, IOException
{
    String newName,
            result;
    boolean copyFailed = false;
    
    // --------------------------
    int count = 0;
    // count is the attempt number; it becomes -1 once a name is claimed, which ends the loop.
    while(count >= 0)
        {
        // Attempt 0 uses the given name and attempts 1 to 250 use random names, so the copy fails
        // once the 251st name is also taken.
        if(count > 250)
            {                            
            copyFailed = true;
            _copyCB.toCopy(ReportType.COPY_FAILED, 0, src.toString());    
            break;
            }   
        
        try
            {
            if(count > 0)
                {                
                // A new name is count, 15 random characters and the catalog file's extension, then
                // encoded; e.g. count 3 and extension "txt" give "3" + rnd + ".txt" before
                // encoding. The catalog name is updated before the file is claimed.
                AptFile mdDesc = _mainf.getFile(fl.fileId);
                String ext = Apt.getFileExtension(mdDesc.name),
                        rnd = RestoreDirectories.getRandString(15);
                
                if(ext.length()> 0)
                    ext = "." + ext;        
                    
                newName = count + rnd + ext;
                newName = _mainf.encodeFileName(newName, mdDesc.id, mdDesc.fileCount);
                
                _mainf.sql.updateFilelocName(fl.id, newName);
                dest = Paths.get(dest.getParent().toString(), newName); 
                }
            
            // createFile claims the name atomically and throws FileAlreadyExistsException if a
            // file is already there, which drives the retry.
            Files.createFile(dest);  
            count = -1;
            // exiting the while loop...
            }
        catch(FileAlreadyExistsException exx)                
            {            
            // name taken, retry with a new random name
            count++;
            }
        catch(IOException ex)
            {    
            // Any other I/O error fails at once without retrying; nothing was created, so nothing
            // is deleted later.
            copyFailed = true;
            break;
            }
        }
    
    if(copyFailed == true) 
        result = null;
    else
        result = doCopy(src, dest);    
    
    // A failed copy removes the file at dest that createFile claimed, an empty placeholder or a
    // partly written copy. When no name was claimed, dest is another backup's file and stays.
    if(result == null && !copyFailed) 
        {
        Files.deleteIfExists(dest);
        }
    
    return result;
    }

// =====================================================================
    
private String doCopy(Path source, Path dest) 
    {
    // Each digest sees the bytes as they pass: the input digest covers bytes read from the source,
    // the output digest bytes handed to the destination stream, not bytes read back from disk.
    try (
        FileInputStream fisSrc = new FileInputStream(source.toFile());
            DigestInputStream disSrc = new DigestInputStream(fisSrc, MessageDigest.getInstance("md5"));
        BufferedInputStream bisSrc = new BufferedInputStream(disSrc);         
        
        FileOutputStream fisDst = new FileOutputStream(dest.toFile());
            DigestOutputStream disDst = new DigestOutputStream(fisDst, MessageDigest.getInstance("md5")); 
        BufferedOutputStream bisDst = new BufferedOutputStream(disDst);                  
        )
        {
        byte[] buffer = new byte[16384];
        int read;

        while ((read = bisSrc.read(buffer)) >= 0) 
            {
            bisDst.write(buffer, 0, read);
            // Checked after each chunk of up to 16 KB; the exception is caught below, the result
            // is null, and copyFile deletes the partial file.
            if(_mainf.isStopped() == true)
                {
                throw new BoatException("Stop called");
                }
            }
            
            
        // The buffered stream must be flushed so every byte has gone through the output digest
        // before it is read.
        bisDst.flush();
        String md5_1 = Utilz.byteToHex(disSrc.getMessageDigest().digest()),
                md5_2 = Utilz.byteToHex(disDst.getMessageDigest().digest());
        
        if(md5_1.equalsIgnoreCase(md5_2))
            return md5_1;
        else
            return null;
        }
    catch(Exception ex)
        {
        // Any failure, including a missing source, a missing MD5 provider or a stop, yields null,
        // which copyFile treats as a failed copy.
        return null;
        }
    }
         
// -----------------------------------------------

public void pause()
{
_pause = true; // there is no thread sync, but thi will trigger a loop exit
_copyCB.toCopy(ReportType.OK, -1, "Pausing, waiting for current transfer to complete.");
}
        
// =================================================
    
    private class GetterValue
    {
    public final Path path;
    public final String dir;
    
    /**
     * Pairs the directory name stored in the catalog with the resolved path that files are written
     * to.
     */
    public GetterValue(String d, Path p) // copy to a resource path (location) 
        {
        dir = d;
        path = p;
        }
    }
   
// -----------------------------------------------   
    
  private  class DirGetter
    {
    final Settings _settings;
    final int _limit;    
    int _currentCount;
    String _currentDir;
    Path _currentPath;
    final RestoreDirectories _restoreDirs;    
    
    public DirGetter(int limit) throws SQLException, BoatException, IOException
        {        
        _settings = _mainf.getSettings();
        _limit = limit;
        _currentCount = limit;  // will trigger a getDir() on first call to getBackupDir()
        _restoreDirs = _mainf.getDirGetter();
        _currentDir = "";
        
        // backup log init
        Files.write(_settings.logFile, new byte[0], StandardOpenOption.CREATE_NEW , StandardOpenOption.WRITE);
        }
    
    public GetterValue getBackupDir() throws SQLException, BoatException, IOException
        {
        GetterValue gv;
        
        // A directory from RestoreDirectories keeps its existing count, so with limit 1000 an
        // entry whose count is 990 takes 10 more files before the next switch.
        if(_currentCount >= _limit) // current directory has  >_limit files in it
            {
            DirEntry de = _restoreDirs.getDir();
            _currentCount = de.count;
            _currentDir = de.dir;
            _currentPath = _settings.fileFolder.resolve(_mainf.resolveBackupDir(de.dir));
            // Each switch appends the directory name between percent signs to the log; DSYNC
            // writes it through before the directory is created.
            Files.write(_settings.logFile, ("%" + _currentDir + "%\n").getBytes(), StandardOpenOption.WRITE , StandardOpenOption.APPEND, StandardOpenOption.DSYNC);
            
            // dont save info in catalog
            Files.createDirectories(_currentPath);
            gv = new GetterValue(_currentDir, _currentPath);
            }
        else
            gv = new GetterValue(_currentDir, _currentPath);
        
        // The file is counted when its directory is handed out, even if its copy later fails.
        _currentCount++;
        
        // Checked after the switch, so an empty directory name from RestoreDirectories stops the
        // run with an exception.
        if(_currentDir == null || _currentDir.length() == 0)        
            throw new BoatException("Can't get backup directory.");
        
        return gv;
        }
    
    }
    
// =================================================
    
public interface CopyInProgressCallback
    {
    /**
     * prog is the fraction done in doCopy, 0 when name claiming gives up, and -1 from pause().
     */
    public void toCopy(ReportType rt, double prog, String msg);
    }
    
// =================================================    
    
public interface CopyDoneCallback
    {
    public void done(boolean cancelled, boolean someFailed);
    }    
    
// =================================================

public enum ReportType 
    {
    OK,
    COPY_FAILED,
    SRC_NULL        
    }
}
