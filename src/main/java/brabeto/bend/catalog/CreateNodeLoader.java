/*
 * Fills the inherited tree lazily from the live file system for building a new catalog. Each
 * getItems call first loads the requested level from disk, then returns that level's nodes from
 * the tree. A null node stands for the file-system roots, which are added once per tree; any other
 * node has its directory listed once, after which the tree alone answers. Children of a selected
 * or top-level directory start selected, so a selection spreads down as levels are opened.
 */
package brabeto.bend.catalog;

import brabeto.AptCatNode;
import brabeto.BoatException;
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
import java.util.ArrayList;

public class CreateNodeLoader extends NodeLoader {
    
    @Override
    public ArrayList<BoatTree.TreeNode> getItems(BoatTree.TreeNode refNode) throws BoatException {
        ArrayList<BoatTree.TreeNode> aNodes = new ArrayList<>();

        BoatTree.Stat result;

        if (refNode == null) {
            addRootDirsIntoTree();

            result = _tree.getRootNodes(aNodes);

        } else {
            addItemsIntoTree(refNode);

            result = _tree.getChildren(refNode, aNodes);
        }

        // Any non-OK status from the tree becomes a BoatException, so callers never receive a
        // partly filled list.
        if (result != BoatTree.Stat.OK) {
            throw new BoatException("Can't get item");
        }

        return aNodes;
    }

    @SuppressWarnings("Duplicates")
    private void addRootDirsIntoTree() throws BoatException {
        if (_rootLoaded) {
            return;
        }

        Iterable<Path> rootDirs = FileSystems.getDefault().getRootDirectories();

        for (Path rootDir : rootDirs) {
            String sRootDir = rootDir.getRoot().toString();

            byte mask = Flags.STATE_NOT_DEFINED;
            // Unreadable roots are left out entirely, and every added root starts with no
            // selection state.
            if (Files.isReadable(rootDir)) {
                addToTreeAsRoot(new AptCatNode(sRootDir, null, null, AptCatNode.NodeType.ROOT_DIR, true, mask));
            }
        }

        _rootLoaded = true;
    }

    @SuppressWarnings("Duplicates")
    private void addItemsIntoTree(BoatTree.TreeNode refNode) throws BoatException {
        AptCatNode refObject = TreeHelper.getObjNoNull(_tree, refNode);

        if (refObject.loaded) {
            return;
        }

        Path parentPath = getPath(refNode);

        // Add items
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(parentPath)) {
            for (Path p : stream) {
                // Unreadable entries are skipped, so the readable flag passed below is true for
                // every added node.
                if (!Files.isReadable(p)) {
                    continue;
                }

                // NOFOLLOW_LINKS makes a symbolic link to a directory count as a file.
                boolean isDir = Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS);

                byte flag = Flags.STATE_NOT_DEFINED;
                if (refObject.currentState == Flags.DIR_SELECTED || refObject.currentState == Flags.DIR_TOP_LEVEL) {
                    if (isDir) {
                        flag = Flags.DIR_SELECTED;
                    } else {
                        flag = Flags.FILE_SELECTED;
                    }
                }

                AptCatNode newObj;

                if (isDir) {
                    newObj = new AptCatNode(p.getFileName().toString(), null, null,
                            AptCatNode.NodeType.DIR, Files.isReadable(p), flag);
                } else {
                    newObj = new AptCatNode(p.getFileName().toString(), null, null, AptCatNode.NodeType.FILE,
                            Files.isReadable(p), flag);
                }

                addToTree(refNode, newObj);
            }
        } catch (IOException | DirectoryIteratorException ex) {
            // A failed listing marks the directory inaccessible; any children added before the
            // failure stay in the tree.
            refObject.accessible = false;
        }

        // Set after the catch as well, so a directory whose listing failed is not listed again on
        // later calls.
        refObject.setLoaded();
    }

}
