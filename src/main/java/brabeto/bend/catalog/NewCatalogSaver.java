/*
 * Writes a new catalog database from a selection tree, reading unopened directories straight from
 * disk. Registration in the constructor and creation of a flag file guard the run; createCatalog
 * then creates and opens the database, stores excluded extensions and walks the tree breadth-first
 * from its roots. Loaded tree directories are queued so their children come from the tree, while
 * unopened directories that are not DIR_NOT_SELECTED are walked on disk with every entry selected.
 * Each step checks isStopped, and only a run that finishes deletes the flag file and clears the
 * registered operation.
 */
package brabeto.bend.catalog;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Flags;
import brabeto.Settings;
import brabeto.Simpleton;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.TreeHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

public class NewCatalogSaver {

    private final Apt _mainf;
    private final BoatTree _tree;
    private boolean _refused = false;

    public NewCatalogSaver(Apt mainf, BoatTree tree) throws SQLException,
            IOException, BoatException {

        _mainf = mainf;
        _tree = tree;

        if (_mainf.opCoordinator.registerOp(Simpleton.Op.STORE_NEW_CATALOG)) {
            _refused = true;
            return;
        }
    }

    public boolean createCatalog(boolean copyFiles, String exc) throws Exception {

        Settings settings = Apt.getInst().getSettings();

        // A refused registration writes nothing.
        if (_refused)
            return false;

        try {
            // Files.createFile fails if the flag file already exists, as it does after a stopped
            // run, so such a folder cannot take a new catalog until it is cleared.
            Files.createFile(settings.newIndFile);
        } catch (IOException ex) {
            String errMsg = "Can't create flag file [" + ex.getMessage() + "].\n"
                    + "Try clearing up the folder, or create an archive in a different folder.";
            throw new BoatException(errMsg);
        }

        _mainf.sql.createDB();
        _mainf.sql.openDB();

        _mainf.sql.storeExcExtensions(exc);

        saveCatalog(copyFiles);

        // A stopped run closes the catalog but keeps the flag file and the registered operation,
        // and returns false.
        if (_mainf.isStopped()) {
            _mainf.sql.closeCatalog(false);
            return false;
        }

        _mainf.sql.closeCatalog(false);

        Files.deleteIfExists(settings.newIndFile);

        _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);

