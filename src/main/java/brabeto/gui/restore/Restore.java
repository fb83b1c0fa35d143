/*
 * Builds the catalog restore screen: a SidePanel for the selected item's details and actions
 * beside a BoatListBox that browses the tree held by the MuthaFakkar data source. List callbacks
 * lead to openDir, which clears the side panel, fetches a tree node's children and shows them with
 * that folder's path. Selections turn a catalog node into XRestoreData for the side panel. The
 * restore and delete callbacks lay a blocker and a progress pane over the main box; the done
 * callbacks remove it or swap in a notice. The op coordinator moves between RESTORE_VIEW,
 * RESTORE_DB_ACCESS and NOTHING as the view opens, reloads and closes.
 */
package brabeto.gui.restore;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.RestorePane;
import brabeto.Simpleton;
import brabeto.TitleBoxCreator;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.TreeHelper;
import brabeto.bend.restore.MuthaFakkar;
import brabeto.bend.restore.RestoreOpz;
import brabeto.bend.restore.XRestoreData;
import brabeto.gui.misc.BoatListBox;
import brabeto.gui.misc.OkludablePane;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Restore view
 */
public class Restore extends OkludablePane {

    /**
     * Holds the title bar and content. It is the first argument of every set call here, and it is
     * the only argument whenever an overlay is dismissed.
     */
    private final VBox _vbSuper;

    private final SidePanel _sidePanel;

    private final BoatListBox _nav;

    // Reference to main frame
    private final Apt _mainf;

    private final MuthaFakkar _dataSource;

    // Dialog panes (GUI)
    private final RestoreInProgress _restInProg;
    private final DeleteInProgress _delInProg;
    private final PartialNotice _partNotice;
    private final ErrorNotice _errorNotice;

    public Restore() throws SQLException, IOException, BoatException {
        _mainf = Apt.getInst();
        _dataSource = new MuthaFakkar(_mainf);
        // The database is opened and RESTORE_VIEW is claimed before any pane is built; the
        // registerOp result is not checked here.
        _mainf.sql.openDB();
        _mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_VIEW);
        // Constructing restore-view panes (GUI)
        _restInProg = new RestoreInProgress();
        _delInProg = new DeleteInProgress();
        // Both notices dismiss themselves through closeNotice, which leaves the main box alone on
        // screen.
        _partNotice = new PartialNotice(() -> closeNotice());
        _errorNotice = new ErrorNotice(() -> closeNotice());
        _vbSuper = new VBox();
        _sidePanel = new SidePanel(
                getOnSwitch(),
                getOnRestore(),
                getOnDelete(),
                getOnRestoreDone(),
                getOnDeleteDone()
        );
        //
        // Text box on top of center frame
        //
        HBox hb = TitleBoxCreator.createTitleBox("Restore", getOnClose());
        //
        // Navigator
        _nav = new BoatListBox(
                getOnBack(),
                getOnOpen(),
                getOnSelect(),
                getOnSelectParent());
        //
        // Wrap
        //
        HBox contentBox = new HBox();
        contentBox.getChildren().addAll(_sidePanel, _nav);
        _vbSuper.getChildren().addAll(hb, contentBox);

