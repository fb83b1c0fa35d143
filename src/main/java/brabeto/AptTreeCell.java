/*
 * Checkbox tree row that tracks selection in AptCatNode.currentState and marks the chain of
 * ancestors leading to each explicit choice. A toggle runs a per-type state switch, and selectAll
 * or deSelectAll propagate it to loaded, accessible children. createPath tags the item as
 * top-level and its ancestors as path markers, while clearPath removes markers that no longer lead
 * to any choice. The value is then reset to force a redraw, and updateItem maps the state onto the
 * checkbox.
 */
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

    private void onAct() {
        TreeItem<AptCatNode> t = this.getTreeItem();
        if (t.getValue() instanceof AptCatNode) {
            AptCatNode n = t.getValue();

            // Directories in undefined, not-selected, PATH or PATH_NOT_SEL state become selected,
            // with children selected and a path built. Selected becomes not-selected, and
            // top-level becomes undefined; both clear the children and the path.
            if (n.type == AptCatNode.NodeType.DIR || n.type == AptCatNode.NodeType.ROOT_DIR) {
                switch (n.currentState) {
                    case Flags.STATE_NOT_DEFINED:
                        n.currentState = Flags.DIR_SELECTED;
                        selectAll(t);
                        createPath(t);
                        break;
                    case Flags.DIR_NOT_SELECTED:
                        n.currentState = Flags.DIR_SELECTED;
                        selectAll(t);
                        createPath(t);
                        break;
                    case Flags.DIR_SELECTED:
                        n.currentState = Flags.DIR_NOT_SELECTED;
                        deSelectAll(t);
                        clearPath(t);
                        break;
                    case Flags.PATH:
                        n.currentState = Flags.DIR_SELECTED;
                        selectAll(t);
                        createPath(t);
                        break;
                    case Flags.DIR_TOP_LEVEL:
                        n.currentState = Flags.STATE_NOT_DEFINED;
                        deSelectAll(t);
                        clearPath(t);
                        break;
                    case Flags.PATH_NOT_SEL:
                        n.currentState = Flags.DIR_SELECTED;
                        selectAll(t);
                        createPath(t);
                        break;
                }
            } else {
                // Files in undefined, not-selected or deselected state become selected and build a
                // path. Selected becomes not-selected without touching ancestors. Top-level
                // becomes undefined and clears the path.
                switch (n.currentState) {
                    case Flags.STATE_NOT_DEFINED:
                    case Flags.FILE_NOT_SELECTED:
                    case Flags.FILE_DESELECTED:
                        n.currentState = Flags.FILE_SELECTED;
                        createPath(t);
                        break;
                    case Flags.FILE_SELECTED:
                        n.currentState = Flags.FILE_NOT_SELECTED;
                        break;
                    case Flags.FILE_TOP_LEVEL:
                        n.currentState = Flags.STATE_NOT_DEFINED;
                        clearPath(t);
                        break;
                }
            }

            // Setting null and then the same node forces a change notification, since an unchanged
            // reference would not trigger a redraw.
            t.setValue(null);
            t.setValue(n);
        }
    }

    /**
     * Queue-driven breadth-first walk. The start item is untouched, every child directory becomes
     * DIR_SELECTED and every child file FILE_SELECTED, but only loaded and accessible directories
     * have their own children visited.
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
                    x.getValue().currentState = Flags.DIR_SELECTED;
                } else {
                    x.getValue().currentState = Flags.FILE_SELECTED;
                }
            }
        }
    }

    /**
     * Same breadth-first walk as selectAll, resetting every visited child to STATE_NOT_DEFINED.
     */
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

                x.getValue().currentState = Flags.STATE_NOT_DEFINED;
            }
        }
    }

    /**
     * If t has no parent, or its parent is not itself selected, t is upgraded to the TOP_LEVEL
     * state of its type, overriding the SELECTED state just set. Example: checking a file whose
     * parent is undefined gives FILE_TOP_LEVEL; if the parent were DIR_SELECTED the file would
     * stay FILE_SELECTED.
     */
    private void createPath(TreeItem<AptCatNode> t) {
        TreeItem<AptCatNode> tp = t.getParent();

        if ((tp == null) || (
                (tp.getValue().currentState == Flags.STATE_NOT_DEFINED)
             || (tp.getValue().currentState == Flags.DIR_NOT_SELECTED)
             || (tp.getValue().currentState == Flags.PATH)
             || (tp.getValue().currentState == Flags.PATH_NOT_SEL)
        )) {
            if ((t.getValue().type == AptCatNode.NodeType.DIR) || (t.getValue().type == AptCatNode.NodeType.ROOT_DIR)) {
                t.getValue().currentState = Flags.DIR_TOP_LEVEL;
            } else {
                t.getValue().currentState = Flags.FILE_TOP_LEVEL;
            }
        }

        // Every ancestor up to the root is then visited. Undefined ones become PATH and
        // DIR_NOT_SELECTED ones become PATH_NOT_SEL; ancestors in other states keep them.
        TreeItem<AptCatNode> t_root = t.getParent();
        while(t_root != null) {
            if (t_root.getValue().currentState == Flags.STATE_NOT_DEFINED) {
                t_root.getValue().currentState = Flags.PATH;
            } else if (t_root.getValue().currentState == Flags.DIR_NOT_SELECTED) {
                t_root.getValue().currentState = Flags.PATH_NOT_SEL;
            }

            t_root = t_root.getParent();
        }
    }

    /**
     * Keeps climbing while execClearPath returns the parent it released, so a chain of PATH
     * markers unwinds one level per call.
     */
    private void clearPath(TreeItem<AptCatNode> t) {
        TreeItem<AptCatNode> next = t;

        do {
            next = this.execClearPath(next);
        } while ((next != null));
    }

    /**
     * Acts only when t's parent is PATH or PATH_NOT_SEL and none of the parent's children is still
     * top-level or PATH. A released PATH parent becomes undefined and is returned so the climb
     * continues; PATH_NOT_SEL becomes DIR_NOT_SELECTED and null ends the climb. Example:
     * unchecking top-level file f under PATH dir d under PATH root r turns f undefined, then d,
     * then r, and stops at r's missing parent.
     */
    private TreeItem<AptCatNode> execClearPath(TreeItem<AptCatNode> t) {
        TreeItem<AptCatNode> c, tp, res = null;
        boolean abort = false;

        tp = t.getParent();
        if ((tp != null) && ((tp.getValue().currentState == Flags.PATH) || (tp.getValue().currentState == Flags.PATH_NOT_SEL))) {
            for (Iterator<TreeItem<AptCatNode>> it = tp.getChildren().iterator(); it.hasNext();) {
                c = it.next();
                if ((c.getValue().currentState == Flags.DIR_TOP_LEVEL) || (c.getValue().currentState == Flags.FILE_TOP_LEVEL) || (c.getValue().currentState == Flags.PATH)) {
                    abort = true;
                    break;
                }
            }
            if (! abort) {
                if (tp.getValue().currentState == Flags.PATH) {
                    tp.getValue().currentState = Flags.STATE_NOT_DEFINED;
                    res = tp;
                } else {
                    tp.getValue().currentState = Flags.DIR_NOT_SELECTED;
                }
            }
        }

        return res;
    }

    @Override
    public void updateItem(AptCatNode item, boolean isEmpty) {
        super.updateItem(item, isEmpty);
        TreeItem<AptCatNode> treeItem = super.getTreeItem();

        if (item == null) {
            this.setGraphic(null);
            return;
        }

        if (isEmpty) {
            this.setGraphic(null);
        } else {
            // Colours are applied but flag tags are not.
            this.cdf.apply(item, this.label, false, true, false);
            this.setGraphic(this.panel);
        }

        this.updateCB(item.currentState);
        this.updateTreeItem(treeItem);
    }

    /**
     * Reset first because cells are reused. SELECTED and TOP_LEVEL states check the box, PATH
     * states make it indeterminate, and anything else leaves it clear.
     */
    private void updateCB(byte st) {
        this.cb.setSelected(false);
        this.cb.setIndeterminate(false);

        switch (st) {
            case Flags.FILE_SELECTED:
            case Flags.DIR_SELECTED:
            case Flags.DIR_TOP_LEVEL:
            case Flags.FILE_TOP_LEVEL:
                this.cb.setSelected(true);
                break;
            case Flags.PATH:
            case Flags.PATH_NOT_SEL:
                this.cb.setIndeterminate(true);
                break;
        }
    }
}
