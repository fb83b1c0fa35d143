/*
 * Draws a tree row as a checkbox plus label and keeps AptCatNode.currentState values consistent
 * across the tree when the box is toggled. Clicking the label writes the node's path into the
 * shared ScanPathLabel. Toggling runs a per-type state switch. selectAll or deSelectAll then push
 * the change down to loaded children, and backTrack pulls the selection up through ancestors.
 * Finally the item's value is reset so the row redraws, and updateCB maps the state onto the
 * checkbox.
 */
package brabeto;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class AptNewTreeCell<T> extends TreeCell<AptCatNode> {
    private final ScanPathLabel _lblPath;

    private final CellDisplayFormatter cdf;
    private final HBox panel;
    private final CheckBox cb;
    private final Label label;

    private final boolean debug;

    public AptNewTreeCell(ScanPathLabel lblPath) {
        this._lblPath = lblPath;
        this.panel = new HBox();
        this.cb = new CheckBox("");
        this.label = new Label("");
        this.label.setWrapText(true);
        this.debug = Apt.execMode.isDevMode();

        this.cdf = new CellDisplayFormatter(Apt.getInst());

        this.label.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) { showPath(); }
        });

        this.cb.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                onAct();
            }
        });

        this.panel.getChildren().addAll(this.cb, this.label);
    }

    private void showPath() {
        TreeItem<AptCatNode> t = this.getTreeItem();
        // Nodes without a path show a fixed notice instead of keeping the previous label text.
        if (t.getValue().path != null) {
            this._lblPath.setText(t.getValue().path);
        } else {
            this._lblPath.setText("(!) Path not available");
        }
    }

    private void onAct() {
        TreeItem<AptCatNode> t = this.getTreeItem();

        // DIR and ROOT_DIR cycle as follows: undefined becomes selected and also marks ancestors,
        // not-selected becomes selected, and selected becomes not-selected. Any other state is
        // left unchanged.
        if (t.getValue().type == AptCatNode.NodeType.DIR || t.getValue().type == AptCatNode.NodeType.ROOT_DIR) {
            switch (t.getValue().currentState) {
                case Flags.STATE_NOT_DEFINED:
                    t.getValue().currentState = Flags.DIR_SELECTED;
                    selectAll(t);
                    backTrack(t);
                    break;
                case Flags.DIR_NOT_SELECTED:
                    t.getValue().currentState = Flags.DIR_SELECTED;
                    selectAll(t);
                    break;
                case Flags.DIR_SELECTED:
                    t.getValue().currentState = Flags.DIR_NOT_SELECTED;
                    deSelectAll(t);
                    break;
            }
        } else {
            switch (t.getValue().currentState) {
                case Flags.STATE_NOT_DEFINED:
                case Flags.FILE_NOT_SELECTED:
                case Flags.FILE_DESELECTED:
                    t.getValue().currentState = Flags.FILE_SELECTED;
                    backTrack(t);
                    break;
                case Flags.FILE_SELECTED:
                    // Unchecking a file gives FILE_DESELECTED when it carries an origId and
                    // FILE_NOT_SELECTED otherwise, so the formatter can tag the two cases
                    // differently.
                    if (t.getValue().origId != null) {
                        t.getValue().currentState = Flags.FILE_DESELECTED;
                    } else {
                        t.getValue().currentState = Flags.FILE_NOT_SELECTED;
                    }
                    break;
            }
        }

        // Setting null and then the same node forces a value change event, since re-setting an
        // identical reference would not notify the TreeView.
        AptCatNode n = t.getValue();
        t.setValue(null);
        t.setValue(n);
    }

    /**
     * Breadth-first walk that uses the list as a queue. The start item itself is not changed.
     * Every child directory becomes DIR_SELECTED and every child file FILE_SELECTED, but only
     * loaded directories are descended into.
     */
    private void selectAll(TreeItem<AptCatNode> treeItem) {
        List<TreeItem<AptCatNode>> proc = new ArrayList<>();
        proc.add(treeItem);

        while(! proc.isEmpty()) {
            TreeItem<AptCatNode> t = proc.remove(0);

            for (TreeItem<AptCatNode> x : t.getChildren()) {
                if (x.getValue().type == AptCatNode.NodeType.DIR || x.getValue().type == AptCatNode.NodeType.ROOT_DIR) {
                    if (x.getValue().loaded) {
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
     * Sets every child of the start item to STATE_NOT_DEFINED and recurses into child directories
     * that are loaded and accessible. The queue here only ever holds the start item; depth comes
     * from the recursion.
     */
    private void deSelectAll(TreeItem<AptCatNode> treeItem) {
        List<TreeItem<AptCatNode>> proc = new ArrayList<>();
        proc.add(treeItem);

        while(! proc.isEmpty()) {
            TreeItem<AptCatNode> t = proc.remove(0);
            for (TreeItem<AptCatNode> x : t.getChildren()) {
                if (x.getValue().type == AptCatNode.NodeType.DIR || x.getValue().type == AptCatNode.NodeType.ROOT_DIR) {
                    if (x.getValue().loaded && x.getValue().accessible) {
                        deSelectAll(x);
                    }
                }

                x.getValue().currentState = Flags.STATE_NOT_DEFINED;
            }
        }
    }

    /**
     * Climbs from t while the parent is undefined or DIR_NOT_SELECTED. Each such parent becomes
     * DIR_SELECTED, and its other children, matched by id, become the not-selected variant of
     * their type. Example: checking file f in undefined dir d under undefined root r sets d
     * selected with f's siblings not selected, then r selected with d's siblings not selected. The
     * walk stops at the first parent in any other state or at the top.
     */
    private void backTrack(TreeItem<AptCatNode> t) {
        while (true) {
            TreeItem<AptCatNode> tp = t.getParent();
            if ((tp != null) && (
                (tp.getValue().currentState == Flags.STATE_NOT_DEFINED) || (tp.getValue().currentState == Flags.DIR_NOT_SELECTED)
            )) {
                tp.getValue().currentState = Flags.DIR_SELECTED;

                ObservableList<TreeItem<AptCatNode>> childs = tp.getChildren();
                for (int i = 0; i < childs.size(); i++) {
                    TreeItem<AptCatNode> c = childs.get(i);
                    if (t.getValue().id != c.getValue().id) {
                        if ((c.getValue().type == AptCatNode.NodeType.DIR) || (c.getValue().type == AptCatNode.NodeType.ROOT_DIR)) {
                            c.getValue().currentState = Flags.DIR_NOT_SELECTED;
                        } else {
                            c.getValue().currentState = Flags.FILE_NOT_SELECTED;
                        }
                    }
                }

                t = tp;
            } else {
                break;
            }
        }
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
            // Flag tags are shown but colours are not applied.
            this.cdf.apply(i, this.label, true, false, false);
            this.setGraphic(this.panel);
        }

        this.updateCB(i.currentState);
        this.updateTreeItem(treeItem);
    }

    /**
     * Both checkbox flags are cleared first because cells are reused. Selected and top-level
     * states check the box, PATH and PATH_NOT_SEL make it indeterminate, and all others leave it
     * empty.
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
