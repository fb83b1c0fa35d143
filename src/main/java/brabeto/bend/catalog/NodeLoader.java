/*
 * Base for loaders that fill a BoatTree of AptCatNode items on demand; it owns the tree and a flag
 * recording that roots were added, and subclasses implement getItems. The add helpers turn any
 * non-OK status from the tree into a BoatException.
 */
package brabeto.bend.catalog;

import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.TreeHelper;

import java.nio.file.Path;
import java.util.ArrayList;

public abstract class NodeLoader {

    protected BoatTree _tree;
    protected boolean _rootLoaded;
    
    public NodeLoader() {
        reset();
    }
    
    /**
     * Final, so the call from the constructor never reaches a subclass override; replacing the
     * tree drops all loaded nodes and lets roots load again.
     */
    public final void reset() {
        _tree = new BoatTree();
        _rootLoaded = false;
    }    
    
    public BoatTree getTree() {
        return _tree;
    }
    
    public final Path getPath(BoatTree.TreeNode node) throws BoatException {
        return TreeHelper.getPath(_tree, node);
    }
    
    protected void addToTreeAsRoot(AptCatNode itemData) throws BoatException {
        if (_tree.addNodeAsRoot(itemData, _tree.new ResultAddNode()) != BoatTree.Stat.OK)
            throw new BoatException("Add root failed @ NodeLoader");
    }
    
    protected void addToTree(BoatTree.TreeNode refNode, AptCatNode itemData) throws BoatException {
        if (_tree.addNode(refNode, itemData, _tree.new ResultAddNode()) != BoatTree.Stat.OK)
            throw new BoatException("Add items failed @ NodeLoader");
    }
    
    public abstract ArrayList<BoatTree.TreeNode> getItems(BoatTree.TreeNode refNode) throws BoatException;
    
}
