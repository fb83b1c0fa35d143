/*
 * Rescans a stored catalog against the filesystem, recording new, modified and deleted files and
 * directories through _mainf.sql. Deleted files whose hash matches a current file are then linked
 * to that file as moves. scan() registers the SCAN op, opens the catalog and a temp DB, and
 * converts skip ids to paths. It then checks top-level directories and files and walks the kept
 * directories breadth-first, followed by three passes: new directories, deleted directories, moved
 * files. Every loop polls isStopped(), and endScan() uses the result either to tear everything
 * down or to report a Changed summary.
 */
package brabeto.bend.scan;

import brabeto.Apt;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.DeletedFile;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.ResultWrapper;
import brabeto.Simpleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

public class ScanOpz {
    /**
     * Tags each progress message with its phase; SCAN_DIR carries a truncated directory path, the
     * other three carry fixed text.
     */
    public enum Ops {
        REG_NEW, REG_DELETED, FIND_MOVED, SCAN_DIR
    }

    public interface ScanMsgCallback {
        void msg(Ops op, String msg);
    }

    /**
     * Called from endScan() only when the scan was not stopped, whether or not anything changed.
     */
    public interface ScanDoneCallback {
        void done(Changed changedStuff);
    }

    /**
     * Fired only after an explicit cancel(), not when the application-wide stop ends the scan.
     */
    public interface ScanCancelCallback {
        void cancel();
    }

    private final Apt _mainf;
    /**
     * Directory ids whose missing paths must not be treated as deletions; both id lists are
     * resolved to paths once, at the start of scan().
     */
    private final ArrayList<Long> _dSkip;
    private final ArrayList<Long> _fSkip;
    private final ScanMsgCallback _onMsgUpdate;
    private final ScanDoneCallback _onDone;
    private final ScanCancelCallback _onCancel;
    /**
     * Volatile so that a cancel() call made on another thread is seen by the scanning loops.
     */
    private volatile boolean _isCancelled = false;

    public ScanOpz(Apt _f, ArrayList<Long> _d, ArrayList<Long> _ff, ScanMsgCallback _msgUpdate, ScanDoneCallback _done,
            ScanCancelCallback _cancel) {
        _mainf = _f;
        _dSkip = _d;
        _fSkip = _ff;
        _onMsgUpdate = _msgUpdate;
        _onDone = _done;
        _onCancel = _cancel;
    }

    public void scan() throws Exception {
        // When registerOp returns true the scan returns at once, before any database is opened.
        if (_mainf.opCoordinator.registerOp(Simpleton.Op.SCAN))
            return;
        _mainf.sql.openDB();
        _mainf.sql.createTempDB();
        scan(dSkipIdToPath(_dSkip), fSkipIdToPath(_fSkip));
        endScan();
    }

    /**
     * A stopped scan passes true to closeCatalog, closes the temp DB, resets the op to NOTHING and
     * notifies _onCancel only for an explicit cancel. Otherwise the summary goes to _onDone.
     */
    private void endScan() throws SQLException, IOException, BoatException {
        if (isStopped()) {
            _mainf.sql.closeCatalog(true);
            _mainf.sql.closeTempDB();
            _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
            if (_isCancelled)
                _onCancel.cancel();
            return;
        }
        var changed = getChanges();
        // All three flags are already computed, so the non-short-circuit | gives the same result
        // as ||.
        boolean isTemp = changed.added | changed.modified | changed.deleted;
        // temp db shld be closed after post-op
        if (isTemp) { // do post op and keep temp
            // The catalog and temp DB are left open here for the post-scan step; only the
            // no-change branch closes them, with closeCatalog(false).
            _mainf.opCoordinator.registerOp(Simpleton.Op.POSTSCAN);
            _onDone.done(changed);
        } else { // nothing changed
            _mainf.sql.closeCatalog(false);
            _mainf.sql.closeTempDB();
            _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
            _onDone.done(changed);
        }
    }

    /**
     * Ids whose path cannot be resolved are dropped, so the returned list can be shorter than the
     * input; fSkipIdToPath does the same for files.
     */
    private ArrayList<Path> dSkipIdToPath(ArrayList<Long> _ids) throws Exception {
        ArrayList<Path> outs = new ArrayList<>();
        Path p;
        for (var id : _ids) {
            p = _mainf.getDirPath(id);
            if (p != null)
                outs.add(p);
        }
        return outs;
    }