        //
        // Load things up
        _sidePanel.init();
        useDark();
        set(_vbSuper);
    }

    private TitleBoxCreator.ExecOnClose getOnClose() {
        return new TitleBoxCreator.ExecOnClose() {
            @Override
            public void execOnClose() {
                doOnClose();
            }
        };
    }

    private void doOnClose() {
        try {
            // Closing does nothing unless the coordinator is in RESTORE_VIEW, for example not
            // while switchDisplay holds RESTORE_DB_ACCESS.
            if (_mainf.opCoordinator.getCurrentOp() != Simpleton.Op.RESTORE_VIEW) {
                // Only do this for restore pane
                return;
            }
            // A true result from registerOp is treated as refusal. The catalog close, the data
            // source cleanup and the hand-back to x_main happen only when the switch to NOTHING is
            // accepted.
            if (!_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING)) {
                _mainf.sql.closeCatalog(false);
                // clean up for restore
                _dataSource.done();
                _mainf.x_main();
                return;
            }
        } catch (BoatException | SQLException | IOException e) {
            _mainf.x_opFailed(e);
            return;
        }
    }

    private void switchDisplay(RestorePane.Mode mode) {
        try {
            // Nothing works with no DB
            if (_mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_DB_ACCESS)) {
                // A true result is treated as refusal, so the tree and the current listing are
                // left as they were.
                return;
            }
            // The tree is rebuilt for the chosen mode, then openDir(null) lists its top level, so
            // no folder from the old tree stays on screen.
            _dataSource.setUpTree(mode);
            openDir(null);
            // Back to restore view.
            _mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_VIEW);
        } catch (BoatException | IOException | SQLException e) {
            _mainf.x_opFailed(e);
            return;
        }
    }

    /**
     * This only covers the main box; the restore itself is not started here. The progress pane
     * stays until doneRestore calls set again.
     */
    private void restore() {
        set(_vbSuper, getBlocker(), _restInProg);
    }

    /**
     * As with restore, only the overlay is shown here; doneDelete with OK is what puts the main
     * box back alone.
     */
    private void delete() {
        set(_vbSuper, getBlocker(), _delInProg);
    }

    private void doneDelete(RestoreOpz.EndStat stat) {
        if (stat == RestoreOpz.EndStat.OK) {
            set(_vbSuper);
        }
    }

    private void doneRestore(RestoreOpz.EndStat stat) {
        // CANCEL and OK both return to the bare main box. PART_OK and ERROR replace the progress
        // pane with a notice whose callback later calls closeNotice.
        switch (stat) {
            case CANCEL:
                set(_vbSuper);
                break;
            case OK:
                set(_vbSuper);
                break;
            case PART_OK:
                set(_vbSuper, getBlocker(), _partNotice);
                break;
            case ERROR:
                set(_vbSuper, getBlocker(), _errorNotice);
                break;
        }

    }

    private void selectItem(BoatListBox.ItemWrapper w) {
        try {
            doSelectItem(w);
        } catch (SQLException e) {
            _mainf.x_opFailed(e);
        }
    }

    private void doSelectItem(BoatListBox.ItemWrapper w) throws SQLException {
        // Four cases: a FILE node with an id gets its version list from getAllVersions; a FILE
        // node without an id gets a null id and an empty list; any other node type gets true as
        // the third argument and an empty list; a missing catalog node gives null.
        XRestoreData data;
        AptCatNode n = w.getAptNode();
        if (n != null) {
            if (n.type == AptCatNode.NodeType.FILE) {
                if (n.id != null) {
                    // Only this branch queries the database, so only it can raise the SQLException
                    // that selectItem reports.
                    ArrayList v = _mainf.sql.getAllVersions(n.id);
                    data = new XRestoreData(n.id, n.name, false, v, n.currentState);
                } else {
                    ArrayList v = new ArrayList<>();
                    data = new XRestoreData(null, n.name, false, v, n.currentState);
                }
            } else {
                ArrayList v = new ArrayList<>();
                data = new XRestoreData(n.id, n.name, true, v, n.currentState);
            }
        } else {
            // Null data clears the side panel, in the same way openDir does.
            data = null;
        }
        _sidePanel.updateData(data);
    }

    private void closeNotice() {
        set(_vbSuper);
    }

    private SidePanel.OnSwitch getOnSwitch() {
        return (RestorePane.Mode mode) -> {
            switchDisplay(mode);
        };
    }

    private SidePanel.OnRestore getOnRestore() {
        return () -> restore();
    }

    private SidePanel.OnDelete getOnDelete() {
        return () -> delete();
    }

    private SidePanel.OnDeleteDone getOnDeleteDone() {
        return (RestoreOpz.EndStat p1) -> doneDelete(p1);
    }

    private SidePanel.OnRestoreDone getOnRestoreDone() {
        return (RestoreOpz.EndStat p1) -> doneRestore(p1);
    }

    // Nav
    private void showOnNav(BoatListBox.ItemWrapper parent, ArrayList<BoatListBox.ItemWrapper> items) {
        // A null parent means the top level: the list gets no parent and no path text, and setBack
        // receives null as well.
        if (parent == null) {
            _nav.show(null, items, null);
            _nav.setBack(null);
        } else {
            try {
                // The path text comes from the parent's catalog id. A null path is shown as an
                // empty string instead of raising an error.
                Path p = _mainf.getDirPath(parent.getAptNode().id);
                String strP = p != null ? p.toString() : "";
                _nav.show(parent, items, strP);
                _nav.setBack(parent);
            } catch (SQLException ex) {
                _mainf.x_opFailed(ex);
            }
        }
    }

    private void openDir(BoatListBox.ItemWrapper p) throws BoatException, SQLException {
        // reset side-panel
        _sidePanel.updateData(null);
        ArrayList<BoatListBox.ItemWrapper> items;
        // Clearing the side panel first keeps details of a selection from the previous folder from
        // staying beside the new listing. A null wrapper lists the top level; otherwise the
        // wrapper's tree node is expanded.
        if (p == null) {
            items = _dataSource.getItems(null);
        } else {
            items = _dataSource.getItems(p.getTreeNode());
        }
        showOnNav(p, items);
    }

    private void goBack(BoatListBox.ItemWrapper p) throws BoatException, SQLException {
        // The node TreeHelper.getParent returns for p decides the target; null sends the list to
        // the top-level listing.
        BoatTree.TreeNode parent = TreeHelper.getParent(_dataSource.getTree(), p.getTreeNode());
        if (parent == null) {
            openDir(null);
        } else {
            // BoatListBox items carry both a tree node and its catalog node, so the catalog node
            // is fetched for the parent before it is wrapped.
            AptCatNode n = TreeHelper.getObjNoNull(_dataSource.getTree(), parent);
            // wrap tree node and catalog node into item-wrapper
            BoatListBox.ItemWrapper wp = new BoatListBox.ItemWrapper(parent, n);
            openDir(wp);
        }
    }

    private void goForward(BoatListBox.ItemWrapper w) throws BoatException, SQLException {
        // Unlike goBack, no lookup is needed, because the clicked wrapper already holds the tree
        // node to expand.
        openDir(w);
    }

    // BACK
    private BoatListBox.BLBCallBack getOnBack() {
        // Errors while navigating back are reported to the main frame, as selectItem does.
        return (BoatListBox.ItemWrapper par) -> {
            try {
                goBack(par);
            } catch (BoatException ex) {
                _mainf.x_opFailed(ex);
            } catch (SQLException ex) {
                _mainf.x_opFailed(ex);
            }
        };
    }

    // DIR CLICK
    private BoatListBox.BLBCallOpen getOnOpen() {
        return (BoatListBox.ItemWrapper p) -> {
            try {
                goForward(p);
            } catch (BoatException ex) {
                _mainf.x_opFailed(ex);
            } catch (SQLException ex) {
                _mainf.x_opFailed(ex);
            }
        };
    }

    // item click
    private BoatListBox.BLBCallSelect getOnSelect() {
        // Only the selected wrapper is used; the other two arguments are ignored.
        return (par, i, sel) -> {
            selectItem(sel);
        };
    }

    // on sel
    private BoatListBox.BLBCallSelectParent getOnSelectParent() {
        return (BoatListBox.ItemWrapper p) -> {
            // Selecting the parent entry shows that folder's own details in the side panel through
            // the same selectItem path.
            selectItem(p);
        };
    }

    private BoatListBox.BLBCheckItem getOnCheckOnItem() {
        return (BoatListBox.ItemWrapper sel) -> {
        };
    }

    private BoatListBox.BLBCheckParent getOnCheckOnParent() {
        return (BoatListBox.ItemWrapper p) -> {
        };
    }

}
