/*
 * Renders an AptCatNode as a wrapping label in a TreeView and turns a click on its row into a
 * RestoreData sent to a RestorePane. On click, the node is copied into a new object so the
 * TreeItem's value changes and the row redraws. File nodes with an id then pull all stored
 * versions through the shared Apt's sql helper. SQL errors from that lookup go to Apt.x_opFailed
 * instead of propagating into the event handler.
 */
package brabeto;

import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class AptMaintCell<T> extends TreeCell<AptCatNode> {
    private final Apt _mainf;
    private final CellDisplayFormatter cdf;

    private final RestorePane p;
    private final HBox panel;
    private final Label label;

    private final boolean debug;

    public AptMaintCell(RestorePane p, Apt mainf) {
        this._mainf = mainf;
        this.panel = new HBox();
        this.label = new Label("");
        this.label.setWrapText(true);

        this.debug = Apt.execMode.isDevMode();

        this.p = p;
        this.cdf = new CellDisplayFormatter(this._mainf);

        this.panel.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                try {
                    onAct();
                } catch (SQLException ex) {
                    _mainf.x_opFailed(ex.getMessage());
                }
            }
        });

        this.panel.getChildren().addAll(this.label);
    }

    private void onAct() throws SQLException {
        RestoreData data;
        TreeItem<AptCatNode> t = this.getTreeItem();

        if (t != null) {
            AptCatNode n = t.getValue();
            // A fresh copy is set as the value because TreeItem.setValue only fires a change when
            // the reference differs. origId, loaded and override are copied by hand because they
            // are not among the constructor arguments used here.
            AptCatNode c = new AptCatNode(n.name, n.id, n.parent, n.type, n.accessible, n.origState, n.currentState, n.path);
            c.origId = n.origId;
            c.loaded = n.loaded;
            c.override(n.override());
            t.setValue(c);

            if (n.type == AptCatNode.NodeType.FILE) {
                if (n.id != null) {
                    // Only FILE nodes with an id query versions. A FILE without an id gets a null
                    // list, and every other type passes true as the third RestoreData argument.
                    ObservableList files = FXCollections.observableArrayList(_mainf.sql.getAllVersions(n.id));
                    data = new RestoreData(n.id, n.name, false, files, n.origState);
                } else {
                    data = new RestoreData(n.id, n.name, false, null, n.origState);
                }
            } else {
                data = new RestoreData(n.id, n.name, true, null, n.origState);
            }
            this.p.updateData(data);
        }
    }

    @Override
    public void updateItem(AptCatNode item, boolean isEmpty) {
        super.updateItem(item, isEmpty);
        TreeItem<AptCatNode> treeItem = this.getTreeItem();

        final AptCatNode i;
        // A null item clears the graphic and returns.
        if (item instanceof AptCatNode) {
            i = item;
            treeItem.setValue(i);
        } else {
            this.setGraphic(null);
            return;
        }

        if (isEmpty) {
            this.setGraphic(null);
        } else {
            // Flag tags and state colours are both shown here, without debug details.
            this.cdf.apply(i, this.label, true, true, false);
            this.setGraphic(this.panel);
        }
    }
}