    private ArrayList<Path> fSkipIdToPath(ArrayList<Long> _ids) throws Exception {
        ArrayList<Path> outs = new ArrayList<>();
        Path p;
        for (var id : _ids) {
            p = _mainf.getFilePath(id);
            if (p != null)
                outs.add(p);
        }
        return outs;
    }

    /**
     * Order matters: the directory walk adds the new-directory rows that registerNewDirs walks,
     * and deleted files must be registered before findMatchingFiles can pair them with new ones.
     */
    private void scan(ArrayList<Path> dSkip, ArrayList<Path> fSkip) throws Exception {
        var topDs = getTopLevelDirectories(dSkip);
        var topFs = getTopLevelFiles(dSkip, fSkip);
        for (var d : topDs) {
            if (isStopped())
                return;
            var p = _mainf.getDirPath(d.id);
            if (p != null)
                scanDirectory(p, d.id);
        }
        for (var f : topFs) {
            if (isStopped())
                return;
            checkTopLevelFile(f);
        }
        _onMsgUpdate.msg(Ops.REG_NEW, "Registering files in new directories"); 
        registerNewDirs();
        _onMsgUpdate.msg(Ops.REG_DELETED, "Registering files in deleted directories"); 
        registerFilesInDelDirs();
        _onMsgUpdate.msg(Ops.FIND_MOVED, "Finding moved files");
        findMatchingFiles();
    }

    /**
     * Returns existing top-level directories. A missing one outside the skip paths is marked
     * DIR_DELETED with all its descendants, its files are registered as deleted, and its empty
     * ancestors are cleared. The list is then refetched and scanned from index 0, while tmp skips
     * ids already seen. Example: [A,B,C] with B gone: A kept, B deleted, list refetched as [A,C],
     * A skipped via tmp, C checked.
     */
    private ArrayList<Directory> getTopLevelDirectories(ArrayList<Path> dSkip) throws SQLException {
        ArrayList<Directory> outs = new ArrayList<>();
        var tmp = new ArrayList<Long>();
        var dirs = _mainf.sql.getTopLevelDirectories();
        var ds = dirs.size();
        for (int i = 0; i < ds;) {
            if (isStopped())
                return new ArrayList<>();
            var d = dirs.get(i++);
            if (tmp.contains(d.id))
                continue;
            tmp.add(d.id);
            var p = _mainf.getDirPath(d.id);
            if (p == null)
                continue;
            if (p.toFile().exists()) {
                outs.add(d);
            } else {
                // A missing directory under a skip path keeps its flags and is left out of the
                // result.
                if (!inSkipList(dSkip, p)) {
                    var del = _mainf.getAllDirs(d.id);
                    var ids = new ArrayList<Long>();
                    for (var dd : del)
                        ids.add(dd.id);
                    ids.add(d.id);

                    _mainf.sql.updateDirectoriesFlag(Flags.DIR_DELETED, ids);
                    _mainf.sql.registerFilesInDeletedDirs(ids);
                    _mainf.sql.changeDeletedTopLevelFilesFlag(ids);
                    clearPath(d);

                    // the list changed, start over
                    dirs = _mainf.sql.getTopLevelDirectories();
                    ds = dirs.size();
                    i = 0;
                }
            }
        }
        return outs;
    }

    /**
     * Same restart-on-change loop as for directories, but for top-level files. A missing file is
     * registered as deleted, and its parent is then reflagged if it has no children left. A parent
     * with neither PATH nor PATH_NOT_SEL logs and returns only the files collected so far.
     */
    private ArrayList<AptFile> getTopLevelFiles(ArrayList<Path> dSkip, ArrayList<Path> fSkip) throws SQLException {
        ArrayList<AptFile> outs = new ArrayList<>();
        var tmp = new ArrayList<Long>();
        var files = _mainf.sql.getTopLevelFiles();
        var fs = files.size();
        for (int i = 0; i < fs;) {
            if (isStopped())
                return new ArrayList<>();
            var f = files.get(i++);
            if (tmp.contains(f.id))
                continue;
            tmp.add(f.id);
            var p = _mainf.getFilePath(f.id);
            if (p == null)
                continue;
            if (p.toFile().exists()) {
                outs.add(f);
            } else {
                // Files that are themselves top-level are checked against the file skip paths; the
                // others against the directory skip paths.
                var skipList = _mainf.isTrueTopLevel(f) ? fSkip : dSkip;
                if (inSkipList(skipList, p))
                    continue;
                _mainf.sql.updateFileFlag(f.id, Flags.FILE_SELECTED);
                _mainf.sql.registerDeletedFile(f);
                var parent = _mainf.getActiveDir(f.parentId);
                // With no active parent the loop moves on without refetching the list.
                if (parent == null)
                    continue;
                if (parent.flag == Flags.PATH) {
                    if (_mainf.sql.childCount(parent.id) == 0) {
                        deleteOrRemove(parent);
                        clearPath(parent);
                    }
                } else if (parent.flag == Flags.PATH_NOT_SEL) {
                    if (_mainf.sql.childCount(parent.id) == 0) {
                        deleteOrNotSel(parent);
                    }
                } else {
                    Apt.log("@get top level files: wtf?");
                    return outs;
                }
                files = _mainf.sql.getTopLevelFiles();
                fs = files.size();
                i = 0;
            }
        }
        return outs;
    }

