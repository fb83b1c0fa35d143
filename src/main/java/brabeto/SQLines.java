/*
 * Stores a scanner's catalog in an H2 database: directories, files, their stored versions
 * (filelocs) and key/value settings. It also keeps a second, throwaway H2 database with new,
 * deleted and modified files collected during a scan. The single instance from getInstance owns
 * both JDBC connections, and catDB is null whenever the catalog is closed, so createDB or openDB
 * must succeed before any query method, and closeCatalog or closeOnError puts the object back into
 * the closed state. Most public methods are synchronized on that instance, so threads take turns
 * on the shared connections. Listing methods return pages of at most 250 rows ordered by id,
 * wrapped in a ResultWrapper whose last field is the highest id read; passing that wrapper back
 * continues after it, and a null return means no rows remain.
 */
package brabeto;

import brabeto.bend.misc.ExclusionDeterminer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

public class SQLines {

    /**
     * The single instance is built during class initialization. The constructor throws when
     * Apt.getInst() is null, so Apt must already hold its instance the first time SQLines is
     * touched, or initialization of this class fails.
     */
    private static final SQLines _thisObj = new SQLines();
    /**
     * Application object that supplies settings (database paths and H2 URLs), the operation
     * coordinator and file/directory path lookups. It is set once in the constructor and read by
     * open, close, restore and deleted-file logic.
     */
    private final Apt _mainf;
    //jdbc connections to catalog,  and temp h2 db for restore procedure
    private Connection catDB = null, tempDB = null;
    //helper object
    private final ExclusionDeterminer _excDet = ExclusionDeterminer.getInstance();
    /**
     * Marker written into the temp deleted table's hash column when a file has no fileloc row, or
     * when its latest stored version has no usable hash. Later steps can then tell these rows
     * apart from rows carrying a real hash or an empty string.
     */
    private static final String  NOLOCS_HASH = "noFileLocsEntry";

    public static SQLines getInstance(){
        return _thisObj;
    }

    private SQLines(){
        _mainf = Apt.getInst();
        // Refusing a null application object here makes the failure appear at class initialization
        // rather than later inside a query method.
        if (_mainf == null) throw new NullPointerException();
    }

    /**
     * Creates new catalog database.
     * @throws  java.sql.SQLException
     * @throws  BoatException if catalog exists.
     */
    public synchronized void createDB() throws SQLException, IOException, BoatException {
        // An open catalog connection means a catalog is already in use, so creation returns
        // without touching any file.
        if (catDB != null) return;
        Settings settings = _mainf.getSettings();
        // Creation is refused when either the catalog or its backup exists on disk, so a new
        // archive is never layered over an old one; the user must clear the folder first.
        if (settings.catalogPath.toFile().exists() || settings.catalogBackupPath.toFile().exists()){
            throw new BoatException("There are catalog, or catalog backup in the folder. Can't create archive.\nClean up the folder and try again.");
        }
        //query strings
        String dirstring = "CREATE TABLE dirs(id BIGINT IDENTITY, name VARCHAR NOT NULL, parent BIGINT, flag TINYINT NOT NULL);";
        String filestring = "CREATE TABLE files(id BIGINT IDENTITY, dirid BIGINT, name VARCHAR NOT NULL, flag TINYINT NOT NULL, sig VARCHAR_IGNORECASE(40) NULL, filecount INT);";
        // files.dirid refers to dirs.id and filelocs.fileid to files.id. A fileloc row whose dir
        // is null is a version that still needs copying, as getFilesToCopy, isPaused and
        // getFilesToCopyCount read it.
        String filelocstring = "CREATE TABLE filelocs(id BIGINT IDENTITY, fileid BIGINT NOT NULL, name VARCHAR, dir VARCHAR, version INT NOT NULL, date VARCHAR(8) NULL, hash VARCHAR_IGNORECASE(60));";
        // The settings table holds single rows keyed 'version', 'ext', 'type' and 'new', each
        // written by its own upsert or insert method below.
        String settingsstring = "CREATE TABLE settings(key VARCHAR_IGNORECASE(50) NOT NULL, value VARCHAR_IGNORECASE NOT NULL)"; 
        Statement stat;
        // IFEXISTS=FALSE lets H2 create the database file. The try-with-resources closes this
        // connection when the block ends, so createDB leaves the new catalog closed and openDB
        // must be called to use it.
        try (Connection useConnection = DriverManager.getConnection(
                "jdbc:h2:" + settings.h2Catalog + ";IFEXISTS=FALSE;TRACE_LEVEL_SYSTEM_OUT=1;TRACE_LEVEL_FILE=0;", "sa", "")) {
            stat = useConnection.createStatement();
            stat.execute(dirstring);
            stat.execute(filestring);
            stat.execute(filelocstring);
            stat.execute(settingsstring);
            // setVersion works only through catDB, so the fresh connection is put in the field
            // just long enough to store the supported version. The field is then nulled again so
            // isInitialized reports closed and a later openDB is not skipped by its own guard.
            catDB = useConnection;
            //store current version
            this.setVersion(XYZ.DBVersion);
            stat.close();
            catDB = null;
        }
    }

    /**
     * Opens connection to existing catalog, does necessary processing, so the programm can run.
     * @throws  java.sql.SQLException
     * @throws  BoatException if catalog version is not supported by current version of the scanner
     */
    public synchronized void openDB() throws SQLException, IOException, BoatException {
        if (catDB != null) return;  //already called
        Settings settings = _mainf.getSettings();
        // Outside dev mode the catalog is backed up before it is opened; a normal closeCatalog
        // later deletes the backup path, and closeCatalog(true) first asks AnalMover to restore.
        if (!Apt.execMode.isDevMode()) AnalMover.backUp();
        // IFEXISTS=TRUE makes H2 fail with an SQLException instead of silently creating an empty
        // catalog when the file is missing.
        catDB = DriverManager.getConnection(
                "jdbc:h2:" + settings.h2Catalog + ";IFEXISTS=TRUE;TRACE_LEVEL_SYSTEM_OUT=1;TRACE_LEVEL_FILE=0;", "sa", "");
        //check if catalog version is supported; a failed check closes the catalog as a mismatch does
        int[] version;
        try {
            // doCheckVersion returns {stored, supported}; the catalog stays open only if both
            // numbers are equal.
            version = doCheckVersion();
        } catch (SQLException | BoatException e) {
            this.closeCatalog(false);
            throw e;
        }
        // An exact match is required in both directions. Example: a stored version of 1 against a
        // supported version of 2 closes the catalog without restoring and throws BoatException; a
        // newer stored number is rejected the same way.
        if (version[0] != version[1]){
            this.closeCatalog(false);
            throw new BoatException("Catalog version not supported.");
        }
        //get exclusions
        this.getExcExtensions();
    }

    /**
     * Checks if current version of catalog is the one supported
     * @return stored catalog version and supported version
     */
    private int[] doCheckVersion() throws SQLException, BoatException {
        // Both start at -1 but are overwritten before the return; any failure leaves the method by
        // exception rather than returning -1.
        int ver = -1, curver = -1;
        String sqlQuery = "select value from settings where key='version'";
        try(Statement stat = catDB.createStatement();ResultSet rs = stat.executeQuery(sqlQuery); ) {
            // Only the first settings row with key 'version' is read; a missing row is treated as
            // version 1 by the else branch.
            if (rs.first()){
                String temp = rs.getString(1);
                try {
                    // A non-numeric value such as "abc" raises NumberFormatException, which
                    // becomes BoatException so openDB closes the catalog instead of running
                    // against an unknown format.
                    ver = Integer.parseInt(temp);
                }catch(NumberFormatException exc){
                    throw new BoatException("Can't get version.");
                }
            }
            else {
                //if version is not recorder, it's version 1
                ver = 1;
            }
            // Supported catalog version, the same number createDB stores.
            curver = XYZ.DBVersion;
        }
        // Index 0 is the version stored in the catalog, index 1 the version this code supports;
        // openDB compares the two.
        return new int[]{ver,curver};
    }

    //PUBLIC METHOD
    public synchronized void setVersion(int version) throws SQLException, BoatException {
        // Upserts the 'version' row: the existence query chooses between update and insert, so
        // repeated calls keep a single row. It needs catDB set, which createDB arranges
        // temporarily and openDB keeps.
        String versionTestQuery = "select * from settings where key='version'";
        String updateVersionQuery = "update settings set value = ? where key = 'version'";
        String addVersionQuery = "insert into settings(key, value) values('version', ?)";
        try (Statement stat = catDB.createStatement();
                PreparedStatement updateVersion = catDB.prepareStatement(updateVersionQuery);
                PreparedStatement addVersion = catDB.prepareStatement(addVersionQuery);
                ResultSet rs = stat.executeQuery(versionTestQuery)) {
            if (rs.first()) {
                //version already set, update it
                updateVersion.setString(1, String.valueOf(version));
                updateVersion.executeUpdate();
            } else {
                addVersion.setString(1, String.valueOf(version));
                addVersion.executeUpdate();
            }
        }
    }

    /**
     * Retrieves saved extentions, passes them to ExclusionDeterminer
     */
    private void getExcExtensions() throws SQLException {
        // When no 'ext' row exists the fetched list is null, and that null is passed to
        // ExclusionDeterminer.updateList unchanged.
        String exclist = this.fetchExclusionFromDB();
        // The determiner keeps the list in memory, and exclude() consults that copy rather than
        // querying the database each time.
        _excDet.updateList(exclist);
    }

    /**
     * Indicates whether catalog is connected or not
     */
    public synchronized boolean isInitialized(){
        return catDB != null;
    }

    /**
     * Saves exclusion list to catalog
     *
     * @param ext exclusion list
     * @throws SQLException
     */
    public synchronized void storeExcExtensions(String ext) throws SQLException {
        if (ext == null) ext = "";  //not to store null in db
        // A null result means no 'ext' row yet, so one is inserted. Any non-null value, even an
        // empty string, means a row exists and is updated, which keeps exactly one 'ext' row.
        if (fetchExclusionFromDB() == null) {
            //if list does not yet exists, craete new record
            try(PreparedStatement ps = catDB.prepareStatement(
                    "insert into settings(key, value) values('ext', ?)")) {
                ps.setString(1, ext);
                ps.executeUpdate();
            }
        }
        else {//otherwise update existing record
            try (PreparedStatement ps = catDB.prepareStatement(
                    "update settings set value = ? where key = 'ext'")) {
                ps.setString(1, ext);
                ps.executeUpdate();
            }
        }
        //update ExclusionDeterminer object
        getExcExtensions();
    }


    /**
     * Fetches exclusion list from catalog.
     *
     * @return  exclusion list
     * @throws  SQLException
     */
    private String fetchExclusionFromDB() throws SQLException {
        // Only the first matching row is used. Null signals that no row exists, which
        // storeExcExtensions relies on to choose between insert and update; a stored empty string
        // is returned as is.
        try(Statement kstat = catDB.createStatement();
                ResultSet exc = kstat.executeQuery(
                "select value from settings where key='ext';")) {
            if (exc.next()) return exc.getString(1);
            else return null;
        }
    }

    /**
     * Retrieves exclusion list from ExclusionDeterminer class object.
     *
     * @return exclusion list
     */
    public synchronized String getExcList() {
        // Answers from the determiner's in-memory state, loaded by openDB and refreshed by
        // storeExcExtensions, not from the database. After a close, clearPostClose has cleared the
        // determiner.
        return _excDet.getRawList();
    }


    /**
     * Get top-level directories
     */
    public synchronized ArrayList<Directory> getTopLevelDirectories() throws SQLException {
        // Returns every directory flagged DIR_TOP_LEVEL whatever its parent, in one list with no
        // paging.
        try (PreparedStatement ps = catDB.prepareStatement(
                "select * from dirs where flag = ?")) {
            ps.setByte(1, Flags.DIR_TOP_LEVEL);
            try (ResultSet rs = ps.executeQuery()) {
                ArrayList<Directory> roots = new ArrayList<>();
                while (rs.next()) {
                    Directory topDir = new Directory();
                    topDir.id = rs.getLong("id");
                    topDir.name = rs.getString("name");
                    topDir.flag = rs.getByte("flag");
                    // getLong returns 0 for SQL NULL, so wasNull must be checked right after the
                    // read to store null instead of a false parent id 0.
                    topDir.parentId = rs.getLong("parent");
                    if (rs.wasNull()) {  //top-level directories' parent IDs are null
                        topDir.parentId = null;
                    }
                    roots.add(topDir);
                }
                return roots;
            }
        }

    }


    public synchronized ArrayList<AptFile> getTopLevelFiles() throws SQLException {
        // Returns every FILE_TOP_LEVEL file in one list with no paging. parentId is read without a
        // wasNull check, so a NULL dirid would appear as 0.
        try (PreparedStatement ps = catDB.prepareStatement(
                "select * from files where flag = ?")) {
            ps.setByte(1, Flags.FILE_TOP_LEVEL);
            try(ResultSet rs = ps.executeQuery()) {
                ArrayList<AptFile> output = new ArrayList<>();
                while (rs.next()) {
                    AptFile file = new AptFile();
                    file.fileCount = rs.getInt("filecount");
                    file.flag = rs.getByte("flag");
                    file.id = rs.getLong("id");
                    file.name = rs.getString("name");
                    file.parentId = rs.getLong("dirid");
                    file.sig = rs.getString("sig");
                    output.add(file);
                }
                return output;
            }
        }
    }


