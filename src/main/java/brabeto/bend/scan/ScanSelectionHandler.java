package brabeto.bend.scan;

import brabeto.AptCatNode;
import brabeto.BoatException;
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

    public void handleSelection() throws BoatException {
        var no = _iw.getAptNode();
        if (no.type == AptCatNode.NodeType.FILE) {
            // File states 0, 2 and 7 become 3 and mark the ancestors. State 3 becomes 7 when the
            // node has an origId, otherwise 2. Any other state is left alone.
            switch (no.currentState) {
                case 0:
                case 2:
                case 7:
                    no.setCurrentState((byte) 3);
                    selectParent();
                    break;
                case 3:
                    if (no.origId != null) {
                        no.setCurrentState((byte) 7);
                    } else {
                        no.setCurrentState((byte) 2);
                    }
                    break;
            }
        } else {
            switch (no.currentState) {
                // From 0 the directory, its loaded descendants and its ancestors become selected.
                // From 8 only the directory and its descendants do. Other states are ignored.
                case 0:
                    no.setCurrentState((byte) 10);
                    selectAll();
                    selectParent();
                    break;
                case 8:
                    no.setCurrentState((byte) 10);
                    selectAll();
                    break;
                case 10:
                    no.setCurrentState((byte) 8);
                    deSelectAll();
                    break;
            }
        }
    }

    private void selectAll() throws BoatException {
        var q = new ArrayList<BoatTree.TreeNode>();
        q.add(_iw.getTreeNode());
        while (!q.isEmpty()) {
            var n = q.remove(0);
            var children = new ArrayList<BoatTree.TreeNode>();
            _tree.getChildren(n, children);
            ArrayList<BoatTree.TreeNode> arr1 = children;
            for (var child : arr1) {
                var no = TreeHelper.getObjNoNull(_tree, child);
                if (no.type == AptCatNode.NodeType.FILE) {
                    no.setCurrentState((byte) 3);
                } else {
                    // An unloaded directory is set to 10, but its children are not visited.
                    if (no.loaded) {
                        q.add(child);
                    }
                    no.setCurrentState((byte) 10);
                }
            }
        }
    }

    private void deSelectAll() throws BoatException {
        var q = new ArrayList<BoatTree.TreeNode>();
        q.add(_iw.getTreeNode());
        while (!q.isEmpty()) {
            var n = q.remove(0);
            var children = new ArrayList<BoatTree.TreeNode>();
            _tree.getChildren(n, children);
            ArrayList<BoatTree.TreeNode> arr1 = children;
            for (var child : arr1) {
                var no = TreeHelper.getObjNoNull(_tree, child);
                // Every child, file or directory, is reset to 0; only loaded DIR and ROOT_DIR
                // nodes are descended into.
                if ((no.type == AptCatNode.NodeType.DIR || no.type == AptCatNode.NodeType.ROOT_DIR) && no.loaded) {
                    q.add(child);
                }
                no.setCurrentState((byte) 0);
            }
        }
    }

    private void selectParent() throws BoatException {
        var tn = _iw.getTreeNode();
        AptCatNode parent;
        AptCatNode origNo;
        while (true) {
            var next = TreeHelper.getParent(_tree, tn);
            parent = next == null ? null : TreeHelper.getObjNoNull(_tree, next);
            origNo = TreeHelper.getObjNoNull(_tree, tn);
            if (parent == null) {
                break;
            }
            // The climb ends at the first ancestor whose state is neither 0 nor 8, or at the root.
            if (parent.currentState == 0 || parent.currentState == 8) {
                tn = next;
            } else {
                return; // nothing to do
            }
            parent.setCurrentState((byte) 10);
            var ch = new ArrayList<BoatTree.TreeNode>();
            _tree.getChildren(next, ch);
            ArrayList<BoatTree.TreeNode> arr = ch;
            for (var c : arr) {
                var no = TreeHelper.getObjNoNull(_tree, c);
                // Every sibling of the node being climbed from is overwritten, whatever its
                // current state: files become 2, directories 8. After each step, origNo is the
                // parent just set to 10.
                if (!origNo.id.equals(no.id)) {
                    if (no.type == AptCatNode.NodeType.FILE) {
                        no.setCurrentState((byte) 2);
                    } else {
                        no.setCurrentState((byte) 8);
                    }
                }
            }
        }
    }

}
