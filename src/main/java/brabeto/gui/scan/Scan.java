/*
 * Compares a database catalog with the file system, shows what changed, and then records which
 * files should be copied. The constructor shows a progress pane and starts a low-priority thread
 * that runs scan. scan marks missing top-level folders and files as deleted and walks the folders
 * that still exist to find new, modified and deleted entries. It then walks new folders, flags the
 * contents of deleted folders, and pairs deleted files with new files that have the same hash.
 * showScanResult then shows a lazily loaded tree of new items plus lists of modified and deleted
 * files, and its two buttons call startBackupPrep. startBackupPrep writes the tree selection,
 * moved files and deleted files into the catalog, then registers copy names or writes a copy list.
 * Before each phase the code registers an operation with the shared op coordinator and returns if
 * that call reports true; long loops poll isStopped so a stop can end them early.
 */
package brabeto.gui.scan;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.AptFile;
import brabeto.AptNewTreeCell;
import brabeto.BoatException;
import brabeto.DeletedFile;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.NewFile;
import brabeto.ResultWrapper;
import brabeto.ScanPathLabel;
import brabeto.Simpleton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * scans the catalog and shows the scan result
 */
public class Scan extends StackPane {

    /**
     * Shared application instance from Apt.getInst(); every catalog query goes through its sql
     * member, and every id-to-path lookup goes through its getDirPath and getFilePath methods.
     */
    final Apt _mainf;
    /**
     * Built only in showScanResult and null before that; preCopy starts from its root, so
     * preparation can only run after the result view has been built.
     */
    private TreeView<AptCatNode> tree;
    /**
     * Each pane builder creates a new label here; the background scan changes its text only
     * through Platform.runLater, because JavaFX nodes belong to the FX thread.
     */
    private Label _scanMessage;
    /**
     * Set by the Cancel handler on the FX thread and read by the scan thread after scan returns;
     * it is volatile so that thread sees the write. It separates a user cancel, which goes back to
     * the main view, from any other stop.
     */
    private volatile boolean isCancelled = false;
    private boolean _loadingInAction = false;

    /**
     * Tooltip texts for the two action buttons on the result view.
     */
    private static final String tip_btnCopy = "Copy files that have changed.";
    private static final String tip_btnUpdate = "Update the catalog, don't copy files.";

    /**
     * The action buttons are fields so that showScanResult, procNodeExpansion and the
     * delayed-enable thread can all switch them on and off.
     */
    final Button _btnBackup = new Button();
    final Button _btnUpdate = new Button();
    final Button _cancelBtn = new Button();

    /**
     * skipDirs and skipFiles hold catalog ids of folders and files whose absence should not be
     * recorded as a deletion.
     */
    public Scan(ArrayList<Long> skipDirs, ArrayList<Long> skipFiles) {

        _mainf = Apt.getInst();
        // The coordinator is reset before startScan registers SCAN, so the scan begins from the
        // coordinator's reset state.
        _mainf.opCoordinator.reset();

        // The pane has to exist first, because it creates _scanMessage and the Cancel button,
        // which the scan thread updates.
        showScanPane();

        // Returns immediately; all scanning happens on a separate thread.
        startScan(skipDirs, skipFiles);
    }