    /**
     * Path.startsWith compares whole name elements, so /a/bc is not under /a/b; an empty skip list
     * yields false.
     */
    private boolean inSkipList(ArrayList<Path> skipList, Path _p) {
        boolean out = false;
        for (var s : skipList) {
            out = _p.startsWith(s);
            if (out)
                break;
        }
        return out;
    }

    /**
     * Walks up from the parent of the given directory. An empty PATH ancestor is reflagged and the
     * walk continues, while a non-empty one stops it. A PATH_NOT_SEL ancestor is reflagged only if
     * empty and always stops the walk. A null parentId, a missing directory or any other flag also
     * ends it.
     */
    private void clearPath(Directory parent) throws SQLException {
        boolean stop = false;
        for (Directory d = parent; !stop && d.parentId != null;) {
            d = _mainf.getActiveDir(d.parentId);
            if (d == null)
                break;
            if (d.flag == Flags.PATH) {
                if (_mainf.sql.childCount(d.id) == 0)
                    deleteOrRemove(d);
                else
                    stop = true;
            } else if (d.flag == Flags.PATH_NOT_SEL) {
                if (_mainf.sql.childCount(d.id) == 0)
                    deleteOrNotSel(d);
                stop = true;
            } else {
                Apt.log("@clearing paths: wtf?");
                break;
            }
        }
    }

    /**
     * DIR_DELETED only when a resolvable path no longer exists; an existing or unresolvable path
     * gets REMOVE.
     */
    private void deleteOrRemove(Directory d) throws SQLException {
        var p = _mainf.getDirPath(d.id);
        if (p != null) {
            if (p.toFile().exists()) {
                _mainf.sql.updateDirectoryFlag(d.id, Flags.REMOVE);
            } else {
                _mainf.sql.updateDirectoryFlag(d.id, Flags.DIR_DELETED);
            }
        } else {
            _mainf.sql.updateDirectoryFlag(d.id, Flags.REMOVE);
        }
    }

    /**
     * Same decision as deleteOrRemove, but the surviving flag is DIR_NOT_SELECTED.
     */
    private void deleteOrNotSel(Directory d) throws SQLException {
        var p = _mainf.getDirPath(d.id);
        if (p != null) {
            if (p.toFile().exists()) {
                _mainf.sql.updateDirectoryFlag(d.id, Flags.DIR_NOT_SELECTED);
            } else {
                _mainf.sql.updateDirectoryFlag(d.id, Flags.DIR_DELETED);
            }
        } else {
            _mainf.sql.updateDirectoryFlag(d.id, Flags.DIR_NOT_SELECTED);
        }
    }

    /**
     * Unresolvable, unreadable or excluded files are skipped silently; a changed signature,
     * compared case-insensitively, registers a modification.
     */
    private void checkTopLevelFile(AptFile f) throws SQLException, NoSuchAlgorithmException {
        var p = _mainf.getFilePath(f.id);
        if (p == null)
            return;
        var pf = p.toFile();
        if (!pf.canRead())
            return;
        if (!_mainf.sql.exclude(pf.getName())) {
            var sig = _mainf.getFileSignature(pf);
            if (!sig.equalsIgnoreCase(f.sig))
                _mainf.sql.registerModifiedFile(f.id, pf.toPath());
        }
    }