        return true;
    }

    private void saveCatalog(boolean copyFiles) throws Exception {
        ArrayList<BoatTree.TreeNode> remDirectories = new ArrayList<>();
        // The null entry stands for the tree's roots; the list is used as a FIFO queue, so levels
        // are stored in breadth-first order.
        remDirectories.add(null);

        while (!remDirectories.isEmpty()) {
            execSaveCatalog(remDirectories.remove(0), remDirectories, copyFiles);

            if (_mainf.isStopped())
                break;
        }
    }

    private void execSaveCatalog(BoatTree.TreeNode refNode,
            ArrayList<BoatTree.TreeNode> remDirectories, boolean copyFiles)
            throws SQLException, NoSuchAlgorithmException, BoatException {

        ArrayList<BoatTree.TreeNode> thisLevel = TreeHelper.getChildren(_tree, refNode);

        Long parentId;

        // A directory's id was set by doDir before it was queued, so its children can reference it
        // as their parent.
        if (refNode == null)
            parentId = null;
        else
            parentId = TreeHelper.getObjNoNull(_tree, refNode).id;

        AptCatNode itemData;

        for (BoatTree.TreeNode item : thisLevel) {
            if (_mainf.isStopped())
                break;

            itemData = TreeHelper.getObjNoNull(_tree, item);

            if (itemData.type == AptCatNode.NodeType.FILE) {
                // Files at the roots level have no parent id and are not stored; excluded names
                // are skipped too.
                if (parentId == null)
                    continue;

                if (_mainf.sql.exclude(itemData.name))
                    continue;

                doFile(item, parentId, copyFiles);
            } else {
                doDir(item, parentId, remDirectories, copyFiles);
            }
        }
    }

    private void doFile(BoatTree.TreeNode itemRef, Long parentId, boolean copyFiles)
            throws BoatException, SQLException, NoSuchAlgorithmException {

        AptCatNode itemData = TreeHelper.getObjNoNull(_tree, itemRef);

        // Items still in the undefined state are not stored.
        if (itemData.currentState == Flags.STATE_NOT_DEFINED)
            return;

        // The file is first stored with the signature text "new"; without copyFiles it is replaced
        // by the real signature below.
        Long fileId = _mainf.sql.addFile(parentId, itemData.name, itemData.currentState, "new");

        if (copyFiles) {
            // With copyFiles only states 3 and 14 get an encoded storage name and location record;
            // without it, a signature is read from the file on disk instead.
            if (itemData.currentState == Flags.FILE_SELECTED || itemData.currentState == Flags.FILE_TOP_LEVEL) {
                String stName = _mainf.encodeFileName(itemData.name, fileId, 1);
                _mainf.sql.addFileLocPart(fileId, stName, 1, 0, Apt.currentDate);
            }
        } else {
            Path locPath = TreeHelper.getPath(_tree, itemRef);

            // With a null path the file keeps the "new" signature.
            if (locPath != null) {
                String sig = _mainf.getFileSignature(locPath.toFile());

                _mainf.sql.updateFileSignature(fileId, sig);
            }
        }
    }

    private void doDir(BoatTree.TreeNode itemRef, Long parentId,
            ArrayList<BoatTree.TreeNode> remDirectories, boolean copyFiles)
            throws SQLException, BoatException, NoSuchAlgorithmException {

        AptCatNode itemData = TreeHelper.getObjNoNull(_tree, itemRef);

        // An undefined directory is neither stored nor queued, so its whole subtree is left out.
        if (itemData.currentState == Flags.STATE_NOT_DEFINED)
            return;

        Long dirId = _mainf.sql.addDirectory(itemData.name, parentId, itemData.currentState);
        // The new id is written back into the tree node, which execSaveCatalog reads when this
        // directory's children are stored.
        itemData.id = dirId;

        // A loaded directory has its children in the tree and is queued; an unopened one is read
        // from disk unless its state is DIR_NOT_SELECTED.
        if (itemData.loaded) {
            remDirectories.add(itemRef);
        } else {
            if (itemData.currentState != Flags.DIR_NOT_SELECTED)
                walkDirectory(TreeHelper.getPath(_tree, itemRef), dirId, copyFiles);
        }
    }

    private void walkDirectory(Path refDir, Long dirId, boolean copyFiles)
            throws SQLException, NoSuchAlgorithmException, BoatException {

        // Another FIFO queue, so subdirectories on disk are also stored breadth-first, each paired
        // with the id it was given.
        ArrayList<WalkDirData> dirs = new ArrayList<>();
        dirs.add(new WalkDirData(refDir, dirId));

        while (!dirs.isEmpty()) {
            walkDirectory(dirs.remove(0), dirs, copyFiles);

            if (_mainf.isStopped())
                break;
        }
    }

    private void walkDirectory(WalkDirData refDir, ArrayList<WalkDirData> dirs,
            boolean copyFiles) throws SQLException, NoSuchAlgorithmException, BoatException {

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(refDir.path)) {

            for (Path item : stream) {
                if (_mainf.isStopped()) {
                    break;
                }

                File it = item.toFile();

                // NOFOLLOW_LINKS, as in the loaders: a symbolic link to a directory is stored as a
                // file and never walked.
                if (Files.isDirectory(item, LinkOption.NOFOLLOW_LINKS)) {
                    // Directories found on disk are always stored as DIR_SELECTED, whatever the
                    // state of the walked directory.
                    Long newId = _mainf.sql.addDirectory(it.getName(), refDir.id,
                            Flags.DIR_SELECTED);

                    dirs.add(new WalkDirData(item, newId));
                } else {
                    // With copyFiles a file is stored with "new" and gets an encoded storage name
                    // and one location part; otherwise its signature is read first and stored with
                    // it.
                    if (!(_mainf.sql.exclude(it.getName()))) {
                        if (copyFiles) {
                            Long fileId = _mainf.sql.addFile(refDir.id, it.getName(),
                                    Flags.FILE_SELECTED, "new");

                            String sfn = _mainf.encodeFileName(it.getName(),
                                    fileId, 1);

                            _mainf.sql.addFileLocPart(fileId, sfn, 1, 0, Apt.currentDate);
                        } else {
                            String sig = _mainf.getFileSignature(it);

                            _mainf.sql.addFile(refDir.id, it.getName(), Flags.FILE_SELECTED, sig);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // A directory that cannot be listed is skipped quietly; entries already stored from it
            // remain.
            return;
        }
    }

    /**
     * Pairs a directory on disk with the database id its children must reference.
     */
    private static class WalkDirData {

        public final Path path;
        public final Long id;

        public WalkDirData(Path path, Long id) {
            this.path = path;
            this.id = id;
        }
    }
    
}