    private void showScanPane() {

        VBox vb = new VBox();

        FlowPane fp = new FlowPane();
        fp.setPadding(new Insets(10, 10, 10, 10));
        Label lbl = new Label("Scan");
        lbl.setStyle("-fx-font-size: 24pt;");
        fp.getChildren().add(lbl);

        VBox vMain = new VBox();
        vMain.setPadding(new Insets(10, 0, 0, 10));

        _cancelBtn.setText("Cancel");
        // Stays disabled until the scan thread has waited 1.5 seconds and enabled it through
        // Platform.runLater.
        _cancelBtn.setDisable(true);
        _cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                try {
                    // The flag is set before STOP is registered, so when the stopped scan returns,
                    // startScan sees isCancelled and goes back to the main view.
                    isCancelled = true;
                    _mainf.opCoordinator.registerOp(Simpleton.Op.STOP);
                } catch (BoatException | IOException | SQLException e) {
                    // A failed STOP registration is passed to the application's failure handler
                    // instead of being thrown into the event loop.
                    _mainf.x_opFailed(e);
                }
            }
        });

        VBox infoVb = new VBox();
        infoVb.setSpacing(5);

        // A negative progress value makes the bar indeterminate, because the scan does not know
        // how much work is left.
        final ProgressBar pb = new ProgressBar(-1f);
        pb.setPrefWidth(320);

        Label header = new Label("Scanning");
        _scanMessage = new Label("Getting ready ...");
        // The shared image cache reads the folder icon once and closes its stream.
        Image imgFolder = _mainf.getFolderImage();
        _scanMessage.setGraphic(new ImageView(imgFolder));

        infoVb.getChildren().addAll(header, _scanMessage);

        vMain.setSpacing(15);

        // The Cancel button exists only on this pane; the preparation pane built later has no way
        // to cancel.
        vMain.getChildren().addAll(pb, infoVb, _cancelBtn);
        vMain.setAlignment(Pos.CENTER_LEFT);
        vb.getChildren().addAll(fp, vMain);

        this.getChildren().add(vb);
    }

    private void showBackupPrepPane() {

        // Replaces the scan or result view with a progress view while startBackupPrep works; it is
        // called from startBackupPrep on the FX thread.
        VBox vb = new VBox();

        FlowPane fp = new FlowPane();
        fp.setPadding(new Insets(10, 10, 10, 10));
        Label lbl = new Label("Scan");
        lbl.setStyle("-fx-font-size: 24pt;");
        fp.getChildren().add(lbl);

        VBox vMain = new VBox();
        vMain.setPadding(new Insets(10, 0, 0, 10));

        VBox infoVb = new VBox();
        infoVb.setSpacing(5);

        final ProgressBar pb = new ProgressBar(-1f);
        pb.setPrefWidth(320);

        Label header = new Label("...");
        // Replaces the field, so any later text updates go to this label.
        _scanMessage = new Label("Finishing up scan.");

        infoVb.getChildren().addAll(header, _scanMessage);

        vMain.setSpacing(15);

        vMain.getChildren().addAll(pb, infoVb);
        vMain.setAlignment(Pos.CENTER_LEFT);
        vb.getChildren().addAll(fp, vMain);

        // The pane is a StackPane, so without clear the new layout would be drawn on top of the
        // old one.
        this.getChildren().clear();
        this.getChildren().add(vb);
    }

    private void startBackupPrep(final boolean doBackup) {

        // The view switch runs on the FX thread, and the database work runs on a new thread
        // started from there, so the progress pane is in place before the work begins. doBackup is
        // true for Copy files and false for Update only and for the automatic path taken when
        // nothing changed.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // update view
                showBackupPrepPane();

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Following the convention used throughout the class, a true result
                            // from registerOp means return without doing this phase.
                            if(_mainf.opCoordinator.registerOp(Simpleton.Op.PRECOPY))
                                return;
                            // preCopy returns true only when there were files to store and storing
                            // finished without a stop.
                            boolean backUp = preCopy(doBackup);

                            // The temp database is closed on every path that returns normally from
                            // preCopy, before the branch below, whatever the outcome.
                            _mainf.sql.closeTempDB();

                            // Both values must be true to go on. For example, Update only passes
                            // doBackup false, so it always takes the else branch, even after
                            // preCopy has stored files and returned true.
                            if(backUp && doBackup) {

                                // close catalog
                                _mainf.sql.closeCatalog(false);

                                if(_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING))
                                    return;

                                // Uses the same registration test as storeFilesToCopy: a verified
                                // registration goes on to the copy view; otherwise the list file
                                // written by unregCopy is the result, and the main view is shown.
                                if(Apt.registration != null && Apt.registration.verify())
                                    _mainf.x_copy();
                                else
                                    _mainf.x_main();

                            }
                            else {

                                // A stop during preparation closes the catalog with true; no view
                                // change happens here.
                                if(_mainf.isStopped()) {
                                    _mainf.sql.closeCatalog(true);
                                }
                                else {

                                    // close catalog
                                    _mainf.sql.closeCatalog(false);

                                    // The "nothing to do" pane is shown only when registering
                                    // NOTHING does not return true. showNothing builds nodes, so
                                    // it is passed to the FX thread.
                                    if(!_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING))
                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                showNothing();
                                            }
                                        });
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any exception during preparation, including database and file
                            // errors, is passed to the application's failure handler.
                            _mainf.x_opFailed(e);
                        }
                    }
                });

                t.start();
            }
        });
    }

    private void startScan(final ArrayList<Long> skipDirs, final ArrayList<Long> skipFiles) {

        // Order on the scan thread: wait, enable Cancel, register SCAN, open the catalog, create
        // the temp database, convert skip ids to paths, scan, then either close everything or show
        // the result.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Delays the scan by 1.5 seconds; an interrupt here is caught below as a
                    // failed operation.
                    Thread.sleep(1500);

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            _cancelBtn.setDisable(false);
                        }
                    });

                    if(_mainf.opCoordinator.registerOp(Simpleton.Op.SCAN))
                        return;

                    // The catalog is opened and the temp database is created before skip ids are
                    // converted and before scan, which writes new, modified, deleted and moved
                    // entries through sql.
                    _mainf.sql.openDB();
                    _mainf.sql.createTempDB();

                    // Skip ids that have no path are dropped, so scan compares only paths.
                    ArrayList<Path> sPaths = dSkipIdToPath(skipDirs);
                    ArrayList<Path> fPaths = fSkipIdToPath(skipFiles);

                    scan(sPaths, fPaths);

                    // After a stop, the catalog is closed with true and the temp database is
                    // closed. Only a stop from the Cancel button changes the view here.
                    if(_mainf.isStopped()) {

                        _mainf.sql.closeCatalog(true);
                        _mainf.sql.closeTempDB();

                        if(isCancelled)
                            _mainf.x_main();
                    }
                    else {

                        // POSTSCAN stays registered while the result is on screen; the result
                        // view's back button acts only in that state.
                        if(_mainf.opCoordinator.registerOp(Simpleton.Op.POSTSCAN))
                            return;

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // showScanResult runs database queries and builds nodes, so it
                                    // runs inside this FX-thread task; any exception goes to the
                                    // failure handler.
                                    showScanResult();

                                    // form to front
                                    _mainf.getStage().setIconified(false);
                                    _mainf.getStage().toFront();
                                }
                                catch (Exception e) {
                                    _mainf.x_opFailed(e);
                                }
                            }
                        });
                    }
                }
                catch (Exception e) {
                    _mainf.x_opFailed(e);
                }
            }
        });

        // Low priority lets the UI thread get ahead of the file walk and hashing.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // prepare files for copying
    private boolean preCopy(boolean doBackup) throws SQLException, Exception {

        // Order matters. makeSelection first writes the tree choices, which adds deselected new
        // files to the catalog and removes them from the temp list. Moved and deleted files are
        // applied next, then new folders are selected, and storeFilesToCopy last reads what
        // remains. Returns false on a stop or when nothing is left to copy.
        makeSelection(tree.getRoot());

        updateMovedFiles();

        updateDeletedFiles();

        _mainf.sql.selectNewDirs();

        if(_mainf.isStopped())
            return false;

        return storeFilesToCopy(doBackup);
    }

    // dir ids to path
    private ArrayList<Path> dSkipIdToPath(ArrayList<Long> ids)
            throws SQLException, Exception {

        // Ids whose folder path cannot be resolved are left out; an empty id list gives an empty
        // path list.
        ArrayList<Path> paths = new ArrayList<>();

        for(Long id : ids) {

            Path dPath = _mainf.getDirPath(id);
            if(dPath != null) {
                paths.add(dPath);
            }
        }

        return paths;
    }

    // file ids to path
    private ArrayList<Path> fSkipIdToPath(ArrayList<Long> ids)
            throws SQLException, Exception {

        ArrayList<Path> paths = new ArrayList<>();

        for(Long id : ids) {
            // Same conversion as the folder version, but for file ids; ids with no resolvable path
            // are dropped.
            Path fPath = _mainf.getFilePath(id);
            if(fPath != null) {
                paths.add(fPath);
            }
        }

        return paths;
    }

    private void showNothing() {

        // Final "nothing to do" view. It replaces the current content and keeps its button
        // disabled for one second, using a helper thread that enables it through
        // Platform.runLater.
        VBox vb = new VBox();

        FlowPane fp = new FlowPane();
        fp.setPadding(new Insets(10, 10, 10, 10));
        Label lbl = new Label("Scan");
        lbl.setStyle("-fx-font-size: 24pt;");
        fp.getChildren().add(lbl);

        VBox vMain = new VBox();
        vMain.setPadding(new Insets(10, 0, 0, 10));

        final Button okBtn = new Button("Back to main");
        // Enabled by the helper thread below, one second after the pane is shown.
        okBtn.setDisable(true);
        okBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                _mainf.x_main();
            }
        });

        HBox btm = new HBox();
        btm.setSpacing(5);
        btm.getChildren().addAll(okBtn);

        VBox infoVb = new VBox();
        infoVb.setSpacing(5);

        Label header = new Label("...");
        header.setWrapText(true);
        _scanMessage = new Label("All good! Looks like there's nothing to do.\n" +
                "If the catalog needs updating, it has been updated.\n" +
                "There are no files to copy.");

        infoVb.getChildren().addAll(header, _scanMessage);
        vMain.setSpacing(15);
        vMain.getChildren().addAll(infoVb, btm);
        vMain.setAlignment(Pos.CENTER_LEFT);

        vb.getChildren().addAll(fp, vMain);

        // The old content is cleared first because the pane is a StackPane and would otherwise
        // stack both layouts.
        this.getChildren().clear();
        this.getChildren().add(vb);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) { }

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        okBtn.setDisable(false);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * scan results
     */
    private void showScanResult()
            throws SQLException, Exception {

        // Builds the result view: a back button, the action buttons with an info text, and a tab
        // pane with new, modified and deleted items. When all three are empty, it starts
        // preparation straight away with doBackup false instead of showing the view.
        VBox vb = new VBox();

        HBox hb = new HBox();
        hb.setPadding(new Insets(10, 10, 10, 10));
        Label lbl = new Label("Scan result");
        lbl.setStyle("-fx-font-size: 24pt;");
        final Button btnClose = new Button("<");
        hb.getChildren().addAll(btnClose, lbl);
        hb.setAlignment(Pos.CENTER_LEFT);
        hb.setSpacing(15);

        btnClose.setTooltip(new Tooltip("Cancel and go back to main"));
        // Disabled until the delayed-enable thread below runs.
        btnClose.setDisable(true);
        btnClose.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {

                // The back button does nothing unless POSTSCAN is the current op, for example
                // while procNodeExpansion has POSTSCAN_EX registered or after preparation has
                // registered PRECOPY.
                if(_mainf.opCoordinator.getCurrentOp() == Simpleton.Op.POSTSCAN) {

                    try {

                        // Going back closes the catalog with true and the temp database, and
                        // clears the op to NOTHING before showing the main view.
                        _mainf.sql.closeCatalog(true);
                        _mainf.sql.closeTempDB();

                        _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);

                        _mainf.x_main();
                    } catch (BoatException | IOException | SQLException e) {
                        _mainf.x_opFailed(e);
                    }
                }
            }
        });

        HBox mainBox = new HBox();
        mainBox.setPadding(new Insets(10, 0, 0, 10));
        VBox infoVb = new VBox();
        infoVb.setPadding(new Insets(0, 10, 0, 0));
        HBox bar = new HBox();
        bar.setSpacing(5);

        // action buttons
        _btnBackup.setText("Copy files");
        _btnUpdate.setText("Update only");

        // Both stay disabled until the delayed enable; procNodeExpansion also disables them while
        // a folder's contents load.
        _btnBackup.setDisable(true);
        _btnUpdate.setDisable(true);

        _btnBackup.setTooltip(new Tooltip(tip_btnCopy));
        _btnUpdate.setTooltip(new Tooltip(tip_btnUpdate));

        _btnBackup.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                // Copy files prepares with doBackup true.
                startBackupPrep(true);
            }
        });

        _btnUpdate.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                // Update only prepares with doBackup false, so the catalog and signatures are
                // updated but no copy is registered.
                startBackupPrep(false);
            }
        });

        // info strip below buttons
        VBox vbInfoD = new VBox();
        vbInfoD.setPadding(new Insets(25, 0, 0, 0));

        String infoString = "You may select/deselect files to back up.\n\n" +
                "Listed folders are new.\n" +
                "Files listed outside folders are new files inside existing folders.\n\n" +
                "(*) indicates that the file has been moved or renamed.";

        // Uses the same registration test as storeFilesToCopy, so the note appears exactly when
        // unregCopy will be used.
        if(Apt.registration == null || !Apt.registration.verify()) {
            infoString += "\n\n";
            infoString += "This is an unregistered copy, so files won't be copied, instead, a list of files " +
                    "to be copied will be produced, check inside 'file' folder.";
        }

        final Label infoD = new Label(infoString);
        infoD.setWrapText(true);
        vbInfoD.getChildren().add(infoD);

        // add buttons and info strip
        bar.getChildren().addAll(_btnBackup, _btnUpdate);
        infoVb.getChildren().addAll(bar, vbInfoD);

        // Equal minimum and maximum widths keep the info column at 250 pixels while the tab pane
        // takes the rest.
        infoVb.setMinWidth(250);
        infoVb.setMaxWidth(250);

        // One path label is shared by every cell created below and is placed above the tree.
        final ScanPathLabel spLabel = new ScanPathLabel();

        // tree
        tree = new TreeView<>();
        tree.setStyle("-fx-background-color: white");

        // root item is hidden
        final TreeItem<AptCatNode> rootItem =
                new TreeItem<>(new AptCatNode("",
                        null,
                        null,
                        AptCatNode.NodeType.DIR,
                        true,
                        Flags.TRUE_ROOT,
                        Flags.TRUE_ROOT));

        // cell factory (content of the tree)
        tree.setCellFactory(new Callback<TreeView<AptCatNode>, TreeCell<AptCatNode>>() {
            @Override
            public AptNewTreeCell<AptCatNode> call(TreeView<AptCatNode> p) {
                // Each cell gets the shared path label so it can write to it.
                return new AptNewTreeCell<>(spLabel);
            }
        });

        tree.setPrefSize(3000, 3000);

        // Top-level new folders come from the catalog. Each is looked up again with getActiveDir,
        // and the ones not found are left out of the tree.
        ArrayList<Directory> initDirs = _mainf.sql.getTopNewDirs();

        for(Directory dir : initDirs) {

            Directory activeDir = _mainf.getActiveDir(dir.id);

            if(activeDir != null) {

                Path dp = _mainf.getDirPath(activeDir.id);
                String dpString;

                if(dp != null)
                    dpString = dp.toString();
                else
                    dpString = "";

                // Every top-level new folder starts selected; the in-memory flag is then used for
                // both of the node's states.
                activeDir.flag = Flags.DIR_SELECTED;

                AptCatNode.NodeType type;

                // A folder with no parent id becomes a ROOT_DIR node; any other becomes DIR. Both
                // kinds are treated alike by makeSelection.
                if(activeDir.parentId == null)
                    type = AptCatNode.NodeType.ROOT_DIR;
                else
                    type = AptCatNode.NodeType.DIR;

                TreeItem<AptCatNode> dirItem =
                        new TreeItem<>(new AptCatNode(activeDir.name, activeDir.id, activeDir.parentId,
                                type, true, activeDir.flag, activeDir.flag, dpString));

                // A folder with children gets a placeholder child, so the tree shows it as
                // expandable; the first expansion replaces the placeholder with real items. A
                // folder without children is marked loaded, so the expansion handler skips it.
                if(hasChildren(activeDir)) {
                    dirItem.getChildren().add(new TreeItem<>(new AptCatNode("Loading ...", null, null,
                            AptCatNode.NodeType.FILE, false, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED)));
                }
                else
                    dirItem.getValue().setLoaded();

                rootItem.getChildren().add(dirItem);
            }
        }

        // load new files outside of directories
        loadOutsideFiles(rootItem);

        // New files outside new folders were added to the root before it is set, so they appear at
        // the top level next to the folders.
        tree.setRoot(rootItem);
        // Expanding a folder that isn't loaded yet loads its contents; expansions bubble up here.
        rootItem.addEventHandler(TreeItem.<AptCatNode>branchExpandedEvent(), evt -> {
            // Only folders not yet marked loaded trigger a load, so collapsing and expanding an
            // already loaded folder does not query again.
            if(!evt.getTreeItem().getValue().loaded)
                procNodeExpansion(evt.getTreeItem());
        });

        // The modified list is built only when the count is positive; otherwise modView stays null
        // and the tab shows its empty-state label.
        int mC = _mainf.sql.modCount();

        VBox vTree = new VBox();
        vTree.getChildren().addAll(spLabel, tree);

        TabPane spMain = new TabPane();
        ListView<String> modView = null;

        // modified items
        if(mC > 0)
            modView = getModifiedList();

        // Returns null rather than an empty list, which the check below depends on.
        ListView<String> deletedView = getDeletedList();

        boolean newState = false;

        // Any child of the root counts as new, whether it is a folder or a file outside new
        // folders.
        if(rootItem.getChildren().size() > 0)
            newState = true;

        // nothing new, modified or deleted
        if(newState == false && modView == null && deletedView == null) {

            // With nothing to show, the scan pane stays until startBackupPrep swaps in its
            // progress pane; in this case preparation always runs as Update only.
            startBackupPrep(false);
        }
        else {

            if(newState)
                tabNew(spMain, vTree);
            else
                tabNew(spMain, null);

            tabMod(spMain, modView);
            tabDel(spMain, deletedView);

            // The empty root built above is hidden, so top-level new items appear as the first
            // level.
            tree.setShowRoot(false);

            mainBox.getChildren().addAll(infoVb, spMain);
            vb.getChildren().addAll(hb, mainBox);

            this.getChildren().clear();
            this.getChildren().add(vb);
        }

        // The tree is disabled together with the buttons, so selections cannot change during the
        // first 1.5 seconds.
        tree.setDisable(true);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // An interrupt only shortens the wait; the controls are enabled either way.
                    Thread.sleep(1500);
                } catch (InterruptedException ex) { }

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        btnClose.setDisable(false);
                        _btnBackup.setDisable(false);
                        _btnUpdate.setDisable(false);
                        // The tree field is checked before use inside this later task.
                        if (tree != null) {
                            tree.setDisable(false);
                        }
                    }
                });
            }
        });
        t.start();
    }

    private TabPane getTabbedPane(TreeView<String> newView, ListView<String> modView, ListView<String> delView) {

        // Builds a three-tab pane in one step from a string tree and two lists; tab titles show
        // list sizes, with zero for a null list, and a null view is replaced by a padded label.
        TabPane tabPane = new TabPane();
        int modCount = 0;
        int delCount = 0;

        if(modView != null) {
            modCount = modView.getItems().size();
        }

        if(delView != null) {
            delCount = delView.getItems().size();
        }

        Tab tabNew = new Tab("New");
        Tab tabMod = new Tab("Modified (" + modCount + ")");
        Tab tabDel = new Tab("Deleted (" + delCount + ")");

        // remove close button
        tabNew.setClosable(false);
        tabMod.setClosable(false);
        tabDel.setClosable(false);

        // add tree view
        if(newView != null) {
            // A very large preferred size makes the view grow to fill the tab.
            newView.setPrefSize(3000, 3000);
            tabNew.setContent(newView);
        }
        else {
            // add empty tab - use vbox or hbox to add padding
            VBox vb = new VBox();
            vb.setPadding(new Insets(10, 10, 10, 10));
            Label note = new Label("No new files ...");
            vb.getChildren().add(note);
            tabNew.setContent(vb);
        }

        if(modView != null) {
            modView.setPrefSize(3000, 3000);
            tabMod.setContent(modView);
        }
        else {
            // add empty tab
            VBox vb = new VBox();
            vb.setPadding(new Insets(10, 10, 10, 10));
            Label note = new Label("No modified files ...");
            vb.getChildren().add(note);
            tabMod.setContent(vb);
        }

        if(delView != null) {
            delView.setPrefSize(3000, 3000);
            tabDel.setContent(delView);
        }
        else {
            // add empty tab
            VBox vb = new VBox();
            vb.setPadding(new Insets(10, 10, 10, 10));
            Label note = new Label("No deleted files ...");
            vb.getChildren().add(note);
            tabDel.setContent(vb);
        }

        tabPane.getTabs().addAll(tabNew, tabMod, tabDel);

        return tabPane;
    }

    private void tabNew(TabPane parent, VBox tvNew) {

        // Adds the New tab to the given pane; a null content box gets a padded "No new files"
        // label instead.
        Tab tabNew = new Tab("New");

        // remove close button
        tabNew.setClosable(false);

        // add tree view
        if(tvNew != null) {
            // A large preferred size lets the tree box fill the tab area.
            tvNew.setPrefSize(3000, 3000);
            tabNew.setContent(tvNew);
        }
        else {
            // add empty tab - use vbox or hbox to add padding
            VBox vb = new VBox();
            vb.setPadding(new Insets(10, 10, 10, 10));
            Label note = new Label("No new files ...");
            vb.getChildren().add(note);
            tabNew.setContent(vb);
        }

        parent.getTabs().add(tabNew);
    }

    private void tabMod(TabPane parent, ListView<String> lvMod) {

        Tab t = new Tab();
        // The title count is the number of list items, or zero for a null list; for example, a
        // list with 4 paths gives "Modified (4)".
        int modCount = 0;

        if(lvMod != null) {
            modCount = lvMod.getItems().size();
        }

        t.setText("Modified (" + modCount + ")");

        // remove close button
        t.setClosable(false);

        // add list view
        if(lvMod != null) {
            // A large preferred size lets the list fill the tab.
            lvMod.setPrefSize(3000, 3000);
            t.setContent(lvMod);
        }
        else {
            // add empty tab
            VBox vb = new VBox();
            vb.setPadding(new Insets(10, 10, 10, 10));
            Label note = new Label("No modified files ...");
            vb.getChildren().add(note);
            t.setContent(vb);
        }

        parent.getTabs().add(t);
    }

    private void tabDel(TabPane parent, ListView<String> lvDel) {

        Tab t = new Tab();
        // Same title rule as the modified tab; a null list gives "Deleted (0)" and a placeholder
        // label.
        int delCount = 0;

        if(lvDel != null) {
            delCount = lvDel.getItems().size();
        }

        t.setText("Deleted (" + delCount + ")");

        // remove close button
        t.setClosable(false);

        // add list view
        if(lvDel != null) {
            lvDel.setPrefSize(3000, 3000);
            t.setContent(lvDel);
        }
        else {
            // add empty tab
            VBox vb = new VBox();
            vb.setPadding(new Insets(10, 10, 10, 10));
            Label note = new Label("No deleted files ...");
            vb.getChildren().add(note);
            t.setContent(vb);
        }

        parent.getTabs().add(t);
    }

    // get modified files from the catalog
    private ListView<String> getModifiedList()
            throws SQLException {

        // Reads modified files page by page: each call gets the previous wrapper and returns the
        // next one, and null ends the loop. Each page's obj is cast to a list of AptFile. Null
        // entries and files with no resolvable path are skipped. An empty ListView, not null, is
        // returned when nothing matches.
        ListView<String> result = new ListView<>();

        ObservableList<String> items = FXCollections.observableArrayList();
        ResultWrapper rw = null;

        while((rw = _mainf.sql.getModifiedFiles(rw)) != null) {

            ArrayList<AptFile> modifiedFiles = (ArrayList) rw.obj;

            for(AptFile file : modifiedFiles) {

                if(file != null) {
                    Path fp = _mainf.getFilePath(file.id);
                    if(fp != null) {
                        items.add(fp.toString());
                    }
                }
            }
        }

        result.setItems(items);

        return result;
    }

    // deleted files list view (fx)
    private ListView<String> getDeletedList()
            throws SQLException {

        // Reads temp deleted entries page by page, loads each catalog file by the deleted entry's
        // id, and lists its resolved path. Returns null when nothing could be listed, so
        // showScanResult can tell that there are no deletions.
        ListView<String> result = new ListView<>();

        ResultWrapper rw = null;

        while ((rw = _mainf.sql.getTempDeletedFiles(rw)) != null) {

            ArrayList<DeletedFile> delFiles = (ArrayList) rw.obj;

            for (DeletedFile dFile : delFiles) {

                AptFile file = _mainf.sql.getFile(dFile.id);

                Path fp = _mainf.getFilePath(file.id);
                if (fp != null) {
                     result.getItems().add(fp.toString());
                }
            }
        }

        if(result.getItems().size() == 0)
            result = null;

        return result;
    }

    private void procNodeExpansion(final TreeItem<AptCatNode> parent) {

        // Copying and updating are blocked while a folder's contents load, so preparation cannot
        // walk a half-built tree.
        _btnBackup.setDisable(true);
        _btnUpdate.setDisable(true);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Set on the loading thread for the duration of the load.
                    _loadingInAction = true;

                    // The current op is remembered so it can be restored after the load; while
                    // loading, the op is POSTSCAN_EX, which keeps the back button inactive.
                    Simpleton.Op prevOp = _mainf.opCoordinator.getCurrentOp();

                    if(_mainf.opCoordinator.registerOp(Simpleton.Op.POSTSCAN_EX))
                        return;

                    // nodeExpands runs catalog queries on this thread and returns null only for an
                    // item without a parent.
                    ArrayList<TreeItem<AptCatNode>> items = nodeExpands(parent);
                    // The item is marked loaded on this thread before its children are swapped in
                    // on the FX thread.
                    parent.getValue().loaded = true;

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {

                            if(items != null) {
                                // Clearing first removes the "Loading ..." placeholder; the
                                // buttons are enabled again only when items came back.
                                parent.getChildren().clear();
                                parent.getChildren().addAll(items);

                                _btnBackup.setDisable(false);
                                _btnUpdate.setDisable(false);
                            }
                        }
                    });

                    // A stop during loading closes the catalog with true; the previous op is still
                    // restored below.
                    if(_mainf.isStopped()) {
                        _mainf.sql.closeCatalog(true);
                    }

                    _mainf.opCoordinator.registerOp(prevOp);

                    _loadingInAction = false;
                }
                catch (BoatException | IOException | SQLException ex) {
                    _mainf.x_opFailed(ex);
                }
            }
        });
        t.start();
    }

    /**
     * sets inclusion/exclusion of objects into/from the catalog
     * @param tItem root item
     * @throws java.sql.SQLException
     * @throws java.lang.Exception
     */
    private void makeSelection(TreeItem<AptCatNode> tItem)
            throws SQLException, Exception {

        // Breadth-first walk of the tree: items are taken from the front of the list and the
        // loaded, selected folders returned for each level are appended. The walk begins at the
        // hidden root, so every top-level node is handled in the first pass. It stops between
        // items or levels when the application is stopped.
        ArrayList<TreeItem<AptCatNode>> pending = new ArrayList<>();
        pending.add(tItem);

        while (!pending.isEmpty()) {

            pending.addAll(execMakeSelection(pending.remove(0)));

            if (_mainf.isStopped())
                break;
        }
    }

    private ArrayList<TreeItem<AptCatNode>> execMakeSelection(TreeItem<AptCatNode> parent)
            throws SQLException, Exception {

        // Applies the choices for the direct children of one item and returns the selected folders
        // that have been loaded, so their own children are handled later.
        ArrayList<TreeItem<AptCatNode>> expChildren = new ArrayList<>();

        for(TreeItem<AptCatNode> c : parent.getChildren()) {

            if (_mainf.isStopped())
                break;

            Long id = c.getValue().id;
            Long origId = c.getValue().origId;

            // file or next level dir
            if (c.getValue().type == AptCatNode.NodeType.DIR
                    || c.getValue().type == AptCatNode.NodeType.ROOT_DIR) {

                // A selected folder that was never expanded is not queued; its contents keep
                // whatever the scan recorded.
                if (c.getValue().currentState == Flags.DIR_SELECTED) {
                    // load later
                    if (c.getValue().loaded) {
                        expChildren.add(c);
                    }
                } else {

                    // all contents in/excluded as well
                    ArrayList<Directory> dirs = _mainf.getAllDirs(id);

                    // delete all dirs ...
                    _mainf.sql.deleteDirsFromCat(dirs);

                    _mainf.sql.updateDirectoryFlag(id, Flags.DIR_NOT_SELECTED);

                    // process file flag(s)
                    Directory d = new Directory();
                    d.id = id;
                    dirs.add(d); // add root dir

                    ResultWrapper rw = null;
                    while ((rw = _mainf.sql.getFilesWithOrigId(dirs, rw)) != null) {

                        ArrayList<NewFile> files = (ArrayList) rw.obj;

                        ArrayList<Long> fIds = new ArrayList<>();

                        for (NewFile file : files) {
                            // Each file is flagged by its original id, not by its temp id.
                            fIds.add(file.origId);
                        }

                        _mainf.sql.updateFilesFlag(Flags.FILE_DELETED, fIds);
                    }

                    // Drops the temp new entries for these folders, so storeFilesToCopy will not
                    // pick them up.
                    _mainf.sql.deleteNewFromTempByDir(dirs);
                }
            } else {

                // A file with an original id updates that catalog entry to whatever state the user
                // left in the tree.
                if (origId != null) {
                    _mainf.sql.updateFileFlag(origId, c.getValue().currentState);

                } else {
                    // A deselected new file is added to the catalog as FILE_NOT_SELECTED and
                    // removed from the temp list, so it is remembered but not copied. Selected new
                    // files stay in the temp list for storeFilesToCopy.
                    if (c.getValue().currentState == Flags.FILE_NOT_SELECTED) {
                        _mainf.sql.addFile(c.getValue().parent, c.getValue().name, Flags.FILE_NOT_SELECTED, "notSel");
                        _mainf.sql.deleteNewFileFromTemp(id);
                    }
                }
            }
        }
        return expChildren;
    }

    /**
     * stores the files to copy, as a copy register when the app is registered,
     * otherwise as a list file.
     * @param doBackup
     * @return
     * @throws SQLException
     */
    private boolean storeFilesToCopy(boolean doBackup)
            throws SQLException, NoSuchAlgorithmException, BoatException {

        // When the catalog reports nothing to copy, preCopy returns false, and startBackupPrep
        // shows the "nothing to do" view unless the app was stopped.
        if (!_mainf.sql.hasFilesToCopy()) {
            return false;
        }

        boolean result;

        // A verified registration registers copies in the catalog; otherwise a list of files is
        // written to disk.
        if(Apt.registration != null && Apt.registration.verify())
            result = regCopy(doBackup);
        else // if app is not registered
            result = unregCopy(doBackup);

        return result;
    }

    // registration copy
    private boolean regCopy(boolean doBackup) throws SQLException, NoSuchAlgorithmException, BoatException {

        // Two passes: modified files first, then temp new files. A stop returns false partway
        // through, and entries already written stay in the catalog.
        ResultWrapper rw = null;
        // altered files
        while((rw = _mainf.sql.getModifiedFiles(rw)) != null) {

            ArrayList<AptFile> modifiedFiles = (ArrayList) rw.obj;

            for(AptFile file : modifiedFiles) {
                
                if (_mainf.isStopped())
                    return false;

                long id = file.id;

                // do copy
                if(doBackup == true) {

                    int version;

                    // The new copy's version is one above the file's latest version number, and
                    // its part number is one above fileCount. For example, latest version 2 with
                    // fileCount 4 gives version 3 and part 5, and both are encoded into the copy
                    // name.
                    version = _mainf.sql.getLatestVersionNum(id);
                    version++;

                    int fNum = file.fileCount;
                    fNum++;

                    String copyName = _mainf.encodeFileName(file.name, id, fNum);

                    // register copy name
                    _mainf.sql.addFileLocPart(id, copyName, fNum, version, Apt.currentDate);
                }
                else {

                    // update changes to the signature
                    updateFileSig(file.id);
                }
            }
        }

        ResultWrapper received = null;
        // new files
        while((received = _mainf.sql.getTempNewFiles(received)) != null) {

            ArrayList<NewFile> newFiles = (ArrayList) received.obj;

            for(NewFile file : newFiles) {

                if (_mainf.isStopped())
                    return false;

                // The catalog name is the last element of the temp entry's location.
                Path sFile = Paths.get(file.location);

                // Every temp new file becomes a selected catalog file under its folder, whether or
                // not it is copied.
                long id = _mainf.sql.addFile(file.dir, sFile.getFileName().toString(), Flags.FILE_SELECTED, "new");

                // do copy
                if(doBackup == true) {

                    // A first copy uses version 0 and part number 1.
                    int version = 0;
                    int fCount = 1;

                    // register copy name (also version)
                    String copyName = _mainf.encodeFileName(sFile.getFileName().toString(), id, fCount);
                    _mainf.sql.addFileLocPart(id, copyName, fCount, version, Apt.currentDate);
                }
                else {
                    // With no copy, the new catalog entry gets the current signature of the file
                    // on disk.
                    updateFileSig(id);
                }
            }
        }

        return true;
    }

    // no registration, copy will be deferred to manual backup
    private boolean unregCopy(boolean doBackup)
            throws SQLException, NoSuchAlgorithmException,
                   BoatException {

        // instead of copying from here, create a file with a list of items

        Path rootPath = _mainf.getSettings().fileFolder;

        try {
            // The list folder is created if it is missing; a failure is raised as a BoatException
            // so startBackupPrep reports it.
            Files.createDirectories(rootPath);
        }
        catch (IOException ex) {
            throw new BoatException("Can't write the copy list. " + ex.getMessage());
        }

        // The list is named from the current time in milliseconds. Two runs within the same
        // millisecond would share a name, and append mode would then add to the same file.
        long time = System.currentTimeMillis();
        Path brefPath = rootPath.resolve("copy_list_" + time);
        File refFile = brefPath.toFile();

        // try-with-resources closes the writer on every return, including the early ones after a
        // stop.
        try(FileWriter fw = new FileWriter(refFile, true)) {

            // write files that have been modified
            if(_mainf.sql.hasFilesToCopy()) {

                String header = "MODIFIED FILES\r\n";
                fw.write(header);

                ResultWrapper rw = null;
                while ((rw = _mainf.sql.getModifiedFiles(rw)) != null) {

                    ArrayList<AptFile> modifiedFiles = (ArrayList) rw.obj;

                    for (AptFile file : modifiedFiles) {

                        if (_mainf.isStopped())
                            return false;

                        // Entries are written only for Copy files, but signatures are refreshed
                        // either way; Update only therefore writes just the section headers.
                        if(doBackup) {
                            fw.write(file.toString() + "\r\n");
                        }

                        // update changes to the signature
                        updateFileSig(file.id);
                    }
                }

                header = "\r\nNEW FILES\r\n";
                fw.write(header);

                ResultWrapper received = null;
                while ((received = _mainf.sql.getTempNewFiles(received)) != null) {

                    ArrayList<NewFile> newFiles = (ArrayList) received.obj;

                    for (NewFile file : newFiles) {

                        if (_mainf.isStopped())
                            return false;

                        Path sFile = Paths.get(file.location);

                        // As in regCopy, each new file is added to the catalog as selected before
                        // it is listed, whatever doBackup is.
                        long id = _mainf.sql.addFile(file.dir, sFile.getFileName().toString(), Flags.FILE_SELECTED, "new");

                        if (doBackup) {
                            fw.write(file.toString() + "\r\n");
                        }

                        updateFileSig(id);
                    }
                }

                // Blank lines end the block, so lists appended to the same file stay apart.
                fw.write("\r\n\r\n");
            }
            else {
                return false;
            }
        }
        catch (IOException e) { throw new BoatException("Can't write the copy list. " + e.getMessage()); }

        return true;
    }

    // if the file hasn't been copied then it's signature must be updated
    private void updateFileSig(Long aptFileId)
            throws SQLException, NoSuchAlgorithmException {

        // A null id, a path that cannot be resolved and an empty signature all leave the stored
        // signature unchanged.
        if(aptFileId == null)
            return;

        Path fPath = _mainf.getFilePath(aptFileId);

        if(fPath != null) {

            String sig = _mainf.getFileSignature(fPath.toFile());

            if(sig.length() > 0)
                _mainf.sql.updateFileSignature(aptFileId, sig);
        }
    }

    // marks deleted files in the catalog
    private void updateDeletedFiles()
            throws SQLException {

        // Every temp deleted entry still present is flagged FILE_DELETED in the catalog. Entries
        // that findMatchingFiles paired with a new file during the scan have already been removed,
        // so they are not flagged here.
        ResultWrapper rw = null;

        while((rw = _mainf.sql.getTempDeletedFiles(rw)) != null) {

            ArrayList<DeletedFile> delFiles = (ArrayList) rw.obj;

            for(DeletedFile dFile : delFiles) {

                if (_mainf.isStopped())
                    return;

                _mainf.sql.updateFileFlag(dFile.id, Flags.FILE_DELETED);
            }
        }
    }

    /**
     * updates the catalog entries of moved files.
     * @throws SQLException
     * @throws NoSuchAlgorithmException
     */
    private void updateMovedFiles()
            throws SQLException, NoSuchAlgorithmException {

        // For each temp moved entry, the original catalog file gets the new folder, the new name
        // and a fresh signature read from the new location.
        ResultWrapper rw = null;

        while((rw = _mainf.sql.getTempMovedFiles(rw)) != null) {

            ArrayList<NewFile> newFiles = (ArrayList) rw.obj;

            for (NewFile file : newFiles) {

                if (_mainf.isStopped())
                    return;

                File mFile = new File(file.location);

                _mainf.sql.updateFileMoved(file.origId, file.dir, mFile.getName(), _mainf.getFileSignature(mFile));
            }
        }

        // The temp moved list is cleared only after a full pass; a stop returns before this line
        // and leaves it in place.
        _mainf.sql.deleteTempMovedFiles();
    }

    private void loadOutsideFiles(TreeItem<AptCatNode> root)
            throws SQLException {

        // new files outside of new directories are added to the root

        ArrayList<Long> dirNewIds = new ArrayList<>();
        // Ids of every new folder are collected so the query leaves out files inside them; those
        // files appear when their folder is expanded.
        ArrayList<Directory> newDirs = _mainf.sql.getAllNewDirs();

        for(Directory d : newDirs) {
            dirNewIds.add(d.id);
        }

        // load files of type new
        ResultWrapper rw = null;
        while((rw = _mainf.sql.getTempNewFiles(rw, dirNewIds)) != null) {

            ArrayList<NewFile> newFiles = (ArrayList) rw.obj;

            for (NewFile file : newFiles) {

                if (file != null) {

                    // Each outside file is shown by its file name, selected, with its temp id, its
                    // parent folder id and its full location.
                    AptCatNode acn = new AptCatNode(Paths.get(file.location).getFileName().toString(), file.id,
                            file.dir, AptCatNode.NodeType.FILE, true, Flags.FILE_SELECTED,
                            Flags.FILE_SELECTED, file.location);

                    root.getChildren().add(new TreeItem<>(acn));
                }
            }
        }
    }

    /**
     * retrieves child items for tree view nodes
     * that represent directories
     * @param dir
     * @return
     * @throws java.sql.SQLException
     */
    private ArrayList<TreeItem<AptCatNode>> nodeExpands(TreeItem<AptCatNode> dir)
            throws SQLException {

        // Returns null for an item without a parent, which is how procNodeExpansion recognises the
        // hidden root. An item already loaded gets an empty list.
        ArrayList<TreeItem<AptCatNode>> result = new ArrayList<>();

        if(dir.getParent() == null)
            return null;

        final Path basePath;
        ResultWrapper rw = null;

        if(!dir.getValue().loaded) {

            // The folder path may be null, in which case the children get empty path strings.
            basePath = _mainf.getDirPath(dir.getValue().id);

            // sub directories
            while ((rw = _mainf.sql.getAllChildrenDirs(dir.getValue().id, rw)) != null) {

                ArrayList<Directory> subdirs = (ArrayList) rw.obj;

                for(Directory d : subdirs) {

                    if(d != null) {

                        if (dir.getValue().currentState != Flags.DIR_NOT_SELECTED &&
                                dir.getValue().currentState != Flags.STATE_NOT_DEFINED) {
                            d.flag = Flags.DIR_SELECTED;
                        }
                        else {
                            d.flag = Flags.STATE_NOT_DEFINED;
                        }

                        String currentPath = "";

                        if (basePath != null) {
                            currentPath = basePath.resolve(d.name).toString();
                        }

                        TreeItem<AptCatNode> nDir = new TreeItem<>(new AptCatNode(d.name,
                                d.id, d.parentId, AptCatNode.NodeType.DIR, true,
                                d.flag, d.flag, currentPath));

                        // As with the top-level folders, children with contents get a "Loading
                        // ..." placeholder, and the rest are marked loaded.
                        if (hasChildren(d)) {
                            nDir.getChildren().add(new TreeItem<>(new AptCatNode("Loading ...", null,
                                    null, AptCatNode.NodeType.FILE, false, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED)));
                        } else {
                            nDir.getValue().setLoaded();
                        }

                        result.add(nDir);
                    }
                }
            }

            // new files
            while((rw = _mainf.sql.getNewFiles(dir.getValue().id, rw)) != null) {

                ArrayList<NewFile> childFiles = (ArrayList) rw.obj;

                for (NewFile f : childFiles) {

                    if(f != null) {

                        byte childFlag;

                        // Uses the same parent-state test as for folders. Under a selectable
                        // parent, a moved file takes its original catalog file's flag when that
                        // file is found; otherwise it gets the fixed value set above.
                        if(dir.getValue().currentState != Flags.DIR_NOT_SELECTED && dir.getValue().currentState != Flags.STATE_NOT_DEFINED) {
                            childFlag = 3;

                            // moved files keep the flag of the original file
                            if(f.origId != null) {
                                AptFile origFile = _mainf.getFile(f.origId);
                                if (origFile != null) {
                                    childFlag = origFile.flag;
                                }
                            }
                        }
                        else {
                            childFlag = 0;
                        }

                        AptCatNode ach = new AptCatNode(Paths.get(f.location).getFileName().toString(), f.id,
                                f.dir, AptCatNode.NodeType.FILE, true, childFlag, childFlag, f.location);

                        // The original id is stored on the node so makeSelection updates the
                        // original catalog entry instead of adding a new one.
                        ach.origId = f.origId;
                        result.add(new TreeItem<>(ach));
                    }
                }
            }
        }
        return result;
    }

    /**
     * checks if given directory has child contents
     * @param dir dir
     * @return has children
     * @throws java.sql.SQLException
     */
    private boolean hasChildren(Directory dir)
            throws SQLException {

        int sum = 0;

        // The sum counts child folders flagged DIR_TOP_NEW or DIR_NEW plus new files registered in
        // this folder; any positive total means the folder can be expanded.
        sum += _mainf.sql.childCountDirs(dir.id, Flags.DIR_TOP_NEW, Flags.DIR_NEW);

        sum += _mainf.sql.getNewFileCountByDir(dir.id);

        return sum > 0;
    }

    /**
     ************************************** SCANNING IN BACKGROUND ***********************************
     */

    /**
     * scans the catalog against the file system
     * @param dSkips dirs to skip
     * @param fSkips files to skip
     * @throws SQLException
     * @throws Exception
     */
    private void scan(ArrayList<Path> dSkips, ArrayList<Path> fSkips)
            throws SQLException, Exception {

        // get top directories in the catalog
        ArrayList<Directory> topDirs = getTopLevelDirectories(dSkips);

        // scans the files from the top directories (having parents outside of the catalog)
        ArrayList<AptFile> topFiles = getTopLevelFiles(dSkips, fSkips);

        // top level dirs
        for (Directory tlDir : topDirs) {

            // Order of the scan: both top-level passes first mark missing entries as deleted and
            // return the ones still on disk. Existing folders are walked, existing top-level files
            // are checked, and new folders are walked. The contents of deleted folders are flagged
            // next, and moved files are matched last, once both the new and the deleted lists are
            // complete.
            if (_mainf.isStopped()) {
                return;
            }

            // Folders whose path cannot be resolved are skipped.
            Path tlDirPath = _mainf.getDirPath(tlDir.id);
            if (tlDirPath != null) {
                scanDirectory(tlDirPath, tlDir.id);
            }
        }

        // top level files
        for (AptFile topFile : topFiles) {

            if (_mainf.isStopped()) {
                return;
            }

            checkTopLevelFile(topFile);
        }

        // Status texts are set through Platform.runLater because this method runs on the scan
        // thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _scanMessage.textProperty().setValue(
                        "Registering files in new directories");
            }
        });

        // walks over new dirs and registers new files
        registerNewDirs();

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _scanMessage.textProperty().setValue(
                        "Registering files in deleted directories");
            }
        });

        // marks files in deleted dirs as deleted (inc. their children)
        registerFileInDelDirs();

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _scanMessage.textProperty().setValue(
                        "Finding moved files");
            }
        });

        // match deleted files with new files by hash
        findMatchingFiles();
    }

    // top level directories that still exist are returned,
    // missing ones not in the skip list are marked deleted
    private ArrayList<Directory> getTopLevelDirectories(ArrayList<Path> dSkips)
            throws SQLException {

        // tmpPicks records ids already handled, so restarting the loop after a change never
        // handles a folder twice or adds it to the result twice.
        ArrayList<Directory> result = new ArrayList<>();
        ArrayList<Long> tmpPicks = new ArrayList<>();

        ArrayList<Directory> dirs = _mainf.sql.getTopLevelDirectories();

        for(int i = 0, sz = dirs.size(); i < sz; i++) {

            // A stop returns an empty list, so scan walks no folders.
            if(_mainf.isStopped())
                return new ArrayList<>();

            Directory dir = dirs.get(i);

            if(tmpPicks.contains(dir.id)) {
                continue;
            }

            tmpPicks.add(dir.id);

            Path dPath = _mainf.getDirPath(dir.id);
            // A folder with no resolvable path is recorded as handled and ignored.
            if(dPath == null) {
                continue;
            }

            if(dPath.toFile().exists()) {

                result.add(dir);
            }
            else {

                // Skip entries match by path prefix, so skipping a folder also protects everything
                // under it.
                if(inSkipList(dSkips, dPath)) {
                    continue;
                }

                // assume them files in the (missing) child dirs
                // are no longer there

                // all children dirs are marked as such
                ArrayList<Directory> children = _mainf.getAllDirs(dir.id);
                ArrayList<Long> cIds = new ArrayList<>();

                for(Directory ch : children) {
                    cIds.add(ch.id);
                }

                cIds.add(dir.id);

                _mainf.sql.updateDirectoriesFlag(Flags.DIR_DELETED, cIds);

                _mainf.sql.registerFilesInDeletedDirs(cIds);

                // top level files should be marked as such as well
                _mainf.sql.changeDeletedTopLevelFilesFlag(cIds);

                // up on the tree
                clearPath(dir);

                // These changes can alter which folders are top level, so the list is reloaded and
                // the loop restarts from index 0. For example, with [A, B, C] where B is missing,
                // the reload might return [A, C, D]; A and C are then skipped as already handled
                // and only D is checked.
                dirs = _mainf.sql.getTopLevelDirectories();
                i = -1; // restart from the first entry
                sz = dirs.size();
            }
        }

        return result;
    }

    // one step up If parent is empty
    private ArrayList<AptFile> getTopLevelFiles(ArrayList<Path> dSkips, ArrayList<Path> fSkips)
            throws SQLException {

        // Same restart pattern as the folder pass, for catalog files whose parent is outside the
        // catalog. Files still on disk are returned for a signature check; missing ones are
        // registered as deleted, and parents left empty are updated.
        ArrayList<AptFile> result = new ArrayList<>();
        ArrayList<Long> tmpPicks = new ArrayList<>();

        ArrayList<AptFile> files = _mainf.sql.getTopLevelFiles();

        for(int i = 0, sz = files.size(); i < sz; i++) {

            if (_mainf.isStopped())
                return new ArrayList<>();

            AptFile file = files.get(i);

            if(tmpPicks.contains(file.id)) {
                continue;
            }

            tmpPicks.add(file.id);

            // A file with no resolvable path is recorded as handled and ignored.
            Path fPath = _mainf.getFilePath(file.id);

            if(fPath == null) {
                continue;
            }

            if(fPath.toFile().exists() == true) {

                // still exists, checked later
                result.add(file);
            }
            else {

                // which list to include ?
                boolean tlFile = _mainf.isTrueTopLevel(file);
                // isTrueTopLevel decides which skip list applies: the file list for true top-level
                // files, otherwise the folder list.
                boolean clean;

                if(tlFile)
                    clean = !inSkipList(fSkips, fPath);
                else
                    clean = !inSkipList(dSkips, fPath);

                if(!clean) {
                    continue;
                }

                // The file is set to FILE_SELECTED before it is registered as deleted.
                _mainf.sql.updateFileFlag(file.id, Flags.FILE_SELECTED);
                // update the delete list
                _mainf.sql.registerDeletedFile(file);

                // how many active children does the parent have
                Directory parent = _mainf.getActiveDir(file.parentId);

                if(parent == null)
                    continue;

                // A PATH parent left with no children is marked as removed or deleted, and the
                // check continues up the tree; a PATH_NOT_SEL parent left empty becomes
                // not-selected or deleted, and the check stops there.
                if(parent.flag == Flags.PATH) {
                    if(_mainf.sql.childCount(parent.id) == 0) {
                        deleteOrRemove(parent);
                        // up on the tree
                        clearPath(parent);
                    }
                }
                else if(parent.flag == Flags.PATH_NOT_SEL) {

                    // see if it's empty
                    if(_mainf.sql.childCount(parent.id) == 0) {
                        deleteOrNotSel(parent);
                    }
                }
                else {
                    // something has gone wrong ...
                    Apt.log("@get top level files: wtf?");
                    // A parent with any other flag is logged and ends the pass, returning the
                    // files collected so far.
                    return result;
                }

                // The reload and restart happen after each deletion, for the same reason as in the
                // folder pass.
                files = _mainf.sql.getTopLevelFiles();
                i = -1; // restart from the first entry
                sz = files.size();
            }
        }

        return result;
    }

    private boolean inSkipList(ArrayList<Path> skipList, Path fPath) {

        // Path.startsWith compares whole name elements, so /data/photos/a.jpg matches /data/photos
        // but not /data/pho.
        boolean result = false;

        for(Path p : skipList) {
            if(fPath.startsWith(p)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /*
     * given dir and its contents is supposedly deleted, go up the tree
     * and update the flags of parents that are now empty.
     */
    private void clearPath(Directory cDir)
            throws SQLException {

        // Recursion ends at a folder with no parent id, a parent that is not active, a parent that
        // still has children, or a parent that is not PATH.
        Directory parent;

        if(cDir.parentId == null)
            return;

        parent = _mainf.getActiveDir(cDir.parentId);

        if(parent == null)
            return;

        if(parent.flag == Flags.PATH) {

            // if empty - it gets deleted or needs to be removed
            if(_mainf.sql.childCount(parent.id) == 0) {
                // Only PATH parents pass the check upward, since removing one can leave its own
                // parent empty.
                deleteOrRemove(parent);
                // must now check the parent of the parent ...
                clearPath(parent);
            }
        }
        else if(parent.flag == Flags.PATH_NOT_SEL) {

            // see if it's empty
            if(_mainf.sql.childCount(parent.id) == 0) {
                // A PATH_NOT_SEL parent is updated, but the walk does not go further up.
                deleteOrNotSel(parent);
            }
        }
        else  {

            // something has gone wrong ...
            Apt.log("@clearing paths: wtf?");
        }
    }

    // mark for deleting or remove, depending on the the state on the hdd
    private void deleteOrRemove(Directory dir)
            throws SQLException {

        // A folder still on disk is flagged REMOVE and a missing one DIR_DELETED; a folder whose
        // path cannot be resolved is also flagged REMOVE.
        Path dPath = _mainf.getDirPath(dir.id);

        if(dPath != null) {

            if(dPath.toFile().exists()) {
                _mainf.sql.updateDirectoryFlag(dir.id, Flags.REMOVE);
            }
            else {
                _mainf.sql.updateDirectoryFlag(dir.id, Flags.DIR_DELETED);
            }
        }
        else {
            _mainf.sql.updateDirectoryFlag(dir.id, Flags.REMOVE);
        }
    }

    // not selected or deleted, depending on the state on the hdd
    private void deleteOrNotSel(Directory dir)
            throws SQLException {

        // Same choice as deleteOrRemove, but a folder that still exists, or one without a
        // resolvable path, becomes DIR_NOT_SELECTED.
        Path dPath = _mainf.getDirPath(dir.id);

        if(dPath != null) {

            if(dPath.toFile().exists()) {
                _mainf.sql.updateDirectoryFlag(dir.id, Flags.DIR_NOT_SELECTED);
            }
            else {
                _mainf.sql.updateDirectoryFlag(dir.id, Flags.DIR_DELETED);
            }
        }
        else {
            _mainf.sql.updateDirectoryFlag(dir.id, Flags.DIR_NOT_SELECTED);
        }
    }

    private void checkTopLevelFile(AptFile tlf)
            throws SQLException, NoSuchAlgorithmException {

        // A file is left alone when its path cannot be resolved, when it cannot be read or when
        // its name matches an exclusion. Otherwise its signature is compared with the stored one,
        // ignoring case, and any difference registers it as modified.
        Path tlfp = _mainf.getFilePath(tlf.id);
        if(tlfp == null) {
            return;
        }

        File f = tlfp.toFile();

        if(!f.canRead())
            return;

        if(_mainf.sql.exclude(f.getName()))
            return;

        String tlSig = _mainf.getFileSignature(f);

        if(!tlSig.equalsIgnoreCase(tlf.sig))
            _mainf.sql.registerModifiedFile(tlf.id, f.toPath());
    }

    // register files in the given path during backup
    private void scanDirectory(final Path sd, Long sdID)
            throws SQLException, NoSuchAlgorithmException {

        // Breadth-first walk from a top-level folder: each call returns the selected subfolders to
        // visit next, and the loop ends when none are left or the application stops.
        ArrayList<ScanDirData> pending = new ArrayList<>();
        long fromTime;
        pending.add(new ScanDirData(sd, sdID));

        fromTime = System.currentTimeMillis();

        while(!pending.isEmpty() && !_mainf.isStopped()) {
            pending.addAll(scanDirectory(pending.remove(0)));
        }
    }

    private ArrayList<ScanDirData> scanDirectory(ScanDirData sd)
            throws SQLException, NoSuchAlgorithmException {

        // Scans one folder and returns the known, selected subfolders to walk next; an unreadable
        // folder returns none.
        ArrayList<ScanDirData> directories = new ArrayList<>();
        File pf = sd.path.toFile();

        if(!pf.canRead())
            return directories;

        ArrayList<Long> foundFiles = new ArrayList<>();
        ArrayList<Long> foundDirs = new ArrayList<>();

        final String sp = sd.path.toString();

        // The scanned path is shown shortened through Platform.runLater, since this runs on the
        // scan thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // update the ui
                _scanMessage.textProperty().setValue(_mainf.stringTruncater(sp));
            }
        });

        Directory child;
        AptFile aptFile;

        long time = System.currentTimeMillis();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sd.path)) {

            for (Path childPath : stream) {

                if (_mainf.isStopped())
                    return directories;

                File childFile = childPath.toFile();

                // With NOFOLLOW_LINKS, a symbolic link to a folder is not treated as a folder and
                // goes through the file branch.
                if (Files.isDirectory(childPath, LinkOption.NOFOLLOW_LINKS)) {

                    long cId;
                    // active directories
                    child = _mainf.getActiveDir(sd.id, childFile.getName());

                    // An unknown subfolder is added as DIR_TOP_NEW and is not walked here;
                    // registerNewDirs walks it later. A known subfolder is walked only if it is
                    // DIR_SELECTED, but it counts as found either way.
                    if(child == null) {

                        // add dir into the catalog
                        cId = _mainf.sql.addDirectory(childFile.getName(), sd.id, Flags.DIR_TOP_NEW);
                    }
                    else {

                        if(child.flag == Flags.DIR_SELECTED) {
                            directories.add(new ScanDirData(childPath, child.id));
                        }

                        cId = child.id;
                    }

                    foundDirs.add(cId);
                }
                else { // files

                    // exclude from backup/catalog
                    if(_mainf.sql.exclude(childFile.getName()) == true) {
                        continue;
                    }

                    aptFile = _mainf.getActiveFile(sd.id, childFile.getName());

                    if(aptFile == null) {
                        // new file ...
                        String childSig = _mainf.getFileHash(childFile);
                        if(childSig.length() == 0)
                            childSig = "new";

                        _mainf.sql.registerNewFile(sd.id, childFile.getAbsolutePath(), childSig);
                    }
                    else {

                        // Only selected catalog files are compared by signature; every known file,
                        // selected or not, is recorded as found.
                        if(aptFile.flag == Flags.FILE_SELECTED) {

                            String childSig = _mainf.getFileSignature(childFile);
                            if(!childSig.equalsIgnoreCase(aptFile.sig)) {
                                _mainf.sql.registerModifiedFile(aptFile.id, childPath);
                            }
                        }
                        // file deletion processing
                        foundFiles.add(aptFile.id);
                    }
                }
            }

            // go and register deleted files in new and changed directories
            _mainf.sql.registerDeletedDirectories(sd.id, foundDirs);
            _mainf.sql.registerDeletedFiles(sd.id, foundFiles);

        } catch (IOException ex) {
            // A listing error is logged and the folder is treated as having no subfolders to walk.
            Apt.log("scan_directory: " + ex);
        }

        return directories;
    }

    // access new directories
    private void registerNewDirs()
            throws SQLException {

        // Each top-level new folder with a resolvable path is walked in full.
        ArrayList<Directory> topNewDirs = _mainf.sql.getTopNewDirs();
        Path dirPath;

        for(Directory dir : topNewDirs) {

            if(_mainf.isStopped())
                return;

            dirPath = _mainf.getDirPath(dir.id);
            if(dirPath != null) {
                walkAndAddDirs(dirPath, dir.id);
            }
        }
    }

    /*
     * registers new directories
     */
    private void walkAndAddDirs(Path startPath, Long startId)
            throws SQLException {

        // Breadth-first walk that adds every subfolder under a new folder and registers its files.
        ArrayList<WalkDirData> pending = new ArrayList<>();
        pending.add(new WalkDirData(startPath, startId));

        while(!pending.isEmpty() && !_mainf.isStopped()) {
            pending.addAll(walkAndAddDirs(pending.remove(0)));
        }
    }

    private ArrayList<WalkDirData> walkAndAddDirs(WalkDirData sd)
            throws SQLException {

        // Every subfolder is added as DIR_NEW under the current id and queued, and every file not
        // excluded is registered as new with its hash. A stop ends the listing but still returns
        // the folders queued so far.
        ArrayList<WalkDirData> directories = new ArrayList<>();
        File pf = sd.path.toFile();

        if(!pf.canRead()) {
            return directories;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sd.path)) {

            for (Path p : stream) {

                if(_mainf.isStopped())
                    break;

                File f = p.toFile();

                if(Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {

                    long addedId = _mainf.sql.addDirectory(f.getName(), sd.id, Flags.DIR_NEW);

                    directories.add(new WalkDirData(p, addedId));
                }
                else {

                    if(_mainf.sql.exclude(f.getName()) == true) {
                        continue;
                    }

                    _mainf.sql.registerNewFile(sd.id, f.getAbsolutePath(), _mainf.getFileHash(f));
                }
            }
        } catch (IOException ex) {
            // A listing error is logged, and the subfolders found before it are still returned.
            Apt.log("walk_and_add: " + ex);
        }

        return directories;
    }

    // update the delete file list
    private void registerFileInDelDirs()
            throws SQLException {

        // Reads deleted folders page by page and flags the contents of each.
        ResultWrapper rw = null;

        while((rw = _mainf.sql.getDeletedDirs(rw)) != null) {

            ArrayList<Directory> delDirs = (ArrayList) rw.obj;

            for (Directory dir : delDirs) {

                if (_mainf.isStopped())
                    return;

                markContAsDeleted(dir.id);
            }
        }
    }

    // marks files in the directory tree as deleted
    private void markContAsDeleted(Long dirId)
            throws SQLException {

        // Collects the folder and every nested folder id. A stop during collection returns before
        // anything is written; otherwise files are registered as deleted first and then all the
        // folders are flagged DIR_DELETED.
        if(dirId == null)
            return;

        ArrayList<Long> dirIds = new ArrayList<>();

        // nested folders
        ArrayList<Directory> nested = _mainf.getAllDirs(dirId);

        dirIds.add(dirId); // the dir

        for(Directory dir : nested) {

            if(_mainf.isStopped())
                return;

            dirIds.add(dir.id);
        }

        _mainf.sql.registerFilesInDeletedDirs(dirIds);
        _mainf.sql.updateDirectoriesFlag(Flags.DIR_DELETED, dirIds);
    }

    // moved files ...
    private void findMatchingFiles()
            throws SQLException {

        // For each temp deleted file, a new file with the same hash is looked up. On a match, the
        // new entry gets the deleted file's id as its original id and the deleted entry is
        // removed. For example, if a file disappears from one folder and a file with the same hash
        // appears in another, the new entry points to the old id and updateDeletedFiles will not
        // flag the old one.
        ResultWrapper rw = null;

        while((rw = _mainf.sql.getTempDeletedFiles(rw)) != null) {

            ArrayList<DeletedFile> tmpDel = (ArrayList) rw.obj;

            for (DeletedFile file : tmpDel) {

                if (_mainf.isStopped())
                    return;

                // find a new file with the same hash
                NewFile newFile = _mainf.sql.getMatching(file.hash);
                if (newFile != null) {
                    _mainf.sql.setOrigId(newFile.id, file.id);
                    _mainf.sql.deleteFromDeleted(file.id);
                }
            }
        }
    }

    /**
     * data required to proceed with scanning
     */
    private class ScanDirData {

        /**
         * A folder path on disk paired with the catalog id of the same folder; the id becomes the
         * parent id for whatever is found inside it.
         */
        public final Path path;
        public final Long id;

        public ScanDirData(Path path, Long id) {
            this.path = path;
            this.id = id;
        }
    }

    private static class WalkDirData {

        /**
         * Same pairing as ScanDirData, used by the walk of new folders; each id is the one
         * returned when the folder was added.
         */
        public final Path path;
        public final Long id;

        public WalkDirData(Path path, Long id) {
            this.path = path;
            this.id = id;
        }
    }
}
