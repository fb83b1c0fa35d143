/*
 * Toggles the selection state of the catalog node behind a list item and spreads the change
 * through the tree. Files cycle between selected and either deselected, when they have an origId,
 * or not selected. Directories cycle between selected and not selected, with selection pushed down
 * to loaded descendants and, from an undefined state, up through ancestors. Tree walks use
 * BoatTree child lookups, with TreeHelper giving each tree node's catalog object.
 */
package brabeto.bend.scan;

import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Flags;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.TreeHelper;
import brabeto.gui.misc.BoatListBox;

import java.util.ArrayList;

public class ScanSelectionHandler {
    private final BoatTree _tree;
    private final BoatListBox.ItemWrapper _iw;

    public ScanSelectionHandler(BoatTree _t, BoatListBox.ItemWrapper _i) {
        _tree = _t;
        _iw = _i;
    }

    /**
     * States not named in either switch leave the node and the tree unchanged.
     */
    public void handleSelection() throws BoatException {
        var node = _iw.getAptNode();
        if (node.type == AptCatNode.NodeType.FILE) {
            switch (node.currentState) {
                case Flags.STATE_NOT_DEFINED:
                case Flags.FILE_NOT_SELECTED:
                case Flags.FILE_DESELECTED:
                    node.setCurrentState(Flags.FILE_SELECTED);
                    selectParent();
                    break;
                case Flags.FILE_SELECTED:
                    // A file with an origId, such as one paired as a move, becomes deselected
                    // rather than not selected.
                    if (node.origId != null) {
                        node.setCurrentState(Flags.FILE_DESELECTED);
                    } else {
                        node.setCurrentState(Flags.FILE_NOT_SELECTED);
                    }
                    break;
            }
        } else {
            switch (node.currentState) {
                // Only an undefined directory also selects upward; one that was not selected
                // selects only its descendants.
                case Flags.STATE_NOT_DEFINED:
                    node.setCurrentState(Flags.DIR_SELECTED);
                    selectAll();
                    selectParent();
                    break;
                case Flags.DIR_NOT_SELECTED:
                    node.setCurrentState(Flags.DIR_SELECTED);
                    selectAll();
                    break;
                case Flags.DIR_SELECTED:
                    node.setCurrentState(Flags.DIR_NOT_SELECTED);
                    deSelectAll();
                    break;
            }
        }
    }

    /**
     * Breadth-first from the item's tree node. Every child that is not a FILE gets DIR_SELECTED,
     * but only loaded directories are queued, so children of unloaded ones are not visited.
     */
    private void selectAll() throws BoatException {
        var q = new ArrayList<BoatTree.TreeNode>();
        q.add(_iw.getTreeNode());
        while (!q.isEmpty()) {
            var n = q.remove(0);
            var children = new ArrayList<BoatTree.TreeNode>();
            _tree.getChildren(n, children);
            for (var child : children) {
                var node = TreeHelper.getObjNoNull(_tree, child);
                if (node.type == AptCatNode.NodeType.FILE) {
                    node.setCurrentState(Flags.FILE_SELECTED);
                } else {
                    if (node.loaded) {
                        q.add(child);
                    }
                    node.setCurrentState(Flags.DIR_SELECTED);
                }
            }
        }
    }

    /**
     * Every visited child, file or directory, is reset to STATE_NOT_DEFINED, not to a not-selected
     * flag; only loaded DIR or ROOT_DIR nodes are descended.
     */
    private void deSelectAll() throws BoatException {
        var q = new ArrayList<BoatTree.TreeNode>();
        q.add(_iw.getTreeNode());
        while (!q.isEmpty()) {
            var n = q.remove(0);
            var children = new ArrayList<BoatTree.TreeNode>();
            _tree.getChildren(n, children);
            for (var child : children) {
                var node = TreeHelper.getObjNoNull(_tree, child);
                if ((node.type == AptCatNode.NodeType.DIR || node.type == AptCatNode.NodeType.ROOT_DIR) && node.loaded) {
                    q.add(child);
                }
                node.setCurrentState(Flags.STATE_NOT_DEFINED);
            }
        }
    }

    /**
     * Climbs while each parent is undefined or not selected, and stops at the root or at the first
     * ancestor in any other state. Example: file in B in A, both undefined: B is selected, then A
     * is selected, and the loop ends when A has no parent.
     */
    private void selectParent() throws BoatException {
        var tn = _iw.getTreeNode();
        AptCatNode parent;
        AptCatNode origNode;
        while (true) {
            var next = TreeHelper.getParent(_tree, tn);
            parent = next == null ? null : TreeHelper.getObjNoNull(_tree, next);
            // Read for tn before tn advances, so it is always the child being climbed from.
            origNode = TreeHelper.getObjNoNull(_tree, tn);
            if (parent == null) {
                break;
            }
            if (parent.currentState == Flags.STATE_NOT_DEFINED || parent.currentState == Flags.DIR_NOT_SELECTED) {
                tn = next;
            } else {
                return; // nothing to do
            }
            parent.setCurrentState(Flags.DIR_SELECTED);
            var ch = new ArrayList<BoatTree.TreeNode>();
            _tree.getChildren(next, ch);
            for (var c : ch) {
                var node = TreeHelper.getObjNoNull(_tree, c);
                // Every sibling of the node being climbed from is overwritten, whatever its
                // current state: files become 2, directories 8. After each step, origNode is the
                // parent just set to 10.
                if (!origNode.id.equals(node.id)) {
                    if (node.type == AptCatNode.NodeType.FILE) {
                        node.setCurrentState(Flags.FILE_NOT_SELECTED);
                    } else {
                        node.setCurrentState(Flags.DIR_NOT_SELECTED);
                    }
                }
            }
        }
    }

}
