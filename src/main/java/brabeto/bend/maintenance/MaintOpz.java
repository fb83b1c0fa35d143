package brabeto.bend.maintenance;

import brabeto.Apt;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.Directory;
import brabeto.FileVersion;
import brabeto.Flags;
import brabeto.ResultWrapper;
import brabeto.VersionDeleter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

public class MaintOpz 
{
private final Apt _mainf;
private final VersionDeleter _vd;

// ==========================

public MaintOpz(boolean deleteFromFileloc) 
{
_mainf = Apt.getInst();
_vd = new VersionDeleter(deleteFromFileloc);
}
// ==========================

public void deleteOldVersions(int count) throws SQLException, IOException, BoatException
{
ResultWrapper rw;
ArrayList<Long>fIDs;
ArrayList<FileVersion> versions;

rw = null;
while((rw = _mainf.sql.getFileWithNVersion(count, rw)) != null)
    {
    fIDs = (ArrayList<Long>)rw.obj;
    for(Long id : fIDs)
        {
        versions = _mainf.sql.getAllVersions(id);
        // delete older vesions
        ArrayList<FileVersion> oldVersions = new ArrayList<>();
        // Index 0 is the newest version, so removing from the end keeps the newest count; with 5
        // versions and count 2, indexes 4, 3 and 2 go.
        while(versions.size() > count) // =version 0 / index 0 has the newest file 
            oldVersions.add(versions.remove(versions.size() - 1));
        // delete these version entries
        _mainf.sql.deleteVersions(oldVersions);
        // reset fileloc refs, so there won't be a version entry to duplicate
        _mainf.sql.resetVersions(id);   
        
        // Backed-up files are removed only after their version rows are deleted and the references
        // are reset.
        deleteBackedUpFiles(oldVersions);
        }
    }
}
// =============================================

private void deleteBackedUpFiles(ArrayList<FileVersion> versions) throws BoatException, IOException
{
if(_vd != null)
    _vd.deleteBackedUpFiles(versions);
}

// ==============================================

public void deleteDeselected() throws SQLException, IOException, BoatException
{
ResultWrapper rw;
ArrayList<AptFile> files;
ArrayList<FileVersion> versions;    

// delete files registered for removeW (status codes 11 and 7)
byte[] status = new byte[] {Flags.REMOVE, Flags.FILE_DESELECTED};
rw = null;    

// All versions and backed-up files go before the file rows themselves are deleted.
while((rw = _mainf.sql.getFilesByFlag(rw, status)) != null)
    {
    files = (ArrayList<AptFile>)rw.obj;
    for(AptFile md : files)
        {
        versions = _mainf.sql.getAllVersions(md.id);
        _mainf.sql.deleteVersions(versions);        
        deleteBackedUpFiles(versions);
        }
    }

// in main db = delete file with removeW status    
_mainf.sql.deleteDeselectedFiles(); 
    
// delete removeW dirs once they are empty
deleteRemoveDirs();
}

// ==============================================

public void deleteDeleted() throws SQLException, IOException, BoatException
{
ResultWrapper rw;
ArrayList<AptFile> files;
ArrayList<FileVersion> versions;    

rw = null;
byte[] status = new byte[] {Flags.FILE_DELETED};

while((rw = _mainf.sql.getFilesByFlag(rw, status)) != null)
    {
    files = (ArrayList<AptFile>)rw.obj;
    for(AptFile md : files)
        {
        versions= _mainf.sql.getAllVersions(md.id);
        _mainf.sql.deleteVersions(versions);        
        deleteBackedUpFiles(versions);
        }
    }

// in main db = delete no longer deleted files
_mainf.sql.deleteDeletedFiles();            

//---------- del deleted dirs
// delete deleted dirs once they are empty
deleteDeletedDirs();
}

// --------------------------------------------

private void deleteDeletedDirs() throws SQLException
{
deleteUnusedDirs(new byte[] {Flags.DIR_DELETED});
}

// ---------------------------------------------

private void deleteRemoveDirs() throws SQLException
{
deleteUnusedDirs(new byte[] {Flags.REMOVE});    
}

// ---------------------------------------------

private void deleteUnusedDirs(byte[] dirW) throws SQLException
{    
boolean delWorked;
// Repeats because deleting childless directories can leave their parents childless; stops after a
// pass that finds none.
int _spinCount = 0;
ArrayList<Directory> mdDirs;
ResultWrapper rw;
do
    {
    mdDirs = new ArrayList<>();
    rw = null;
    while((rw = _mainf.sql.getDirsByFlag(rw, dirW)) != null)
        {
        for(Directory md : (ArrayList<Directory>)rw.obj)
            {
            if(_mainf.sql.hasChildren(md.id) == false)
                mdDirs.add(md);
            }
        }    
    
    // An empty list means nothing will be deleted, so this ends the loop.
    delWorked = mdDirs.isEmpty() == false; // if the list is empty no deletion will have happened, so exit the loop 
    
    _mainf.sql.deleteDirsFromCat(mdDirs);   
    // since dirs are already "taken"off the list, must stop at some point
    } while(_spinCount++ <= 3500000 && delWorked == true);    
}
    
}
