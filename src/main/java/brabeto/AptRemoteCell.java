/*
 * Shows a tree node as a label only, with no click handling and no selection changes. The
 * formatter runs without flag tags, colours or debug text. updateCB is empty, so the state passed
 * to it has no effect on this row.
 */
package brabeto;

import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;

public class AptRemoteCell<T> extends TreeCell<AptCatNode> {
    private final Apt _mainf;

    private final CellDisplayFormatter cdf;
    private final HBox panel;
    private final Label label;

    private final boolean debug;

    public AptRemoteCell(Apt mainf) {
        this._mainf = mainf;
        this.panel = new HBox();
        this.label = new Label("   ");
        this.label.setWrapText(true);
        this.debug = Apt.execMode.isDevMode();

        this.cdf = new CellDisplayFormatter(this._mainf);

        this.panel.getChildren().addAll(this.label);
    }

    @Override
    public void updateItem(AptCatNode item, boolean isEmpty) {
        super.updateItem(item, isEmpty);
        TreeItem<AptCatNode> treeItem = super.getTreeItem();

        // A null item clears the graphic and returns.
        if (item == null) {
            this.setGraphic(null);
            return;
        }

        // An empty row drops its graphic even when an item is present.
        if (isEmpty) {
            this.setGraphic(null);
        } else {
            this.cdf.apply(item, this.label, false, false, false);
            this.setGraphic(this.panel);
        }

        this.updateCB(item.currentState);
        this.updateTreeItem(treeItem);
    }

    private void updateCB(byte st) {}
}
