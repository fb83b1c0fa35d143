/*
 * Builds the same lazily loaded tree for editing an existing catalog, merging what is on disk with
 * what the catalog database records. The constructor opens the database, and getItems loads a
 * level on first request. Roots are matched to stored directories with no parent, and each listed
 * entry is matched by its parent's id and its name. A match supplies the node's id and stored
 * flag; an entry with no match, or under a parent without an id, gets a flag derived from the
 * parent's state. A parent with override set replaces stored flags with derived ones and passes
 * the override on to each child.
 */
package brabeto.bend.catalog;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.TreeHelper;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;

public class EditNodeLoader extends NodeLoader {
    
    private final Apt _mainf;
    
    /**
     * The database is opened here, so lookups made during getItems need no further setup; a
     * failure to open aborts construction.
     */
    public EditNodeLoader(Apt mainf) throws SQLException, IOException, BoatException {
        super();

        _mainf = mainf;

        _mainf.sql.openDB();
    }
    
    @Override
    public ArrayList<BoatTree.TreeNode> getItems(BoatTree.TreeNode refNode) throws BoatException {

        ArrayList<BoatTree.TreeNode> aNodes = new ArrayList<>();

        try {
            BoatTree.Stat result;

            if (refNode == null) {
                addRootDirsIntoTree();

                result = _tree.getRootNodes(aNodes);

            } else {
                addItemsIntoTree(refNode);

                result = _tree.getChildren(refNode, aNodes);
            }

            if (result != BoatTree.Stat.OK) {
                throw new BoatException("Can't get item");
            }

        } catch (SQLException ex) {
            // SQL errors are rewrapped as BoatException keeping only the message, so getItems fits
            // the abstract signature.
            throw new BoatException(ex.getMessage());
        }

        return aNodes;
    }

    @SuppressWarnings("Duplicates")
    private void addRootDirsIntoTree() throws BoatException, SQLException {
        if (_rootLoaded)
            return;

        Long id;
        Long parentId;

        byte state;
        
        BoatTree.ResultAddNode rAddN;
        BoatTree.Stat status;

        Iterable<Path> rootDirs = FileSystems.getDefault().getRootDirectories();

        for (Path rootDir : rootDirs) {
            if (!Files.isReadable(rootDir))
                continue;

            String sRootDir = rootDir.getRoot().toString();

            // Roots are looked up with a null parent id by their root string; when none is found
            // the root starts with no state and null ids.
            Directory currentDir = _mainf.getActiveDir(null, sRootDir);

            if (currentDir != null) {
                state = currentDir.flag;
                id = currentDir.id;
                parentId = currentDir.parentId;
            } else {
                state = Flags.STATE_NOT_DEFINED;
                id = null;
                parentId = null;
            }

            // Roots are typed DIR here, not ROOT_DIR as in CreateNodeLoader.
            AptCatNode newNode = new AptCatNode(sRootDir, id, parentId, AptCatNode.NodeType.DIR, 
                    true, state);

            rAddN = _tree.new ResultAddNode();
            status = _tree.addNodeAsRoot(newNode, rAddN);

            if (status != BoatTree.Stat.OK) {
                throw new BoatException("Add root failed");
            }
        }

        _rootLoaded = true;
    }

    @SuppressWarnings("Duplicates")
    private void addItemsIntoTree(BoatTree.TreeNode refNode) throws SQLException, BoatException {

        AptCatNode refObject = TreeHelper.getObjNoNull(_tree, refNode);

        if (refObject.loaded) {
            return;
        }

        // Marked loaded before listing, so a listing that fails, or a lookup that throws partway,
        // still leaves the node marked and it is not listed again.
        refObject.setLoaded();

        Path parentPath = getPath(refNode);

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(parentPath)) {
            for (Path p : stream) {
                if (!Files.isReadable(p))
                    continue;

                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                    loadDirs(refObject, refNode, p);
                } else {
                    loadFiles(refObject, refNode, p);
                }
            }
        } catch (IOException | DirectoryIteratorException ex) {
            refObject.accessible = false;
        }
    }

    private void loadDirs(AptCatNode refObject, BoatTree.TreeNode refNode, Path p) 
            throws SQLException, BoatException {
        
        byte state;
        Long id;
        Long parentId;

        boolean accessible = p.toFile().canRead();

        // A parent without an id skips the lookup: the child's state is derived from the parent's
        // and both ids stay null.
        if (refObject.id == null) {
            state = getChildFlagDir(refObject.currentState);

            id = null;
            parentId = null;
        } else {
            parentId = refObject.id;

            // The stored directory is found by the parent's id and this entry's name; the parent
            // id is kept even when no match is found.
            Directory currentDir = _mainf.getActiveDir(refObject.id, p.getFileName().toString());

            if (currentDir == null) {
                state = getChildFlagDir(refObject.currentState);

                id = null;
            } else {
                id = currentDir.id;

                // With override set on the parent, the derived state wins over the stored flag;
                // for example a selected parent gives 10 whatever was stored, while the stored id
                // is still kept.
                if (refObject.override()) {
                    state = getChildFlagDir(refObject.currentState);
                } else {
                    state = currentDir.flag;
                }

            }
        }

        AptCatNode newObj = new AptCatNode(p.getFileName().toString(), id, parentId, 
                AptCatNode.NodeType.DIR, accessible, state);

        // Override passes to every child, so it reaches each level as that level is opened.
        if (refObject.override())
            newObj.override(true);
        
        addToTree(refNode, newObj);
    }

    private void loadFiles(AptCatNode refObject, BoatTree.TreeNode refNode, Path p) 
            throws BoatException, SQLException {
        
        byte state;
        Long id;
        Long parentId;

        boolean accessible = p.toFile().canRead();

        if (refObject.id == null) {
            state = getChildFlagFile(refObject.currentState);

            id = null;
            parentId = null;
        } else {
            parentId = refObject.id;

            // Files follow the same rules as directories, looked up by parent id and name, with
            // getChildFlagFile deriving the state.
            AptFile currentFile = _mainf.getActiveFile(refObject.id, p.getFileName().toString());

            if (currentFile == null) {
                state = getChildFlagFile(refObject.currentState);

                id = null;
            } else {
                id = currentFile.id;

                if (refObject.override()) {
                    state = getChildFlagFile(refObject.currentState);
                } else {
                    state = currentFile.flag;
                }
            }
        }

        AptCatNode newObj = new AptCatNode(p.getFileName().toString(), id, parentId, 
                AptCatNode.NodeType.FILE, accessible, state);
        
        if (refObject.override())
            newObj.override(true);

        addToTree(refNode, newObj);
    }

    /**
     * Returns 10 for a child directory of a top-level or selected parent and 0 for any other
     * parent state.
     */
    private byte getChildFlagDir(byte parentFlag) {
        switch (parentFlag) {
            case Flags.DIR_TOP_LEVEL:
                return 10;

            case Flags.DIR_SELECTED:
                return 10;

            default:
                return 0;
        }
    }

    /**
     * Same mapping for files, giving 3 under a top-level or selected parent and 0 otherwise.
     */
    private byte getChildFlagFile(byte parentFlag) {
        switch (parentFlag) {
            case Flags.DIR_TOP_LEVEL:
                return 3;

            case Flags.DIR_SELECTED:
                return 3;

            default:
                return 0;
        }
    }
    
}
