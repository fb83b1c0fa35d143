package brabeto.bend.partscan;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.ResultWrapper;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.TreeHelper;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Specialized loader for partial scan view. The partial scan view displays 
 * only directories. Files is always hidden.
 * When user select specific directory(by pressing [PLUS] some folder grows to its 
 * children.
 * 
 */
public class PartScanLoader {
    private final Apt      _mainf = Apt.getInst();
    private BoatTree       _tree  = new BoatTree();
    private boolean        _rootLoaded = false;
    
    public BoatTree getTree() {
        return _tree;
    }
    public void reset() {
        _rootLoaded = false;
        _tree       = new BoatTree();
    }

    /**
     * A null node means the top level. Roots are added only once until reset; a non-OK tree status
     * becomes a BoatException.
     */
    public ArrayList<BoatTree.TreeNode> getItems(BoatTree.TreeNode inNode) throws BoatException{
        ArrayList<BoatTree.TreeNode>items = new ArrayList();
        BoatTree.Stat result;
        if (inNode == null) {
            addRootNodesIntoTree();
            result = _tree.getRootNodes(items);
            _rootLoaded = true;
        } else {
            addItemsIntoTree(inNode);
            result = _tree.getChildren(inNode, items);
        }
        if (result != BoatTree.Stat.OK) {
            throw new BoatException("Get items from tree failed.");
        }
        return items;
    }
    /**
     * Just add roots, this is not simple dir filter, this is specific view in 
     * which only dir is focus.
     *  
     */
    private void addRootNodesIntoTree() throws BoatException{
        // Repeated calls for the top level return the roots already in the tree without adding
        // them twice.
        if (_rootLoaded) return;
        try {
            for (Directory dir : this.getDirs(null)) {
                AptCatNode node = new AptCatNode(dir.name, dir.id, dir.parentId, AptCatNode.NodeType.DIR, 
                        true, dir.flag.byteValue());
                if (_tree.addNodeAsRoot(node, _tree.new ResultAddNode()) != BoatTree.Stat.OK) {
                    throw new BoatException("Can't add item to root");
                }
            }
        } catch (SQLException ex) {
            // Only the SQL message is kept in the BoatException.
            throw new BoatException(ex.getMessage());
        }
    }
    /**
     * Fill explicit node with dirs.
     * 
     * @param inNode of tree.
     * @throws BoatException 
     */
    private void addItemsIntoTree(BoatTree.TreeNode inNode) throws BoatException{
        AptCatNode nodeObj = TreeHelper.getObjNoNull(_tree, inNode);
        // A node with a null id gets no children, but it is still marked loaded.
        if (nodeObj.id != null) {
            addDirsIntoTree(inNode);
        }
        nodeObj.setLoaded();
    }
    private void addDirsIntoTree(BoatTree.TreeNode inNode) throws BoatException {
        AptCatNode nObjOrigin = TreeHelper.getObjNoNull(_tree, inNode);
        // This stops a second expand from adding the same children again, because addItemsIntoTree
        // marks the node loaded after the first fill.
        if (nObjOrigin.loaded) return;
        try {
            for (Directory directory : getDirs(nObjOrigin.id)) {
                AptCatNode directoryNode = new AptCatNode(
                        directory.name, directory.id, directory.parentId,
                        AptCatNode.NodeType.DIR, true,
                        directory.flag.byteValue());
                if (_tree.addNode(inNode, directoryNode, this._tree.new ResultAddNode()) != BoatTree.Stat.OK) {
                    throw new BoatException("Can't add item to tree");
                }
            }
        } catch (SQLException ex) {
            throw new BoatException(ex.getMessage());
        }
    }
    /**
     * Get child dirs of parent from catalog, page by page, for a fixed set of flags.
     * 
     * @param parent with possible null 
     * @return empty list if nothing found
     * @throws SQLException
     */
    private ArrayList<Directory>getDirs(Long parent) throws SQLException {
        // The view lists only dirs whose flag is one of these four values; a null parent asks for
        // the top level. The result is empty when nothing matches.
        ArrayList<Directory>dirs = new ArrayList();
        byte []flags = new byte[]{ Flags.DIR_TOP_LEVEL, Flags.PATH, Flags.PATH_NOT_SEL, Flags.DIR_SELECTED};
        ResultWrapper<ArrayList<Directory>> rWrapper = null;
        // The previous wrapper is passed back to get the next page; a null result ends the loop.
        while ((rWrapper = _mainf.sql.getChildrenDirs(rWrapper, parent, flags)) != null) {
            dirs.addAll(rWrapper.obj);
        }
        return dirs;
    }
}
