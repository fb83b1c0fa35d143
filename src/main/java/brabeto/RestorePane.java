/*
 * Builds the restore/manage screen as a JavaFX VBox: a back button and title on top, then a
 * fixed-width side panel (mode combo, selected item's name and versions, restore and delete
 * controls, restore location) beside a lazily loaded catalog tree. Changing the combo calls
 * setupTreePane, which on a worker thread fills a fresh in-memory H2 directory table for the
 * chosen Mode and builds and expands the top-level nodes. Later expansions load children on demand
 * through nodeEvent. The flags _settingUpTree and _loadingInAction, together with the op
 * coordinator's registered op, stop the back button, combo and expansions from overlapping a load.
 */
package brabeto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.util.Callback;

/**
 * Restore/manage view: the top bar, the catalog tree and the side panel
 * showing the versions of the selected file and the restore location.
 *
 */
public class RestorePane extends VBox {

    /**
     * Shows the name of the item in the side panel; updateData adds a folder icon for directories
     * and the combo handler removes it.
     */
    private final Label fileName = new Label("...");
    /**
     * Besides listing versions, its user data marks what the panel holds: null for a file or
     * nothing, the RestoreData for a directory. restore and deleteVersions branch on this.
     */
    private final ListView<FileVersion> versionList = new ListView<>();

    /**
     * Singleton from Apt.getInst(), used for the sql helper, the op coordinator, the main stage
     * and the x_ actions that do the real restore, delete and navigation.
     */
    private final Apt _mainf;

    /**
     * Flag sets passed to the catalog queries for each mode: the plain and "Multiple versions"
     * variants of a mode share one array, and ALL_FLAGS holds every value of the other three
     * arrays plus 2.
     */
    public static final byte[] ACTIVE_FLAGS = {14, 3};
    public static final byte[] DESELECT_FLAGS = {11, 7};
    public static final byte[] DELETED_FLAGS = {1};
    public static final byte[] ALL_FLAGS = {14, 3, 2, 7, 1, 11};

    /**
     * Set by prepareTree on the worker thread from the combo; read afterwards on the FX thread to
     * pick the selection label and by restore for directory restores.
     */
    private Mode _currentMode;

    /**
     * Id of the item last shown by updateData, null after it is cleared; restore uses it as the
     * file id when versions are restored.
     */
    private Long _currentId = null;
    /**
     * Last non-null data given to updateData; a null update leaves it in place, and
     * updateVersionList rebuilds from it, so that method needs a prior non-null update.
     */
    private RestoreData _currentRestoreData = null;

    /**
     * Connection to an unnamed in-memory H2 database holding the dirs table for the current mode;
     * replaced on every prepareTree and closed by the back button.
     */
    private Connection memDB = null;

    /**
     * Text is chosen from _currentMode once the tree has loaded, telling the user which files a
     * folder restore covers.
     */
    private final Label _selectionLabel = new Label();
    private final String _selLabelActive
            = "If you choose to restore a folder, only current files will be restored.";
    private final String _selLabelDel
            = "If you choose to restore a folder, only deleted files will be restored.";
    private final String _selLabelDesel
            = "If you choose to restore a folder, only deselected files will be restored.";
    private final String _selLabelAll
            = "If you choose to restore a folder, all files will be restored.";

    /**
     * Item order must match the indices in getMode, which maps by position.
     */
    private ComboBox<String> _comboType = new ComboBox<>();
    /**
     * Its state is passed to x_deleteVersions; checked by default in setupSidePanel.
     */
    private CheckBox _cbMove = new CheckBox("Move don't delete.");
    private final Button _restoreBtn = new Button("Restore");
    private final Button _deleteBtn = new Button("Delete");

    private final TreeView<AptCatNode> _tree;

    private final LocationPane _locationPane;

    //don't select a tree node if this is false
    private boolean checkOnSelChange = true;

    /**
     * True from the start of setupTreePane until the FX-thread task posted after prepareTree (or
     * its failure path) runs; the back button ignores clicks meanwhile.
     */
    private boolean _settingUpTree = false;

    /**
     * Raised while node children are being loaded; nodeEvent collapses any other unloaded node
     * expanded in that time, and the back button ignores clicks.
     */
    private boolean _loadingInAction = false;

    /**
     * Show the top bar, then the tree and the side pane.
     *
     * @throws SQLException
     * @throws IOException
     * @throws BoatException
     */
    public RestorePane() throws SQLException, IOException, BoatException {
        _mainf = Apt.getInst();

        // The catalog is opened before the view registers RESTORE_VIEW as the current op; the back
        // handler closes it again with closeCatalog.
        _mainf.sql.openDB();
        _mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_VIEW);

        _locationPane = new LocationPane();

        //go back to main button
        Button button = new Button("<");

