package brabeto;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;

/**
 * Check-box tree with path marks. 13 (directory) or 14 (file) marks where a selection starts;
 * ancestors become 12 (from 0) or 15 (from 8) and show as indeterminate.
 */
public class AptTreeCell<T> extends TreeCell<AptCatNode> {
    private final CellDisplayFormatter cdf;

    private final HBox panel;
    private final CheckBox cb;
    private final Label label;

    private final boolean debug;

    public AptTreeCell() {
        this.panel = new HBox();
        this.cb = new CheckBox("");
        this.label = new Label("");
        this.label.setWrapText(true);

        this.debug = Apt.execMode.isDevMode();

        this.cdf = new CellDisplayFormatter(Apt.getInst());

        this.cb.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) { onAct(); }
        });

        this.panel.getChildren().addAll(this.cb, this.label);
    }

    /**
     * Directories in 0, 8, 12 or 15 become 10, select their subtree and mark the path; 10 becomes
     * 8 and 13 becomes 0, clearing both subtree and path. Files in 0, 2 or 7 become 3 and mark the
     * path; 14 becomes 0 and clears it; 3 becomes 2 without clearing.
     */
    private void onAct() {
        TreeItem<AptCatNode> t = this.getTreeItem();
        if (t.getValue() instanceof AptCatNode) {
            AptCatNode n = t.getValue();

            if (n.type == AptCatNode.NodeType.DIR || n.type == AptCatNode.NodeType.ROOT_DIR) {
                switch (n.currentState) {
                    case 0:
                        n.currentState = 10;
                        selectAll(t);
                        createPath(t);
                        break;
                    case 8:
                        n.currentState = 10;
                        selectAll(t);
                        createPath(t);
                        break;
                    case 10:
                        n.currentState = 8;
                        deSelectAll(t);
                        clearPath(t);
                        break;
                    case 12:
                        n.currentState = 10;
                        selectAll(t);
                        createPath(t);
                        break;
                    case 13:
                        n.currentState = 0;
                        deSelectAll(t);
                        clearPath(t);
                        break;
                    case 15:
                        n.currentState = 10;
                        selectAll(t);
                        createPath(t);
                        break;
                }
            } else {
                switch (n.currentState) {
                    case 0:
                    case 2:
                    case 7:
                        n.currentState = 3;
                        createPath(t);
                        break;
                    case 3:
                        n.currentState = 2;
                        break;
                    case 14:
                        n.currentState = 0;
                        clearPath(t);
                        break;
                }
            }

            // Setting null and then the same node forces a change event, so the cell redraws.
            t.setValue(null);
            t.setValue(n);
        }
    }

    /**
     * Only loaded, accessible directories are entered; other directories are marked 10 without
     * touching their children. The start item is left unchanged.
     */
    private void selectAll(TreeItem<AptCatNode> treeItem) {
        ArrayList<TreeItem<AptCatNode>> proc = new ArrayList<>();
        proc.add(treeItem);

        while(! proc.isEmpty()) {
            TreeItem<AptCatNode> t = proc.remove(0);

            for (TreeItem<AptCatNode> x : t.getChildren()) {
                if (x.getValue().type == AptCatNode.NodeType.DIR || x.getValue().type == AptCatNode.NodeType.ROOT_DIR) {
                    if (x.getValue().loaded && x.getValue().accessible) {
                        proc.add(x);
                    }
                    x.getValue().currentState = 10;
                } else {
                    x.getValue().currentState = 3;
                }
            }
        }
    }

    private void deSelectAll(TreeItem<AptCatNode> treeItem) {
        ArrayList<TreeItem<AptCatNode>> proc = new ArrayList<>();
        proc.add(treeItem);

        while(! proc.isEmpty()) {
            TreeItem<AptCatNode> t = proc.remove(0);
            for (TreeItem<AptCatNode> x : t.getChildren()) {
                if ((x.getValue().type == AptCatNode.NodeType.DIR || x.getValue().type == AptCatNode.NodeType.ROOT_DIR)
                    && (x.getValue().loaded && x.getValue().accessible)) {
                    proc.add(x);
                }

                x.getValue().currentState = 0;
            }
        }
    }

    /**
     * If there is no parent, or the parent is not fully selected (0, 8, 12 or 15), t becomes 13 or
     * 14; under a fully selected parent t stays at 10 or 3. Then every ancestor in 0 becomes 12,
     * and every ancestor in 8 becomes 15. Example: checking a file under an unchecked folder under
     * the root gives file 14, folder 12, root 12.
     */
    private void createPath(TreeItem<AptCatNode> t) {
        TreeItem<AptCatNode> tp = t.getParent();

        if ((tp == null) || (
                (tp.getValue().currentState == 0)
             || (tp.getValue().currentState == 8)
             || (tp.getValue().currentState == 12)
             || (tp.getValue().currentState == 15)
        )) {
            if ((t.getValue().type == AptCatNode.NodeType.DIR) || (t.getValue().type == AptCatNode.NodeType.ROOT_DIR)) {
                t.getValue().currentState = 13;
            } else {
                t.getValue().currentState = 14;
            }
        }

        TreeItem<AptCatNode> t_root = t.getParent();
        while(t_root != null) {
            if (t_root.getValue().currentState == 0) {
                t_root.getValue().currentState = 12;
            } else if (t_root.getValue().currentState == 8) {
                t_root.getValue().currentState = 15;
            }

            t_root = t_root.getParent();
        }
    }

    /**
     * Each step may revert the parent and return it, so unmarking climbs until a parent stays
     * marked or reverts to 8.
     */
    private void clearPath(TreeItem<AptCatNode> t) {
        TreeItem<AptCatNode> next = t;

        do {
            next = this.execClearPath(next);
        } while ((next != null));
    }

    private TreeItem<AptCatNode> execClearPath(TreeItem<AptCatNode> t) {
        TreeItem<AptCatNode> c, tp, res = null;
        boolean abort = false;

        // A parent in 12 or 15 reverts only when none of its children is still 13, 14 or 12. The
        // caller has already changed t's state, so t never blocks its own parent.
        tp = t.getParent();
        if ((tp != null) && ((tp.getValue().currentState == 12) || (tp.getValue().currentState == 15))) {
            for (Iterator<TreeItem<AptCatNode>> it = tp.getChildren().iterator(); it.hasNext();) {
                c = it.next();
                if ((c.getValue().currentState == 13) || (c.getValue().currentState == 14) || (c.getValue().currentState == 12)) {
                    abort = true;
                    break;
                }
            }
            if (! abort) {
                // 12 reverts to 0 and the climb continues; 15 reverts to 8 and the climb stops
                // here.
                if (tp.getValue().currentState == 12) {
                    tp.getValue().currentState = 0;
                    res = tp;
                } else {
                    tp.getValue().currentState = 8;
                }
            }
        }

        return res;
    }

    @Override
    public void updateItem(AptCatNode item, boolean isEmpty) {
        super.updateItem(item, isEmpty);
        TreeItem<AptCatNode> treeItem = super.getTreeItem();

        final AptCatNode i;
        if (item instanceof AptCatNode) {
            i = item;
        } else {
            this.setGraphic(null);
            return;
        }

        if (isEmpty) {
            this.setGraphic(null);
        } else {
            this.cdf.apply(item, this.label, false, true, false);
            this.setGraphic(this.panel);
        }

        this.updateCB(i.currentState);
        this.updateTreeItem(treeItem);
    }

    private void updateCB(byte st) {
        this.cb.setSelected(false);
        this.cb.setIndeterminate(false);

        switch (st) {
            case 3:
            case 10:
            case 13:
            case 14:
                this.cb.setSelected(true);
                break;
            case 12:
            case 15:
                this.cb.setIndeterminate(true);
                break;
        }
    }
}