    /**
     * Finds file id of fileloc with name, null if there is none
     */
    public synchronized Long getIdFromFilelocs(String name) throws SQLException {
        // When several filelocs share the name, only the first row returned is used. A NULL fileid
        // is reported as null, the same as when no row matches.
        try (PreparedStatement ps = catDB.prepareStatement(
                "select fileid from filelocs where name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                Long fileId;
                if (rs.next()) {
                    fileId = rs.getLong(1);
                    if (rs.wasNull()) fileId = null;
                } else {
                    fileId = null;
                }
                return fileId;
            }
            
        }
    }
    
    public synchronized Long addFileLocPart(long fileId, String name, 
            int count, int version, String date) throws SQLException {
        
        Long id;
        // Inserts a version row for fileId with no dir and no hash, which puts it in the
        // pending-copy set (dir is null) until updateFilelocEntry or assignFilelocDir gives it a
        // dir. It then sets the file's filecount and returns the new fileloc id.
        try (PreparedStatement insFileLocsStat = catDB.prepareStatement(
                "insert into filelocs(fileid, name, version, date) values(?, ?, ?, ?)");
                PreparedStatement upCount = catDB.prepareStatement(
                "update files set filecount =? where id=?;")) {
            insFileLocsStat.setLong(1, fileId);
            insFileLocsStat.setString(2, name);
            insFileLocsStat.setInt(3, version);
            insFileLocsStat.setString(4, date);
            insFileLocsStat.executeUpdate();
            // The generated IDENTITY id of the inserted fileloc becomes the return value; the
            // caller needs it later for updateFilelocEntry.
            ResultSet rs = insFileLocsStat.getGeneratedKeys();
            rs.first();
            id = rs.getLong(1);
            // filecount is overwritten with the caller's count, not incremented. Example: a file
            // at count 3 passed count 4 ends at 4, and passed 3 again stays at 3.
            upCount.setInt(1, count);
            upCount.setLong(2, fileId);
            upCount.execute();
        }
        return id;
    }
    
    /**
     * Updates count entry in files table for file with fileId.
     */
    public synchronized void updateFileCount(long fileId, int count) throws SQLException {
        // Overwrites filecount with count; an id with no files row updates nothing and raises no
        // error.
        try(PreparedStatement upCount = catDB.prepareStatement(
                "update files set filecount =? where id=?;")) {
            upCount.setInt(1, count);
            upCount.setLong(2, fileId);
            upCount.execute();
        }
    }

    public synchronized void updateFilelocEntry(long locid, String dir, String hash) throws SQLException {
        // A null hash is stored as an empty string, which getBackedUpFileHash later treats like a
        // missing hash. A null dir returns before any update, so the row keeps a null dir and
        // stays pending copy.
        if (hash == null) hash = "";
        if (dir == null) return;
        try (PreparedStatement upFileLoc = catDB.prepareStatement(
                "update filelocs set dir=?, hash=? where id=?")) {
            upFileLoc.setString(1, dir);
            upFileLoc.setString(2, hash);
            upFileLoc.setLong(3, locid);
            upFileLoc.executeUpdate();
        }
    }

    public synchronized void updateFilelocName(long id, String name) throws SQLException {
        // Renames one fileloc by its own id; the files row keeps its name, which updateFileName
        // changes separately.
        try (PreparedStatement filelocsRenaming = catDB.prepareStatement(
                "update filelocs set name=? where id=?")) {
            filelocsRenaming.setString(1, name);
            filelocsRenaming.setLong(2, id);
            filelocsRenaming.executeUpdate();
        }
    }

    /**
     * For entried with same name, but without dir, assigns dir and hash
     */
    public synchronized int assignFilelocDir(String dir, String hash, String name) throws SQLException {
        // One update fills every pending row (dir is null) with this name and returns how many
        // rows changed. Rows that already have a dir are left alone, so running it twice changes
        // nothing the second time.
        try (PreparedStatement upAllFileLoc = catDB.prepareStatement(
                "update filelocs set dir=?, hash=? where name=? and dir is null;")) {
            upAllFileLoc.setString(1, dir);
            upAllFileLoc.setString(2, hash);
            upAllFileLoc.setString(3, name);
            return upAllFileLoc.executeUpdate();
        }
    }

    /**
     * Finds fileloc entry with name and dir from filelocs table.
     */
    public synchronized FileLoc getFileLoc(String dir, String name) throws SQLException {
        // Needs an exact match on both dir and name and returns at most one row; this overload
        // takes two Strings, whereas getFileLoc(long) looks up by file id.
        String existingFileLocTestQuery = "select * from filelocs where dir=? and name=? limit 1;";
        try (PreparedStatement ts = catDB.prepareStatement(existingFileLocTestQuery)){
            ts.setString(1, dir);
            ts.setString(2, name);
            try (ResultSet rs = ts.executeQuery()) {
                FileLoc output;
                if (rs.first()) {
                    output = new FileLoc();
                    output.id = rs.getLong("id");
                    output.fileId = rs.getLong("fileid");
                    output.name = rs.getString("name");
                    output.dir = rs.getString("dir");
                    // date, version and hash are not read from the row. They are set to "", 0 and
                    // "" here, so callers of this overload get real values only for id, fileId,
                    // name and dir.
                    output.date = "";
                    output.version = 0;
                    output.hash = "";
                } else {
                    output = null;
                }
                return output;
            }
        }
    }
    
    public synchronized long addFile(Long dirId, String fileName, byte flag, String sig) throws SQLException{
        // New file rows start with filecount 0; addFileLocPart sets the count as versions are
        // added.
        String insertStatement = "INSERT INTO files(dirid, name, flag, sig, filecount) VALUES (?, ?, ?, ?, 0)";
        try(PreparedStatement ins = catDB.prepareStatement(insertStatement); ){
            // dirId is unboxed by setLong, so it must be non-null here, unlike addDirectory, which
            // accepts a null parent.
            ins.setLong(1, dirId);
            ins.setString(2, fileName);
            ins.setByte(3, flag);
            ins.setString(4, sig);
            ins.executeUpdate();
            Long rkeys;
            try (ResultSet rs = ins.getGeneratedKeys()) {
                // The generated IDENTITY key is the new file id. A NULL key is turned into an
                // SQLException rather than returning 0.
                rs.next();
                rkeys = rs.getLong(1);
                if (rs.wasNull()) throw new SQLException();                
            }
            return rkeys;                    
        }
    }
    
    //FILE MODS

