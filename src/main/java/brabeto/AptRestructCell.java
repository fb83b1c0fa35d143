/*
 * Renders a tree node as a label and, on a click anywhere in its row, hands the row's TreeItem to
 * the owning RestructurePane as the selected node. The formatter shows flag tags but no colours.
 * Any SQLException raised while the pane takes the selection is reported through Apt.x_opFailed.
 * updateCB has an empty body, so node state changes nothing beyond the label text.
 */
package brabeto;

import java.sql.SQLException;

import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class AptRestructCell<T> extends TreeCell<AptCatNode> {
    private final Apt mainf;
    private final CellDisplayFormatter cdf;
    private final RestructurePane rp;
    private final HBox panel;
    private final Label label;

    private final boolean debug;

    public AptRestructCell(RestructurePane rp, Apt mainf) {
        this.mainf = mainf;
        this.rp = rp;
        this.panel = new HBox();
        this.label = new Label("");
        this.label.setWrapText(true);

        this.debug = Apt.execMode.isDevMode();

        this.cdf = new CellDisplayFormatter(this.mainf);

        this.panel.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                try {
                    onAct();
                } catch (SQLException ex) {
                    AptRestructCell.this.mainf.x_opFailed(ex.getMessage());
                }
            }
        });

        this.panel.getChildren().addAll(this.label);
    }

    private void onAct() throws SQLException {
        TreeItem<AptCatNode> t = this.getTreeItem();
        // The TreeItem itself is passed rather than its value, giving the pane access to the
        // node's parent and children.
        this.rp.setSelectedNode(t);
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
            this.cdf.apply(item, this.label, true, false, false);
            this.setGraphic(this.panel);
        }

        this.updateCB(i.currentState);
        this.updateTreeItem(treeItem);
    }

    private void updateCB(byte st) {}
}
