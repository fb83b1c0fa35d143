/*
 * A JavaFX pane that lets the user choose which directories and files go into a catalog database,
 * either building a new catalog or editing an existing one. The constructor resets the shared
 * operation coordinator and shows the create or the edit layout. Both layouts fill a TreeView of
 * filesystem roots whose children are listed lazily on background threads as branches are
 * expanded. Each tree node carries an original state, as read from the catalog, and a current
 * state to be saved. Create or Save swaps in a progress pane and starts a low-priority thread that
 * walks the tree breadth first, writing rows through _mainf.sql and, for unexpanded selected
 * directories, walking the disk itself, then posts a result pane to the FX thread. Showing,
 * loading and saving each register an operation with _mainf.opCoordinator and go ahead only when
 * registerOp returns false.
 */
package brabeto;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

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
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class Catalog
        extends VBox {

    /**
     * Application singleton through which every setting, database call, operation registration and
     * catalog lookup in this pane is made.
     */
    final Apt _mainf;
    /**
     * When false, nodeEvent ignores every expansion event, so no lazy loading happens.
     */
    private boolean checkOnSelChange = true;
    /**
     * True while a procNodeExpansion thread is working; nodeEvent then collapses a newly expanded
     * unloaded branch instead of starting a second loader, leaving it unloaded so a later
     * expansion retries.
     */
    private boolean _loadingInAction = false;
    /**
     * Shared Create/Save button: showNew or showEdit sets its text and action, and
     * procNodeExpansion disables it while children are being loaded.
     */
    private final Button _saveBtn = new Button();

    /**
     * Exceptions from show reach the caller, including the BoatException raised when the marker of
     * an unfinished creation is still on disk.
     */
    public Catalog(boolean active)
            throws SQLException, IOException, BoatException {
        _mainf = Apt.getInst();
        _mainf.opCoordinator.reset();
        show(active);
    }

    /**
     * Builds a standalone busy row; a ProgressIndicator constructed with -1.0 is indeterminate, so
     * it spins without showing a percentage.
     */
    public static HBox showLoading() {
        HBox box = new HBox();
        box.setPadding(new Insets(10, 10, 10, 10));
        box.setSpacing(10);
        ProgressIndicator progInd = new ProgressIndicator(-1.0);
        box.getChildren().addAll(progInd, new Label("Loading..."));
        return box;
    }

    /**
     * With active true an existing catalog is edited, otherwise a new one is created. The
     * newIndFile marker is created by _createCatalog and deleted only after a creation finishes
     * without being stopped, so its presence means an earlier creation did not complete, and
     * editing is refused. If registerOp returns true, no layout is built and the pane stays empty.
     */
    private void show(boolean active)
            throws SQLException, IOException, BoatException {
        Settings settings = _mainf.getSettings();
        if (active) {
            if (settings.newIndFile.toFile().exists()) {
                throw new BoatException("Archive creation previously failed.\nClean up the folder and try again.");
            } else if (!_mainf.opCoordinator.registerOp(Simpleton.Op.VIEW_CATALOG)) {
                showEdit();
            }
        } else if (!_mainf.opCoordinator.registerOp(Simpleton.Op.VIEW_CATALOG_NONE)) {
            showNew();
        }
    }

    /**
     * Builds the create layout from a tree of all filesystem roots with nothing stored, a copy
     * option, an exclusion text area and the Create button. setupTreePane(treeView, false) makes
     * the tree load through loadDirForCreate, so no database lookups happen while browsing.
     */
    private void showNew()
            throws SQLException, IOException {

        final HBox content = new HBox();
        final HBox header = new HBox();
        header.setPadding(new Insets(10, 10, 10, 10));
        final Label titleText = new Label("Create catalog");
        titleText.setStyle("-fx-font-size: 24pt;");
        final Button back = new Button("<");
        header.getChildren().addAll(back, titleText);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(15);
        back.setTooltip(new Tooltip("Back to main"));
        back.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                // The back button only acts while a view operation is current; while the tree is
                // loading the current op is VIEW_CATALOG_LOADING and the press is ignored.
                if ((_mainf.opCoordinator.getCurrentOp() == Simpleton.Op.VIEW_CATALOG_NONE)
                        || (_mainf.opCoordinator.getCurrentOp() == Simpleton.Op.VIEW_CATALOG)) {
                    try {
                        if (!_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING)) {
                            // The create view returns through x_superMain, while the edit view
                            // closes the catalog and returns through x_main.
                            _mainf.x_superMain();
                        }
                    } catch (BoatException | SQLException | IOException ex) {
                        _mainf.x_opFailed(ex.getMessage());
                    }
                }
            }
        });

        final TreeView treeView = new TreeView();
        // Second final reference to the same view, used by the closures below.
        final TreeView tree = treeView;
        treeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // An oversized preferred size lets the tree grow into all the space beside the fixed-width
        // left pane.
        treeView.setPrefSize(3000, 3000);
        setupTreePane(treeView, false);
        final VBox copyOptionsPane = new VBox();
        copyOptionsPane.setSpacing(5);
        // Checked means "don't copy": the Create handler passes the negation as createInit, so an
        // unchecked box gives createInit true, which makes execSaveCatalog and walkDirectory
        // record file location parts instead of computing signatures.
        final CheckBox cInitCb = new CheckBox("Don't copy files");
        cInitCb.setSelected(false);
        Label note = new Label("Create the catalog, but don't copy files. Use this option if you only want to track changes. It is possible to copy new, and modified files later.");
        note.setWrapText(true);
        copyOptionsPane.getChildren().addAll(cInitCb, note);

        VBox exclusionPane = new VBox();
        exclusionPane.setSpacing(5);
        Label exLabel = new Label("Exclusion");
        exLabel.setStyle("-fx-font-size: 14pt");
        Label excNote = new Label("Skip the following files, and files with the following extensions.");
        Label example = new Label("Enter file name(s), or *extension(s). Eg.\n  plain.txt (Skip all files with the name plain.txt.)\n  *txt (Skip all files with the extension txt.)");
        example.setWrapText(true);
        excNote.setWrapText(true);
        final TextArea extensions = new TextArea();
        extensions.setPrefRowCount(8);
        exclusionPane.getChildren().addAll(exLabel, excNote, extensions, example);

        HBox buttons = new HBox();
        buttons.setSpacing(10);
        _saveBtn.setText("Create");
        _saveBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                // The form is replaced by the progress pane before the worker starts; the worker
                // still reads the tree object even though it is no longer on screen.
                getChildren().clear();
                Catalog.this.getChildren().add(showCreateCatPane(false));
                createCatalog(!cInitCb.isSelected(), tree, extensions.getText());
            }
        });
        _saveBtn.setPrefWidth(65);
        buttons.getChildren().addAll(_saveBtn);
        VBox leftPane = new VBox();
        leftPane.setPadding(new Insets(10));
        leftPane.setSpacing(15);
        // Equal min, preferred and max widths pin the left pane at 300 so the tree takes the rest
        // of the row.
        leftPane.setMinWidth(300);
        leftPane.setPrefWidth(300);
        leftPane.setMaxWidth(300);
        leftPane.getChildren().addAll(copyOptionsPane, exclusionPane, buttons);
        content.getChildren().addAll(leftPane, treeView);
        this.getChildren().clear();
        this.getChildren().addAll(header, content);
        // Focus is requested later on the FX thread rather than now, while this pane may not yet
        // be in a scene.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                tree.requestFocus();
            }
        });
    }

    /**
     * Opens the database first: getExcList below reads from it, and with active true the tree
     * setup looks up catalog entries through _mainf. The layout matches showNew without the copy
     * option, and Save runs updateCatalog instead of createCatalog.
     */
    private void showEdit()
            throws SQLException, IOException, BoatException {

        _mainf.sql.openDB();
        final HBox content = new HBox();
        final HBox header = new HBox();
        header.setPadding(new Insets(10, 10, 10, 10));
        final Label titleText = new Label("Edit catalog");
        titleText.setStyle("-fx-font-size: 24pt;");
        final Button back = new Button("<");
        header.getChildren().addAll(back, titleText);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(15);
        back.setTooltip(new Tooltip("Back to main"));
        back.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                if ((_mainf.opCoordinator.getCurrentOp() == Simpleton.Op.VIEW_CATALOG_NONE)
                        || (_mainf.opCoordinator.getCurrentOp() == Simpleton.Op.VIEW_CATALOG)) {
                    try {
                        // Closes the catalog opened by showEdit before handing control back to the
                        // main view.
                        _mainf.sql.closeCatalog(false);
                        if (!_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING)) {
                            _mainf.x_main();
                        }
                    } catch (BoatException | SQLException | IOException ex) {
                        _mainf.x_opFailed(ex.getMessage());
                    }
                }
            }
        });

        final TreeView tree = new TreeView();
        tree.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        tree.setPrefSize(3000, 3000);
        setupTreePane(tree, true);

        VBox exclusionPane = new VBox();
        exclusionPane.setSpacing(5);
        Label exLabel = new Label("Exclusion");
        exLabel.setStyle("-fx-font-size: 14pt");
        Label excNote = new Label("Skip the following files, and files with the following extensions.");
        Label example = new Label("Enter file name(s), or *extension(s). Eg.\n  plain.txt (Skip all files with the name plain.txt.)\n  *txt (Skip all files with the extension txt.)");
        example.setWrapText(true);
        excNote.setWrapText(true);
        // The stored exclusion list pre-fills the text area, so Save writes back the edited text
        // through storeExcExtensions.
        String exNames = _mainf.sql.getExcList();
        final TextArea extensions = new TextArea(exNames);
        extensions.setPrefRowCount(8);
        exclusionPane.getChildren().addAll(exLabel, excNote, extensions, example);

        HBox buttons = new HBox();
        buttons.setSpacing(10);
        _saveBtn.setText("Save");
        _saveBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                getChildren().clear();
                Catalog.this.getChildren().add(showCreateCatPane(true));
                updateCatalog(tree, extensions.getText());
            }
        });
        _saveBtn.setPrefWidth(65);
        buttons.getChildren().addAll(_saveBtn);
        VBox leftPane = new VBox();
        leftPane.setPadding(new Insets(10));
        leftPane.setSpacing(15);
        leftPane.setMinWidth(300);
        leftPane.setPrefWidth(300);
        leftPane.setMaxWidth(300);
        leftPane.getChildren().addAll(exclusionPane, buttons);
        content.getChildren().addAll(leftPane, tree);
        this.getChildren().clear();
        this.getChildren().addAll(header, content);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                tree.requestFocus();
            }
        });
    }

    /**
     * Builds the root through prepareTree, which also starts loading every readable filesystem
     * root in the background, installs AptTreeCell for rendering and registers a single expansion
     * handler on the hidden root. The active flag picks the database-aware edit loading path or
     * the create path.
     */
    private void setupTreePane(TreeView<AptCatNode> treeView, boolean active)
            throws SQLException {
        TreeItem<AptCatNode> rootNode = prepareTree(active);
        treeView.setCellFactory(new Callback<TreeView<AptCatNode>, TreeCell<AptCatNode>>() {
            @Override
            public AptTreeCell<AptCatNode> call(TreeView<AptCatNode> tv) {
                return new AptTreeCell<>();
            }
        });
        treeView.setRoot(rootNode);
        // Expansions anywhere in the tree bubble up to the root.
        rootNode.addEventHandler(TreeItem.<AptCatNode>branchExpandedEvent(), evt -> nodeEvent(evt, active));
        // The root is a nameless placeholder; hiding it puts the filesystem roots at the top
        // level.
        treeView.setShowRoot(false);
        treeView.setStyle("-fx-background-color: white");
    }

    /**
     * Breadth-first walk over the edited tree using itemArray as a FIFO queue: each dequeued item
     * has its children written by execSaveEditedCatalog, which returns the expanded directory
     * children to visit next. Parents are stored before their children, so a newly added
     * directory's id is on its node before its own children use it as their parent id. A stop
     * request ends the walk after the current item.
     */
    private void saveEditedCatalog(TreeItem<AptCatNode> item)
            throws SQLException, Exception {

        ArrayList<TreeItem<AptCatNode>> itemArray = new ArrayList<>();
        itemArray.add(item);
        while (!itemArray.isEmpty()) {
            itemArray.addAll(execSaveEditedCatalog(itemArray.remove(0)));
            if (_mainf.isStopped()) {
                break;
            }
        }
    }

    /**
     * Reconciles each child of item with the database by comparing origState and currentState. New
     * directories with a defined state are inserted, and existing ones get their flag rewritten,
     * or REMOVE when cleared. Expanded directories are returned for the caller to descend into,
     * while unexpanded ones whose state changed have their stored subtree updated in bulk. Files
     * are written only when their state changed.
     */
    private ArrayList<TreeItem<AptCatNode>> execSaveEditedCatalog(TreeItem<AptCatNode> item)
            throws SQLException {

        ArrayList<TreeItem<AptCatNode>> itemArray = new ArrayList<>();
        Iterator<TreeItem<AptCatNode>> itemI = item.getChildren().iterator();
        while (itemI.hasNext()) {
            TreeItem<AptCatNode> currentItem = itemI.next();
            if ((currentItem.getValue().type == AptCatNode.NodeType.DIR)
                    || (currentItem.getValue().type == AptCatNode.NodeType.ROOT_DIR)) {
                // STATE_NOT_DEFINED as the original state means the directory has no catalog row
                // yet.
                if (currentItem.getValue().origState == Flags.STATE_NOT_DEFINED) {
                    if (currentItem.getValue().currentState != Flags.STATE_NOT_DEFINED) {
                        // The returned id is written back to the node so its children, processed
                        // later from the queue, get it as their parent id.
                        currentItem.getValue().id = _mainf.sql.addDirectory(currentItem.getValue().name, item.getValue().id, currentItem.getValue().currentState);
                    }
                } else {
                    if (currentItem.getValue().currentState == Flags.STATE_NOT_DEFINED) {
                        // A cleared directory is flagged REMOVE here rather than deleted.
                        _mainf.sql.updateDirectoryFlag(currentItem.getValue().id, Flags.REMOVE);
                    } else {
                        _mainf.sql.updateDirectoryFlag(currentItem.getValue().id, currentItem.getValue().currentState);
                    }
                }
                // Expanded directories have real child nodes, so they are queued and handled one
                // child at a time.
                if (currentItem.getValue().loaded) {
                    itemArray.add(currentItem);
                } else if ((currentItem.getValue().currentState) != (currentItem.getValue().origState)) {
                    switch (currentItem.getValue().currentState) {
                        case Flags.STATE_NOT_DEFINED:
                            removeAllEntries(currentItem.getValue().id);
                            break;
                        case Flags.DIR_NOT_SELECTED:
                            removeAllEntries(currentItem.getValue().id);
                            break;
                        case Flags.DIR_SELECTED:
                            selectAllEntries(currentItem.getValue().id);
                            break;
                        case Flags.DIR_TOP_LEVEL:
                            selectAllEntries(currentItem.getValue().id);
                            break;
                    }
                }
            } else if (currentItem.getValue().origState != currentItem.getValue().currentState) {
                // A file new to the catalog is inserted with the literal signature "new".
                if (currentItem.getValue().origState == Flags.STATE_NOT_DEFINED) {
                    _mainf.sql.addFile(item.getValue().id, currentItem.getValue().name, currentItem.getValue().currentState, "new");
                } else {
                    // Deselection is stored as FILE_DESELECTED rather than FILE_NOT_SELECTED;
                    // selected and top-level states are stored as they are.
                    switch (currentItem.getValue().currentState) {
                        case Flags.STATE_NOT_DEFINED:
                            _mainf.sql.updateFileFlag(currentItem.getValue().id, Flags.REMOVE);
                            break;
                        case Flags.FILE_NOT_SELECTED:
                            _mainf.sql.updateFileFlag(currentItem.getValue().id, Flags.FILE_DESELECTED);
                            break;
                        case Flags.FILE_SELECTED:
                        case Flags.FILE_TOP_LEVEL:
                            _mainf.sql.updateFileFlag(currentItem.getValue().id, currentItem.getValue().currentState);
                            break;
                    }
                }
            }
            // A stop request abandons the remaining children; the caller then also ends its queue.
            if (_mainf.isStopped()) {
                break;
            }
        }
        return itemArray;
    }

    /**
     * Bulk REMOVE beneath an unexpanded directory. A null id, as for a directory without a row,
     * returns at once. The ids from getAllDirs are flagged first and only then is dirId appended,
     * so files directly in dirId are flagged too while the directory's own flag, already written
     * by the caller, is left alone.
     */
    private void removeAllEntries(Long dirId)
            throws SQLException {

        if (dirId == null) {
            return;
        }
        ArrayList<Directory> subDirs = _mainf.getAllDirs(dirId);
        ArrayList<Long> subDirIds = new ArrayList<>();
        Iterator<Directory> dirI = subDirs.iterator();
        while (dirI.hasNext()) {
            subDirIds.add(dirI.next().id);
        }
        _mainf.sql.updateDirectoriesFlag(Flags.REMOVE, subDirIds);
        subDirIds.add(dirId);
        _mainf.sql.updateAllFiles(subDirIds, Flags.REMOVE);
    }

    /**
     * Counterpart of removeAllEntries: the directories from getAllDirs become DIR_SELECTED, then
     * files in them and in dirId itself are marked through setFilesSelected. dirId's own flag is
     * left as the caller wrote it, so a DIR_TOP_LEVEL directory keeps that flag.
     */
    private void selectAllEntries(Long dirId)
            throws SQLException {

        if (dirId == null) {
            return;
        }
        ArrayList<Directory> subDirs = _mainf.getAllDirs(dirId);
        ArrayList<Long> subDirIds = new ArrayList<>();
        Iterator<Directory> dirI = subDirs.iterator();
        while (dirI.hasNext()) {
            subDirIds.add(dirI.next().id);
        }
        _mainf.sql.updateDirectoriesFlag(Flags.DIR_SELECTED, subDirIds);
        subDirIds.add(dirId);
        _mainf.sql.setFilesSelected(subDirIds);
    }

    /**
     * Builds the invisible root and one ROOT_DIR child per filesystem root, such as "/" on
     * Unix-like systems or one entry per drive on Windows. The root is marked loaded so it is
     * never handed to a loader. Readable roots are listed in the background by procNodeExpansion;
     * unreadable ones get no children and stay inaccessible, so nodeEvent never loads them.
     */
    private TreeItem<AptCatNode> prepareTree(boolean active)
            throws SQLException {
        TreeItem<AptCatNode> root = new TreeItem<>(
                new AptCatNode("", null, null, AptCatNode.NodeType.DIR, true, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED));
        Iterable<Path> dirs = FileSystems.getDefault().getRootDirectories();
        ArrayList<TreeItem<AptCatNode>> itemArray = new ArrayList<>();
        for (Path dir : dirs) {
            String nodeName = dir.getRoot().toString();
            Long id = null;
            Long parentId = null;
            byte collFlag = Flags.STATE_NOT_DEFINED;
            boolean accessible = Files.isReadable(dir);
            if (accessible) {
                if (active) {
                    // A root's stored row is looked up with a null parent id; its flag seeds both
                    // origState and currentState, so an untouched root counts as unchanged when
                    // saved.
                    Directory aDir = _mainf.getActiveDir(null, nodeName);
                    if (aDir != null) {
                        collFlag = aDir.flag;
                        id = aDir.id;
                        parentId = aDir.parentId;
                        if ((aDir.flag == Flags.DIR_SELECTED) || (aDir.flag == Flags.DIR_TOP_LEVEL)) {
                            checkOnSelChange = false;
                            checkOnSelChange = true;
                        }
                    }
                }
                TreeItem<AptCatNode> treeI = new TreeItem<>(
                        new AptCatNode(nodeName, id, parentId, AptCatNode.NodeType.ROOT_DIR, accessible, collFlag, collFlag));
                root.getChildren().add(treeI);
                itemArray.add(treeI);
            } else {
                TreeItem<AptCatNode> treeI = new TreeItem<>(
                        new AptCatNode(nodeName, null, null, AptCatNode.NodeType.ROOT_DIR, accessible, collFlag, collFlag));
                root.getChildren().add(treeI);
            }
        }
        // Loading runs on a background thread, so this method returns before the roots have
        // children.
        procNodeExpansion(itemArray, active);
        root.getValue().loaded = true;
        return root;
    }

    /**
     * Receives every branch expansion in the tree, since TreeItem events bubble up to the handler
     * on the root. Only accessible, not yet loaded items start a load, so re-expanding a loaded
     * branch reuses its children. If a loader thread is running, the item is collapsed and stays
     * unloaded, and expanding it again later retries.
     */
    private void nodeEvent(Event evt, boolean active) {
        if ((evt == null) || (!checkOnSelChange)) {
            return;
        }
        if (evt.getEventType() == TreeItem.branchExpandedEvent()) {
            // getTreeItem gives the item that was expanded, not the root the handler is registered
            // on.
            TreeItem<AptCatNode> item = ((TreeItem.TreeModificationEvent<AptCatNode>) evt).getTreeItem();
            if (item.getValue().accessible && (item.getValue().loaded == false)) {
                if (!_loadingInAction) {
                    ArrayList<TreeItem<AptCatNode>> list = new ArrayList<>();
                    list.add(item);
                    procNodeExpansion(list, active);
                } else {
                    item.setExpanded(false);
                }
            }
        }
    }

    /**
     * Loads the children of each given node on a new thread, one node at a time, under the
     * VIEW_CATALOG_LOADING operation. update picks loadDirForEdit, which merges catalog rows, over
     * loadDirForCreate. Directory listing and lookups run off the FX thread, and only the
     * replacement of each node's children is posted back with runLater.
     */
    private void procNodeExpansion(final ArrayList<TreeItem<AptCatNode>> nodes, final boolean update) {
        // Save stays disabled until the last loaded node's children are posted, so a save does
        // not start from a tree that still shows placeholders.
        _saveBtn.setDisable(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _loadingInAction = true;
                    for (final TreeItem<AptCatNode> node : nodes) {
                        Path path = createPath(node);
                        // The previous operation is restored after each node, so the view's own op
                        // is current again between nodes.
                        final Simpleton.Op prevOp = _mainf.opCoordinator.getCurrentOp();
                        // If the coordinator refuses the loading op, the thread ends here and this
                        // node and the remaining ones stay unloaded.
                        if (_mainf.opCoordinator.registerOp(Simpleton.Op.VIEW_CATALOG_LOADING)) {
                            return;
                        }
                        final ObservableList<TreeItem<AptCatNode>> cont;
                        if (update) {
                            cont = loadDirForEdit(path, node);
                        } else {
                            cont = loadDirForCreate(path, node);
                        }
                        // Set on this thread before the children are posted, so nodeEvent treats
                        // the node as loaded from here on.
                        node.getValue().loaded = true;
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing first removes the "Loading ..." placeholder added by
                                // loadExDirContent.
                                node.getChildren().clear();
                                node.getChildren().addAll(cont);
                                _saveBtn.setDisable(node != nodes.get(nodes.size() - 1));
                            }
                        });
                        // When a stop has been requested, the catalog is closed with false after
                        // this node.
                        if (_mainf.isStopped()) {
                            _mainf.sql.closeCatalog(false);
                        }
                        _mainf.opCoordinator.registerOp(prevOp);
                    }
                } catch (BoatException | IOException | SQLException ex) {
                    // The prefix marks failures that came from lazy loading rather than from
                    // saving.
                    _mainf.x_opFailed("@node_expansion " + ex.getMessage());
                } finally {
                    // Reset in finally so an exception or the early return still lets later
                    // expansions load.
                    _loadingInAction = false;
                }
            }
        }).start();
    }

    /**
     * Gives each accessible directory a single inaccessible "Loading ..." FILE child so the tree
     * shows it as expandable. Both of its states are STATE_NOT_DEFINED, which both save walks
     * skip, and procNodeExpansion clears it before inserting real children.
     */
    private void loadExDirContent(ObservableList<TreeItem<AptCatNode>> nodes) {
        for (TreeItem<AptCatNode> node : nodes) {
            if (node.getValue().accessible) {
                node.getChildren().add(new TreeItem<>(
                        new AptCatNode("Loading ...", null, null, AptCatNode.NodeType.FILE, false, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED)));
            }
        }
    }

    /**
     * Lists one directory for a new catalog: nothing is stored yet, so each child has no id and
     * origState STATE_NOT_DEFINED. A child starts as DIR_SELECTED or FILE_SELECTED when its parent
     * is selected or top level, otherwise with flag 0. Directories come first, each with a
     * placeholder, followed by files, each group in directory-stream order.
     */
    private ObservableList<TreeItem<AptCatNode>> loadDirForCreate(Path path, TreeItem<AptCatNode> parent) {

        ObservableList<TreeItem<AptCatNode>> dirL = FXCollections.observableArrayList();
        ObservableList<TreeItem<AptCatNode>> fileL = FXCollections.observableArrayList();

        try (DirectoryStream<Path> ds = Files.newDirectoryStream(path)) {
            Iterator<Path> contI = ds.iterator();
            while (contI.hasNext()) {
                byte collFlag = 0;
                Path location = contI.next();
                // Symbolic links are not followed, so a link to a directory is listed as a file.
                boolean isDir = Files.isDirectory(location, LinkOption.NOFOLLOW_LINKS);
                if ((parent.getValue().currentState == Flags.DIR_SELECTED)
                        || (parent.getValue().currentState == Flags.DIR_TOP_LEVEL)) {
                    if (isDir) {
                        collFlag = Flags.DIR_SELECTED;
                    } else {
                        collFlag = Flags.FILE_SELECTED;
                    }
                }
                if (isDir) {
                    dirL.add(new TreeItem<>(new AptCatNode(
                            location.getFileName().toString(), null, null, AptCatNode.NodeType.DIR, Files.isReadable(location), Flags.STATE_NOT_DEFINED, collFlag)));
                } else {
                    fileL.add(new TreeItem<>(new AptCatNode(
                            location.getFileName().toString(), null, null, AptCatNode.NodeType.FILE, Files.isReadable(location), Flags.STATE_NOT_DEFINED, collFlag)));
                }
            }
        } catch (IOException | DirectoryIteratorException ex) {
            // A listing failure marks the parent inaccessible and returns the entries read before
            // the error.
            parent.getValue().accessible = false;
        }
        loadExDirContent(dirL);
        dirL.addAll(fileL);
        return dirL;
    }

    /**
     * Lists one directory for editing and merges each entry with its catalog row, if any. Lookups
     * are skipped when the parent has no id. A found row sets origState and currentState to the
     * stored flag along with its ids; otherwise the entry starts with origState 0 and inherits
     * selection from a selected or top-level parent.
     */
    private ObservableList<TreeItem<AptCatNode>> loadDirForEdit(Path path, TreeItem<AptCatNode> parent)
            throws SQLException {

        ObservableList<TreeItem<AptCatNode>> dirL = FXCollections.observableArrayList();
        ObservableList<TreeItem<AptCatNode>> fileL = FXCollections.observableArrayList();

        try (DirectoryStream<Path> ds = Files.newDirectoryStream(path)) {
            Iterator<Path> contI = ds.iterator();
            while (contI.hasNext()) {
                Long id = null;
                Long parentId = null;
                byte collFlag = 0;
                byte origFlag = 0;
                Path location = contI.next();
                boolean isDir = Files.isDirectory(location, LinkOption.NOFOLLOW_LINKS);
                if (isDir) {
                    Directory dir;
                    if (parent.getValue().id == null) {
                        dir = null;
                    } else {
                        dir = _mainf.getActiveDir(parent.getValue().id, location.getFileName().toString());
                    }
                    if (dir != null) {
                        origFlag = dir.flag;
                        collFlag = dir.flag;
                        id = dir.id;
                        parentId = dir.parentId;
                    } else if ((parent.getValue().currentState == Flags.DIR_SELECTED)
                            || (parent.getValue().currentState == Flags.DIR_TOP_LEVEL)) {
                        collFlag = Flags.DIR_SELECTED;
                    }
                } else {
                    AptFile file;
                    if (parent.getValue().id == null) {
                        file = null;
                    } else {
                        file = _mainf.getActiveFile(parent.getValue().id, location.getFileName().toString());
                    }
                    if (file != null) {
                        origFlag = file.flag;
                        collFlag = file.flag;
                        id = file.id;
                        parentId = file.parentId;
                    } else if ((parent.getValue().currentState == Flags.DIR_SELECTED)
                            || (parent.getValue().currentState == Flags.DIR_TOP_LEVEL)) {
                        collFlag = Flags.FILE_SELECTED;
                    }
                }
                // If the parent's state was changed before it was expanded, its new choice
                // overrides the stored flags: a cleared or not-selected parent sets every child to
                // 0, and a selected or top-level parent selects every child. Example: a parent
                // stored as DIR_TOP_LEVEL and switched to DIR_SELECTED shows a stored
                // FILE_TOP_LEVEL file as FILE_SELECTED with origState still FILE_TOP_LEVEL, so
                // saving rewrites that file's flag.
                if (parent.getValue().origState != parent.getValue().currentState) {
                    switch (parent.getValue().currentState) {
                        case Flags.STATE_NOT_DEFINED:
                            collFlag = 0;
                            break;
                        case Flags.DIR_NOT_SELECTED:
                            collFlag = 0;
                            break;
                        case Flags.DIR_SELECTED:
                            if (isDir) {
                                collFlag = Flags.DIR_SELECTED;
                            } else {
                                collFlag = Flags.FILE_SELECTED;
                            }
                            break;
                        case Flags.DIR_TOP_LEVEL:
                            if (isDir) {
                                collFlag = Flags.DIR_SELECTED;
                            } else {
                                collFlag = Flags.FILE_SELECTED;
                            }
                            break;
                    }
                }
                if (isDir) {
                    dirL.add(new TreeItem<>(new AptCatNode(
                            location.getFileName().toString(), id, parentId, AptCatNode.NodeType.DIR, Files.isReadable(location), origFlag, collFlag)));
                } else {
                    fileL.add(new TreeItem<>(new AptCatNode(
                            location.getFileName().toString(), id, parentId, AptCatNode.NodeType.FILE, Files.isReadable(location), origFlag, collFlag)));
                }
            }
        } catch (IOException | DirectoryIteratorException ex) {
            // As in loadDirForCreate, the parent is marked inaccessible and the partial list is
            // returned; the error is also logged.
            parent.getValue().accessible = false;
            Apt.log("#IOE777" + ex.getMessage());
        }
        loadExDirContent(dirL);
        dirL.addAll(fileL);
        return dirL;
    }

    /**
     * Rebuilds a node's disk path by walking up to the root and prepending non-empty names, so the
     * hidden root's empty name is skipped and the first collected name is the filesystem root.
     * Example: nodes "/" > "home" > "docs" give ["/", "home", "docs"], and Paths.get("/", "home",
     * "docs") is /home/docs.
     */
    private Path createPath(TreeItem<AptCatNode> treeItem) {
        ArrayList<String> pathArr = new ArrayList<>();
        do {
            if (treeItem.getValue().name.length() > 0) {
                pathArr.add(0, treeItem.getValue().name);
            }
            treeItem = treeItem.getParent();
        } while (treeItem != null);
        return Paths.get(pathArr.remove(0), pathArr.toArray(new String[pathArr.size()]));
    }

    /**
     * Runs the save on a minimum-priority thread off the FX thread; any failure is reported by its
     * message through x_opFailed.
     */
    private void updateCatalog(final TreeView<AptCatNode> treeView, final String exExt) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _updateCatalog(treeView, exExt);
                } catch (Exception ex) {
                    _mainf.x_opFailed(ex.getMessage());
                }
            }});
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Saves edits under the STORE_CATALOG operation: exclusions first, then the breadth-first tree
     * save. Only a save that was not stopped registers NOTHING and posts the done pane; a stopped
     * save closes the catalog with true instead.
     */
    private void _updateCatalog(TreeView<AptCatNode> treeView, String exExt)
            throws SQLException, Exception {

        if (_mainf.opCoordinator.registerOp(Simpleton.Op.STORE_CATALOG)) {
            return;
        }
        _mainf.sql.storeExcExtensions(exExt);
        saveEditedCatalog(treeView.getRoot());
        if (_mainf.isStopped()) {
            _mainf.sql.closeCatalog(true);
        } else {
            _mainf.sql.closeCatalog(false);
            _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    showCatDone(false, false);
                }
            });
        }
    }

    /**
     * Same threading as updateCatalog, but a failure is reported as its stack trace rather than
     * its message.
     */
    private void createCatalog(final boolean createInit, final TreeView<AptCatNode> treeView, final String exEx) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _createCatalog(createInit, treeView, exEx);
                } catch (Exception ex) {
                    _mainf.x_opFailed(Arrays.toString(ex.getStackTrace()));
                }
            }});
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Creates a catalog under STORE_NEW_CATALOG. The newIndFile marker is created first and
     * deleted only after a complete, unstopped save, so a failure or stop leaves it behind and
     * show then refuses editing.
     */
    private void _createCatalog(final boolean createInit, TreeView<AptCatNode> treeView, String exExt)
            throws SQLException, Exception {

        if (_mainf.opCoordinator.registerOp(Simpleton.Op.STORE_NEW_CATALOG)) {
            return;
        }
        Settings settings = Apt.getInst().getSettings();
        try {
            // Files.createFile fails when the marker already exists, and that failure is rethrown
            // as a BoatException.
            Files.createFile(settings.newIndFile);
        } catch (IOException ex) {
            throw new BoatException("Can't create flag file [" + ex.getMessage() + "]");
        }
        // A fresh database is created and opened before the exclusions and tree rows are written
        // into it.
        _mainf.sql.createDB();
        _mainf.sql.openDB();
        _mainf.sql.storeExcExtensions(exExt);
        saveCatalog(treeView.getRoot(), createInit);
        if (_mainf.isStopped()) {
            _mainf.sql.closeCatalog(false);
        } else {
            _mainf.sql.closeCatalog(false);
            Files.deleteIfExists(settings.newIndFile);
            _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    showCatDone(true, createInit);
                }
            });
        }
    }

    /**
     * Replaces the pane with the result screen. The Back up button is offered only after a new
     * catalog built with createInit true; an edit, or a creation with "Don't copy files" checked,
     * offers only Back to Main.
     */
    private void showCatDone(boolean created, final boolean createInit) {
        VBox root = new VBox();
        root.setSpacing(5);
        root.setPadding(new Insets(10));
        String mesg;
        if (created) {
            mesg = "Catalog created.";
        } else {
            mesg = "Catalog updated.";
        }
        Label message = new Label(mesg);
        HBox buttonBox = new HBox();
        buttonBox.setSpacing(5);
        Button copy = new Button("Back up");
        copy.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                _mainf.x_copy();
            }
        });
        Button mainButton = new Button("Back to Main");
        mainButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                _mainf.x_main();
            }
        });
        if (created && createInit) {
            buttonBox.getChildren().addAll(copy, mainButton);
        } else {
            buttonBox.getChildren().addAll(mainButton);
        }
        Label done = new Label("Ok!");
        done.setStyle("-fx-font-size: 24pt");
        FlowPane header = new FlowPane();
        header.getChildren().add(done);
        VBox vbox = new VBox();
        vbox.setSpacing(15);
        vbox.getChildren().addAll(message, buttonBox);
        root.getChildren().addAll(header, vbox);
        this.getChildren().clear();
        this.getChildren().add(root);
    }

    /**
     * Progress screen shown while a save runs; progress -1.0 makes the bar indeterminate, and
     * nothing updates it afterwards.
     */
    private VBox showCreateCatPane(boolean update) {
        VBox box = new VBox();
        box.setSpacing(5);
        final ProgressBar progressBar = new ProgressBar();
        progressBar.setProgress(-1.0);
        progressBar.setPrefWidth(320);
        Label hLabel;
        if (update) {
            hLabel = new Label("Updating catalog ...");
        } else {
            hLabel = new Label("Creating catalog  ...");
        }
        hLabel.setStyle("-fx-font-size: 24pt");
        FlowPane header = new FlowPane();
        header.setPadding(new Insets(10, 10, 10, 10));
        header.getChildren().add(hLabel);
        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10, 10, 10, 10));
        vbox.setSpacing(5);
        vbox.getChildren().addAll(progressBar);
        box.getChildren().addAll(header, vbox);
        return box;
    }

    /**
     * Breadth-first save of a new catalog, working like saveEditedCatalog. The root's id is
     * cleared first so the top-level directories are inserted with a null parent id.
     */
    private void saveCatalog(TreeItem<AptCatNode> item, boolean createInit)
            throws SQLException, Exception {
        ArrayList<TreeItem<AptCatNode>> itemArray = new ArrayList<>();
        item.getValue().id = null;
        itemArray.add(item);
        while (!itemArray.isEmpty()) {
            itemArray.addAll(execSaveCatalog(itemArray.remove(0), createInit));
            if (_mainf.isStopped()) {
                break;
            }
        }
    }

    /**
     * Inserts each child of item that has a defined state. Expanded directories are returned for
     * the caller's queue; unexpanded ones other than DIR_NOT_SELECTED are recorded straight from
     * disk by walkDirectory. Only file names pass through exclude here, so directory nodes are
     * stored whatever their name. With createInit, selected or top-level files get a location part
     * named by encodeFileName; without it, files whose path getFilePath resolves get a signature
     * computed from disk.
     */
    private ArrayList<TreeItem<AptCatNode>> execSaveCatalog(TreeItem<AptCatNode> item, boolean createInit)
            throws SQLException, NoSuchAlgorithmException, BoatException {

        ArrayList<TreeItem<AptCatNode>> itemArray = new ArrayList<>();
        Iterator<TreeItem<AptCatNode>> itemI = item.getChildren().iterator();
        while (itemI.hasNext()) {
            // Checked before each child, so a stop ends the loop without touching the next entry.
            if (_mainf.isStopped()) {
                break;
            }
            TreeItem<AptCatNode> currentItem = itemI.next();
            if ((currentItem.getValue().type == AptCatNode.NodeType.DIR)
                    || (currentItem.getValue().type == AptCatNode.NodeType.ROOT_DIR)) {
                if (currentItem.getValue().currentState != Flags.STATE_NOT_DEFINED) {
                    Long id = _mainf.sql.addDirectory(currentItem.getValue().name, item.getValue().id, currentItem.getValue().currentState);
                    currentItem.getValue().id = id;
                    if (currentItem.getValue().loaded) {
                        itemArray.add(currentItem);
                    } else if (currentItem.getValue().currentState != Flags.DIR_NOT_SELECTED) {
                        // The walk starts from the row id just inserted, so the entries found on
                        // disk become its children.
                        walkDirectory(createPath(currentItem), id, createInit);
                    }
                }
            } else {
                if (currentItem.getValue().currentState != Flags.STATE_NOT_DEFINED) {
                    if (!_mainf.sql.exclude(currentItem.getValue().name)) {
                        Long id = _mainf.sql.addFile(item.getValue().id, currentItem.getValue().name, currentItem.getValue().currentState, "new");
                        if (createInit) {
                            if ((currentItem.getValue().currentState == Flags.FILE_SELECTED)
                                    || (currentItem.getValue().currentState == Flags.FILE_TOP_LEVEL)) {
                                _mainf.sql.addFileLocPart(id, _mainf.encodeFileName(currentItem.getValue().name, id, 1), 1, 0, Apt.currentDate);
                            }
                        } else {
                            Path path = _mainf.getFilePath(id);
                            if (path != null) {
                                String sig = _mainf.getFileSignature(path.toFile());
                                _mainf.sql.updateFileSignature(id, sig);
                            }
                        }
                    }
                }
            }
        }
        return itemArray;
    }

    /**
     * Queue entry for walkDirectory: a directory on disk paired with the catalog id of its row,
     * which becomes the parent id of everything listed in it.
     */
    private static class WalkDirData {

        public final Path path;
        public final Long id;

        public WalkDirData(Path path, Long id) {
            this.path = path;
            this.id = id;
        }
    }

    /**
     * Breadth-first walk of a disk subtree using wdArray as a FIFO queue; each step lists one
     * directory and returns its subdirectories. A stop request ends the walk after the current
     * directory.
     */
    private void walkDirectory(Path path, Long id, boolean createInit)
            throws SQLException, NoSuchAlgorithmException,
            BoatException {
        ArrayList<WalkDirData> wdArray = new ArrayList<>();
        wdArray.add(new WalkDirData(path, id));
        while (!wdArray.isEmpty()) {
            wdArray.addAll(walkDirectory(wdArray.remove(0), createInit));
            if (_mainf.isStopped()) {
                break;
            }
        }
    }

    /**
     * Records one directory's contents. Excluded names are skipped for directories and files
     * alike, so an excluded directory's whole subtree is left out. Each directory is stored as
     * DIR_SELECTED and queued; files are stored as FILE_SELECTED, with a location part when
     * createInit is true or with a computed signature otherwise.
     */
    private ArrayList<WalkDirData> walkDirectory(WalkDirData wData, boolean createInit)
            throws SQLException, NoSuchAlgorithmException,
            BoatException {

        ArrayList<WalkDirData> wdArray = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(wData.path)) {
            for (Path pt : ds) {
                if (_mainf.isStopped()) {
                    break;
                }
                File file = pt.toFile();
                if (_mainf.sql.exclude(file.getName())) {
                    continue;
                }
                // Links are not followed, so a link to a directory is stored as a file and its
                // target is never walked.
                if (Files.isDirectory(pt, LinkOption.NOFOLLOW_LINKS)) {
                    Long id = _mainf.sql.addDirectory(file.getName(), wData.id, Flags.DIR_SELECTED);
                    wdArray.add(new WalkDirData(pt, id));
                } else {
                    if (createInit) {
                        Long id = _mainf.sql.addFile(wData.id, file.getName(), Flags.FILE_SELECTED, "new");
                        _mainf.sql.addFileLocPart(id, _mainf.encodeFileName(file.getName(), id, 1), 1, 0, Apt.currentDate);
                    } else {
                        String sig = _mainf.getFileSignature(file);
                        _mainf.sql.addFile(wData.id, file.getName(), Flags.FILE_SELECTED, sig);
                    }
                }
            }
        } catch (IOException ex) {
            // An unreadable directory is logged and the walk goes on: rows already added for it
            // stay, and the subdirectories found before the error are still returned for the
            // queue.
            Apt.log("Can't walk dir. " + ex.getMessage());
        }
        return wdArray;
    }
}