    /**
     * Fetches children directories of dir
     * 
     * @param dirId id of parent directory.
     */
    public synchronized ResultWrapper<ArrayList<Directory>> getAllChildrenDirs(Long dirId, ResultWrapper<ArrayList<Directory>> prev) throws SQLException{
        // Pages through child directories of dirId of every flag, 250 per call in ascending id
        // order. Example: a parent with 600 children needs three calls returning 250, 250 and 100
        // rows, each passing the previous wrapper, and a fourth call returns null.
        long max;
        ArrayList<Directory> output;
        String dirquery;        
        
        
        // A null dirId selects root directories with 'parent is null', because 'parent = ?' bound
        // to NULL matches no row in SQL. This branch returns from inside; the non-null branch only
        // picks its query and falls through to the shared block after the if.
        if (dirId == null){
            //special query for root dirs
            if (prev == null) dirquery = "select * from dirs where parent is null order by id asc limit 250";
            else dirquery ="select * from dirs where parent is null and id > ? order by id asc limit 250";
            try(PreparedStatement dirStatement = catDB.prepareStatement(dirquery)){                
                // Without a previous page the query has no paging parameter, so the bind is
                // skipped; with one, the page starts after prev.last.
                if (prev != null) dirStatement.setLong(1, prev.last);
                try(ResultSet dirs = dirStatement.executeQuery()){
                    output = new ArrayList<>();
                    max = 0;
                    while (dirs.next()){
                        Directory make = new Directory();
                        // Rows arrive in ascending id order, so the last id assigned to max is the
                        // page's highest and becomes ResultWrapper.last for the next call.
                        make.id = max = dirs.getLong("id");
                        make.name = dirs.getString("name");
                        make.flag = dirs.getByte("flag");
                        make.parentId = dirs.getLong("parent");
                        if (dirs.wasNull()) make.parentId = null;
                        output.add(make);
                    }
                    // An empty page returns null rather than an empty wrapper, which is the signal
                    // callers loop on.
                    if (output.isEmpty()) return null;
                    return new ResultWrapper<>(max, output);
                }
            }            
        }
        else {
            if (prev == null) dirquery = "select * from dirs where parent = ? order by id asc limit 250";
            else dirquery = "select * from dirs where parent = ? and id > ? order by id asc limit 250";
        }
        // Shared query for a non-null parent: parameter 1 is the parent id, parameter 2 the id the
        // page starts after.
        try (PreparedStatement dirStatement = catDB.prepareStatement(dirquery)) {
            dirStatement.setLong(1, dirId);
            if (prev != null) dirStatement.setLong(2, prev.last);
            try (ResultSet dirs = dirStatement.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (dirs.next()) {
                    Directory make = new Directory();
                    make.id = max = dirs.getLong("id");
                    make.name = dirs.getString("name");
                    make.flag = dirs.getByte("flag");
                    make.parentId = dirs.getLong("parent");
                    if (dirs.wasNull()) make.parentId = null;
                    output.add(make);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized ResultWrapper<ArrayList<Directory>> getChildrenDirs(ResultWrapper<ArrayList<Directory>> prev, Long parentId, byte... flags) throws SQLException{
        long max;
        String dirquery;
        ArrayList<Directory> output;
        
        //create sql part with flags
        String flargs = buildFlagString(flags);
        // Same root-or-child split and 250-row paging as getAllChildrenDirs, narrowed to
        // directories whose flag is in flags.
        if (parentId == null){
            //special query for root dirs
            if (prev == null) dirquery = "select * from dirs where parent is null and flag in (" + flargs + ") order by id asc limit 250";
            else dirquery = "select * from dirs where parent is null and flag in (" + flargs + ") and id > ? order by id asc limit 250";
            try(PreparedStatement dirStatement = catDB.prepareStatement(dirquery)){                
                if (prev != null) dirStatement.setLong(1, prev.last);
                try(ResultSet dirs = dirStatement.executeQuery()){
                    output = new ArrayList<>();
                    max = 0;
                    while (dirs.next()){
                        Directory make = new Directory();
                        make.id = max = dirs.getLong("id");
                        make.name = dirs.getString("name");
                        make.flag = dirs.getByte("flag");
                        make.parentId = dirs.getLong("parent");
                        if (dirs.wasNull()) make.parentId = null;
                        output.add(make);
                    }
                    if (output.isEmpty()) return null;
                    return new ResultWrapper<>(max, output);
                }
            }            
        }
        else {
            if (prev == null) dirquery = "select * from dirs where parent = ? and flag in (" + flargs + ") order by id asc limit 250";
            else dirquery = "select * from dirs where parent = ? and flag in (" + flargs + ") and id > ? order by id asc limit 250";
        }
        try (PreparedStatement dirStatement = catDB.prepareStatement(dirquery)) {
            // For a child listing the parent is parameter 1, so the paging id, when present, is
            // parameter 2.
            dirStatement.setLong(1, parentId);
            if (prev != null) dirStatement.setLong(2, prev.last);
            try (ResultSet dirs = dirStatement.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (dirs.next()) {
                    Directory make = new Directory();
                    make.id = max = dirs.getLong("id");
                    make.name = dirs.getString("name");
                    make.flag = dirs.getByte("flag");
                    make.parentId = dirs.getLong("parent");
                    if (dirs.wasNull()) make.parentId = null;
                    output.add(make);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    /**
     * Return files contained by directory.
     */
    public synchronized ResultWrapper<ArrayList<AptFile>> getAllChildrenFiles(ResultWrapper<ArrayList<AptFile>> prev, long dirId) throws SQLException{
        // Passes six flags: FILE_DELETED, FILE_NOT_SELECTED, FILE_SELECTED, FILE_DESELECTED,
        // REMOVE and FILE_TOP_LEVEL. A file whose flag is none of these is not listed.
        return getChildrenFiles(prev,
                    dirId,
                    Flags.FILE_DELETED,
                    Flags.FILE_NOT_SELECTED,
                    Flags.FILE_SELECTED,
                    Flags.FILE_DESELECTED, 
                    Flags.REMOVE,
                    Flags.FILE_TOP_LEVEL);
    }
    /**
     * Return files contained by directory.
     */
    public synchronized ResultWrapper<ArrayList<AptFile>> getChildrenFiles(ResultWrapper<ArrayList<AptFile>> prev, long dirId, byte... flType) throws SQLException{
        long max;        
        String query;
        ArrayList<AptFile> output;
        
        // Files in dirId whose flag is one of flType, paged like the directory methods. prev.last
        // is the highest file id already returned, and null comes back once a page is empty.
        String flargs = buildFlagString(flType);
        if (prev == null) query = "select * from files where dirid = ? and flag in (" + flargs + ") order by id asc limit 250";
        else query = "select * from files where dirid = ? and flag in (" + flargs + ") and id > ? order by id asc limit 250";
        try (PreparedStatement ps = catDB.prepareStatement(query)) {
            ps.setLong(1, dirId);
            
            if (prev != null) ps.setLong(2, prev.last);
            try (ResultSet rs = ps.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    AptFile temp = new AptFile();
                    temp.fileCount = rs.getInt("filecount");
                    temp.flag = rs.getByte("flag");
                    // max follows the ascending ids, so it ends as the page's largest file id.
                    temp.id = max = rs.getLong("id");
                    temp.name = rs.getString("name");
                    temp.parentId = rs.getLong("dirid");
                    temp.sig = rs.getString("sig");
                    output.add(temp);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }    


    /**
     * Marks child directories of dir, which are not in foundIDs, as deleted.
     * 
     */
    public synchronized void registerDeletedDirectories(long dirId, ArrayList<Long> foundIDs) throws SQLException {
        // Candidates are child directories not already DIR_DELETED or REMOVE. Each one missing
        // from foundIDs is set to DIR_TEMP, the flag getDeletedDirs later pages through, so a scan
        // can list directories that vanished from disk.
        String selDirQuery = "select id from dirs where parent=? and flag not in(?, ?)";
        String delMarkQuery = "update dirs set flag=? where id=?";
        
        try(PreparedStatement ps = catDB.prepareStatement(selDirQuery);
                PreparedStatement ups = catDB.prepareStatement(delMarkQuery) ){
            
            ps.setLong(1, dirId);
            ps.setByte(2, Flags.DIR_DELETED);
            ps.setByte(3, Flags.REMOVE);
            try(ResultSet deletedDir = ps.executeQuery()){
                long tempId;
                while (deletedDir.next()) {
                    tempId = deletedDir.getLong("id");
                    // The long id is boxed to Long for contains, which scans the whole ArrayList,
                    // so each candidate costs one pass over foundIDs.
                    if (!foundIDs.contains(tempId)) {
                        //directory was not found, so we register it as deleted
                        //set status to deleted
                        ups.setByte(1, Flags.DIR_TEMP);
                        ups.setLong(2, tempId);
                        ups.executeUpdate();
                    }
                    //else: do nothing
                }
            }
        }
    }


    /**
     * Creates list of deleted files for dir.
     *
     * @param dirId parent directory'd d
     * @param foundIDs array of ids files from dir directory. These ids indicate existing files.
     * recorded files which id is not in this array register as deleted
     */
    public synchronized void registerDeletedFiles(long dirId, ArrayList<Long> foundIDs) throws SQLException {
        // Files in dirId that are neither REMOVE nor FILE_DELETED are compared against foundIDs,
        // and each missing one gets a (dirid, file id, hash) row in the temp deleted table.
        // createTempDB must have run first, or tempDB is null.
        String selDirQuery = "select dirid, id, name, flag from files where dirid=? and flag not in(?, ?)";
        String insertFQuery = "insert into deleted(dirid, id, hash) values (?, ?, ?)";
        try (PreparedStatement ps = catDB.prepareStatement(selDirQuery);
                PreparedStatement fileIns = tempDB.prepareStatement(insertFQuery);) {
            ps.setLong(1, dirId);
            ps.setByte(2, Flags.REMOVE);
            ps.setByte(3, Flags.FILE_DELETED);
            long fileId, parentId;
            String hash, name;
            try (ResultSet res = ps.executeQuery()) {
                while (res.next()) {
                    fileId = res.getLong("id");
                    name = res.getString("name");
                    if (!foundIDs.contains(fileId) ) {                       
                        // An excluded name is never reported as deleted. It is flagged
                        // FILE_DELETED only when the path from getFilePath no longer exists on
                        // disk; if the file is still there its flag is left unchanged. In both
                        // cases no deleted row is written.
                        if (exclude(name)){
                            //file is meant to be excluded, but it previously was not
                            //change status to deleted, and go to next file
                            if (!_mainf.getFilePath(fileId).toFile().exists()){
                                updateFileFlag(fileId, Flags.FILE_DELETED);
                            }
                            continue;
                        }
                        
                        // The hash comes from the file's highest-version fileloc. With no fileloc
                        // at all the NOLOCS_HASH marker is stored, so the row is still recorded.
                        FileLoc loc = getFileLoc(fileId);
                        if (loc != null)
                            hash = getDeletedFileHash(res.getByte("flag"), loc);
                        else 
                            hash = NOLOCS_HASH;
                        // The parent is read from the row, which equals dirId because the query
                        // filters on it.
                        parentId = res.getLong("dirid");
                        fileIns.setLong(1, parentId);
                        fileIns.setLong(2, fileId);
                        fileIns.setString(3, hash);
                        fileIns.executeUpdate();
                    }
                    //else: do nothing
                }
            }
        }
    }


    public synchronized void registerDeletedFile(AptFile aptf) throws SQLException{
        // Writes one deleted row for a single file without checking exclusions or a found list.
        // aptf.id, parentId and flag are unboxed, so each must be non-null, and tempDB must exist.
        String insertFQuery = "insert into deleted(dirid, id, hash) values (?, ?, ?)";        
        try (PreparedStatement fileIns = tempDB.prepareStatement(insertFQuery);){
            String hash;
            // Uses the highest-version fileloc as the other register methods do; no fileloc gives
            // NOLOCS_HASH.
            FileLoc loc = getFileLoc(aptf.id.longValue());
            if (loc != null)
                hash = getDeletedFileHash(aptf.flag, loc);
            else
                hash = NOLOCS_HASH;
            fileIns.setLong(1, aptf.parentId);
            fileIns.setLong(2, aptf.id);
            fileIns.setString(3, hash);
            fileIns.executeUpdate();
        }
    }

    public synchronized void registerFilesInDeletedDirs(ArrayList<Long> dirList) throws SQLException {
        // For every directory in dirList, each file that is neither REMOVE nor FILE_DELETED goes
        // into the deleted table. Unlike registerDeletedFiles there is no found-list or exclusion
        // check, since the whole directory counts as gone.
        String selDirQuery = "select dirid, id, name, flag from files where dirid=? and flag not in(?, ?)";
        String insertFQuery = "insert into deleted(dirid, id, hash) values (?, ?, ?)";

        try (PreparedStatement ps = catDB.prepareStatement(selDirQuery);
                PreparedStatement fileIns = tempDB.prepareStatement(insertFQuery);) {
            for (Long dirId : dirList) {
                // The two prepared statements are reused for each directory by rebinding their
                // parameters, instead of being prepared again.
                ps.setLong(1, dirId);
                ps.setByte(2, Flags.REMOVE);
                ps.setByte(3, Flags.FILE_DELETED);
                long fileId, parentId;
                String hash;
                try (ResultSet res = ps.executeQuery()) {
                    while (res.next()) {
                        fileId = res.getLong("id");
                        FileLoc loc = getFileLoc(fileId);
                        if (loc != null)
                            hash = getDeletedFileHash(res.getByte("flag"), loc);
                        else
                            hash = NOLOCS_HASH;
                        parentId = res.getLong("dirid");
                        fileIns.setLong(1, parentId);
                        fileIns.setLong(2, fileId);
                        fileIns.setString(3, hash);
                        fileIns.executeUpdate();
                    }
                }
            }
        }
    }


    public synchronized void changeDeletedTopLevelFilesFlag(ArrayList<Long> dirList) throws SQLException {
        // In each listed directory, FILE_TOP_LEVEL files become FILE_SELECTED; files with any
        // other flag are untouched.
        try(PreparedStatement upStatement = catDB.prepareStatement(
                "update files set flag=? where flag=? and dirid=?");  ) {
            for (Long dirId : dirList) {
                upStatement.setByte(1, Flags.FILE_SELECTED);
                upStatement.setByte(2, Flags.FILE_TOP_LEVEL);
                upStatement.setLong(3, dirId);
                upStatement.executeUpdate();
            }
        }
    }



    private String getDeletedFileHash(byte flag, FileLoc loc) throws SQLException {
        // Only a FILE_SELECTED file carries a hash: its latest backed-up hash, or NOLOCS_HASH when
        // that is null or empty. Any other flag yields an empty string; for example, a
        // FILE_DESELECTED file with stored versions still gets "".
        String hash = "";
        if (flag == Flags.FILE_SELECTED) {
            hash = getBackedUpFileHash(loc.fileId);
            if (hash == null) hash = NOLOCS_HASH;
        }
        return hash;
    }

    /**
     * Adds directory to catalog directory structure.
     *
     * @param newName
     * @param parentId
     * @return new dir id
     * @throws SQLException
     */
    public synchronized long addDirectory(String newName, Long parentId, byte flag) throws SQLException {
        long output;
        // Returns the generated id of the new directory, or throws if H2 does not supply one.
        try(PreparedStatement inss = catDB.prepareStatement(
                              "INSERT INTO dirs(name, parent, flag) VALUES(?, ?, ?)")) {
            inss.setString(1, newName);
            // A null parentId is bound as SQL NULL of type BIGINT, which makes the row a root
            // directory that the 'parent is null' queries find.
            if (parentId != null)
                inss.setLong(2, parentId);
            else
                inss.setNull(2, Types.BIGINT);
            inss.setByte(3, flag);
            inss.execute();
            try(ResultSet rs = inss.getGeneratedKeys()) {
                // Reads the generated IDENTITY id; a NULL key throws SQLException instead of
                // returning 0.
                rs.first();
                Long newId = rs.getLong(1);
                if (rs.wasNull()) throw new SQLException();  //if id is wrong
                output = newId;
            }
        }
        return output;
    }

    public synchronized void updateFileName(long fileId, String name) throws SQLException {
        // A null name returns without any update, so a missing name never overwrites the stored
        // one.
        if (name == null) return;
        try(PreparedStatement ups = catDB.prepareStatement(
                "update files set name=? where id=?;") ){
            ups.setString(1, name);
            ups.setLong(2, fileId);
            ups.executeUpdate();
        }
    }

    public synchronized void updateFileFlag(long fileId, byte flag) throws SQLException {
        // Parameters are bound by index, so binding the id before the flag is equivalent.
        try(PreparedStatement  ups = catDB.prepareStatement(
                "update files set flag=? where id=?;")) {
            ups.setLong(2, fileId);
            ups.setByte(1, flag);
            ups.executeUpdate();
        }
    }

    public synchronized void updateFileSignature(long fileId, String signature) throws SQLException{
        // Replaces the sig column for one file; a null signature is bound as given.
        try(PreparedStatement ups = catDB.prepareStatement(
                "update files set sig=? where id=?;")) {
            ups.setLong(2, fileId);
            ups.setString(1, signature);
            ups.executeUpdate();
        }
    }

    /**
     * Moves file to other directory.
     * @param fileId
     * @param destDirId
     * @throws SQLException
     */
    public synchronized void updateFileParent(long fileId, Long destDirId) throws SQLException {
        // A null destination leaves the file where it is, with no update and no error.
        if (destDirId != null){
            try(PreparedStatement st = catDB.prepareStatement(
                    "update files set dirid=? where id=?")){
                st.setLong(1, destDirId);
                st.setLong(2, fileId);
                st.executeUpdate();
            }
        }
    }
    public synchronized void updateDirectoryName(long id, String newname) throws SQLException {
        // A null new name is ignored, as in updateFileName.
        if (newname == null) return;
        String changeNameQuery = "update dirs set name=? where id=?;";
        try(PreparedStatement ups = catDB.prepareStatement(changeNameQuery) ){
            ups.setString(1, newname);
            ups.setLong(2, id);
            ups.executeUpdate();
        }
    }
    public synchronized void updateDirectoryParent(long dirId, Long newPId) throws SQLException {
        String updateDirParentQuery = "update dirs set parent=? where id=?";
        try(PreparedStatement ups = catDB.prepareStatement(updateDirParentQuery)){
            // A null new parent stores SQL NULL, turning the directory into a root.
            if (newPId != null) ups.setLong(1, newPId);
            else ups.setNull(1, Types.BIGINT);
            ups.setLong(2, dirId);
            ups.executeUpdate();
        }
    }
    public synchronized void updateDirectoryFlag(long id, byte flag) throws SQLException {
        try(PreparedStatement ups = catDB.prepareStatement(
                "update dirs set flag=? where id=?;") ){
            ups.setByte(1, flag);
            ups.setLong(2, id);
            ups.executeUpdate();
        }
    }
    public synchronized void updateDirectoriesFlag(byte flag, ArrayList<Long> idList) throws SQLException {
        // One update per id on a single prepared statement; ids with no row change nothing.
        try(PreparedStatement ups = catDB.prepareStatement(
                "update dirs set flag=? where id=?")) {
            for (Long dirId : idList) {
                ups.setByte(1, flag);
                ups.setLong(2, dirId);
                ups.executeUpdate();
            }//end for
        }
    }
    /**
     * Sets the desiered flag to files in dir in dirList
     * @param flag new file's flag
     * @param dirList parent dirs for affected files
     * @throws SQLException
     */
    public synchronized void updateFilesFlagByDir(byte flag, ArrayList<Long> dirList) throws SQLException {
        // Every file in each listed directory gets the flag, whatever its current flag, including
        // REMOVE and FILE_DELETED rows.
        String updateQText = "update files set flag=? where dirid=?";
        try(PreparedStatement ups = catDB.prepareStatement(updateQText)) {
            for (Long dirId : dirList) {
                ups.setByte(1, flag);
                ups.setLong(2, dirId);
                ups.executeUpdate();
            }//end for
        }
    }

    /**
     * Sets the desiered flag to files in idList
     * @param flag new file's flag
     * @param fileIDList ids of affected files
     * @throws SQLException
     */
    public synchronized void updateFilesFlag(byte flag, ArrayList<Long> fileIDList) throws SQLException {
        String updateQText = "update files set flag=? where id=?";
        // Applies the flag file by file with one reused statement; unknown ids are ignored by the
        // update.
        try(PreparedStatement ups = catDB.prepareStatement(updateQText)) {
            for (Long id : fileIDList) {
                ups.setByte(1, flag);
                ups.setLong(2, id);
                ups.executeUpdate();
            }//end for
        }
    }

    /**
     * Sets provided flag to files in dirs from dirList, except deleted and deselected files.
     */
    public synchronized void updateActiveFiles(ArrayList<Long> dirList, byte newFlag) throws SQLException{
        // REMOVE and FILE_DELETED files keep their flags, so records already dropped are not
        // brought back, unlike updateAllFiles.
        String updateQuery = "update files set flag=? where dirid=? and flag not in(?, ?)";
        try(PreparedStatement ups = catDB.prepareStatement(updateQuery)) {
            for (Long id : dirList) {
                ups.setByte(1, newFlag);
                ups.setLong(2, id);
                ups.setByte(3, Flags.REMOVE);
                ups.setByte(4, Flags.FILE_DELETED);
                ups.executeUpdate();
            }
        }
    }

    /**
     *
     * Sets desired flag to all files in a dir.
     * @param dirList
     * @param newFlag
     * @throws SQLException
     */
    public synchronized void updateAllFiles(ArrayList<Long> dirList, byte newFlag) throws SQLException {
        String updateQuery = "update files set flag=? where dirid=?";
        // Unconditional per directory: every file row in each listed dir receives newFlag.
        try(PreparedStatement ups = catDB.prepareStatement(updateQuery) ){
            for (Long id : dirList) {
                ups.setByte(1, newFlag);
                ups.setLong(2, id);
                ups.executeUpdate();
            }
        }
    }
    /**
     *
     * Sets flag 3 to files in dirs from dirList which have flag 2, 7 or 14.
     * @param dirList
     * @throws SQLException
     */
    public synchronized void setFilesSelected(ArrayList<Long> dirList) throws SQLException {
        String updateQuery = "update files set flag=? where dirid=? and flag in (?, ?, ?);";
        // Only FILE_NOT_SELECTED, FILE_DESELECTED and FILE_TOP_LEVEL files become FILE_SELECTED;
        // REMOVE and FILE_DELETED rows, among others, keep their flags.
        try(PreparedStatement ups = catDB.prepareStatement(updateQuery) ){
            for (Long id : dirList) {
                ups.setByte(1, Flags.FILE_SELECTED);
                ups.setLong(2, id);
                ups.setByte(3, Flags.FILE_NOT_SELECTED);
                ups.setByte(4, Flags.FILE_DESELECTED);
                ups.setByte(5, Flags.FILE_TOP_LEVEL);
                ups.executeUpdate();
            }
        }
    }

    /**
     * Finds a dir with matching name and parent id, and flag different from
     * dir and deleted
     * @param name
     */
    public synchronized Directory getActiveDir(Long parentId, String name) throws SQLException{
        // Two query texts are needed because 'parent = ?' with a NULL parameter matches nothing in
        // SQL; the null case uses 'parent is null'. Both skip DIR_DELETED and REMOVE rows and
        // return the first match or null.
        if (parentId != null){
            try(PreparedStatement searchStatement = catDB.prepareStatement(
                    "select * from dirs where name =? and parent =? and flag not in (?, ?)")) {
                searchStatement.setString(1, name);
                searchStatement.setLong(2, parentId);
                searchStatement.setByte(3, Flags.DIR_DELETED);
                searchStatement.setByte(4, Flags.REMOVE);
                try(ResultSet rs = searchStatement.executeQuery()) {
                    Directory output;
                    if (rs.next()) {
                        output = new Directory();
                        output.id = rs.getLong("id");
                        output.name = rs.getString("name");
                        output.flag = rs.getByte("flag");
                        output.parentId = rs.getLong("parent");
                        // parent is read as 0 for SQL NULL, so wasNull turns that back into null.
                        if (rs.wasNull()) output.parentId = null;
                    } else {
                        output = null;
                    }
                    return output;
                }
            }
        }
        else {
            //parent id is null
            try(PreparedStatement searchStatementIfNullParent = catDB.prepareStatement(
                      "select * from dirs where name =? and parent is null and flag not in (?, ?)")) {
                searchStatementIfNullParent.setString(1, name);
                searchStatementIfNullParent.setByte(2, Flags.DIR_DELETED);
                searchStatementIfNullParent.setByte(3, Flags.REMOVE);
                try(ResultSet rs = searchStatementIfNullParent.executeQuery()) {
                    Directory output;
                    if (rs.next()) {
                        output = new Directory();
                        output.id = rs.getLong("id");
                        output.name = rs.getString("name");
                        output.flag = rs.getByte("flag");
                        output.parentId = rs.getLong("parent");
                        if (rs.wasNull()) output.parentId = null;
                    } else {
                        output = null;
                    }
                    return output;
                }
            }
        }
    }

    public synchronized Directory getActiveDir(long id) throws SQLException{
        // Looks up by id but hides DIR_DELETED and REMOVE directories, so a removed directory
        // yields null just like a missing id.
        try(PreparedStatement ps = catDB.prepareStatement(
                "select * from dirs where id = ? and flag not in(?, ?)")) {
            ps.setLong(1, id);
            ps.setByte(2, Flags.DIR_DELETED);
            ps.setByte(3, Flags.REMOVE);
            try(ResultSet rs = ps.executeQuery()) {
                Directory output;
                if (rs.next()) {
                    output = new Directory();
                    output.id = rs.getLong("id");
                    output.name = rs.getString("name");
                    output.flag = rs.getByte("flag");
                    output.parentId = rs.getLong("parent");
                    if (rs.wasNull()) output.parentId = null;
                } else {
                    output = null;
                }
                return output;
            }
        }
    }

    public synchronized Directory getDir(long id) throws SQLException{
        // Returns the directory by id whatever its flag, or null if the id has no row.
        try(PreparedStatement ps = catDB.prepareStatement("select * from dirs where id = ?" )) {
            ps.setLong(1, id);
            try(ResultSet rs = ps.executeQuery()) {
                Directory output;
                if (rs.next()) {
                    output = new Directory();
                    output.id = rs.getLong("id");
                    output.name = rs.getString("name");
                    output.flag = rs.getByte("flag");
                    output.parentId = rs.getLong("parent");
                    if (rs.wasNull()) output.parentId = null;
                } else {
                    output = null;
                }
                return output;
            }
        }
    }
    
    public synchronized AptFile getActiveFile(long dirId, String name) throws SQLException{
        // Finds a file by name in a directory, skipping REMOVE and FILE_DELETED rows, so a deleted
        // record sharing the name is passed over in favour of a live one; null when none is live.
        String searchQuery = "select * from files where name = ? and dirid = ? and flag not in(?, ?);";
        try(PreparedStatement ps = catDB.prepareStatement(searchQuery)){
            ps.setString(1, name);
            ps.setLong(2, dirId);
            ps.setByte(3, Flags.REMOVE);
            ps.setByte(4, Flags.FILE_DELETED);
            try (ResultSet rs = ps.executeQuery()) {
                AptFile output;
                if (rs.next()) {
                    output = new AptFile();
                    output.id = rs.getLong("id");
                    output.fileCount = rs.getInt("filecount");
                    output.parentId = rs.getLong("dirid");
                    output.name = rs.getString("name");
                    output.flag = rs.getByte("flag");
                    output.sig = rs.getString("sig");
                } else {
                    output = null;
                }
                return output;
            }
        }
    }


        public synchronized AptFile getActiveFile(long id) throws SQLException {
        // Same filter by id: a file flagged REMOVE or FILE_DELETED yields null.
        String searchQuery = "select * from files where id = ? and flag not in(?, ?);";
        try(PreparedStatement ps = catDB.prepareStatement(searchQuery)){
            ps.setLong(1, id);
            ps.setByte(2, Flags.REMOVE);
            ps.setByte(3, Flags.FILE_DELETED);
            try (ResultSet rs = ps.executeQuery()) {
                AptFile output;
                if (rs.next()) {
                    output = new AptFile();
                    output.id = rs.getLong("id");
                    output.fileCount = rs.getInt("filecount");
                    output.parentId = rs.getLong("dirid");
                    output.name = rs.getString("name");
                    output.flag = rs.getByte("flag");
                    output.sig = rs.getString("sig");
                } else {
                    output = null;
                }
                return output;
            }
        }
    }

    public synchronized AptFile getFile(long dirId, String name) throws SQLException {
        // Any flag matches; if several rows share dir and name, the first one the database returns
        // is used.
        String searchQuery = "select * from files where dirid=? and name=?";
        try (PreparedStatement ps = catDB.prepareStatement(searchQuery)) {
            ps.setLong(1, dirId);
            ps.setString(2, name);            
            try (ResultSet rs = ps.executeQuery()) {
                AptFile output;
                if (rs.next()) {
                    output = new AptFile();
                    output.id = rs.getLong("id");
                    output.fileCount = rs.getInt("filecount");
                    output.parentId = rs.getLong("dirid");
                    output.name = rs.getString("name");
                    output.flag = rs.getByte("flag");
                    output.sig = rs.getString("sig");
                } else {
                    output = null;
                }
                return output;
            }
        }
    }

    public synchronized AptFile getFile(long fileId) throws SQLException {
        // Any flag matches; null means no row, and getModifiedFiles depends on this returning a
        // row for each id it reads.
        String searchQuery = "select * from files where id=?";
        try(PreparedStatement  ps = catDB.prepareStatement(searchQuery)){
            ps.setLong(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                AptFile output;
                
                if (rs.next()) {
                    output = new AptFile();
                    output.fileCount = rs.getInt("filecount");
                    output.id = rs.getLong("id");
                    output.parentId = rs.getLong("dirid");
                    output.name = rs.getString("name");
                    output.flag = rs.getByte("flag");
                    output.sig = rs.getString("sig");
                } else {
                    output = null;
                }
                return output;
            }
        }
    }

    
    //GETTERS AND SETTERS

    public synchronized void closeTempDB() throws SQLException{
        // The reference is kept after closing. A later closeCatalog or closeOnError calls close
        // again, which JDBC defines as a no-op on a closed connection, and clearPostClose then
        // nulls the field.
        if (tempDB != null) {
            tempDB.close();            
        }
    }

    /**
     * returns type value from catDB settings table
     * @return String contents of 'type' entry at settings table
     */
    public synchronized String getType() throws SQLException {
        String query = "select value from settings where key = 'type'";
        // Null means no 'type' row; setType uses that to choose insert or update.
        try (Statement stat = catDB.createStatement();
                ResultSet rs = stat.executeQuery(query)) {
            String output;
            if (rs.first()) {
                output = rs.getString(1);
            } else {
                output = null;
            }
            return output;
        }
    }


    /**
     * Sets catalog type. Used in catalog initialization
     * @param track true for "track" type, false for "backup" type
     */
    public synchronized void setType(boolean track) throws SQLException {
        String type;  //for storing type
        // The boolean maps to "track" or "backup"; the row is inserted the first time and updated
        // after that.
        if (track) type = "track";
        else type = "backup";

        //insert or update operation
        if (getType() == null) {

            //type is not set, adding it
            try (PreparedStatement addType = catDB.prepareStatement(
                    "insert into settings(key, value) values(?, ?)")) {
                addType.setString(1, "type");
                addType.setString(2, type);
                addType.executeUpdate();
            }
        } else {
            //updating type
            try (PreparedStatement updateType = catDB.prepareStatement(
                    "update settings set value = ? where key = 'type'")) {
                updateType.setString(1, type);
                updateType.executeUpdate();
            }
        }
    }

    public synchronized void setInit() throws SQLException {
        // Inserts a 'new' marker row without checking for one, so two calls leave two rows;
        // setInitDone deletes every 'new' row at once.
        String addStatement = "insert into settings(key, value) values('new', 'true')";
        try (Statement st = catDB.createStatement()){
            st.executeUpdate(addStatement);
        }
    }

    public synchronized void setInitDone() throws SQLException {
         // Removes all 'new' rows; with none present the delete changes nothing.
         String deleteStatement = "delete from settings where key = 'new'";
        try(Statement st = catDB.createStatement() ){
            st.executeUpdate(deleteStatement);
        }
    }

    /**
     * Method compacts catalog db. Can take some time,
     * called at Simpleton#COPY operation
     * @throws java.sql.SQLException if h2 exception is thrown
     * @throws java.io.IOException
     * @throws brabeto.BoatException
     */
    public final synchronized void compactCatalog() throws SQLException, IOException, BoatException {
        try (Statement st = catDB.createStatement()){
            // H2's SHUTDOWN COMPACT compacts the file and closes the database, so closeCatalog
            // runs it only right before catDB.close.
            st.execute("shutdown compact");
        }
    }

    public synchronized void closeCatalog(boolean toUpdArc) throws SQLException, IOException, BoatException {
        // Delegates with deleteLog false, so the log file stays in place.
        closeCatalog(toUpdArc, false);
    }


    /**
     * Closes scanner, disconnects all resources.
     * @param toUpdArc indicates if AnalMover.restore() should be called
     * @param deleteLog if the method should delete log file
     * @throws java.sql.SQLException if h2 exception is thrown
     * @throws java.io.IOException
     * @throws brabeto.BoatException
     */
    public synchronized void closeCatalog(boolean toUpdArc, boolean deleteLog) throws SQLException, IOException, BoatException {
        // A null catDB means nothing is open, so repeated calls return at once.
        if (catDB == null) {
            return;  //already called
        }
        Settings settings = _mainf.getSettings();

        //close temp db connection
        if (tempDB != null) {
            // The temp database closes first; its field is nulled later in clearPostClose.
            tempDB.close();
        }
        //if part of closing is compacting the catalog, call it
        if (_mainf.opCoordinator.getCurrentOp() == Simpleton.Op.COPY) compactCatalog();
        //shutdown catalog
        catDB.close();

        // Restoring runs only after catDB has closed and never in dev mode, matching openDB, which
        // also skips the backup in dev mode.
        if (toUpdArc && !Apt.execMode.isDevMode()) {
            AnalMover.restore();
        }

        //delete backup in source
        Files.deleteIfExists(_mainf.getSettings().catalogBackupPath);

        //delete log if needed
        if (deleteLog) {
            // When deleteLog is set and the log exists, it is either deleted or, depending on the
            // execution mode, renamed to the current epoch milliseconds plus ".log" in the same
            // folder.
            if (settings.logFile.toFile().exists()) {
                if (Apt.execMode.deleteLog()) {
                    //just delete the file
                    Files.deleteIfExists(settings.logFile);
                } else {
                    //save with new name
                    Files.move(settings.logFile, settings.logFile.getParent().resolve(String.valueOf(System.currentTimeMillis()) + ".log"));
                }
            }
        }
        //now clear object
        clearPostClose();
    }


    /**
     * This method is called when error occurres, so the method has to clear
     * up resources and remove connection to catalog database.
     * @throws java.sql.SQLException
     */
    public synchronized void closeOnError() throws SQLException {
        // Unlike closeCatalog it skips compaction, restore, backup deletion and log handling; it
        // only closes both connections and resets state.
        if (catDB == null) return;  //already called
        if (tempDB != null) tempDB.close();
        //shutdown catalog
        catDB.close();

        //now clear object
        clearPostClose();
    }

    /**
     * Objects that has been set to null when catalog is closed
     */
    private void  clearPostClose() {
        // Both fields are nulled together, so isInitialized reports closed and the next openDB or
        // createDB goes ahead; the exclusion list is cleared too.
        tempDB = null;
        catDB = null;
        _excDet.clear();
    }

    public synchronized ArrayList<FileVersion> getAllVersions(long fileId) throws SQLException{
        // Every stored version of the file, highest version first; an empty list when it has none.
        String allSql = "select * from filelocs where fileid = ? order by version desc";
        try (PreparedStatement ps = catDB.prepareStatement(allSql) ){
            ps.setLong(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                ArrayList<FileVersion> output = new ArrayList<>();
                while (rs.next()){
                    FileVersion v = new FileVersion(rs.getLong("fileid"), rs.getLong("id"),
                            rs.getInt("version"), rs.getString("date"),
                            rs.getString("dir"), rs.getString("name"));
                    output.add(v);                    
                }
                return output;
            }
        }
    }

    public synchronized void restoreFillMemDB(Connection memcon, RestorePane.Mode mode) throws SQLException{
        String subq, query;
        // The mode picks a query of distinct dirids. The _VERSION modes keep only files with a
        // fileloc of version above 0, and the plain modes take every file whose flag is in the
        // matching RestorePane flag set. Any other mode returns without touching memcon.
        switch(mode){
            case ACTIVE_VERSION:
                subq = "select distinct fileid from filelocs where version > 0";
                query = "select distinct dirid from files where id in("+subq+") and flag in ("+buildFlagString(RestorePane.ACTIVE_FLAGS)+")";
                break;
            case ACTIVE :
                query = "select distinct dirid from files where flag in ("+buildFlagString(RestorePane.ACTIVE_FLAGS) +")";
                break;
            case DELETED_VERSION :
                subq = "select distinct fileid from filelocs where version > 0";
                query = "select distinct dirid from files where id in("+subq+") and flag in "
                        + "("+buildFlagString(RestorePane.DELETED_FLAGS)+")";
                break;
            case DELETED :
                query = "select distinct dirid from files where flag in ("+buildFlagString(RestorePane.DELETED_FLAGS)+")";
                break;
            case DESELECT_VERSION:
                subq = "select distinct fileid from filelocs where version > 0";
                query = "select distinct dirid from files where id in("+subq+") and flag in "
                        + "("+buildFlagString(RestorePane.DESELECT_FLAGS)+")";
                break;
            case DESELECT :
                query = "select distinct dirid from files where flag in ("+buildFlagString(RestorePane.DESELECT_FLAGS)+")";
                break;
            default:
                return;
            
        }
        // A set removes duplicates, since many files share a dir and many dirs share ancestors,
        // before anything is copied.
        HashSet<Long> dirSet = new HashSet<>();
        try (PreparedStatement ps = catDB.prepareStatement(query) ;
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Each file's dir is added along with every ancestor from getDirAncestors, so the
                // restore tree in memcon has complete paths up to the root.
                Long fileDirId = rs.getLong(1);
                dirSet.add(fileDirId);
                //for each encountered file, store its parent dirs to set
                for (Directory dir : _mainf.getDirAncestors(fileDirId)) {
                    dirSet.add(dir.id);
                }
            }
        }
        // Copies each collected dir row from the catalog into memcon's dirs table.
        copyDirsInto(memcon, dirSet);
    }


    public synchronized ResultWrapper<ArrayList<AptFile>> getFilesWithVersion(long dirId, 
            ResultWrapper<ArrayList<AptFile>> prev, byte... flags) throws SQLException{
        long max;
        String query;
        ArrayList<AptFile> output;
        
        // Files in dirId whose flag is in flags and which have at least one fileloc with version
        // above 0, paged by id like getChildrenFiles.
        String flargs = buildFlagString(flags);

        String banquery = "select distinct fileid from filelocs where version > 0";
        if (prev == null) query = "select * from files where dirid = ? and id in("+banquery+") and flag in ("+flargs+") order by id asc limit 250";
        else query = "select * from files where dirid = ? and id in("+banquery+") and flag in ("+flargs+") and id > ? order by id asc limit 250";
        try (PreparedStatement ps = catDB.prepareStatement(query)) {
            ps.setLong(1, dirId);
            
            if (prev != null) ps.setLong(2, prev.last);
            try (ResultSet rs = ps.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    AptFile temp = new AptFile();
                    temp.fileCount = rs.getInt("filecount");
                    temp.flag = rs.getByte("flag");
                    temp.id = max = rs.getLong("id");
                    temp.name = rs.getString("name");
                    temp.parentId = rs.getLong("dirid");
                    temp.sig = rs.getString("sig");
                    output.add(temp);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    //FULL SCAN

    public synchronized void deleteVersions(ArrayList<FileVersion> copyList) throws SQLException{
        // Deletes each version row by its fileloc id. Remaining versions are not renumbered here;
        // resetVersions does that.
        String deleteSql = "delete from filelocs where id=?";
        try (PreparedStatement ps = catDB.prepareStatement(deleteSql) ){
            for (FileVersion fv : copyList){
                ps.setLong(1, fv.getVersionId());
                ps.executeUpdate();
            }
        }
    }

    public synchronized void resetVersions(Long fileId) throws SQLException {
        // A null id returns without a query.
        if (fileId == null) return;
        
        // Renumbers the file's versions consecutively from 0 in their existing order. Example:
        // versions 2, 5 and 9 become 0, 1 and 2. Rows sharing a version number keep whatever order
        // the database returns them in.
        String allSql = "select id from filelocs where fileid = ? order by version asc";
        String updSql = "update filelocs set version = ? where id = ?";
        try (PreparedStatement ps = catDB.prepareStatement(allSql) ){
            ps.setLong(1, fileId);            
            try (PreparedStatement upd = catDB.prepareStatement(updSql); 
                    ResultSet rs = ps.executeQuery()) {
                int count = 0;
                while (rs.next()){
                    long id = rs.getLong("id");
                    upd.setInt(1, count++);
                    upd.setLong(2, id);
                    upd.executeUpdate();                   
                }              
            }
        }
    }

    public synchronized ArrayList<FileLoc> getFromFilelocs(ArrayList<Long> locIds) throws SQLException{
        // One query per id, with output in locIds order. Ids with no row are skipped, so the list
        // can be shorter than the input.
        String query = "select * from filelocs where id=?";
        ArrayList<FileLoc> output = new ArrayList<>();
        try (PreparedStatement ps = catDB.prepareStatement(query);) {
            for (Long id : locIds) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        FileLoc loc = new FileLoc();
                        loc.date = rs.getString("date");
                        loc.dir = rs.getString("dir");
                        loc.fileId = rs.getLong("fileid");
                        loc.hash = rs.getString("hash");
                        loc.id = rs.getLong("id");
                        loc.name = rs.getString("name");
                        loc.version = rs.getInt("version");
                        output.add(loc);
                    }
                }
            }//end for
        }
        return output;
    }
    
    public synchronized boolean filelocsDirExists(String dir) throws SQLException {
        // True when at least one fileloc has exactly this dir string.
        boolean result;
        try (PreparedStatement st = catDB.prepareStatement(
                "select * from filelocs where dir = ? limit 1")) {
            st.setString(1, dir);
            try (ResultSet rs = st.executeQuery()) {
                result = rs.first();
            }
        }
        return result;
    }

    public synchronized ArrayList<Long> getRootDirs() throws SQLException {
        ArrayList<Long> output;
        // Ids of every root directory (parent is null), whatever the flag, with no paging.
        try (PreparedStatement st = catDB.prepareStatement(
                "select * from dirs where parent is null");
                ResultSet rs = st.executeQuery()) {
            output = new ArrayList<>();
            while (rs.next()) {
                output.add(rs.getLong("id"));
            }
        }
        return output;
    }
    
    public synchronized ResultWrapper<ArrayList<Long>> getFileWithNVersion(int versionMin,
             ResultWrapper<ArrayList<Long>> last)throws SQLException {
        long max = 0;
        
        ArrayList<Long> output = new ArrayList<>();
        String query;
        // Pages file ids that have at least versionMin fileloc rows, 250 per call in fileid order,
        // with last set to the highest fileid. Example: versionMin 3 matches a file with 4 version
        // rows but not one with 2.
        if (last == null) query = "select fileId, count(fileId) as knt from filelocs group by fileId having knt >= ? order by fileid asc limit 250";
        else query = "select fileId, count(fileId) as knt from filelocs where fileId > ? group by fileId having knt >= ? order by fileid asc limit 250";
        
        try (PreparedStatement ps = catDB.prepareStatement(query);) {
            // Parameter positions differ: without a previous page versionMin is parameter 1; with
            // one, the paging id comes first and versionMin second.
            if (last == null) ps.setInt(1, versionMin);            
            else {
                ps.setLong(1, last.last);
                ps.setInt(2, versionMin);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    max = rs.getLong("fileid");
                    output.add(max);
                }//end while
            }
            if (output.isEmpty()) return null;
            return new ResultWrapper<>(max, output);
        }
    }

    public synchronized void createTempDB() throws SQLException, IOException, BoatException {
        Settings settings = _mainf.getSettings();
        //delete old temp db, if any
        Files.deleteIfExists(settings.tempDBPath);
        //create fresh h2 db
        tempDB = DriverManager.getConnection("jdbc:h2:"+ settings.h2TempDB + ";IFEXISTS=FALSE;TRACE_LEVEL_SYSTEM_OUT=1;TRACE_LEVEL_FILE=0;", "sa", "");

        //create tables
        String newcre = "CREATE TABLE new(id BIGINT IDENTITY, dir BIGINT, location VARCHAR NOT NULL, hash VARCHAR_IGNORECASE(40), origid BIGINT)";
        // new holds files found on disk, whose origid stays null until setOrigId records a catalog
        // file id. deleted holds catalog files not found, keyed by file id. modified holds changed
        // catalog files by id.
        String delcre = "CREATE TABLE deleted(dirid BIGINT, id BIGINT,  hash VARCHAR_IGNORECASE(40))";
        String modcre = "CREATE TABLE modified(id BIGINT, location VARCHAR NOT NULL)";
        try (Statement stat = tempDB.createStatement()) {
            stat.execute(newcre);
            stat.execute(delcre);
            stat.execute(modcre);
        }
    }

    public synchronized NewFile getMatching(String hash) throws SQLException{
        // Only the first unmatched new row with this hash is checked. It is returned only if its
        // file has a length above 0, and File.length gives 0 for a missing file, so an empty or
        // missing file yields null even when other rows match.
        String matchQuery = "select * from new where hash=? and origid is null limit 1;";
        NewFile output;
        try(PreparedStatement ps = tempDB.prepareStatement(matchQuery) ){
            ps.setString(1, hash);
            try(ResultSet rs = ps.executeQuery()) {
                if (rs.first()) {
                    output = new NewFile();
                    output.dir = rs.getLong("dir");
                    output.id = rs.getLong("id");
                    output.location = rs.getString("location");
                    // The query only accepts rows whose origid is null, so the field is set to
                    // null directly.
                    output.origId = null;
                    File file = new File(output.location);
                    if (file.length() > 0) return output;
                }                
            }
        }
        return null;
    }

    public synchronized FileLoc getLatestVersion(long fileId) throws SQLException{
        FileLoc loc;
        // Two steps: get the highest version number, then load the row with that number. With no
        // filelocs the number is -1, nothing matches, and the result is null.
        int maxV = getLatestVersionNum(fileId);
        String vquery = "select * from filelocs where fileid =? and version=?";
        try(PreparedStatement st = catDB.prepareStatement(vquery)) {
            st.setLong(1, fileId);
            st.setInt(2, maxV);
            try(ResultSet rs = st.executeQuery()) {
                if (rs.first()) {
                    loc = new FileLoc();
                    loc.date = rs.getString("date");
                    loc.dir = rs.getString("dir");
                    loc.fileId = rs.getLong("fileid");
                    loc.hash = rs.getString("hash");
                    loc.id = rs.getLong("id");
                    loc.name = rs.getString("name");
                    loc.version = rs.getInt("version");
                } else {
                    loc = null;
                }
                return loc;
            }
        }
    }

    private String getBackedUpFileHash(long fileId) throws SQLException {
        // Hash of the latest version. It is null when no version exists, when the hash is NULL, or
        // when it is empty, since updateFilelocEntry stores missing hashes as empty strings.
        int maxV = getLatestVersionNum(fileId);
        String vquery = "select hash from filelocs where fileid =? and version=?";
        String hash;
        try (PreparedStatement st = catDB.prepareStatement(vquery)) {
            st.setLong(1, fileId);
            st.setInt(2, maxV);
            try (ResultSet rs = st.executeQuery()) {
                hash = null;
                if (rs.first()) {
                    hash = rs.getString(1);
                    if (rs.wasNull()) {
                        hash = null;
                    } else if (hash.length() == 0) {
                        hash = null;
                    }
                }
                return hash;
            }
        }
    }


    public synchronized FileLoc getFileLoc(long fileId) throws SQLException {
        FileLoc fl;
        // The subquery picks the highest version of the file. With no filelocs the subquery gives
        // NULL, no row matches, and null is returned; if two rows tie, the first is taken.
        String fromFilelocsQuery = "select * from filelocs where fileid=? and version= (select max(version) from filelocs where fileid=?);";
        
        try(PreparedStatement ps = catDB.prepareStatement(fromFilelocsQuery) ){
            ps.setLong(1, fileId);
            ps.setLong(2, fileId);
            try(ResultSet rs = ps.executeQuery()) {
                if (rs.first()) {
                    fl = new FileLoc();
                    fl.date = rs.getString("date");
                    fl.dir = rs.getString("dir");
                    fl.fileId = rs.getLong("fileid");
                    fl.hash = rs.getString("hash");
                    fl.id = rs.getLong("id");
                    fl.name = rs.getString("name");
                    fl.version = rs.getInt("version");                    
                } else {
                    fl = null;
                }
                return fl;
            }
        }
    }
    public synchronized FileLoc getFileLocById(long id) throws SQLException{
        // Loads a fileloc by its own id with every column, unlike getFileLoc(String, String).
        String fromFilelocsQuery = "select * from filelocs where id=?;";
         FileLoc output;
        try(PreparedStatement ps = catDB.prepareStatement(fromFilelocsQuery) ){
            ps.setLong(1, id);            
            try(ResultSet rs = ps.executeQuery()) {
                if (rs.first()) {
                    output = new FileLoc();
                    output.date = rs.getString("date");
                    output.dir = rs.getString("dir");
                    output.fileId = rs.getLong("fileid");
                    output.hash = rs.getString("hash");
                    output.id = rs.getLong("id");
                    output.name = rs.getString("name");
                    output.version = rs.getInt("version");
                } else {
                    output = null;
                }
                return output;
            }
        }
    }

    public synchronized void registerNewFile(long dir, String location, String hash) throws SQLException {
        // New rows start with origid NULL, so getMatching can still find them until setOrigId
        // fills it.
        String query = "insert into new(dir, location, hash) values(?, ?, ?)";
        try (PreparedStatement pstat = tempDB.prepareStatement(query) ){
            pstat.setLong(1, dir);
            pstat.setString(2, location);
            pstat.setString(3, hash);
            pstat.executeUpdate();
        }
    }

    public synchronized void setDeletedFileHash(long deletedId, String hash) throws SQLException{
        // deleted.id holds a file id rather than a unique key, so every deleted row for that file
        // receives the hash.
        String upQuery = "update deleted set hash=? where id=?;";
        try (PreparedStatement pstat = tempDB.prepareStatement(upQuery)) {
            pstat.setString(1, hash);
            pstat.setLong(2, deletedId);
            pstat.executeUpdate();
        }
    }

    public synchronized void updateNewFileHash(long newId, String hash) throws SQLException{
        // Updates one new row by its generated id; getMatching compares this column later.
        String upQuery = "update new set hash=? where id=?;";
        try (PreparedStatement pstat = tempDB.prepareStatement(upQuery)) {
            pstat.setString(1, hash);
            pstat.setLong(2, newId);
            pstat.executeUpdate();
        }
    }

    public synchronized ResultWrapper<ArrayList<DeletedFile>> getTempDeletedFiles(ResultWrapper<ArrayList<DeletedFile>> prev) throws SQLException {
        long max;
        String query;
        // Pages the deleted table by file id in ascending order; dirId and hash are filled, and
        // the wrapper's last is the highest file id of the page.
        if (prev == null) query = "select * from deleted order by id asc limit 250";
        else query = "select * from deleted where id > ? order by id asc limit 250";
        ArrayList<DeletedFile> output;
        try(PreparedStatement st = tempDB.prepareStatement(query) ){
            if (prev != null) st.setLong(1, prev.last);
            
            try (ResultSet rs = st.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    DeletedFile make = new DeletedFile();
                    make.id = max = rs.getLong("id");
                    make.hash = rs.getString("hash");
                    make.dirId = rs.getLong("dirid");
                    output.add(make);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized ResultWrapper<ArrayList<NewFile>> getTempNewFiles(ResultWrapper<ArrayList<NewFile>> prev) throws SQLException {
        long max;
        String query;
        // All new rows, paged by their generated id; origid is read with wasNull so unmatched rows
        // keep null.
        if (prev == null) query = "select * from new order by id asc limit 250";
        else query = "select * from new where id > ? order by id asc limit 250";
        ArrayList<NewFile> output;
        try(PreparedStatement st = tempDB.prepareStatement(query) ){
            if (prev != null) st.setLong(1, prev.last);
            try (ResultSet rs = st.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    NewFile make = new NewFile();
                    make.dir = rs.getLong("dir");
                    make.id = max = rs.getLong("id");
                    make.hash = rs.getString("hash");
                    make.location = rs.getString("location");
                    make.origId = rs.getLong("origid");
                    if (rs.wasNull()) make.origId = null;
                    output.add(make);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized ResultWrapper<ArrayList<NewFile>> getTempMovedFiles(ResultWrapper<ArrayList<NewFile>> prev) throws SQLException {
        long max;
        String query;
        // Only rows with origid set are selected, so origid is read without a null check.
        if (prev == null) query = "select * from new where origid is not null order by id asc limit 250";
        else query = "select * from new where origid is not null and id > ? order by id asc limit 250";
        ArrayList<NewFile> output;
        try (PreparedStatement st = tempDB.prepareStatement(query)) {
            if (prev != null) st.setLong(1, prev.last);
            try (ResultSet rs = st.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    NewFile make = new NewFile();
                    make.dir = rs.getLong("dir");
                    make.id = max = rs.getLong("id");
                    make.hash = rs.getString("hash");
                    make.location = rs.getString("location");
                    make.origId = rs.getLong("origid");
                    output.add(make);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized void deleteTempMovedFiles() throws SQLException {
        try (Statement st = tempDB.createStatement()) {
            // Removes only rows that have origid; unmatched new rows remain for later steps.
            st.executeUpdate("delete from new where origid is not null;");
        }
    }

    public synchronized void deleteUnusedDirs() throws SQLException {
        try(Statement st = catDB.createStatement()) {
            // Bulk rewrite on dirs only: rows with flag 16 are set to 11, and files are not
            // touched.
            st.executeUpdate("update dirs set flag=11 where flag=16" );
        }
    }

    /**
     * Deletes file records flagged as deleted
     * @throws SQLException
     */
    public synchronized void deleteDeletedFiles() throws SQLException {
        // Removes FILE_DELETED rows from files only; dirs and filelocs are left as they are.
        deleteFromCatalog(Flags.FILE_DELETED);
    }

    /**
     * Deletes file records flagged as deselected
     * @throws SQLException if an h2 error is encountered
     */
    public synchronized void deleteDeselectedFiles() throws SQLException {        
        // Two passes: REMOVE rows first, then FILE_DESELECTED rows.
        deleteFromCatalog(Flags.REMOVE);
        deleteFromCatalog(Flags.FILE_DESELECTED);
    }

    /**
     * Deletes all records with supplied flag
     * @param fType delete mark to search for
     * @throws SQLException if h2 errors are encountered
     */
    public synchronized void deleteFromCatalog(byte fType) throws SQLException {
        // Deletes from the files table only; filelocs of those files are not removed here.
        String query = "delete from files where flag = ?";
        try (PreparedStatement st = catDB.prepareStatement(query)) {
            st.setByte(1, fType);
            st.executeUpdate();
        }
    }


    public synchronized void selectNewDirs() throws SQLException {
        // Both DIR_NEW and DIR_TOP_NEW directories become DIR_SELECTED, so getTopNewDirs and
        // getAllNewDirs return empty lists afterwards.
        String upsq = "update dirs set flag=? where flag in (?, ?)";
        try(PreparedStatement st = catDB.prepareStatement(upsq) ){
            st.setByte(1, Flags.DIR_SELECTED);
            st.setByte(2, Flags.DIR_NEW);
            st.setByte(3, Flags.DIR_TOP_NEW);
            st.executeUpdate();                
        }
    }

    public synchronized ResultWrapper<ArrayList<Directory>> getDeletedDirs(ResultWrapper<ArrayList<Directory>> prev) throws SQLException {        
        long max;
        String query;
        // Pages DIR_TEMP directories, the ones registerDeletedDirectories marked. Only id and name
        // are filled.
        if (prev == null) query = "select * from dirs where flag= ? order by id asc limit 250";
        else query = "select * from dirs where flag= ? and id > ? order by id asc limit 250";
        ArrayList<Directory> output;
        try (PreparedStatement st = catDB.prepareStatement(query)) {
            st.setByte(1, Flags.DIR_TEMP);
            if (prev != null) st.setLong(2, prev.last);
            try (ResultSet rs = st.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    Directory dir = new Directory();
                    dir.id = max = rs.getLong("id");
                    dir.name = rs.getString("name");
                    output.add(dir);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized ArrayList<Directory> getTopNewDirs() throws SQLException{
        // All DIR_TOP_NEW directories with no paging; parentId is not filled.
        String query = "select * from dirs where flag=?";
        ArrayList<Directory> output;
        try (PreparedStatement ps = catDB.prepareStatement(query) ){
            ps.setByte(1, Flags.DIR_TOP_NEW);
            try (ResultSet rs = ps.executeQuery()) {
                output = new ArrayList<>();
                while (rs.next()) {
                    Directory dd = new Directory();
                    dd.id = rs.getLong("id");
                    dd.name = rs.getString("name");
                    dd.flag = rs.getByte("flag");
                    output.add(dd);
                }
                return output;
            }
        }
    }

    public synchronized ArrayList<Directory> getAllNewDirs() throws SQLException {
        // DIR_TOP_NEW and DIR_NEW directories together with no paging; id, name and flag are
        // filled.
        String query = "select * from dirs where flag in (?, ?)";
        ArrayList<Directory> output;
        try (PreparedStatement st = catDB.prepareStatement(query)) {
            st.setByte(1, Flags.DIR_TOP_NEW);
            st.setByte(2, Flags.DIR_NEW);
            try (ResultSet rs = st.executeQuery()) {
                output = new ArrayList<>();
                while (rs.next()) {
                    Directory make = new Directory();
                    make.id = rs.getLong("id");
                    make.name = rs.getString("name");
                    make.flag = rs.getByte("flag");
                    output.add(make);
                }
                return output;
            }
        }
    }

    public synchronized void updateFileMoved(long fileId, long dstDirId, String dstName, String siggy) throws SQLException{
        // A single update moves the file to another directory, renames it and replaces its sig.
        String upmovq = "update files set dirid=?, name=?, sig=? where id=?;";
        try (PreparedStatement pstat = catDB.prepareStatement(upmovq) ){
            pstat.setLong(1, dstDirId);
            pstat.setString(2, dstName);
            pstat.setString(3, siggy);
            pstat.setLong(4, fileId);
            pstat.executeUpdate();
        }
    }

    public synchronized void deleteFromDeleted(long id) throws SQLException{
        // Removes every deleted row carrying this file id, since the id column is not unique.
        String delsq = "delete from deleted where id=?";
        try (PreparedStatement delst = tempDB.prepareStatement(delsq) ){
            delst.setLong(1, id);
            delst.executeUpdate();
        }
    }

    public synchronized ResultWrapper<ArrayList<NewFile>> getNewFiles(long dirId, ResultWrapper<ArrayList<NewFile>> prev) throws SQLException {        
        long max;
        String query;
        // New rows of one directory, paged by generated id, with origid kept null when unset.
        if (prev == null) query = "select * from new where dir=? order by id asc limit 250";
        else query = "select * from new where dir=? and id > ? order by id asc limit 250";
        ArrayList<NewFile> output;
        try (PreparedStatement ust = tempDB.prepareStatement(query) ) {
            ust.setLong(1, dirId);
            if (prev != null) ust.setLong(2, prev.last);
            try (ResultSet res = ust.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (res.next()) {
                    NewFile make = new NewFile();
                    make.id = max = res.getLong("id");
                    make.dir = res.getLong("dir");
                    make.hash = res.getString("hash");
                    make.location = res.getString("location");
                    make.origId = res.getLong("origid");
                    if (res.wasNull()) make.origId = null;
                    output.add(make);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized ResultWrapper<ArrayList<NewFile>> getTempNewFiles(ResultWrapper<ArrayList<NewFile>> prev, ArrayList<Long> donedirlist) throws SQLException{
        long max;
        String query;
        // The new-row listing skips directories in donedirlist, whose ids are joined into the SQL
        // text by stringifyIds.
        String idlist = stringifyIds(donedirlist);
        if (prev == null) query = "select * from new where dir not in("+idlist+") order by id asc limit 250";
        else query = "select * from new where id > ? and dir not in("+idlist+") order by id asc limit 250";
        ArrayList<NewFile> output;
        try(PreparedStatement st = tempDB.prepareStatement(query) ){
            if (prev != null) st.setLong(1, prev.last);
           
            try(ResultSet rs = st.executeQuery()) {
                output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    NewFile make = new NewFile();
                    make.id = max = rs.getLong("id");
                    make.dir = rs.getLong("dir");
                    make.hash = rs.getString("hash");
                    make.location = rs.getString("location");
                    make.origId = rs.getLong("origid");
                    if (rs.wasNull()) make.origId = null;
                    output.add(make);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized NewFile getTempNewFile(long id) throws SQLException{
        // Loads one new row by its generated id, or null; origid stays null when unmatched.
        String query = "select * from new where id=?;";
        NewFile output;
        try(PreparedStatement ps = tempDB.prepareStatement(query) ){
            ps.setLong(1, id);

            try(ResultSet rs = ps.executeQuery()) {
                if (rs.first()){
                    output = new NewFile();
                    output.id = rs.getLong("id");
                    output.dir = rs.getLong("dir");
                    output.hash = rs.getString("hash");
                    output.location = rs.getString("location");
                    output.origId = rs.getLong("origid");
                    if (rs.wasNull()) output.origId = null;
                } else {
                    output = null;
                }
                return output;
            }
        }
    }

    public synchronized void deleteDirsFromCat(ArrayList<Directory> list) throws SQLException{
        // Deletes dir rows only; files and child dirs that point at them are not touched here.
        String delq = "delete from dirs where id=?";
        try(PreparedStatement delst = catDB.prepareStatement(delq) ) {
            for (Directory dir : list){
                delst.setLong(1, dir.id);
                delst.executeUpdate();
            }
        }
    }

    public synchronized void deleteNewFromTempByDir(ArrayList<Directory> list) throws SQLException{
        // Removes every new row registered under each listed directory.
        String delsq = "delete from new where dir=?";
        try(PreparedStatement ust = tempDB.prepareStatement(delsq) ){
            for (Directory dir : list){
                ust.setLong(1, dir.id);
                ust.executeUpdate();
            }
        }
    }

    public synchronized void deleteNewFromTempByFile(ArrayList<Long> idList) throws SQLException{
        // Removes new rows by generated id, one statement execution per id.
        String delsq = "delete from new where id=?";
        
        try(PreparedStatement delst = tempDB.prepareStatement(delsq)) {
            for (Long id : idList){
                delst.setLong(1, id);
                delst.executeUpdate();
            }
        }
    }

    public synchronized void deleteNewFileFromTemp(long id) throws SQLException{
        // Single-row counterpart of deleteNewFromTempByFile.
        String delselect = "delete from new where id=?";
        try(PreparedStatement delst = tempDB.prepareStatement(delselect) ) {
            delst.setLong(1, id);
            delst.executeUpdate();
        }
    }

    public synchronized void setOrigId(long newId, long origId) throws SQLException {
        // Links a new row to catalog file origId. After this, getMatching skips the row, and
        // getTempMovedFiles and getFilesWithOrigId return it.
        String upq ="update new set origid=? where id=?";
        try(PreparedStatement ups = tempDB.prepareStatement(upq) ){
            ups.setLong(1, origId);
            ups.setLong(2, newId);
            ups.executeUpdate();
        }
    }

    public synchronized ResultWrapper<ArrayList<NewFile>> getFilesWithOrigId(ArrayList<Directory> dlist, ResultWrapper<ArrayList<NewFile>> prev) throws SQLException{
        long max;
        ArrayList<NewFile> output;
        String query;
        // Only id and origId are filled, and only rows in the given directories; their ids are
        // joined into the SQL by stringifyIds.
        ArrayList<Long> idlist = new ArrayList<>();
        for (Directory dir : dlist) idlist.add(dir.id);
        String idstr = stringifyIds(idlist);
        if (prev == null) query = "select * from new where origid is not null and dir in("+idstr+") order by id asc limit 250";
        else query = "select * from new where id > ? and origid is not null and dir in("+idstr+") order by id asc limit 250";
        try(PreparedStatement ps = tempDB.prepareStatement(query) ){
            if (prev != null) ps.setLong(1, prev.last);
            
            output = new ArrayList<>();
            max = 0;
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    NewFile make = new NewFile();
                    make.id = max = rs.getLong("id");
                    make.origId = rs.getLong("origid");
                    output.add(make);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized ResultWrapper<ArrayList<NewFile>> getFilesWithOrigId(ResultWrapper<ArrayList<NewFile>> prev) throws SQLException{        
        long max;
        String query;
        // Every new row with origid set, paged by generated id; only id and origId are filled.
        if (prev == null) query = "select * from new where origid is not null order by id asc limit 250";
        else query = "select * from new where origid is not null and id > ? order by id asc limit 250";
        ArrayList<NewFile> output;
        try(PreparedStatement ps = tempDB.prepareStatement(query) ){
            if (prev != null) ps.setLong(1, prev.last);
            max = 0;
            output = new ArrayList<>();
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    NewFile make = new NewFile();
                    make.id = max = rs.getLong("id");
                    make.origId = rs.getLong("origid");
                    output.add(make);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized ArrayList<Long> getTempDirs() throws SQLException{
        // Distinct directory ids that have new rows, with no paging.
        String query = "select distinct dir from new";
        ArrayList<Long> output;
        try(PreparedStatement ps = tempDB.prepareStatement(query) ){

            
            try(ResultSet rs = ps.executeQuery()) {
                output = new ArrayList<>();
                while (rs.next()) {
                    output.add(rs.getLong("dir"));
                }
                return output;
            }
        }
    }

    public synchronized void registerModifiedFile(long id, Path loc) throws SQLException {
        // Inserts (id, location) by position; there is no duplicate check, so registering a file
        // twice gives two rows.
        String query = "insert into modified values(?, ?)";
        try(PreparedStatement modst = tempDB.prepareStatement(query) ){
            modst.setLong(1, id);
            modst.setString(2, loc.toString());
            modst.executeUpdate();
        }
    }

    public synchronized ResultWrapper<ArrayList<AptFile>> getModifiedFiles(ResultWrapper<ArrayList<AptFile>> prev) throws SQLException {        
        long max;
        String query;
        // Rows are ordered by id so that last works as the paging key.
        if (prev == null) query = "select * from modified order by id limit 250";
        else query = "select * from modified where id > ? order by id limit 250";
        ArrayList<AptFile> rawList;
        try(PreparedStatement ps = tempDB.prepareStatement(query) ){

            max = 0;
            rawList = new ArrayList<>();
            if (prev != null) ps.setLong(1, prev.last);
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    AptFile modifiedFile = new AptFile();
                    modifiedFile.id = max = rs.getLong("id");
                    rawList.add(modifiedFile);
                }
            }
        }
        //fill in other params
        for (AptFile modifiedFile : rawList) {
            AptFile source = getFile(modifiedFile.id.longValue());
            modifiedFile.fileCount = source.fileCount;
            modifiedFile.flag = source.flag;
            modifiedFile.name = source.name;
            modifiedFile.parentId = source.parentId;
            modifiedFile.sig = source.sig;
        }
        if (rawList.isEmpty()) return null;
        return new ResultWrapper<>(max, rawList);
    }

    public synchronized int getCount(long id) throws SQLException {
        int count;
        // Returns 0 both when the file has filecount 0 and when no file has this id.
        String query = "select filecount from files where id = ?;";
        try(PreparedStatement ps = catDB.prepareStatement(query)){
            ps.setLong(1, id);
            
            try(ResultSet rs = ps.executeQuery()) {
                if (rs.first()) count = rs.getInt(1);
                else count = 0;
                return count;
            }
        }
    }

    public synchronized int modCount() throws SQLException{
        int output;
        // Number of rows in the modified table, 0 when empty.
        String query = "select count(*) from modified";
        try( PreparedStatement ps = tempDB.prepareStatement(query);
             ResultSet rs = ps.executeQuery() ){
            output = 0;
            if (rs.next()) output = rs.getInt(1);
            return output;
        }        
    }

    public synchronized int getLatestVersionNum(long id) throws SQLException{
        // max is NULL when the file has no filelocs, so the method returns -1; getLatestVersion
        // and getBackedUpFileHash then find no row.
        String query = "select max(version) from filelocs where fileid=?";
        int output;
        try (PreparedStatement ps = catDB.prepareStatement(query) ){
            output = -1;
            ps.setLong(1, id);
            
            try(ResultSet rs = ps.executeQuery()) {
                if (rs.first()) {
                    output = rs.getInt(1);
                    if (rs.wasNull()) output = -1;
                }
                return output;
            }
        }
    }

    public synchronized ResultWrapper<ArrayList<FileLoc>> getFilesToCopy(ResultWrapper<ArrayList<FileLoc>> prev) throws SQLException {
        long max = 0;
        ArrayList<FileLoc> output;
        String query;
        // Pages pending-copy filelocs (dir is null) by id; these are the rows addFileLocPart
        // created before a dir was assigned.
        if (prev == null) query = "select * from filelocs where dir is null order by id asc limit 250";
        else query = "select * from filelocs where dir is null and id > ? order by id asc limit 250";
        try (PreparedStatement ps = catDB.prepareStatement(query)) {

            if (prev != null) ps.setLong(1, prev.last);
            try(ResultSet rs = ps.executeQuery()) {
                output = new ArrayList<>();
                while (rs.next()) {
                    FileLoc temp = new FileLoc();
                    temp.date = rs.getString("date");
                    temp.dir = rs.getString("dir");
                    temp.fileId = rs.getLong("fileid");
                    temp.hash = rs.getString("hash");
                    temp.id = max = rs.getLong("id");
                    temp.name = rs.getString("name");
                    temp.version = rs.getInt("version");
                    output.add(temp);
                }

                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized boolean isPaused() throws SQLException {
        boolean state;
        // True while any fileloc still lacks a dir, meaning versions remain to be copied.
        String query = "select * from filelocs where dir is null limit 1;";
        try(Statement st = catDB.createStatement() ) {
            try(ResultSet rs = st.executeQuery(query)) {
                state = rs.next();
                return state;
            }
        }
    }

    public synchronized int childCount(long dirId) throws SQLException{
        int output =0, dirCount = 0;
        // Counts child directories flagged DIR_TOP_LEVEL or PATH plus files flagged
        // FILE_TOP_LEVEL. Example: 2 such directories and 3 such files return 5.
        String dirquery = "select count(*) from dirs where parent=? and flag in(?, ?)";
        String fileQuery = "select count(*) from files where dirid=? and flag=?";

        try( PreparedStatement dst = catDB.prepareStatement(dirquery);
             PreparedStatement fst = catDB.prepareStatement(fileQuery); ){
            dst.setLong(1, dirId);
            dst.setByte(2, Flags.DIR_TOP_LEVEL);
            dst.setByte(3, Flags.PATH);

            try(ResultSet dres = dst.executeQuery()) {
                if (dres.first()) dirCount = dres.getInt(1);
            }//first result set

            fst.setLong(1, dirId);
            fst.setByte(2, Flags.FILE_TOP_LEVEL);
            try(ResultSet fres = fst.executeQuery()) {
                if (fres.first()) {
                    output += fres.getInt(1);
                }
            }//second result set

        }
        return output+dirCount;
    }

    /**
     * Fast but dirty
     * 
     * @param dirId
     * @return
     * @throws SQLException 
     */
    public synchronized int childCountNotDeleted(long dirId) throws SQLException {
        int output = 0, dirCount = 0;
        // dirId is a long, so concatenating it into the SQL text can add only digits and a minus
        // sign; each count is 0 if no row comes back.
        String dirquery = "select count(*) from dirs where parent =" + dirId + " and flag <> 19;";
        String fileQuery = "select count(*) from files where dirid =" + dirId + " and flag <> 1;";
        try (Statement st = catDB.createStatement();) {
            try (ResultSet dres = st.executeQuery(dirquery)) {
                if (dres.first()) {
                    dirCount = dres.getInt(1);
                }
            }//first result set
            try (ResultSet fres = st.executeQuery(fileQuery)) {
                if (fres.first()) {
                    output += fres.getInt(1);
                }
            }//second result set
        }
        return output + dirCount;
    }


    /**
     * Counts children of any flag, including those childCount and childCountNotDeleted leave out.
     */
    public synchronized boolean hasChildren(long dirId) throws SQLException {
        int output = 0;
        int dirCount = 0;
        // Counts every child directory and file whatever the flag, so rows that childCount and
        // childCountNotDeleted leave out still count.
        String dirquery = "select count(*) from dirs where parent=?";
        String fileQuery = "select count(*) from files where dirid=?";

        try (PreparedStatement dst = catDB.prepareStatement(dirquery);
                PreparedStatement fst = catDB.prepareStatement(fileQuery);) {
            dst.setLong(1, dirId);
            try (ResultSet dres = dst.executeQuery()) {
                if (dres.first()) {
                    dirCount = dres.getInt(1);
                }
            }//first result set
            fst.setLong(1, dirId);

            try (ResultSet fres = fst.executeQuery()) {
                if (fres.first()) {
                    output += fres.getInt(1);
                }
            }//second result set
        }
        return output+dirCount > 0;
    }

    private String buildFlagString(byte... flags){
        // Builds a comma list for an SQL IN clause: each value is prefixed with a comma, then the
        // leading comma is dropped. Example: {2, 7} builds ",2,7" and returns "2,7"; no flags
        // returns an empty string.
        StringBuilder sb = new StringBuilder("");
        for (byte l : flags) {
            sb.append(",").append(l);
        }
        if (sb.toString().length() > 0) return sb.toString().substring(1);
        else return "";
    }

    public synchronized int childCountDirs(Long dirId, byte... flags) throws SQLException {
        // A null parent id returns 0 without a query.
        if (dirId == null) return 0;
        String fl = buildFlagString(flags);
        // Counts child directories whose flag is in flags; dirId and the flag list are numbers
        // written into the SQL text.
        String dirquery = "select count(*) from dirs where parent =" + dirId + " and flag in("+fl+")";
        int output =0;
        try (Statement st = catDB.createStatement();
                ResultSet res = st.executeQuery(dirquery)) {
            if (res.first()) output = res.getInt(1);
            return output;
        }
    }



    public synchronized int childCountFile(long dirId, byte... flags) throws SQLException {
        String fl = buildFlagString(flags);
        // Counts files in dirId whose flag is in flags, using a plain Statement since every value
        // is numeric.
        String query = "select count(*) from files where dirid =" + dirId + " and flag in("+fl+")";        
        try (Statement st = catDB.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            int output = 0;
            if (rs.first()) output = rs.getInt(1);
            return output;
        }
    }

    public synchronized int childCountFileWithVersion(long dirId, byte... flags) throws SQLException{
        String fl = buildFlagString(flags);
        // Like childCountFile but counts only files with at least one fileloc of version above 0,
        // matching getFilesWithVersion.
        String query = "select count(*) from files where dirid =" + dirId
                + " and id in(select distinct fileid from filelocs where version > 0) and flag in(" + fl + ")";
        try (Statement st = catDB.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            int output = 0;
            if (rs.first()) output = rs.getInt(1);
            return output;
        }
    }
    /**
     * Checks whether temp db has modified or new file entries
     *
     * @return true if according queries return result
     * @throws SQLException
     */
    public synchronized boolean hasFilesToCopy() throws SQLException {
        boolean modexist, newexist;
        String query1 = "select * from modified limit 1;";
        String query2 = "select * from new limit 1";
        // Two single-row probes, one per table; the result is true if either the modified or the
        // new table has a row.
        try (Statement st = tempDB.createStatement();
                Statement nystat = tempDB.createStatement()) {
            int result = 0;
            //first batch
            try(ResultSet rs = st.executeQuery(query1)) {
                result = 0;
                if (rs.first()) result = 1;
            }
            modexist = result != 0;

            try (ResultSet rs = nystat.executeQuery(query2)) {
                result = 0;
                if (rs.first()) result = 1;
            }
            newexist = result != 0;
            return modexist || newexist;
        }
    }

    //return list of unique dirs in the catalog
    public synchronized ArrayDeque<DirEntry> getDirList() throws SQLException{
        // Groups fileloc dirs that do not start with '@', keeps those with fewer than 1000 rows,
        // and orders them by row count, largest first.
        String query = "select dir, count(*) as fc from filelocs where dir not like '@%' group by dir having fc < 1000 order by fc desc;";
        try (PreparedStatement ps = catDB.prepareStatement(query) ;
                ResultSet rs = ps.executeQuery()) {
            ArrayDeque<DirEntry> output = new ArrayDeque<>();
            while (rs.next()) {
                // A second filter then keeps only dir strings of exactly 15 characters with no '@'
                // anywhere, adding them to the deque in count order.
                DirEntry ltemp = new DirEntry(rs.getString(1), rs.getInt(2));
                //bypass special dirs
                if (ltemp.dir.length() == 15 && !ltemp.dir.contains("@")) output.add(ltemp);
            }
            return output;
        }
    }
    /////////FULL SCAN END/

    public synchronized ResultWrapper<ArrayList<AptFile>> getFilesByFlag(ResultWrapper<ArrayList<AptFile>> prev, byte... flags) throws SQLException {
        long max;
        String query;
        // A null flags array is treated as empty, and no flags means no flag filter, so every file
        // row is paged.
        if (flags == null) flags = new byte[]{};
        if (prev == null) {
            if (flags.length == 0) {
                query = "select * from files order by id asc limit 250";
            } else {
                query = "select * from files where flag in(" + buildFlagString(flags) + ") order by id asc limit 250";
            }
        } else {
            if (flags.length == 0) {
                query = "select * from files where id > ? order by id asc limit 250;";
            } else {
                query = "select * from files where id > ? and flag in(" + buildFlagString(flags) + ") order by id asc limit 250;";
            }
        }

        try(PreparedStatement ps = catDB.prepareStatement(query) ){
            if (prev != null) ps.setLong(1, prev.last);

            try(ResultSet rs = ps.executeQuery()) {
                ArrayList<AptFile> output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    AptFile temp = new AptFile();
                    temp.fileCount = rs.getInt("filecount");
                    temp.flag = rs.getByte("flag");
                    temp.id = max = rs.getLong("id");
                    temp.name = rs.getString("name");
                    temp.parentId = rs.getLong("dirid");
                    temp.sig = rs.getString("sig");
                    output.add(temp);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized ResultWrapper<ArrayList<Directory>> getDirsByFlag(ResultWrapper<ArrayList<Directory>> prev, byte... flags) throws SQLException {
        long max;
        String query;
        // Same rules as getFilesByFlag: null or empty flags page every directory, otherwise the
        // flag list is built into the query.
        if (flags == null) flags = new byte[]{};
        if (prev == null) {
            if (flags.length == 0) {
                query = "select * from dirs order by id asc limit 250";
            } else {
                query = "select * from dirs where flag in(" + buildFlagString(flags) + ") order by id asc limit 250";
            }
        } else {
            if (flags.length == 0) {
                query = "select * from dirs where id > ? order by id asc limit 250;";
            } else {
                query = "select * from dirs where id > ? and flag in(" + buildFlagString(flags) + ") order by id asc limit 250;";
            }
        }

        try (PreparedStatement ps = catDB.prepareStatement(query)) {
            if (prev != null) ps.setLong(1, prev.last);

            try (ResultSet rs = ps.executeQuery()) {
                ArrayList<Directory> output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    Directory temp = new Directory();
                    temp.id = max = rs.getLong("id");
                    temp.name = rs.getString("name");
                    temp.flag = rs.getByte("flag");
                    temp.parentId = rs.getLong("parent");
                    // A NULL parent reads as 0, so wasNull restores null for root directories.
                    if (rs.wasNull())temp.parentId = null;
                    output.add(temp);
                }
                if (output.isEmpty()) return null;
                return new ResultWrapper<>(max, output);
            }
        }
    }

    public synchronized ResultWrapper<ArrayList<AptFile>> getAllActiveFiles(ResultWrapper<ArrayList<AptFile>> prev) throws SQLException {        
        long max;
        String query;
        // Pages files flagged FILE_SELECTED or FILE_TOP_LEVEL, the same set getActiveFilesCount
        // counts. The paging id is parameter 3 because the two flags come first.
        if (prev == null) query = "select * from files where flag in (?, ?) order by id asc limit 250";
        else query = "select * from files where flag in (?, ?) and id > ? order by id asc limit 250;";
        try (PreparedStatement ps = catDB.prepareStatement(query)) {
            ps.setByte(1, Flags.FILE_SELECTED);
            ps.setByte(2, Flags.FILE_TOP_LEVEL);
            if (prev != null) ps.setLong(3, prev.last);

            try(ResultSet rs = ps.executeQuery()) {
                ArrayList<AptFile> output = new ArrayList<>();
                max = 0;
                while (rs.next()) {
                    AptFile temp = new AptFile();
                    temp.fileCount = rs.getInt("filecount");
                    temp.flag = rs.getByte("flag");
                    temp.id = max = rs.getLong("id");
                    temp.name = rs.getString("name");
                    temp.parentId = rs.getLong("dirid");
                    temp.sig = rs.getString("sig");
                    output.add(temp);
                }
                if (output.isEmpty()) return null;
                return new  ResultWrapper<>(max, output);
            }
        }
    }


    public int getActiveFilesCount() throws SQLException {
        // Counts FILE_SELECTED and FILE_TOP_LEVEL files in one query; 0 when the result has no
        // row.
        String cntQuery = "select count(*) from files where flag in (?, ?)";
        try(PreparedStatement st = catDB.prepareStatement(cntQuery) ){
            st.setByte(1, Flags.FILE_SELECTED);
            st.setByte(2, Flags.FILE_TOP_LEVEL);
            try(ResultSet rs = st.executeQuery()) {
                int result;
                if (rs.first()) result = rs.getInt(1);
                else result = 0;
                return result;
            }
        }
    }

     public synchronized int getFilesToCopyCount() throws SQLException{
        int output;
        // Number of pending-copy filelocs (dir is null), the total that getFilesToCopy pages
        // through.
        String temp = "select count(*) from filelocs where dir is null";
        try(Statement s = catDB.createStatement();
                ResultSet rs = s.executeQuery(temp)) {
            output = 0;
            if (rs.next()) output = rs.getInt(1);
            return output;
        }
    }

     private String stringifyIds(ArrayList<Long> idlist) throws SQLException {
        // Joins ids with commas like buildFlagString, deleting the leading comma. Example: ids 4
        // and 9 give "4,9"; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder("");
        for (Long id : idlist){
            sb.append(",").append(id);
        }
        if (sb.length() > 0) sb.deleteCharAt(0);
        return sb.toString();
    }


    public synchronized boolean exclude(String filename){
        // Answers from the determiner's in-memory list, which openDB and storeExcExtensions load.
        return _excDet.exclude(filename);
     }

    private void copyDirsInto(Connection mcon, HashSet<Long> donelist) throws SQLException {
        Long parentId;
        // For each id, the dir row is fetched from the catalog and inserted by position into
        // memcon's dirs table as (id, name, parent, flag), so that table needs those four columns
        // in that order.
        String selfetch = "select * from dirs where id=?",
                insertp = "insert into dirs values(?, ?, ?, ?)",
                insertrootp = "insert into dirs values(?, ?, null, ?)";
        try (PreparedStatement ps = catDB.prepareStatement(selfetch);
                PreparedStatement mis = mcon.prepareStatement(insertp);
                PreparedStatement misr = mcon.prepareStatement(insertrootp);) {
            for (long tempid : donelist) {
                ps.setLong(1, tempid);
                try(ResultSet rs = ps.executeQuery()) {
                    // An id with no catalog row is skipped, so memcon can end up with fewer rows
                    // than donelist has ids.
                    if (rs.first()) {
                        // A NULL parent means a root directory, which goes through the statement
                        // with a literal null parent because getLong has already turned NULL into
                        // 0.
                        parentId = rs.getLong("parent");
                        if (rs.wasNull()) {
                            //root dir, parent is stored as null
                            misr.setLong(1, rs.getLong("id"));
                            misr.setString(2, rs.getString("name"));
                            misr.setByte(3, rs.getByte("flag"));
                            misr.executeUpdate();
                        } else {
                            mis.setLong(1, rs.getLong("id"));
                            mis.setString(2, rs.getString("name"));
                            mis.setLong(3, parentId);
                            mis.setByte(4, rs.getByte("flag"));
                            mis.executeUpdate();
                        }
                    }
                }
            }
        }
    }
    //PUBLIC

     public int getNewFileCountByDir(long dirId) throws SQLException {
         int result;
         // Number of new rows registered under dirId, or 0 when none exist.
         String cntNewByDirQuery = "select count(*) from new where dir=?";
         try(PreparedStatement st = tempDB.prepareStatement(cntNewByDirQuery) ){
             st.setLong(1, dirId);
             try(ResultSet rs = st.executeQuery()) {
                 if (rs.first()) result = rs.getInt(1);
                 else result = 0;
                 return result;
             }
         }
     }

}//end catalog class