        // Leaves the view only when RESTORE_VIEW is the current op and no tree load is running; it
        // registers NOTHING and, when registerOp returns false, closes the catalog and memDB
        // before returning to the main screen.
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                try {
                    if (_mainf.opCoordinator.getCurrentOp() != Simpleton.Op.RESTORE_VIEW
                            || _settingUpTree || _loadingInAction) {
                        return;
                    }

                    // A true result from registerOp skips the cleanup and keeps this pane on
                    // screen.
                    if (!_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING)) {

                        _mainf.sql.closeCatalog(false);

                        if (memDB != null) {
                            memDB.close();
                        }

                        _mainf.x_main();
                    }
                } catch (BoatException | SQLException | IOException ex) {
                    _mainf.x_opFailed(ex.getMessage());
                }
            }
        });

        HBox box = new HBox();
        box.setPadding(new Insets(10, 10, 10, 10));

        Label label = new Label("Restore/Manage");

        label.setStyle("-fx-font-size: 24pt;");

        box.getChildren().addAll(button, label);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setSpacing(15);
        button.setTooltip(new Tooltip("Back to main"));

        VBox box1 = new VBox();
        box1.setPadding(new Insets(10, 0, 10, 0));
        box1.setSpacing(15);

        // Min, preferred and max are all 300, so the side panel never resizes and the tree takes
        // the remaining width.
        box1.setMinWidth(300);
        box1.setPrefWidth(300);
        box1.setMaxWidth(300);

        VBox side = setupSidePanel();
        box1.getChildren().add(side);

        _tree = new TreeView<>();
        // A large preferred size makes the tree grow into all the space left beside the side
        // panel.
        _tree.setPrefSize(3000, 3000);
        // Each cell gets this pane and the main object, so the cell code can reach both.
        _tree.setCellFactory(new Callback<TreeView<AptCatNode>, TreeCell<AptCatNode>>() {
            @Override
            public AptMaintCell<AptCatNode> call(TreeView<AptCatNode> tv) {
                return new AptMaintCell<>(RestorePane.this, _mainf);
            }
        });

        _tree.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        _tree.setStyle("-fx-background-color: white");

        HBox box3 = new HBox();
        box3.getChildren().addAll(box1, _tree);

        this.getChildren().addAll(box, box3);

        // Selecting the first item changes the combo value, which fires its action handler and so
        // starts the first tree load in Active mode.
        _comboType.getSelectionModel().selectFirst();
    }

    /**
     * Builds the left column (mode chooser, name label, version list, restore and delete controls,
     * location pane) and wires their handlers; the constructor adds it beside the tree.
     */
    private VBox setupSidePanel() {
        VBox left = new VBox();
        left.setPadding(new Insets(0, 0, 0, 10));
        left.setSpacing(20);

        // Index order here is what getMode relies on: 0 Active through 6 All.
        _comboType.getItems().addAll("Active", "Active - Multiple versions", "Deselected",
                "Deselected - Multiple versions", "Deleted", "Deleted - Multiple versions", "All");

        // A new mode clears the folder icon and rebuilds the whole tree; setupTreePane clears the
        // rest of the side panel.
        _comboType.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                try {
                    fileName.setGraphic(null);
                    setupTreePane();
                } catch (BoatException | IOException | SQLException ex) {
                    _mainf.x_opFailed(ex.getMessage());
                }
            }
        });

        VBox vbModes = new VBox();
        vbModes.setSpacing(5);

        Label label1 = new Label("Show");
        label1.setStyle("-fx-font-size: 14pt");

        vbModes.getChildren().addAll(label1, _comboType);

        VBox right = new VBox();
        right.setSpacing(10);

        versionList.setPrefHeight(122);
        versionList.setStyle("-fx-background-color: white");

        versionList.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                FileVersion selectedItem = versionList.getSelectionModel().getSelectedItem();

                if (selectedItem == null) {
                    return;
                }

            }
        });

        // Multiple selection lets several versions go to one restore or delete call.
        versionList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        ScrollPane sp = new ScrollPane();
        sp.setContent(versionList);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        VBox VboxSelectionLabel = new VBox();
        VboxSelectionLabel.setSpacing(5);
        _selectionLabel.setWrapText(true);
        VboxSelectionLabel.getChildren().addAll(_selectionLabel);

        HBox box = new HBox();
        box.setSpacing(50);
        box.setAlignment(Pos.TOP_LEFT);
        _cbMove.setTooltip(new Tooltip("If you select this checkbox, files will be moved instead of deleted when you use the delete function."));

        _cbMove.setSelected(true);

        VBox box2 = new VBox();
        box2.setAlignment(Pos.CENTER_LEFT);
        box2.setSpacing(5);
        box2.getChildren().addAll(_deleteBtn, _cbMove);

        box.getChildren().addAll(_restoreBtn, box2);

        _deleteBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                deleteVersions();
            }
        });

        VBox btns = new VBox();
        btns.setSpacing(7);
        btns.getChildren().addAll(VboxSelectionLabel, box);

        // Errors from restore are reported with a "From Restore." prefix.
        _restoreBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                try {
                    restore();
                } catch (BoatException | SQLException ex) {
                    _mainf.x_opFailed("From Restore. " + ex.getMessage());
                }
            }
        });

        right.getChildren().addAll(fileName, versionList, btns);

        left.getChildren().addAll(vbModes, right, _locationPane);

        //set focus on combo box.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Deferred with runLater so the focus request runs after the panel has been placed
                // in the scene.
                _comboType.requestFocus();
            }
        });

        return left;
    }

    /**
     * Maps the combo's selected index, not the enum ordinal, to a Mode: index 2 "Deselected" gives
     * DESELECT although its ordinal is 3. No selection (-1) or any index past 6 gives WRONG.
     */
    private Mode getMode() {
        Mode m;

        switch (_comboType.getSelectionModel().getSelectedIndex()) {
            case 0:
                m = Mode.ACTIVE;
                break;

            case 1:
                m = Mode.ACTIVE_VERSION;
                break;

            case 2:
                m = Mode.DESELECT;
                break;

            case 3:
                m = Mode.DESELECT_VERSION;
                break;

            case 4:
                m = Mode.DELETED;
                break;

            case 5:
                m = Mode.DELETED_VERSION;
                break;

            case 6:
                m = Mode.ALL;
                break;

            default:
                m = Mode.WRONG;
        }

        return m;
    }

    /**
     * Update the selected data in the panel. It need not be a version.
     *
     * @param rs
     */
    public final void updateData(RestoreData rs) {
        // Null clears the name, versions and user data, disables the buttons and forgets
        // _currentId; _currentRestoreData is kept.
        if (rs == null) {
            fileName.textProperty().setValue("");
            versionList.getItems().clear();
            versionList.setUserData(null);
            disableButtons(true);

            _currentId = null;
        } else {
            _currentId = rs.getId();
            // A directory shows no versions and stores itself as user data, which sends restore
            // down the directory path; delete and the move checkbox are hidden, restore stays
            // enabled.
            if (rs.dir()) {
                fileName.setGraphic(new ImageView(_mainf.getFolderImage()));

                fileName.textProperty().setValue(rs.getName());
                versionList.getItems().clear();
                versionList.setUserData(rs);
                disableButtons(false);
                disableDelete();
            } else {
                fileName.setGraphic(null);

                fileName.textProperty().setValue(rs.getName());

                // A file without an id keeps the buttons disabled and its version list is not
                // refilled.
                if (rs.getId() == null) {
                    disableButtons(true);
                } else {
                    //clear and add
                    versionList.getItems().clear();
                    versionList.getItems().addAll(rs.getVersions());

                    // Buttons are enabled only when there is at least one version, and the first
                    // is preselected so Restore has something to act on.
                    if (rs.getVersions().size() > 0) {
                        //select first item
                        versionList.getSelectionModel().selectFirst();
                        disableButtons(false);
                    } else {
                        //no items in version list. no selection will be made.
                        disableButtons(true);
                    }
                }

                // Files show delete again, and null user data marks the panel as holding a file.
                enableDelete();
                versionList.setUserData(null);
            }

            // Remembered so updateVersionList can rebuild the entry with a new version list.
            _currentRestoreData = rs;
        }
    }

    /**
     * For use by sub end. Do not use in other places.
     *
     * @param list
     */
    public void updateVersionList(ArrayList<FileVersion> list) {
        // Copies id, name, dir flag and flag from the current data with the new versions, then
        // runs updateData, which reselects the first version.
        updateData(new RestoreData(_currentRestoreData.getId(),
                _currentRestoreData.getName(), _currentRestoreData.dir(),
                FXCollections.observableArrayList(list), _currentRestoreData.getFlag()));
    }

    //disable the delete button, cb and restore buttons
    private void disableButtons(boolean disable) {
        // Greys the three controls out; disableDelete hides the delete pair, which is a separate
        // state.
        _restoreBtn.setDisable(disable);
        _deleteBtn.setDisable(disable);
        _cbMove.setDisable(disable);
    }

    //hide the delete button and the checkbox
    private void disableDelete() {
        _deleteBtn.setVisible(false);
        _cbMove.setVisible(false);
    }

    //show the delete button and the checkbox
    private void enableDelete() {
        _deleteBtn.setVisible(true);
        _cbMove.setVisible(true);
    }

    /**
     * Top level folders and any other unloaded folders so far.
     *
     * @throws SQLException
     * @throws IOException
     * @throws brabeto.BoatException
     */
    public final void setupTreePane() throws SQLException, IOException, BoatException {
        // Locks the UI before anything else: combo, buttons and the back button stay inert until
        // the worker thread posts its completion task.
        _settingUpTree = true;
        setComboState(false);
        disableButtons(true);
        disableDelete();

        // When registerOp returns true for RESTORE_DB_ACCESS, no load is started.
        if (_mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_DB_ACCESS)) {
            return;
        }

        //blank node will be root. its children will be the sub dirs
        final TreeItem root = new TreeItem(new AptCatNode("", null, null, AptCatNode.NodeType.DIR, true, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED));
        // A temporary root with a "Loading..." child is shown at once; prepareTree later posts a
        // different root to replace it.
        _tree.setRoot(root);
        _tree.setShowRoot(false);

        //placeholder shown while the tree is being prepared
        TreeItem<AptCatNode> rootItem = new TreeItem<>(new AptCatNode("Loading...", 0L,
                null, AptCatNode.NodeType.FILE, true, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED));
        root.getChildren().add(rootItem);

        // Clears the side panel so nothing selected under the previous mode remains actionable.
        updateData(null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The worker waits 250 ms before loading; all catalog queries then run off the
                    // FX thread.
                    Thread.sleep(250);
                    prepareTree();

                    // When the main object reports stopped, the catalog is closed after the load.
                    if (_mainf.isStopped()) {

                        _mainf.sql.closeCatalog(false);
                    }

                    // Re-registering RESTORE_VIEW is what lets the back button act again.
                    _mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_VIEW);

                    // Label text, combo state and the flag are changed on the FX thread, after
                    // prepareTree's own posted tasks.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            //set the selection label
                            switch (_currentMode) {
                                case ACTIVE:
                                case ACTIVE_VERSION:
                                    _selectionLabel.setText(_selLabelActive);
                                    break;

                                case DELETED:
                                case DELETED_VERSION:
                                    _selectionLabel.setText(_selLabelDel);
                                    break;

                                case DESELECT:
                                case DESELECT_VERSION:
                                    _selectionLabel.setText(_selLabelDesel);
                                    break;

                                case ALL:
                                    _selectionLabel.setText(_selLabelAll);
                                    break;

                                default:
                                    _selectionLabel.setText("");
                                    break;
                            }

                            setComboState(true);
                            _settingUpTree = false;
                        }
                    });
                } catch (BoatException | SQLException | IOException | InterruptedException ex) {
                    // On failure the combo is re-enabled and the flag cleared, so another mode can
                    // be chosen.
                    _mainf.x_opFailed(ex.getMessage());
                    Platform.runLater(() -> {
                        setComboState(true);
                        _settingUpTree = false;
                    });
                }
            }
        }).start();
    }

    //used for explicit calls to setup tree i.e. not for an on demand one for a single node expansion
    private void prepareTree() throws SQLException, BoatException {
        // Runs on the worker thread. It reads the mode, rebuilds memDB, has the sql helper fill it
        // for that mode, builds a new root off-scene, then loads the children of every top-level
        // directory before posting the root to the tree.
        _currentMode = getMode();

        constructMemDB();

        //get dirs and files and put into mem catalog for this mode
        _mainf.sql.restoreFillMemDB(memDB, _currentMode);

        final TreeItem root = new TreeItem(new AptCatNode("", null, null,
                AptCatNode.NodeType.DIR, true, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED));

        // WRONG skips all queries and shows only a message node.
        if (_currentMode != Mode.WRONG) {
            ArrayList<TreeItem<AptCatNode>> listRootNodes = new ArrayList<>();

            //null parent means root.
            ResultWrapper<ArrayList<Directory>> ldd = null;

            //add top level dirs to the tree
            while ((ldd = getChildrenDirs(_currentMode, null, ldd)) != null) {
                for (Directory d : ldd.obj) {
                    // Top-level directories get NodeType.ROOT_DIR and use the directory flag for
                    // both flag arguments.
                    TreeItem<AptCatNode> rd = new TreeItem<>(
                            new AptCatNode(d.name, d.id, null,
                                            AptCatNode.NodeType.ROOT_DIR, true, d.flag, d.flag));
                    listRootNodes.add(rd);
                    root.getChildren().add(rd);
                }
            }

            // With no directories a message node is shown. Otherwise _loadingInAction is raised
            // and every top-level node is filled here on the worker thread; each posted fill
            // clears the flag again.
            if (root.getChildren().isEmpty()) {
                TreeItem<AptCatNode> rootItem = new TreeItem<>(new AptCatNode("There's nothing here.",
                        null, null, AptCatNode.NodeType.FILE, true, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED));
                root.getChildren().add(rootItem);
            } else {
                //set a flag for the check event
                _loadingInAction = true;
                //expand ALL the nodes in listRootNodes
                procNodeExpansion(listRootNodes);
            }
            
            //set loaded flag to true
            ((AptCatNode)root.getValue()).loaded = true;
        } else {
            // Shown when getMode returned WRONG.
            TreeItem<AptCatNode> rootItem = new TreeItem<>(new AptCatNode("There's nothing here because you choose NONE.",
                    null, null, AptCatNode.NodeType.FILE, true, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED));
            root.getChildren().add(rootItem);
        }

        // Expansions anywhere in the tree bubble up to the root.
        root.addEventHandler(TreeItem.branchExpandedEvent(), evt -> {
            // Expansion events bubble from any descendant to this root handler, so one handler
            // serves the whole tree; errors are reported rather than thrown.
            try {
                nodeEvent(evt);
            } catch (SQLException | IOException | BoatException ex) {
                _mainf.x_opFailed(ex.getMessage());
            }
        });

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The finished root replaces the placeholder root on the FX thread.
                _tree.setRoot(root);
                _tree.setShowRoot(false);
            }
        });
    }

    //for on demand loading of tree
    //loads the children of an expanded, not yet loaded folder in another thread
    private void nodeEvent(Event event) throws SQLException, IOException, BoatException {
        // Ignores null events and any event while checkOnSelChange is false.
        if (event == null || !checkOnSelChange) {
            return;
        }

        // Buttons are disabled on every event reaching here, even when no load follows.
        disableButtons(true);

        //get the changed root node
        if (event.getEventType() == TreeItem.branchExpandedEvent()) {
            TreeItem<AptCatNode> changedNode
                    = ((TreeItem.TreeModificationEvent<AptCatNode>) event).getTreeItem();
            // Only accessible nodes not yet loaded trigger a query; loaded nodes just expand from
            // their existing children.
            if (changedNode.getValue().accessible && !changedNode.getValue().loaded) {
                //only one expansion is handled at a time
                if (_loadingInAction) {
                    //prevent expansion
                    changedNode.setExpanded(false);
                } else {
                    ArrayList<TreeItem<AptCatNode>> single = new ArrayList<>();
                    single.add(changedNode);
                    // One node at a time: the list holds only the expanded node.
                    procNodeExpansionDiffThread(single);
                }
            }
        }
    }

    /**
     * Load the subnodes (from the db) of the listed dirs in the list. One thread.
     *
     * @param nodes
     * @throws SQLException
     * @throws IOException
     * @throws BoatException
     */
    private void procNodeExpansionDiffThread(final ArrayList<TreeItem<AptCatNode>> nodes)
            throws SQLException, IOException, BoatException {
        //to prevent expansion before item is actually set onto tree
        //and consequent access to table
        _loadingInAction = true;
        // The flag and the disabled combo are set on the FX thread before the worker starts, so a
        // second expansion in the meantime is collapsed by nodeEvent.
        setComboState(false);

        // When registerOp returns true for RESTORE_DB_ACCESS, the method returns without starting
        // the worker.
        if (_mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_DB_ACCESS)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Queries run on this worker thread; procNodeExpansion posts the child lists
                    // back to the FX thread.
                    procNodeExpansion(nodes);

                    if (_mainf.isStopped()) {
                        _mainf.sql.closeCatalog(false);
                    }

                    //return to view mode
                    _mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_VIEW);
                } catch (BoatException | SQLException | IOException ex) {
                    _mainf.x_opFailed(ex.getMessage());
                }

                // Posted outside the try, so the combo is re-enabled and the load flag cleared even
                // when the load failed.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        setComboState(true);
                        _loadingInAction = false;
                    }
                });
            }
        }).start();
    }

    private void procNodeExpansion(ArrayList<TreeItem<AptCatNode>> nodes)
            throws BoatException, SQLException {
        // For each node, queries directories then files on the calling thread, marks the node
        // loaded, then posts a task that replaces its children, which removes the "Loading ..."
        // placeholder. Each posted task clears _loadingInAction, so the flag drops after the first
        // node's fill.
        for (final TreeItem<AptCatNode> node : nodes) {
            final ObservableList<TreeItem<AptCatNode>> dirs = loadDirs(node.getValue());
            final ObservableList<TreeItem<AptCatNode>> files = loadFiles(node.getValue());
            
            // Set before the FX update runs, so a repeated expansion of this node does not query
            // again.
            node.getValue().loaded = true;
            
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    node.getChildren().clear();
                    node.getChildren().addAll(dirs);
                    node.getChildren().addAll(files);
                    _loadingInAction = false;
                }
            });
        }
    }

    /**
     * Inverted into setDisable: true enables the combo.
     */
    private void setComboState(boolean enable) {
        _comboType.setDisable(!enable);
    }

    /**
     * Build the tree items for the sub dirs of the given node, with a
     * placeholder child for non-empty dirs.
     *
     * @param node
     * @throws SQLException
     */
    private ObservableList<TreeItem<AptCatNode>> loadDirs(AptCatNode node) throws SQLException {
        // Pages through child directories with the combo's current mode, then gives each non-empty
        // one a placeholder child.
        ObservableList<TreeItem<AptCatNode>> listDirs = FXCollections.observableArrayList();

        ResultWrapper<ArrayList<Directory>> ldd = null;

        while ((ldd = getChildrenDirs(getMode(), node.id, ldd)) != null) {
            for (Directory d : ldd.obj) {
                listDirs.add(new TreeItem<>(new AptCatNode(d.name, d.id,
                        d.parentId, AptCatNode.NodeType.DIR, true, d.flag, d.flag)));
            }
        }

        loadPlaceholder(listDirs);

        return listDirs;
    }

    private ObservableList<TreeItem<AptCatNode>> loadFiles(AptCatNode node) throws SQLException {
        ObservableList<TreeItem<AptCatNode>> files = FXCollections.observableArrayList();

        // A node without an id, such as the blank root, has no files to list.
        Long id = node.id;

        if (id == null) {
            return files;
        }

        //loop through files of folder
        Mode m = getMode();
        ResultWrapper<ArrayList<AptFile>> lf = null;

        // Same paging as for directories: a null page ends the loop, and lf carries the last id
        // into the next query.
        while ((lf = loadFiles(m, id, lf)) != null) {
            for (AptFile f : lf.obj) {
                files.add(new TreeItem<>(
                        new AptCatNode(f.name, f.id, f.parentId,
                                        AptCatNode.NodeType.FILE, true, f.flag, f.flag)));
            }
        }

        return files;
    }

    /**
     * Version modes use getFilesWithVersion and the others getChildrenFiles, each with the
     * matching flag set; WRONG leaves the result null, so the caller's loop ends at once.
     */
    private ResultWrapper<ArrayList<AptFile>> loadFiles(Mode m, long parentId,
            ResultWrapper<ArrayList<AptFile>> rw) throws SQLException {
        ResultWrapper<ArrayList<AptFile>> lf = null;

        switch (m) {
            case ACTIVE:
                lf = _mainf.sql.getChildrenFiles(rw, parentId, ACTIVE_FLAGS);
                break;

            case ACTIVE_VERSION:
                lf = _mainf.sql.getFilesWithVersion(parentId, rw, ACTIVE_FLAGS);
                break;

            case DELETED:
                lf = _mainf.sql.getChildrenFiles(rw, parentId, DELETED_FLAGS);
                break;

            case DELETED_VERSION:
                lf = _mainf.sql.getFilesWithVersion(parentId, rw, DELETED_FLAGS);
                break;

            case DESELECT:
                lf = _mainf.sql.getChildrenFiles(rw, parentId, DESELECT_FLAGS);
                break;

            case DESELECT_VERSION:
                lf = _mainf.sql.getFilesWithVersion(parentId, rw, DESELECT_FLAGS);
                break;

            case ALL:
                lf = _mainf.sql.getChildrenFiles(rw, parentId, ALL_FLAGS);
                break;
        }

        return lf;
    }

    //number of dirs and files shown under the dir for the current mode; zero for WRONG
    private int getChildCount(long id) throws SQLException {
        // For the six filtered modes the total is the memDB sub-directory count plus the sql file
        // count; ALL takes both counts from the catalog with the directory flags. A nonzero result
        // gets the directory a placeholder.
        int childCount = 0;

        switch (getMode()) {
            case ACTIVE:
                childCount = memDBChildCountFile(id) + _mainf.sql.childCountFile(id, ACTIVE_FLAGS);
                break;

            case ACTIVE_VERSION:
                childCount = memDBChildCountFile(id) + _mainf.sql.childCountFileWithVersion(id, ACTIVE_FLAGS);
                break;

            case DELETED:
                childCount = memDBChildCountFile(id) + _mainf.sql.childCountFile(id, DELETED_FLAGS);
                break;

            case DELETED_VERSION:
                childCount = memDBChildCountFile(id) + _mainf.sql.childCountFileWithVersion(id, DELETED_FLAGS);
                break;

            case DESELECT:
                childCount = memDBChildCountFile(id) + _mainf.sql.childCountFile(id, DESELECT_FLAGS);
                break;

            case DESELECT_VERSION:
                childCount = memDBChildCountFile(id) + _mainf.sql.childCountFileWithVersion(id, DESELECT_FLAGS);
                break;

            case ALL:
                childCount = _mainf.sql.childCountDirs(id, Flags.PATH, Flags.PATH_NOT_SEL, Flags.DIR_TOP_LEVEL, Flags.DIR_SELECTED, Flags.DIR_NOT_SELECTED,
                        Flags.DIR_DELETED, Flags.REMOVE)
                        + _mainf.sql.childCountFile(id, ALL_FLAGS);
                break;
        }

        return childCount;
    }

    /**
     * The six filtered modes read directories from the in-memory table built for that mode; ALL
     * queries the catalog directly with the directory flags. WRONG returns null, which ends any
     * paging loop.
     */
    private ResultWrapper<ArrayList<Directory>> getChildrenDirs(
            Mode m, Long parentId, ResultWrapper<ArrayList<Directory>> rw) throws SQLException {
        ResultWrapper<ArrayList<Directory>> ldd = null;
        switch (m) {
            case ACTIVE:
            case ACTIVE_VERSION:
            case DELETED:
            case DELETED_VERSION:
            case DESELECT:
            case DESELECT_VERSION:
                ldd = getChildrenDirsMDB(parentId, rw);
                break;

            case ALL:
                ldd = _mainf.sql.getChildrenDirs(rw, parentId, Flags.PATH, Flags.PATH_NOT_SEL, Flags.DIR_TOP_LEVEL, Flags.DIR_SELECTED, Flags.DIR_NOT_SELECTED,
                        Flags.DIR_DELETED, Flags.REMOVE);
                break;

            case WRONG: //not to be used
                break;
        }

        return ldd;
    }

    //counts the sub dirs of the dir in the in-memory table
    private int memDBChildCountFile(long parentId) throws SQLException {
        // count(*) always yields one row; 0 stays only if no first row can be read.
        try (PreparedStatement ps = memDB.prepareStatement(
                "select count(*) from dirs where parent= ?")) {
            ps.setLong(1, parentId);

            try (ResultSet rs = ps.executeQuery()) {
                int count = 0;
                if (rs.first()) {
                    count = rs.getInt(1);
                }
                return count;
            }
        }
    }

    //load a place holder string for dirs in display list that are
    //actually not empty
    private void loadPlaceholder(ObservableList<TreeItem<AptCatNode>> items) throws SQLException {
        // A placeholder child makes a non-empty directory show an expand arrow, so expanding it
        // raises the event that loads its real children; the placeholder is created with
        // accessible false and is cleared when the node is filled.
        for (TreeItem<AptCatNode> ln : items) {
            if (ln.getValue().accessible && getChildCount(ln.getValue().id) > 0) {
                //if child count greater than zero add a blank node
                //the loading text will not be shown
                ln.getChildren().add(new TreeItem<>(new AptCatNode("Loading ...",
                        null, null, AptCatNode.NodeType.FILE, false, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED)));
            }
        }
    }

    //pages through the in-memory dirs table 250 rows at a time; returns null when no more rows
    private ResultWrapper<ArrayList<Directory>> getChildrenDirsMDB(Long parentId,
                                    ResultWrapper<ArrayList<Directory>> input) throws SQLException {
        // Keyset paging: each page holds at most 250 rows ordered by id, and the next query asks
        // for ids above input.last. A null parent needs its own "is null" query, since "parent =
        // ?" cannot match NULL. For example, if the first page ends at id 512, the second asks for
        // id > 512.
        String sql;
        long last = -1;

        if (parentId == null) {
            if (input == null) {
                sql = "select * from dirs where parent is null order by id asc limit 250";
            } else {
                sql = "select * from dirs where parent is null and id > ? order by id asc limit 250";
            }

            try (PreparedStatement ps = memDB.prepareStatement(sql)) {
                if (input != null) {
                    ps.setLong(1, input.last);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    ArrayList<Directory> ld = new ArrayList<>();
                    Directory d;

                    while (rs.next()) {
                        d = new Directory();
                        d.id = last = rs.getLong("id");
                        d.name = rs.getString("name");
                        // getLong yields 0 for a NULL parent, so top-level directories get
                        // parentId 0.
                        d.parentId = rs.getLong("parent");
                        d.flag = rs.getByte("flag");

                        ld.add(d);
                    }

                    // An empty page returns null instead of a wrapper, which is what stops the
                    // callers' while loops.
                    if (ld.isEmpty()) {
                        return null;
                    }

                    return new ResultWrapper<>(last, ld);
                }
            }
        } else {
            if (input == null) {
                sql = "select * from dirs where parent = ? order by id asc limit 250";
            } else {
                sql = "select * from dirs where parent = ? and id > ? order by id asc limit 250";
            }

            try (PreparedStatement ps = memDB.prepareStatement(sql)) {
                ps.setLong(1, parentId);

                if (input != null) {
                    ps.setLong(2, input.last);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    ArrayList<Directory> ld = new ArrayList<>();
                    Directory d;

                    while (rs.next()) {
                        d = new Directory();
                        d.id = last = rs.getLong("id");
                        d.name = rs.getString("name");
                        d.parentId = rs.getLong("parent");
                        d.flag = rs.getByte("flag");

                        ld.add(d);
                    }

                    if (ld.isEmpty()) {
                        return null;
                    }

                    return new ResultWrapper<>(last, ld);
                }
            }
        }
    }

    /**
     * Each "jdbc:h2:mem:" connection opens its own unnamed database, so closing the old connection
     * discards the previous mode's table and the new one starts empty.
     */
    private void constructMemDB() throws SQLException {
        if (memDB != null) {
            memDB.close();
        }

        memDB = DriverManager.getConnection("jdbc:h2:mem:", "sa", ""); //unnamed in memory database

        Statement stmt = memDB.createStatement();

        // The table has no key or index; the paging queries order by id and filter on parent.
        stmt.executeUpdate("CREATE TABLE dirs(id BIGINT, "
                + "name VARCHAR NOT NULL, parent BIGINT, flag TINYINT NOT NULL);");
    }

    /**
     * NOT the root node. A single version or all the versions in the list.
     *
     * @throws SQLException
     * @throws brabeto.BoatException
     */
    private void restore() throws SQLException, BoatException {
        // Null user data means a file: the selected non-null versions go to x_subRestoreFile with
        // _currentId and the chosen location. A RestoreData means a directory, restored with
        // _currentMode. The location pane's path is null when none is chosen.
        Object o = versionList.getUserData();

        if (o == null) {
            if (_currentId != null) {
                //a file is selected: restore the selected versions
                List<FileVersion> list = versionList.getSelectionModel().getSelectedItems();
                ArrayList<Long> vids = new ArrayList<>();

                for (FileVersion version : list) {
                    if (version != null) {
                        vids.add(version.getVersionId());
                    }
                }

                _mainf.x_subRestoreFile(this, _currentId, vids, this._locationPane.getPath());
            }
        } else if (o instanceof RestoreData) {
            RestoreData data = (RestoreData) o;
            _mainf.x_subRestoreDir(this, data.getId(), this._locationPane.getPath(), _currentMode);
        }
    }

    private void deleteVersions() {
        // Only acts when a file is shown. The file id comes from the selected versions (the last
        // non-null one), and a null id means nothing was selected.
        if (versionList.getUserData() == null) {
            List<FileVersion> list = versionList.getSelectionModel().getSelectedItems();

            Long fileId = null;

            ArrayList<FileVersion> selected = new ArrayList<>();

            for (FileVersion fv : list) {
                if (fv != null) {
                    fileId = fv.getId();
                    selected.add(fv);
                }
            }

            //nothing selected
            if (fileId == null) {
                return;
            }

            // The move checkbox decides what x_deleteVersions is told to do with the removed
            // versions.
            _mainf.x_deleteVersions(this, fileId, selected, _cbMove.isSelected());
        }
    }
    
    /**
     * Something that allows the user to select a location to restore files
     * to.
     */
    private class LocationPane extends VBox {
        /**
         * Holds the chosen restore folder as a Path, null when none; the explanatory label is
         * visible exactly when the path is null.
         */
        private final Label lblLoc;
        private final Label labelForNullLocation;
        
        private Path path = null;
        
        public LocationPane() {
            Label header = new Label("Restore location");
            header.setStyle("-fx-font-size: 14pt");
            
            String none = "?   ";
            
            lblLoc = new Label(none);
            lblLoc.setWrapText(true);
            
            Button btnSelect = new Button("Select");
            Button btnClear = new Button("Clear");
            
            btnClear.setAlignment(Pos.CENTER);
            
            labelForNullLocation = new Label("Files will be restored to original locations.");
            labelForNullLocation.setWrapText(true);
            
            btnSelect.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The chooser is owned by the main stage; cancelling returns null, which
                    // resets the location just as Clear does.
                    File folder = getFolder();
                    
                    if (folder != null) {
                        path = folder.toPath();
                        lblLoc.setText(path.toString() + "   ");
                        
                        labelForNullLocation.setVisible(false);
                    } else {
                        path = null;
                        lblLoc.setText("?   ");
                        
                        labelForNullLocation.setVisible(true);
                    }
                }
                
                private File getFolder() {
                    DirectoryChooser chooser = new DirectoryChooser();
                    
                    return chooser.showDialog(
                            _mainf.getStage());
                }
            });
            
            btnClear.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    path = null;
                    lblLoc.setText("?   ");
                    labelForNullLocation.setVisible(true);
                }
            });
            
            HBox buttons = new HBox();
            buttons.setAlignment(Pos.CENTER_LEFT);
            buttons.setSpacing(5);
            
            buttons.getChildren().addAll(btnSelect, btnClear);
            buttons.setAlignment(Pos.CENTER_LEFT);
            
            this.setSpacing(5);
            this.getChildren().addAll(header, lblLoc, buttons, labelForNullLocation);
        }
        
        public Path getPath() {
            return path;
        }
    }

    /**
     * Constant order differs from the combo order; getMode maps by combo index, so reordering
     * either one needs getMode changed too.
     */
    public enum Mode {

        WRONG, ACTIVE, ACTIVE_VERSION, DESELECT, DESELECT_VERSION, DELETED, DELETED_VERSION, ALL
    }

}