    /**
     * FIFO queue: remove(0) plus addAll gives a breadth-first walk.
     */
    private void scanDirectory(Path _path, Long _id) throws SQLException, NoSuchAlgorithmException {
        var q = new ArrayList<ScanDirData>();
        q.add(new ScanDirData(_path, _id));
        while (!q.isEmpty()) {
            if (isStopped())
                return;
            q.addAll(scanDirectory(q.remove(0)));
        }
    }

    /**
     * Lists one directory and returns the known, selected subdirectories to visit next. Unknown
     * subdirectories are added as DIR_TOP_NEW and are not descended here. Every known file and
     * subdirectory is collected as active, so registerDeleted* can flag children of data.id that
     * were not seen.
     */
    private ArrayList<ScanDirData> scanDirectory(ScanDirData data) throws SQLException, NoSuchAlgorithmException {
        ArrayList<ScanDirData> outs = new ArrayList<ScanDirData>();
        if (!data.path.toFile().canRead())
            return outs;
        // register active files, get signature
        var activeFiles = new ArrayList<Long>();
        var activeDirs = new ArrayList<Long>();
        long newDir;
        Directory dd;
        AptFile f;
        String sig;
        var pathString = data.path.toString();
        _onMsgUpdate.msg(Ops.SCAN_DIR, _mainf.stringTruncater(pathString));
        try (var stream = Files.newDirectoryStream(data.path)) {
            for (var p : stream) {
                // Returning here skips registerDeleted*, so a partly listed directory never
                // reports its unlisted children as deleted.
                if (isStopped())
                    return outs;
                var file = p.toFile();
                // NOFOLLOW_LINKS sends a symbolic link to a directory down the file branch.
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                    dd = _mainf.getActiveDir(data.id, file.getName());
                    if (dd == null) {
                        newDir = _mainf.sql.addDirectory(file.getName(), data.id, Flags.DIR_TOP_NEW);
                    } else {
                        if (dd.flag == Flags.DIR_SELECTED)
                            outs.add(new ScanDirData(p, dd.id));
                        newDir = dd.id;
                    }
                    activeDirs.add(newDir);
                } else {
                    if (_mainf.sql.exclude(file.getName()))
                        continue;
                    f = _mainf.getActiveFile(data.id, file.getName());
                    if (f == null) {
                        sig = _mainf.getFileHash(file);
                        // An empty hash is stored as the literal "new" rather than an empty
                        // signature.
                        if (sig.length() == 0)
                            sig = "new";
                        _mainf.sql.registerNewFile(data.id, file.getAbsolutePath(), sig);
                    } else {
                        if (f.flag == Flags.FILE_SELECTED) {
                            sig = _mainf.getFileSignature(file); // get only when it exists
                            if (!sig.equalsIgnoreCase(f.sig))
                                _mainf.sql.registerModifiedFile(f.id, p);
                        }
                        activeFiles.add(f.id);
                    }
                }
            }
            // Reached only after a full listing; an IOException jumps to the catch and skips both
            // calls.
            _mainf.sql.registerDeletedDirectories(data.id, activeDirs);
            _mainf.sql.registerDeletedFiles(data.id, activeFiles);
        } catch (IOException e) {
            Apt.log("scan_directory: " + e);
        }
        return outs;
    }

    private void registerNewDirs() throws SQLException {
        // get dirs which are probably new
        var dirs = _mainf.sql.getTopNewDirs();
        for (var d : dirs) {
            if (isStopped())
                break;
            var p = _mainf.getDirPath(d.id);
            if (p != null)
                walkAndAddDirs(p, d.id);
        }
    }

    private void walkAndAddDirs(Path _p, Long _id) throws SQLException {
        var q = new ArrayList<WalkDirData>();
        q.add(new WalkDirData(_p, _id));
        while (!q.isEmpty()) {
            if (isStopped())
                return;
            q.addAll(walkAndAddDirs(q.remove(0)));
        }
    }

    /**
     * Every subdirectory is added as DIR_NEW and queued, and every non-excluded file is registered
     * with its hash. Unlike scanDirectory, an empty hash is stored unchanged.
     */
    private ArrayList<WalkDirData> walkAndAddDirs(WalkDirData data) throws SQLException {
        ArrayList<WalkDirData> outs = new ArrayList<WalkDirData>();
        if (!data.path.toFile().canRead())
            return outs;
        try (var stream = Files.newDirectoryStream(data.path)) {
            long newDir;
            for (var p : stream) {
                if (isStopped())
                    break;
                var file = p.toFile();
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                    newDir = _mainf.sql.addDirectory(file.getName(), data.id, Flags.DIR_NEW);
                    outs.add(new WalkDirData(p, newDir));
                } else {
                    if (_mainf.sql.exclude(file.getName()))
                            continue;
                    _mainf.sql.registerNewFile(data.id, file.getAbsolutePath(), _mainf.getFileHash(file));
                }
            }
        } catch (IOException e) {
            Apt.log("walk_and_add: " + e);
        }
        return outs;
    }

    /**
     * Calls getDeletedDirs with the previous result until it returns null, marking the contents of
     * each directory in every batch.
     */
    private void registerFilesInDelDirs() throws SQLException {
        ResultWrapper rw = null;
        while ((rw = _mainf.sql.getDeletedDirs(rw)) != null) {
            var v = (ArrayList<Directory>) rw.obj;
            for (var d : v) {
                if (isStopped())
                    return;
                markContAsDeleted(d.id);
            }
        }
    }

    /**
     * Collects the id and all its descendants first. A stop during collection returns before any
     * write, so no partial set is recorded.
     */
    private void markContAsDeleted(Long _id) throws SQLException {
        if (_id == null)
            return;
        var ids = new ArrayList<Long>();
        var dirs = _mainf.getAllDirs(_id);
        ids.add(_id);
        for (var d : dirs) {
            if (isStopped())
                return;
            ids.add(d.id);
        }
        _mainf.sql.registerFilesInDeletedDirs(ids);
        _mainf.sql.updateDirectoriesFlag(Flags.DIR_DELETED, ids);
    }

    /**
     * For each deleted file with a hash match, the matching file gets the deleted file's id as
     * origId. The deleted entry is then removed, turning a delete plus add into a move.
     */
    private void findMatchingFiles() throws SQLException {
        ResultWrapper rw = null;
        while ((rw = _mainf.sql.getTempDeletedFiles(rw)) != null) {
            var v = (ArrayList<DeletedFile>) rw.obj;
            for (var d : v) {
                if (isStopped())
                    return;
                var mf = _mainf.sql.getMatching(d.hash);
                if (mf != null) {
                    _mainf.sql.setOrigId(mf.id, d.id);
                    _mainf.sql.deleteFromDeleted(d.id);
                }
            }
        }
    }

    /**
     * Only sets the flag; loops notice it at their next isStopped() check, and endScan() then
     * closes the databases.
     */
    public void cancel() {
        _isCancelled = true;
    }

    /**
     * added covers both files and directories. Example: only a new empty directory gives (true,
     * false, false), which still counts as a change in endScan.
     */
    private Changed getChanges() throws SQLException {
        return new Changed(hasNewFiles() || hasNewDirs(), hasModified(), hasDeleted());
    }

    /**
     * A non-null first result means at least one new file exists; hasDeleted reads the deleted
     * files the same way.
     */
    private boolean hasNewFiles() throws SQLException {
        return _mainf.sql.getTempNewFiles(null) != null;
    }

    private boolean hasNewDirs() throws SQLException {
        return !_mainf.sql.getAllNewDirs().isEmpty();
    }

    private boolean hasDeleted() throws SQLException {
        return _mainf.sql.getTempDeletedFiles(null) != null;
    }

    private boolean hasModified() throws SQLException {
        return _mainf.sql.modCount() > 0;
    }

    private class ScanDirData {
        public final Path path;
        public final Long id;

        public ScanDirData(Path _p, Long _id) {
            path = _p;
            id = _id;
        }
    }

    private static class WalkDirData {
        public final Path path;
        public final Long id;

        public WalkDirData(Path _p, Long _id) {
            path = _p;
            id = _id;
        }
    }

    /**
     * Summary handed to ScanDoneCallback; any true field makes endScan keep the temp DB open.
     */
    public class Changed {
        public final boolean added;
        public final boolean modified;
        public final boolean deleted;

        public Changed(boolean _n, boolean _m, boolean _d) {
            added = _n;
            modified = _m;
            deleted = _d;
        }
    }

    /**
     * True on an application-wide stop or after cancel(); the scan cannot tell the two apart here,
     * only endScan does via _isCancelled.
     */
    private boolean isStopped() {
        return _mainf.isStopped() || _isCancelled;
    }
}
