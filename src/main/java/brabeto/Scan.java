/*
 * Scans a backup catalog against the file system, shows what changed and, once the user chooses,
 * records what to copy and updates the catalog. The constructor resets the op coordinator, shows a
 * progress pane and starts a low-priority thread. That thread registers the SCAN op, opens the
 * catalog and temp databases, turns skip ids into paths and runs scan(). Unless stopped, it then
 * hands the result screen to the FX thread. The result screen's buttons call startBackupPrep,
 * which runs preCopy on a new thread and closes the temp database and the catalog. Scene-graph
 * changes are posted with Platform.runLater, and isCancelled, tree and _scanMessage are shared
 * between the FX thread and the workers.
 */
package brabeto;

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
 * Every pane this class shows replaces the StackPane's children, and _scanMessage is pointed at
 * the label of whichever pane is current.
 */
public class Scan extends StackPane {
    
    /**
     * Application object from Apt.getInst(); all database work goes through its sql field and all
     * op state through its opCoordinator.
     */
    final Apt _mainf;
    /**
     * Assigned only in showScanResult, so it is null until the result screen is built; preCopy
     * reads its root, which is why preparation only starts from that screen.
     */
    private TreeView<AptCatNode> tree;
    /**
     * Reassigned by each pane; progress text posted from the scan thread lands on whichever label
     * is current when the runnable runs.
     */
    private Label _scanMessage;
    /**
     * Volatile because the cancel button writes it on the FX thread and the scan thread reads it
     * after scan() returns.
     */
    private volatile boolean isCancelled = false;
    private boolean _loadingInAction = false;
    
    private final static String tip_btnCopy = "Copy files that have changed.";
    private final static String tip_btnUpdate = "Update the catalog, don't copy files.";
    
    /**
     * Kept as fields so that procNodeExpansion can disable both buttons while a folder loads and
     * enable them again afterwards.
     */
    final Button _btnBackup = new Button();
    final Button _btnUpdate= new Button();
    
    /**
     * Starts disabled; the scan thread enables it after its initial delay, before the SCAN op is
     * registered.
     */
    final Button _cancelBtn = new Button();
    
    public Scan(ArrayList<Long> dirSkip, ArrayList<Long> fileSkip) {
        _mainf = Apt.getInst();
        
        // The reset runs before the scan thread registers its first op, so the SCAN registration
        // is made against a coordinator that has just been reset.
        _mainf.opCoordinator.reset();
        
        showScanPane();
        
        // Returns at once; all scanning happens on the thread started here, so the pane is already
        // on screen when progress text begins to arrive.
        startScan(dirSkip, fileSkip);
    }
    
    private void showScanPane() {
        VBox vbox = new VBox();
        
        FlowPane title = new FlowPane();
        title.setPadding(new Insets(10, 10, 10, 10));
        
        Label titleLbl = new Label("Scan");
        titleLbl.setStyle("-fx-font-size: 24pt;");
        
        title.getChildren().add(titleLbl);
        
        VBox content = new VBox();
        content.setPadding(new Insets(10, 0, 0, 10));
        
        _cancelBtn.setText("Cancel");
        _cancelBtn.setDisable(true);
        
        // Pressing cancel marks the cancel and registers STOP; any error from that registration is
        // reported through x_opFailed instead of being thrown on the FX thread.
        _cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // The flag is set before STOP is registered so that, when the scan thread sees
                    // the scan stopped, it can tell a user cancel apart and return to the main
                    // screen.
                    Scan.this.isCancelled = true;
                    Scan.this._mainf.opCoordinator.registerOp(Simpleton.Op.STOP);
                } catch(BoatException | IOException | SQLException e) {
                    Scan.this._mainf.x_opFailed(e.getMessage());
                }
            }
        });
        
        VBox scanBox = new VBox();
        scanBox.setSpacing(5);
        
        // A progress value of -1 makes the JavaFX bar indeterminate, since the scan has no known
        // total.
        ProgressBar pb = new ProgressBar(-1);
        pb.setPrefWidth(320);
        
        Label lbl = new Label("Scanning");
        
        // Starts with a placeholder; the scan thread later writes each directory being read and
        // each phase name into it.
        _scanMessage = new Label("Getting ready ...");
        
        // The shared image cache reads the folder icon once and closes its stream.
        Image img = _mainf.getFolderImage();
        ImageView imgView = new ImageView(img);
        
        _scanMessage.setGraphic(imgView);
        
        scanBox.getChildren().addAll(lbl, _scanMessage);
        
        content.setSpacing(15);
        content.getChildren().addAll(pb, scanBox, _cancelBtn);
        content.setAlignment(Pos.CENTER_LEFT);
        
        vbox.getChildren().addAll(title, content);
        
        this.getChildren().add(vbox);
    }
    
    /**
     * Replaces the result screen with a spinner and no cancel button while preCopy runs; it
     * touches the scene graph, so startBackupPrep calls it inside runLater.
     */
    private void showBackupPrepPane() {
        VBox vbox = new VBox();
        
        FlowPane title = new FlowPane();
        title.setPadding(new Insets(10, 10, 10, 10));
        
        Label titleLbl = new Label("Scan");
        titleLbl.setStyle("-fx-font-size: 24pt;");
        
        title.getChildren().add(titleLbl);
        
        VBox content = new VBox();
        content.setPadding(new Insets(10, 0, 0, 10));
        
        VBox scanBox = new VBox();
        scanBox.setSpacing(5);
        
        ProgressBar pb = new ProgressBar(-1);
        pb.setPrefWidth(320);
        
        Label lbl = new Label("...");
        
        // This label becomes the current _scanMessage, so any late progress text goes here and not
        // to a detached label.
        _scanMessage = new Label("Finishing up scan.");
        
        scanBox.getChildren().addAll(lbl, _scanMessage);
        
        content.setSpacing(15);
        content.getChildren().addAll(pb, scanBox);
        content.setAlignment(Pos.CENTER_LEFT);
        
        vbox.getChildren().addAll(title, content);
        
        this.getChildren().clear();
        this.getChildren().add(vbox);
    }
    
    /**
     * isB is true for the "Copy files" button and false for "Update only"; the pane switch runs on
     * the FX thread and the catalog work on a fresh thread so the window stays responsive.
     */
    private void startBackupPrep(final boolean isB) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showBackupPrepPane();
                
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A true result from registering PRECOPY ends the thread before the
                            // catalog is touched.
                            if(_mainf.opCoordinator.registerOp(Simpleton.Op.PRECOPY))
                                return;
                            
                            // preCopy returns false when the run was stopped or when there are no
                            // files to copy, and true only when copy data was stored.
                            boolean rs = preCopy(isB);
                            
                            // Closed on every path that gets past preCopy without an exception,
                            // whatever preCopy returned.
                            _mainf.sql.closeTempDB();
                            
                            // Only a copy run that stored something goes on to a copy step;
                            // update-only runs and runs with nothing to copy fall through to the
                            // else branch.
                            if(rs && isB) {
                                // The catalog is closed with false on the paths that carry on and
                                // with true on the stopped and back-to-main paths in this class.
                                _mainf.sql.closeCatalog(false);
                                
                                if(_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING))
                                    return;
                                
                                // The registration test matches the one in storeFilesToCopy:
                                // unregistered runs have already written a copy list, so they go
                                // back to main; registered runs go on to x_copy.
                                if(Apt.registration == null || !Apt.registration.verify()) {
                                    _mainf.x_main();
                                } else {
                                    _mainf.x_copy();
                                }
                            } else {
                                // A stopped run closes the catalog and shows nothing; navigation
                                // is left to whoever stopped it.
                                if(_mainf.isStopped()) {
                                    _mainf.sql.closeCatalog(true);
                                } else {
                                    _mainf.sql.closeCatalog(false);
                                    
                                    if(_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING))
                                        return;
                                    
                                    // The "nothing to do" screen builds nodes, so it must be
                                    // posted to the FX thread.
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            showNothing();
                                        }
                                    });
                                }
                            }
                        } catch(Exception e) {
                            //anything that gets here is bad
                            _mainf.x_opFailed(e.getMessage());
                        }
                    }
                }).start();
            }
        });
    }
    
    /**
     * Runs the whole scan on one thread: delay, enable cancel, register SCAN, open databases,
     * scan, then post the result screen unless the run stopped.
     */
    private void startScan(final ArrayList<Long> dirIds, final ArrayList<Long> fileIds) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 1.5-second pause comes before the cancel button is enabled and before
                    // any database is opened, so early clicks have nothing to cancel.
                    Thread.sleep(1500);
                    
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            _cancelBtn.setDisable(false);
                        }
                    });
                    
                    // A true result from registering SCAN ends the thread with no database opened.
                    if(_mainf.opCoordinator.registerOp(Simpleton.Op.SCAN)) 
                        return;
                    
                    // Both databases are opened before the skip ids are resolved and before
                    // scan(), which writes new, modified and deleted entries into the temp
                    // database.
                    _mainf.sql.openDB();
                    _mainf.sql.createTempDB();
                    
                    // Ids that no longer resolve to a path are dropped here, so they neither skip
                    // nor affect anything.
                    ArrayList<Path> dSkip = dSkipIdToPath(dirIds);
                    ArrayList<Path> fSkip = fSkipIdToPath(fileIds);
                    
                    scan(dSkip, fSkip);
                    
                    // After a stop both databases are closed; only a user cancel returns to main,
                    // and any other stop returns without moving to another screen.
                    if(_mainf.isStopped()) {
                        _mainf.sql.closeCatalog(true);
                        _mainf.sql.closeTempDB();
                        
                        if(isCancelled)
                            _mainf.x_main();
                        
                        return;
                    }
                    
                    // A true result from registering POSTSCAN leaves the databases open and shows
                    // no result screen.
                    if(_mainf.opCoordinator.registerOp(Simpleton.Op.POSTSCAN)) 
                        return;

                    // showScanResult builds nodes and queries the catalog on the FX thread; any
                    // exception it throws is reported with x_opFailed.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showScanResult();
                                
                                //Could be in minimized state
                                _mainf.getStage().setIconified(false);
                                _mainf.getStage().toFront();
                            } catch(Exception e) {
                                _mainf.x_opFailed(e.getMessage());
                            }

                        }
                    });
                } catch(Exception e) {
                    //anything that gets here is bad
                    _mainf.x_opFailed(e.getMessage());
                }
            }
        });
        
        // Minimum priority keeps the long file walk from competing with the UI thread.
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }
    
    //Applies the tree selection to the catalog, then records the files to copy.
    private boolean preCopy(boolean forCopying) throws SQLException, Exception {
        TreeItem root = tree.getRoot();
        makeSelection(root);
        
        updateMovedFiles();
        
        updateDeletedFiles();
        
        // Runs after the selection and file updates, once deselected folders have been flagged and
        // removed from temp.
        _mainf.sql.selectNewDirs();
        
        // Checked once here after the catalog updates; a stop during the loops above returns early
        // from those loops and lands here.
        if(_mainf.isStopped())
            return false;
        
        return storeFilesToCopy(forCopying);
    }
    
    /**
     * Turns directory ids into paths and silently drops ids whose path is null; for example ids
     * [4, 9] where 9 resolves to null give a single path.
     */
    private ArrayList<Path> dSkipIdToPath(ArrayList<Long> dSkip) throws SQLException, Exception {
        ArrayList<Path> ret = new ArrayList<>();
        
        for(Long id : dSkip) {
            Path p = _mainf.getDirPath(id);
            
            if(p != null)
                ret.add(p);
        }
        
        return ret;
    }
    
    /**
     * Same conversion for file ids; unresolved ids are dropped, so the result can be shorter than
     * the input.
     */
    private ArrayList<Path> fSkipIdToPath(ArrayList<Long> fSkip) throws SQLException, Exception {
        ArrayList<Path> ret = new ArrayList<>();
        
        for(Long id : fSkip) {
            Path p = _mainf.getFilePath(id);
            
            if(p != null)
                ret.add(p);
        }
        
        return ret;
    }
    
    /**
     * Shown after update-only runs and after copy runs with nothing to copy; the single button
     * returns to main.
     */
    private void showNothing() {
        VBox vbox = new VBox();
        
        FlowPane title = new FlowPane();
        title.setPadding(new Insets(10, 10, 10, 10));
        
        Label titleLbl = new Label("Scan");
        titleLbl.setStyle("-fx-font-size: 24pt;");
        
        title.getChildren().add(titleLbl);
        
        VBox content = new VBox();
        content.setPadding(new Insets(10, 0, 0, 10));
        
        final Button cancelBtn = new Button("Back to main");
        // Starts disabled and is enabled by the thread below.
        cancelBtn.setDisable(true);
        
        cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                _mainf.x_main();
            }
        });
        
        HBox hbox = new HBox();
        hbox.setSpacing(5);
        
        hbox.getChildren().addAll(cancelBtn);
        
        VBox scanBox = new VBox();
        scanBox.setSpacing(5);
        
        Label lb1 = new Label("...");
        lb1.setWrapText(true);
        
        _scanMessage = new Label("All good! Looks like there's nothing to do.\nIf the catalog needs updating, it has been updated.\nThere are no files to copy.");
        
        scanBox.getChildren().addAll(lb1, _scanMessage);
        
        content.setSpacing(15);
        content.getChildren().addAll(scanBox, hbox);
        content.setAlignment(Pos.CENTER_LEFT);
        
        vbox.getChildren().addAll(title, content);
        
        this.getChildren().clear();
        this.getChildren().add(vbox);
        
        // Waits about a second, then enables the button on the FX thread; an interrupt only cuts
        // the wait short, and the button is enabled anyway.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch(InterruptedException e) {
                }
                
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        cancelBtn.setDisable(false);
                    }
                });
            }
        }).start();
    }
    
    /**
     * Runs on the FX thread; builds the new-items tree, the modified list and the deleted list,
     * or, when all three are empty, skips the screen and starts update-only preparation directly.
     */
    private void showScanResult() throws SQLException, Exception {
        VBox vbox = new VBox();
        
        HBox title = new HBox();
        title.setPadding(new Insets(10, 10, 10, 10));
        
        Label titleLbl = new Label("Scan result");
        titleLbl.setStyle("-fx-font-size: 24pt;");
        
        final Button closeBtn = new Button("<");
        
        title.getChildren().addAll(closeBtn, titleLbl);
        
        title.setAlignment(Pos.CENTER_LEFT);
        title.setSpacing(15);
        
        closeBtn.setTooltip(new Tooltip("Cancel and go back to main"));
        // Enabled with the other controls after the 1.5-second delay at the end of this method.
        closeBtn.setDisable(true);
        
        closeBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Back only acts while the op is POSTSCAN; procNodeExpansion switches to
                // POSTSCAN_EX while a folder loads, so back is ignored during loading.
                if(_mainf.opCoordinator.getCurrentOp() == Simpleton.Op.POSTSCAN) {
                    try {
                        // Abandoning here closes the catalog with true and drops the temp database
                        // before returning to main.
                        _mainf.sql.closeCatalog(true);
                        _mainf.sql.closeTempDB();
                        
                        _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
                        _mainf.x_main();
                    } catch(BoatException | IOException | SQLException e) {
                        _mainf.x_opFailed(e.getMessage());
                    }
                }
            }
        });
        
        HBox content = new HBox();
        content.setPadding(new Insets(10, 0, 0, 10));
        
        VBox sidebar = new VBox();
        sidebar.setPadding(new Insets(0, 10, 0, 0));
        
        HBox hbox = new HBox();
        hbox.setSpacing(5);
        
        _btnBackup.setText("Copy files");
        _btnUpdate.setText("Update only");
        
        // Both buttons start disabled and are enabled together after the delay, and disabled again
        // by procNodeExpansion.
        _btnBackup.setDisable(true);
        _btnUpdate.setDisable(true);
        
        _btnBackup.setTooltip(new Tooltip(tip_btnCopy));
        _btnUpdate.setTooltip(new Tooltip(tip_btnUpdate));

        _btnBackup.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                startBackupPrep(true);
            }
        });
        
        _btnUpdate.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                startBackupPrep(false);
            }
        });
        
        VBox notes = new VBox();
        notes.setPadding(new Insets(25, 0, 0, 0));
        
        String str = "You may select/deselect files to back up.\n"
                        + "\n"
                        + "Listed folders are new.\n"
                        + "Files listed outside folders are new files inside existing folders.\n"
                        + "\n"
                        + "(*) indicates that the file has been moved or renamed.";
        
        // The same registration test as in storeFilesToCopy decides whether this note is added.
        if(Apt.registration == null || !Apt.registration.verify()) {
            str += "\n\n";
            str += "This is an unregistered copy, so files won't be copied, instead, a list of files to be copied will be produced, check inside 'file' folder.";
        }
        
        Label comment = new Label(str);
        comment.setWrapText(true);
        
        notes.getChildren().add(comment);
        
        hbox.getChildren().addAll(_btnBackup, _btnUpdate);
        
        sidebar.getChildren().addAll(hbox, notes);
        
        sidebar.setMinWidth(250);
        sidebar.setMaxWidth(250);
        
        // One path label is passed to every cell the factory creates, so all cells share it.
        ScanPathLabel pathLabelBox = new ScanPathLabel();
        
        tree = new TreeView<>();
        tree.setStyle("-fx-background-color: white");
        
        // The root is a placeholder node: it is hidden with setShowRoot(false) and holds the top
        // new folders plus loose new files.
        TreeItem root = new TreeItem(new AptCatNode("", null, null, AptCatNode.NodeType.DIR, true, 
                Flags.TRUE_ROOT, Flags.TRUE_ROOT));
        tree.setCellFactory(new Callback<TreeView<AptCatNode>, TreeCell<AptCatNode>>() {
            @Override
            public AptNewTreeCell<AptCatNode> call(TreeView<AptCatNode> p) {
                return new AptNewTreeCell<>(pathLabelBox);
            }
        });
        
        tree.setPrefSize(3000, 3000);
        
        // Each top new directory is looked up again as an active directory; entries whose lookup
        // returns null are left out of the tree.
        ArrayList<Directory> topList = _mainf.sql.getTopNewDirs();
        for(Directory d : topList) {
            Directory top = _mainf.getActiveDir(d.id);
            
            if(top == null) 
                continue;
            
            Path p = _mainf.getDirPath(top.id);
            
            // Location stays empty when the directory path cannot be resolved.
            String loc = "";
            
            if(p != null)
                loc = p.toString();
            
            // New folders start selected; the node gets this flag as both its original and current
            // state.
            top.flag = Flags.DIR_SELECTED;
            
            AptCatNode.NodeType type;
            // A directory with no parent is shown as a root directory, any other as a plain
            // directory.
            if(top.parentId == null) {
                type = AptCatNode.NodeType.ROOT_DIR;
            } else 
                type = AptCatNode.NodeType.DIR;
            
            AptCatNode nd = new AptCatNode(top.name, top.id, top.parentId, type, 
                    true, top.flag, top.flag, loc);
            
            TreeItem<AptCatNode> topTree = new TreeItem(nd);

            // A folder with children gets a single "Loading ..." child so it can be expanded;
            // procNodeExpansion replaces that child on first expansion. A folder without children
            // is marked loaded at once.
            if(this.hasChildren(top)) {
                AptCatNode nd2 = new AptCatNode("Loading ...", null, null, 
                        AptCatNode.NodeType.FILE, false, Flags.STATE_NOT_DEFINED, 
                        Flags.STATE_NOT_DEFINED);
                topTree.getChildren().add(new TreeItem(nd2));
            } else {
                topTree.getValue().setLoaded();
            }
            
            root.getChildren().add(topTree);
        }
        
        // New files are added straight under the root, after the folders.
        loadOutsideFiles(root);
        
        tree.setRoot(root);
        // Expanding a folder that isn't loaded yet loads its contents; expansions bubble up here.
        ((TreeItem<AptCatNode>) root).addEventHandler(TreeItem.<AptCatNode>branchExpandedEvent(), evt -> {
            if(!evt.getTreeItem().getValue().loaded)
                procNodeExpansion(evt.getTreeItem());
        });
        
        // Counts modified entries in the database; the list is only built when this is positive.
        int modCount = _mainf.sql.modCount();
        
        VBox vbx = new VBox();
        vbx.getChildren().addAll(pathLabelBox, tree);
        
        TabPane tabPane = new TabPane();
        
        // null here means no modified entries; getModifiedList itself never returns null and can
        // give an empty list when no path resolves.
        ListView modView = null;
        if(modCount > 0)
            modView = getModifiedList();
        
        // getDeletedList returns null instead of an empty list, so null here means no deleted
        // entries that resolve to a path.
        ListView delView = getDeletedList();
        
        // The tree tab is only filled when the root got at least one folder or loose file.
        boolean needTree = tree.getRoot().getChildren().size() > 0;
        
        // With nothing in any tab the result screen is never installed and update-only preparation
        // starts at once; the catalog is still updated from the scan.
        if(!needTree && modView == null && delView == null) {
            startBackupPrep(false);
        } else {
            //Populate the tabs
            if(needTree) {
                tabNew(tabPane, vbx);
            } else
                tabNew(tabPane, null);
            
            tabMod(tabPane, modView);
            tabDel(tabPane, delView);
            
            tree.setShowRoot(false);

            content.getChildren().addAll(sidebar, tabPane);

            vbox.getChildren().addAll(title, content);

            this.getChildren().clear();
            this.getChildren().add(vbox);
        }
        
        // The tree is disabled even when the screen was skipped; it is enabled with the buttons
        // after the delay.
        tree.setDisable(true);
        
        // After about 1.5 seconds the back and action buttons and the tree are enabled on the FX
        // thread; an interrupt only shortens the wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch(InterruptedException e) {
                }
                
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        closeBtn.setDisable(false);
                        _btnBackup.setDisable(false);
                        _btnUpdate.setDisable(false);
                        
                        if(tree != null)
                            tree.setDisable(false);
                    }
                });
            }
        }).start();
    }
    
    /**
     * Builds a pane with all three tabs at once, putting a placeholder label in any tab whose view
     * is null; counts come from the list sizes.
     */
    private TabPane getTabbedPane(TreeView tree, ListView modView, ListView delView) {
        TabPane pane = new TabPane();
        
        int modCount = 0;
        int delCount = 0;
        
        if(modView != null)
            modCount = modView.getItems().size();
        
        if(delView != null)
            delCount = delView.getItems().size();
        
        Tab tabTree = new Tab("New");
        Tab tabMod = new Tab("Modified (" + modCount + ")");
        Tab tabDel = new Tab("Deleted (" + delCount + ")");
        
        tabTree.setClosable(false);
        tabMod.setClosable(false);
        tabDel.setClosable(false);
        
        if(tree != null) {
            tree.setPrefSize(3000, 3000);
            tabTree.setContent(tree);
        } else {
            VBox vBox = new VBox();
            vBox.setPadding(new Insets(10, 10, 10, 10));
            
            Label lb = new Label("No new files ...");
            
            vBox.getChildren().add(lb);
            
            tabTree.setContent(vBox);
        }
        
        if(modView != null) {
            modView.setPrefSize(3000, 3000);
            tabMod.setContent(modView);
        } else {
            VBox vBox = new VBox();
            vBox.setPadding(new Insets(10, 10, 10, 10));
            
            Label lb = new Label("No modified files ...");
            
            vBox.getChildren().add(lb);
            
            tabMod.setContent(vBox);
        }
        
        if(delView != null) {
            delView.setPrefSize(3000, 3000);
            tabDel.setContent(delView);
        } else {
            VBox vBox = new VBox();
            vBox.setPadding(new Insets(10, 10, 10, 10));
            
            Label lb = new Label("No deleted files ...");
            
            vBox.getChildren().add(lb);
            
            tabDel.setContent(vBox);
        }
        
        pane.getTabs().addAll(tabTree, tabMod, tabDel);
        
        return pane;
    }
    
    /**
     * Places the path label and tree box in a non-closable "New" tab, or a "No new files ..."
     * placeholder when the box is null.
     */
    private void tabNew(TabPane pane, VBox tree) {
        Tab tab = new Tab("New");
        
        tab.setClosable(false);
        
        if(tree != null) {
            tree.setPrefSize(3000, 3000);
            tab.setContent(tree);
        } else {
            VBox vBox = new VBox();
            vBox.setPadding(new Insets(10, 10, 10, 10));
            
            Label lb = new Label("No new files ...");
            
            vBox.getChildren().add(lb);
            
            tab.setContent(vBox);
        }
        
        pane.getTabs().add(tab);
    }
    
    /**
     * The title carries the number of list items; for example three paths give "Modified (3)", and
     * a null list gives "Modified (0)" with a placeholder.
     */
    private void tabMod(TabPane pane, ListView list) {
        Tab tab = new Tab();
        
        int modCount = 0;
        
        if(list != null)
            modCount = list.getItems().size();
        
        tab.setText("Modified (" + modCount + ")");
        
        tab.setClosable(false);
        
        if(list != null) {
            list.setPrefSize(3000, 3000);
            tab.setContent(list);
        } else {
            VBox vBox = new VBox();
            vBox.setPadding(new Insets(10, 10, 10, 10));
            
            Label lb = new Label("No modified files ...");
            
            vBox.getChildren().add(lb);
            
            tab.setContent(vBox);
        }
        
        pane.getTabs().add(tab);
    }
    
    /**
     * Same layout as tabMod for deleted files; a null list gives "Deleted (0)" and a placeholder
     * label.
     */
    private void tabDel(TabPane pane, ListView list) {
        Tab tab = new Tab();
        
        int delCount = 0;
        
        if(list != null)
            delCount = list.getItems().size();
        
        tab.setText("Deleted (" + delCount + ")");
        
        tab.setClosable(false);
        
        if(list != null) {
            list.setPrefSize(3000, 3000);
            tab.setContent(list);
        } else {
            VBox vBox = new VBox();
            vBox.setPadding(new Insets(10, 10, 10, 10));
            
            Label lb = new Label("No deleted files ...");
            
            vBox.getChildren().add(lb);
            
            tab.setContent(vBox);
        }
        
        pane.getTabs().add(tab);
    }
    
    /**
     * Reads modified files in batches: each call receives the previous wrapper and the loop ends
     * when null comes back. Null entries and files whose path is null are skipped, so the list can
     * be shorter than modCount.
     */
    private ListView<String> getModifiedList() throws SQLException {
        ListView<String> list = new ListView<>();
        
        ObservableList<String> items = FXCollections.observableArrayList();
        
        ResultWrapper w = null;
        
        while((w = _mainf.sql.getModifiedFiles(w)) != null) {
            for(AptFile f : (ArrayList<AptFile>)w.obj) {
                if(f == null)
                    continue;

                Path p = _mainf.getFilePath(f.id);

                if(p != null)
                    items.add(p.toString());
            }
        }
        
        list.setItems(items);
        
        return list;
    }
    
    /**
     * Each deleted entry is looked up in the catalog by id and then turned into a path; entries
     * without a path are skipped, and an empty result becomes null.
     */
    private ListView<String> getDeletedList() throws SQLException {
        ListView<String> list = new ListView<>();
        
        ResultWrapper w = null;
        
        while((w = _mainf.sql.getTempDeletedFiles(w)) != null) {
            for(DeletedFile f : (ArrayList<DeletedFile>)w.obj) {
                AptFile afile = _mainf.sql.getFile(f.id);

                Path p = _mainf.getFilePath(afile.id);

                if(p != null)
                    list.getItems().add(p.toString());
            }
        }
        
        if(list.getItems().size() == 0)
            list = null;
        
        return list;
    }
    
    /**
     * Loads a folder's contents off the FX thread: the buttons are disabled, the current op is
     * saved, POSTSCAN_EX is registered, the children are built, and the saved op is restored.
     */
    private void procNodeExpansion(TreeItem<AptCatNode> item) {
        _btnBackup.setDisable(true);
        _btnUpdate.setDisable(true);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _loadingInAction = true;
                    
                    // Saved so the op in place before the load (normally POSTSCAN) is restored
                    // once the children are built.
                    Simpleton.Op suspend = _mainf.opCoordinator.getCurrentOp();
                    // A true result ends the thread with the buttons still disabled and the folder
                    // not marked loaded.
                    if(_mainf.opCoordinator.registerOp(Simpleton.Op.POSTSCAN_EX)) {
                        return;
                    }
                    
                    // Returns null for an item with no parent, and an empty list for an item
                    // already loaded.
                    final ArrayList<TreeItem<AptCatNode>> children = nodeExpands(item);
                    
                    // Marked before the children reach the tree, so the expansion handler will not
                    // start a second load for this folder once this point is passed.
                    item.getValue().loaded = true;
                    
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // The buttons come back only when children were built; a null result
                            // leaves them disabled.
                            if(children != null) {
                                // Clearing first removes the "Loading ..." placeholder before the
                                // real children are added.
                                item.getChildren().clear();
                                item.getChildren().addAll(children);

                                _btnBackup.setDisable(false);
                                _btnUpdate.setDisable(false);
                            }
                        }
                    });
                    
                    if(_mainf.isStopped())
                        _mainf.sql.closeCatalog(true);
                    
                    // Restores the op saved before the load, which lets the back button work
                    // again.
                    _mainf.opCoordinator.registerOp(suspend);
                    
                    _loadingInAction = false;
                    
                } catch(BoatException | IOException | SQLException e) {
                    _mainf.x_opFailed(e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * Walks the tree breadth-first, using the list as a queue: each visited item hands back its
     * loaded, selected subfolders, and the walk stops early when the run is stopped.
     */
    private void makeSelection(TreeItem<AptCatNode> item) throws SQLException, Exception {
        ArrayList<TreeItem<AptCatNode>> pile = new ArrayList<>();
        pile.add(item);
        
        while(!pile.isEmpty()) {
            ArrayList<TreeItem<AptCatNode>> loadedItems = execMakeSelection(pile.remove(0));
            
            pile.addAll(loadedItems);
            
            if(_mainf.isStopped())
                return;
        }
    }
    
    /**
     * Applies one level of the selection to the catalog and returns the loaded, selected
     * subfolders still to visit.
     */
    private ArrayList<TreeItem<AptCatNode>> execMakeSelection(TreeItem<AptCatNode> item) 
            throws SQLException, Exception {
        ArrayList<TreeItem<AptCatNode>> loadedItems = new ArrayList<>();
        
        for(TreeItem<AptCatNode> node : item.getChildren()) {
            if(_mainf.isStopped())
                return loadedItems;
            
            Long id = node.getValue().id;
            Long origId = node.getValue().origId;
            
            if(node.getValue().type != AptCatNode.NodeType.DIR && 
                    node.getValue().type != AptCatNode.NodeType.ROOT_DIR) {//could be a file
                // A file with an original id already exists in the catalog, so only its flag is
                // set, to whatever state the user left it in.
                if(origId != null) {//from catalog table
                    _mainf.sql.updateFileFlag(origId, node.getValue().currentState); //turn it to selected or deselected
                    
                    continue;
                }
                
                //From temp table
                if(node.getValue().currentState == Flags.FILE_NOT_SELECTED) {
                    _mainf.sql.addFile(node.getValue().parent, node.getValue().name, Flags.FILE_NOT_SELECTED, "notSel");
                    _mainf.sql.deleteNewFileFromTemp(id);
                }
            } else {//could be a directory
                // A selected folder is only descended into when loaded; an unloaded one keeps the
                // flags its contents got during the scan.
                if(node.getValue().currentState == Flags.DIR_SELECTED) {
                    //Only loaded directories have children in the tree to go through
                    if(node.getValue().loaded)
                        loadedItems.add(node);
                } else {
                    // A deselected folder loses its descendants from the catalog, is itself
                    // flagged not selected, and its files and its descendants' files are processed
                    // below.
                    ArrayList<Directory> contents = _mainf.getAllDirs(id);
                    
                    _mainf.sql.deleteDirsFromCat(contents);
                    
                    _mainf.sql.updateDirectoryFlag(id, Flags.DIR_NOT_SELECTED);
                    
                    Directory root = new Directory();
                    root.id = id;
                    
                    // The folder itself is added only after its descendants were deleted, so the
                    // folder row stays in the catalog while its own files are still included in
                    // the file query.
                    contents.add(root);
                    
                    ResultWrapper w = null;
                    
                    // Every catalog file under these folders that has an original id is flagged
                    // deleted, one batch at a time.
                    while((w = _mainf.sql.getFilesWithOrigId(contents, w)) != null) {
                        ArrayList<Long> fileIds = new ArrayList<>();

                        for(NewFile f : (ArrayList<NewFile>)w.obj) {
                            fileIds.add(f.origId);
                        }
                        
                        _mainf.sql.updateFilesFlag(Flags.FILE_DELETED, fileIds);
                    }
                    
                    // The temp table loses every new entry under these folders, so none of them
                    // are copied.
                    _mainf.sql.deleteNewFromTempByDir(contents);
                }
            }
        }
        
        return loadedItems;
    }
    
    /**
     * Returns false when there is nothing to copy; otherwise registered copies record copy parts
     * and unregistered copies write a copy list.
     */
    private boolean storeFilesToCopy(boolean isB) throws SQLException, 
            NoSuchAlgorithmException, BoatException {
        boolean hasRet = _mainf.sql.hasFilesToCopy();
        if(!hasRet)
            return false;
        
        if(Apt.registration != null && Apt.registration.verify()) {
            return regCopy(isB);
        } else {
            return unregCopy(isB);
        }
    }
    
    /**
     * Copy runs record a new part for each modified and new file; update-only runs refresh
     * signatures instead. Returns false if stopped part-way, leaving earlier records in place.
     */
    private boolean regCopy(boolean isB) throws SQLException, NoSuchAlgorithmException, BoatException {
        ResultWrapper w = null;
        
        while((w = _mainf.sql.getModifiedFiles(w)) != null) {
            for(AptFile f : (ArrayList<AptFile>)w.obj) {
                if(_mainf.isStopped())
                    return false;

                Long fileId = f.id;

                if(isB) {
                    // Each modified file gets the next version and the next part number; for
                    // example latest version 2 and fileCount 4 give version 3, part 5.
                    int vNum = _mainf.sql.getLatestVersionNum(fileId);                    
                    vNum++;
                    
                    int pNum = f.fileCount + 1;
                    
                    _mainf.sql.addFileLocPart(fileId, 
                            _mainf.encodeFileName(f.name, fileId, pNum), 
                            pNum, vNum, Apt.currentDate);
                } else {
                    updateFileSig(f.id);
                }
            }
        }
        
        ResultWrapper wNew = null;
        
        while((wNew = _mainf.sql.getTempNewFiles(wNew)) != null) {
            for(NewFile f: (ArrayList<NewFile>)wNew.obj) {
                if(_mainf.isStopped())
                    return false;

                // The catalog name is the last element of the file's location.
                Path p = Paths.get(f.location);

                // Every new file is added to the catalog as selected with "new" as its signature,
                // in both copy and update runs.
                Long fileId = _mainf.sql.addFile(f.dir, p.getFileName().toString(), 
                        Flags.FILE_SELECTED, "new");

                if(isB) {
                    // A new file starts at version 0, part 1.
                    int vNum = 0;
                    int pNum = 1;
                    
                    _mainf.sql.addFileLocPart(fileId, _mainf.encodeFileName(p.getFileName().toString(), fileId, pNum), pNum, vNum, Apt.currentDate);
                } else {
                    updateFileSig(fileId);
                }
            }
        }
        
        return true;
    }
    
    /**
     * Writes a timestamped list of the files to copy and updates the catalog the same way in both
     * modes; in update-only runs the section headers are written but no entries. Returns false if
     * stopped part-way or if there is nothing to copy.
     */
    private boolean unregCopy(boolean isB) throws SQLException, NoSuchAlgorithmException, BoatException {
        // The list folder is created if needed. If that fails, or the list can't be written, the
        // error goes to the caller.
        Path fl = _mainf.getSettings().fileFolder;
        
        try {
            Files.createDirectories(fl);
        } catch(IOException e) {
            throw new BoatException("Can't write the copy list. " + e.getMessage());
        }
        
        // The name is "copy_list_" followed by the current time in milliseconds; the writer opens
        // it in append mode.
        File copyList = fl.resolve("copy_list_" + System.currentTimeMillis()).toFile();
        
        try(FileWriter fw = new FileWriter(copyList, true)) {
            if(!_mainf.sql.hasFilesToCopy())
                return false;
            
            fw.write("MODIFIED FILES\r\n");
            
            ResultWrapper w = null;
            
            while((w = _mainf.sql.getModifiedFiles(w)) != null) {
                for(AptFile f : (ArrayList<AptFile>)w.obj) {
                    if(_mainf.isStopped())
                        return false;

                    if(isB) {
                        fw.write(f.toString() + "\r\n");
                    }
                    
                    // Signatures are refreshed for modified files whether or not they were listed.
                    updateFileSig(f.id);
                }
            }
            
            fw.write("\r\nNEW FILES\r\n");
            
            ResultWrapper wNew = null;
        
            while((wNew = _mainf.sql.getTempNewFiles(wNew)) != null) {
                for(NewFile f: (ArrayList<NewFile>)wNew.obj) {
                    if(_mainf.isStopped())
                        return false;
                    
                    Path p = Paths.get(f.location);

                    // As in regCopy, new files enter the catalog as selected with "new" as their
                    // signature.
                    Long fileId = _mainf.sql.addFile(f.dir, p.getFileName().toString(), 
                            Flags.FILE_SELECTED, "new");
                    
                    if(isB) {
                        fw.write(f.toString() + "\r\n");
                    }
                    
                    updateFileSig(fileId);
                }
            }
            
            fw.write("\r\n\r\n");
        } catch(IOException e) { throw new BoatException("Can't write the copy list. " + e.getMessage()); }
        
        return true;
    }
    
    /**
     * Stores a fresh signature for a catalog file; a null id, an unresolved path or an empty
     * signature leaves the catalog untouched.
     */
    private void updateFileSig(Long id) throws SQLException, NoSuchAlgorithmException {
        if(id == null)
            return;
        
        Path p = _mainf.getFilePath(id);
        
        if(p == null)
            return;
        
        File f = p.toFile();
               
        String sig;
        
        sig = _mainf.getFileSignature(f);
        
        if(sig.length() > 0)
            _mainf.sql.updateFileSignature(id, sig);
    }
    
    /**
     * Flags each file still in the temp deleted table as deleted in the catalog; files that
     * findMatchingFiles paired with a new file were removed from that table and are not flagged.
     */
    private void updateDeletedFiles() throws SQLException {
        ResultWrapper w = null;
        
        while((w = _mainf.sql.getTempDeletedFiles(w)) != null) {
            for(DeletedFile f : (ArrayList<DeletedFile>)w.obj) {
                if(_mainf.isStopped())
                    return;
                
                _mainf.sql.updateFileFlag(f.id, Flags.FILE_DELETED);
            }
        }
    }
    
    /**
     * Moves each matched catalog row to its new folder and name with a freshly computed signature;
     * a stop part-way returns before the temp rows are cleared.
     */
    private void updateMovedFiles() throws SQLException, NoSuchAlgorithmException {
        ResultWrapper movedFiles = null;
        
        while((movedFiles = _mainf.sql.getTempMovedFiles(movedFiles)) != null) {
            for(NewFile f : (ArrayList<NewFile>)movedFiles.obj) {
                if(_mainf.isStopped())
                    return;
                
                File mfile = new File(f.location);
                
                //Retain flag, replace dir and name
                _mainf.sql.updateFileMoved(f.origId, f.dir, mfile.getName(), 
                        _mainf.getFileSignature(mfile));
            }
        }
        
        // Moved rows are cleared from temp once every page has been applied.
        _mainf.sql.deleteTempMovedFiles();
    }
    
    /**
     * Gathers the ids of all new directories and passes them with each batch request for temp new
     * files; every file returned becomes a node directly under the root.
     */
    private void loadOutsideFiles(TreeItem<AptCatNode> root) throws SQLException {
        ArrayList<Long> dirIds = new ArrayList<>();
        
        ArrayList<Directory> ids = _mainf.sql.getAllNewDirs();
        
        for(Directory d : ids) {
            dirIds.add(d.id);
        }
        
        ResultWrapper newFiles = null;

        while((newFiles = _mainf.sql.getTempNewFiles(newFiles, dirIds)) != null) {
            for(NewFile f : (ArrayList<NewFile>)newFiles.obj) {
                // Null entries in a batch are skipped.
                if(f == null)
                    continue;

                byte real = 3;

                AptCatNode nd2 = new AptCatNode(Paths.get(f.location).getFileName().toString(), 
                        f.id, f.dir, AptCatNode.NodeType.FILE, true, 
                        real, real, f.location);
                root.getChildren().add(new TreeItem<>(nd2));
            }
        }
    }
    
    /**
     * Builds the children of one folder: subfolders first, then new files, each subfolder getting
     * a placeholder child when it has contents of its own.
     */
    private ArrayList<TreeItem<AptCatNode>> nodeExpands(TreeItem<AptCatNode> item) throws SQLException {
        ArrayList<TreeItem<AptCatNode>> ret = new ArrayList<>();
        
        // The hidden root has no parent, so expanding it yields null.
        if(item.getParent() == null) 
            return null;
        
        if(!item.getValue().loaded)  {
            AptCatNode parent = item.getValue();
            
            // May be null, in which case every child's location is an empty string.
            Path p = _mainf.getDirPath(parent.id);
            
            ResultWrapper subDirs = null;
            
            while((subDirs = _mainf.sql.getAllChildrenDirs(item.getValue().id, subDirs)) != null) {
                for(Directory d : (ArrayList<Directory>)subDirs.obj) {
                    if(d == null)
                        continue;
                    
                    // Subfolders inherit selection: if the parent is neither deselected nor
                    // undefined they are selected, otherwise undefined.
                    if(item.getValue().currentState != Flags.DIR_NOT_SELECTED 
                            && item.getValue().currentState != Flags.STATE_NOT_DEFINED) {                        
                        d.flag = Flags.DIR_SELECTED;
                    } else 
                        d.flag = Flags.STATE_NOT_DEFINED;
                    
                    String loc = "";
                    
                    if(p != null) 
                        loc = p.resolve(d.name).toString();
                    
                    AptCatNode nd = new AptCatNode(d.name, d.id, d.parentId, AptCatNode.NodeType.DIR, 
                            true, d.flag, d.flag, loc);
                    TreeItem<AptCatNode> ti = new TreeItem(nd);

                    // Same placeholder rule as for the top folders in showScanResult.
                    if(this.hasChildren(d)) {
                        AptCatNode nd2 = new AptCatNode("Loading ...", null, null, AptCatNode.NodeType.FILE, 
                                false, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED);
                        ti.getChildren().add(new TreeItem(nd2));
                    } else {
                        ti.getValue().setLoaded();
                    }
                    
                    ret.add(ti);
                }
            }
            
            ResultWrapper files = null;

            while((files = _mainf.sql.getNewFiles(item.getValue().id, files)) != null) {
                for(NewFile f : (ArrayList<NewFile>)files.obj) {
                    if(f == null)
                        continue;

                    byte real;
                    
                    // The same parent-state test decides the file flags; under a selected parent a
                    // file that is already in the catalog takes its catalog flag.
                    if(item.getValue().currentState != Flags.DIR_NOT_SELECTED 
                            && item.getValue().currentState != Flags.STATE_NOT_DEFINED) {                        
                        real = 3;

                        if(f.origId != null) {//New file from active dir
                            AptFile af = _mainf.getFile(f.origId);

                            if(af != null)//could have been moved, check just in case
                                real = af.flag;
                        }
                    } else {
                        real = 0;
                    }

                    AptCatNode bleh = new AptCatNode(Paths.get(f.location).getFileName().toString(), 
                            f.id, f.dir, AptCatNode.NodeType.FILE, true, real, real, f.location);
                    // Keeping the original id makes execMakeSelection treat this node as a catalog
                    // file and only update its flag.
                    bleh.origId = f.origId;
                    ret.add(new TreeItem<>(bleh));
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Counts subfolders flagged DIR_TOP_NEW or DIR_NEW plus new files in the folder; for example
     * no such folders and two new files give 2, so it returns true.
     */
    private boolean hasChildren(Directory dir) throws SQLException {
        int childCount = _mainf.sql.childCountDirs(dir.id, Flags.DIR_TOP_NEW, 
                Flags.DIR_NEW);
        childCount = childCount + _mainf.sql.getNewFileCountByDir(dir.id);
        
        if(childCount > 0)
            return true;
        
        return false;
    }
    
    /**
     * Scans the top-level directories and files of the catalog, then registers
     * files in new and deleted directories and finds moved files.
     * 
     * @param dSkip directories to skip
     * @param fSkip files to skip
     * @throws java.sql.SQLException
     */
    private void scan(ArrayList<Path> dSkip, ArrayList<Path> fSkip) 
            throws SQLException, Exception {
        // Missing top directories and files are resolved first and flagged before anything is
        // walked, so only existing ones are scanned.
        ArrayList<Directory> topDirs = getTopLevelDirectories(dSkip);
        ArrayList<AptFile> topFiles = getTopLevelFiles(dSkip, fSkip);
        
        // Unresolved directory paths are skipped.
        for(Directory d : topDirs) {
            if(_mainf.isStopped())
                return;
            
            Path dirPath = _mainf.getDirPath(d.id);
            
            if(dirPath != null)
                scanDirectory(dirPath, d.id);
        }

        for(AptFile f : topFiles) {
            if(_mainf.isStopped())
                return;
            
            checkTopLevelFile(f);
        }
        
        // The phase names are posted to the FX thread because this runs on the scan thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _scanMessage.textProperty().setValue("Registering files in new directories");
            } 
        });
        
        //Register files in new directories
        registerNewDirs();

        //Register files in deleted directories
        
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _scanMessage.textProperty().setValue("Registering files in deleted directories");
            } 
        });
        
        registerFileInDelDirs();
        
        //matching files
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _scanMessage.textProperty().setValue("Finding moved files");
            } 
        });
        
        // Matching runs last because it pairs the deleted entries from every earlier phase with
        // the new files registered before it.
        findMatchingFiles();
    }
    
    /**
     * Get only top directories that are active and exist
     * If one's marked, then his decendants should be changed too.
     * @param dSkip
     * @return
     * @throws SQLException 
     */
    private ArrayList<Directory> getTopLevelDirectories(ArrayList<Path> dSkip) throws SQLException {
        // Visited ids are tracked because the list is fetched again and the index reset after each
        // missing directory is flagged; for example with [A, B, C] and B missing, the refreshed
        // list is read from the start and A is skipped as already seen.
        ArrayList<Directory> topDirs = new ArrayList<>();
        
        ArrayList<Long> ids = new ArrayList<>();
        
        ArrayList<Directory> dirs = _mainf.sql.getTopLevelDirectories();
        
        int i = 0;
        int len = dirs.size();
        
        while(i < len) {
            // A stop returns an empty list, so scan() walks no directory.
            if(_mainf.isStopped())
                return new ArrayList<>();
            
            Directory d = dirs.get(i++);
            
            if(ids.contains(d.id))
                continue;
            
            ids.add(d.id);
            
            Path p = _mainf.getDirPath(d.id);
            
            if(p == null)
                continue;
            
            if(p.toFile().exists()) {
                topDirs.add(d);
            } else {
                // A missing directory under a skip path is left as it is and not scanned.
                if(inSkipList(dSkip, p))
                    continue;
                
                // The missing directory and all its descendants are flagged deleted together, and
                // their files registered as deleted.
                ArrayList<Directory> contents = _mainf.getAllDirs(d.id);
                
                ArrayList<Long> cIds = new ArrayList<>();
                
                for(Directory c : contents)
                    cIds.add(c.id);
                
                cIds.add(d.id);
                
                _mainf.sql.updateDirectoriesFlag(Flags.DIR_DELETED, cIds);
                _mainf.sql.registerFilesInDeletedDirs(cIds);
                
                //we have some files sitting in self, they should get dropped off too.
                _mainf.sql.changeDeletedTopLevelFilesFlag(cIds);
                
                // Ancestor path entries left without children are flagged next.
                clearPath(d);
                
                dirs = _mainf.sql.getTopLevelDirectories();
                i = 0;
                len = dirs.size();
            }
        }
        
        return topDirs;
    }
    
    /**
     * Check all top-level files to make sure they exists
     * Everytime we get a hit, get all of em, see if they exist.
     * @param dirSkip
     * @param fileSkip
     * @return
     * @throws SQLException 
     */
    private ArrayList<AptFile> getTopLevelFiles(ArrayList<Path> dirSkip, ArrayList<Path> fileSkip) 
            throws SQLException {
        // Files are handled like directories: visited ids survive each refetch, existing files are
        // kept, and missing ones are registered deleted and may cause their parent path entries to
        // be flagged.
        ArrayList<AptFile> topFiles = new ArrayList<>();
        
        ArrayList<Long> ids = new ArrayList<>();
        
        ArrayList<AptFile> files = _mainf.sql.getTopLevelFiles();
        
        int i = 0;
        int len = files.size();
        
        while(i < len) {
            if(_mainf.isStopped())
                return new ArrayList<>();
            
            AptFile f = files.get(i++);
            
            if(ids.contains(f.id))
                continue;
            
            ids.add(f.id);
            
            Path p = _mainf.getFilePath(f.id);
            
            if(p == null)
                continue;

            if(p.toFile().exists()) {
                topFiles.add(f);
            } else {
                // A missing file is tested against the file skip list when it is a true top-level
                // file and against the directory skip list otherwise.
                if(_mainf.isTrueTopLevel(f)) {
                    if(inSkipList(fileSkip, p))
                        continue;
                } else {//must be inactive
                    if(inSkipList(dirSkip, p))
                        continue;
                }

                _mainf.sql.updateFileFlag(f.id, Flags.FILE_SELECTED);
                
                _mainf.sql.registerDeletedFile(f);
                
                Directory pDir = _mainf.getActiveDir(f.parentId);
                
                //could be inactive or missing, either case we go on.
                if(pDir == null)
                    continue;
                
                //It has to be a top-level one,so if its parent's inactive, then we have a top-level inactive, missing directory
                if(pDir.flag == Flags.PATH) {
                    if(_mainf.sql.childCount(pDir.id) == 0) {
                        deleteOrRemove(pDir);
                        clearPath(pDir);
                    }
                } else if(pDir.flag == Flags.PATH_NOT_SEL) {
                    if(_mainf.sql.childCount(pDir.id) == 0)
                        deleteOrNotSel(pDir);
                } else {
                    // Any other parent flag ends the search and returns only the files kept so
                    // far.
                    Apt.log("@get top level files: wtf?");
                    return topFiles;
                }
                
                // The catalog changed, so the list is fetched again and read from the start.
                files = _mainf.sql.getTopLevelFiles();
                i = 0;
                len = files.size();
            }
        }
        
        return topFiles;
    }
    
    /**
     * True when the path lies under any skip path; Path.startsWith compares whole name elements,
     * so /a/b starts with /a but /a/bc does not start with /a/b. An empty list gives false.
     */
    private boolean inSkipList(ArrayList<Path> dList, Path p) {
        boolean retVal = false;
        
        for(Path sP : dList) {
            retVal = p.startsWith(sP);
            
            if(retVal)
                return retVal;
        }
        
        return retVal;
    }
    
    //Scan for more missing directories
    private void clearPath(Directory dir) throws SQLException {
        while(dir.parentId != null) {
            dir = _mainf.getActiveDir(dir.parentId);
            
            // The climb also ends when the parent is not an active directory.
            if(dir == null)
                break;
            
            if(dir.flag == Flags.PATH) {
                if(_mainf.sql.childCount(dir.id) == 0) {
                    deleteOrRemove(dir);
                } else return;
            } else if(dir.flag == Flags.PATH_NOT_SEL) {
                if(_mainf.sql.childCount(dir.id) == 0) {
                    deleteOrNotSel(dir);
                }
                return;
            } else {
                Apt.log("@clearing paths: wtf?");
                return;
            }
        }
    }
    
    /**
     * A directory still on disk is flagged REMOVE, one gone from disk is flagged deleted, and one
     * whose path cannot be resolved is flagged REMOVE.
     */
    private void deleteOrRemove(Directory d) throws SQLException {
        Path dPath = _mainf.getDirPath(d.id);

        if(dPath != null) {
            if(dPath.toFile().exists()) 
                _mainf.sql.updateDirectoryFlag(d.id, Flags.REMOVE);
            else
                _mainf.sql.updateDirectoryFlag(d.id, Flags.DIR_DELETED); 
        } else
            _mainf.sql.updateDirectoryFlag(d.id, Flags.REMOVE); 
    }
    /**
     * Same test as deleteOrRemove, but an existing or unresolved directory is flagged not
     * selected.
     */
    private void deleteOrNotSel(Directory d) throws SQLException {
        Path dPath = _mainf.getDirPath(d.id);

        if(dPath != null) {
            if(dPath.toFile().exists()) 
                _mainf.sql.updateDirectoryFlag(d.id, Flags.DIR_NOT_SELECTED);
            else
                _mainf.sql.updateDirectoryFlag(d.id, Flags.DIR_DELETED); 
        } else
            _mainf.sql.updateDirectoryFlag(d.id, Flags.DIR_NOT_SELECTED); 
    }
    
    /**
     * Registers a top-level file as modified if its signature changed.
     * @param f
     * @throws SQLException
     * @throws NoSuchAlgorithmException 
     */
    private void checkTopLevelFile(AptFile f) throws SQLException,NoSuchAlgorithmException {
        Path p = _mainf.getFilePath(f.id);
        
        if(p == null)
            return;
        
        File file = p.toFile();
        
        // Unreadable files are left unchecked, so they are never registered as modified.
        if(!file.canRead())
            return;
        
        if(!_mainf.sql.exclude(file.getName())) {
            // Excluded names are skipped, and the signature comparison ignores case.
            if(!_mainf.getFileSignature(file).equalsIgnoreCase(f.sig)) {
                //Modified file
                _mainf.sql.registerModifiedFile(f.id, file.toPath());
            }
        }
    }
    
    /**
     * Scans a directory tree breadth-first: each directory read returns the selected existing
     * subfolders still to read, which join the back of the queue until it is empty or the run
     * stops.
     */
    private void scanDirectory(Path p, Long parentId) 
            throws SQLException, NoSuchAlgorithmException {
        ArrayList<ScanDirData> pile = new ArrayList<>();
        
        pile.add(new ScanDirData(p, parentId));
        
        long start = System.currentTimeMillis();
        
        while(!pile.isEmpty()) {
            if(_mainf.isStopped())
                return;
            
            ScanDirData sdd = pile.remove(0);
            
            pile.addAll(scanDirectory(sdd));
        }
    }
    
    /**
     * Reads one directory: new subfolders and files are registered, selected existing files are
     * checked for changes, and the ids of everything still present are passed on so anything
     * missing can be registered deleted. Returns the selected existing subfolders to descend into.
     */
    private ArrayList<ScanDirData> scanDirectory(ScanDirData data) 
            throws SQLException, NoSuchAlgorithmException {
        ArrayList<ScanDirData> ret = new ArrayList<>();
        
        // An unreadable directory yields no children and registers no deletions.
        if(!data.path.toFile().canRead())
            return ret;
        
        //Files that still exist in this directory
        ArrayList<Long> liveFileIds = new ArrayList<>();
        
        //Directories that still exist in this directory
        ArrayList<Long> liveDirIds = new ArrayList<>();
        
        String fStr = data.path.toString();
        
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _scanMessage.textProperty().setValue(_mainf.stringTruncater(fStr));
            } 
        });
        
        long start = System.currentTimeMillis();
        
        // An IOException here is logged and the deletion registration for this directory is
        // skipped; a stop also returns before that registration.
        try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(data.path)) {
            for(Path path : dirStream) {
                if(_mainf.isStopped())
                    return ret;
                
                File curFile = path.toFile();
                
                // Links are not followed, so a link to a directory is handled as a file entry.
                if(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                   //handle sub-directory normally
                    Long nDirId;
                    
                    // Subfolders are matched by parent id and name.
                    Directory alreadyExists = _mainf.getActiveDir(data.id, curFile.getName());
                    
                    if(alreadyExists == null) {
                        // A new subfolder is recorded as the top of a new subtree and not queued;
                        // registerNewDirs walks it later.
                        nDirId = _mainf.sql.addDirectory(curFile.getName(), data.id, Flags.DIR_TOP_NEW);
                    } else {
                        // Only selected existing subfolders are descended into; the others still
                        // count as present so they are not registered deleted.
                        if(alreadyExists.flag == Flags.DIR_SELECTED) {
                            ret.add(new ScanDirData(path, alreadyExists.id));
                        }
                        nDirId = alreadyExists.id;
                    }

                    liveDirIds.add(nDirId);
                } else {//handle sub-file normally
                    if(!_mainf.sql.exclude(curFile.getName())) {
                        AptFile alreadyExists = _mainf.getActiveFile(data.id, curFile.getName());
                        
                        if(alreadyExists == null) {
                            String sig = _mainf.getFileHash(curFile);
                            
                            // An empty hash is stored as "new".
                            if(sig.length() == 0)
                                sig = "new";
                            
                            _mainf.sql.registerNewFile(data.id, curFile.getAbsolutePath(), sig);
                        } else {
                            if(alreadyExists.flag == Flags.FILE_SELECTED) {
                                String actualSig = _mainf.getFileSignature(curFile);

                                if(!actualSig.equalsIgnoreCase(alreadyExists.sig)) {
                                    _mainf.sql.registerModifiedFile(alreadyExists.id, path);
                                }
                            }
                            
                            // Every known file counts as present, whether or not its signature was
                            // checked.
                            liveFileIds.add(alreadyExists.id);
                        }
                    }
                }
            }

            // Runs only after the full listing, so only subfolders and files not seen in it are
            // registered deleted.
            _mainf.sql.registerDeletedDirectories(data.id, liveDirIds);
            _mainf.sql.registerDeletedFiles(data.id, liveFileIds);
        } catch(IOException e) {
            Apt.log("scan_directory: " + e);
        }
        
        return ret;
    }
    
    /**
     * Walks each new top directory found by the scan and registers everything under it;
     * directories whose path cannot be resolved are skipped.
     */
    private void registerNewDirs() throws SQLException {
        ArrayList<Directory> dirs = _mainf.sql.getTopNewDirs();
        
        for(Directory d : dirs) {
            if(_mainf.isStopped())
                return;
            
            Path p = _mainf.getDirPath(d.id);
            
            if(p != null)
                walkAndAddDirs(p, d.id);
        }
    }
    
    /**
     * Breadth-first walk of a new subtree using the list as a queue; it ends when the queue
     * empties or the run stops.
     */
    private void walkAndAddDirs(Path p, Long parentId)
            throws SQLException {
        ArrayList<WalkDirData> pile = new ArrayList<>();
        
        pile.add(new WalkDirData(p, parentId));
        
        while(!pile.isEmpty()) {
            if(_mainf.isStopped())
                return;
            
            WalkDirData wdd = pile.remove(0);
            
            pile.addAll(walkAndAddDirs(wdd));
        }
    }
    
    /**
     * Inside a new subtree nothing exists in the catalog yet, so every subfolder is added as
     * DIR_NEW and queued and every file not excluded is registered as new with its hash. A stop
     * breaks out of the loop but still returns the folders found so far.
     */
    private ArrayList<WalkDirData> walkAndAddDirs(WalkDirData wdd) throws SQLException {
        ArrayList<WalkDirData> ret = new ArrayList<>();
        
        if(!wdd.path.toFile().canRead())
            return ret;
        
        try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(wdd.path)) {
            for(Path path : dirStream) {
                if(_mainf.isStopped())
                    break;
                
                File curFile = path.toFile();
                if(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    long nDirId = _mainf.sql.addDirectory(curFile.getName(), wdd.id, Flags.DIR_NEW);

                    ret.add(new WalkDirData(path, nDirId));
                } else {//handle sub-file
                    if(!_mainf.sql.exclude(curFile.getName()))
                        _mainf.sql.registerNewFile(wdd.id, curFile.getAbsolutePath(), _mainf.getFileHash(curFile));
                }
            }
        } catch(IOException e) {
            Apt.log("walk_and_add: " + e);
        }
        
        return ret;
    }
    
    /**
     * Goes through the deleted directories in batches and marks the contents of each as deleted.
     */
    private void registerFileInDelDirs() throws SQLException {
        ResultWrapper delDirs = null;
        
        while((delDirs = _mainf.sql.getDeletedDirs(delDirs)) != null) {
            for(Directory d : (ArrayList<Directory>)delDirs.obj) {
                if(_mainf.isStopped())
                    return;
                
                //Should set all files dropped in there as deleted
                markContAsDeleted(d.id);
            }
        }
    }
    
    /**
     * Collects the directory and all its descendants, registers their files as deleted and then
     * flags them all deleted; a stop during collection returns before either database change.
     */
    private void markContAsDeleted(Long dId) throws SQLException {
        if(dId == null)
            return;
        
        ArrayList<Long> contents = new ArrayList<>();
        
        ArrayList<Directory> dirs = _mainf.getAllDirs(dId);
        
        contents.add(dId);
        
        for(Directory d : dirs) {
            if(_mainf.isStopped())
                return;
            
            contents.add(d.id);
        }
        
        _mainf.sql.registerFilesInDeletedDirs(contents);
        
        _mainf.sql.updateDirectoriesFlag(Flags.DIR_DELETED, contents);
    }
    
    /**
     * Pairs each deleted file with a new file of the same hash: the new entry takes the deleted
     * file's catalog id and the deleted entry is dropped, so preCopy handles the pair as a move
     * and not as a delete plus a new file.
     */
    private void findMatchingFiles() throws SQLException {
        ResultWrapper missfing = null;
        
        while((missfing = _mainf.sql.getTempDeletedFiles(missfing)) != null) {
            for(DeletedFile f : (ArrayList<DeletedFile>)missfing.obj) {
                if(_mainf.isStopped())
                    return;
                //eligible file
                NewFile matchingNewFile = _mainf.sql.getMatching(f.hash);
                
                if(matchingNewFile != null) {
                    //this file has its id in catalog table
                    _mainf.sql.setOrigId(matchingNewFile.id, f.id);
                    
                    //Destroy deletedfile
                    _mainf.sql.deleteFromDeleted(f.id);
                }
            }
        }
    }
    
    /**
     * A directory on disk paired with its catalog id, queued by scanDirectory.
     */
    private class ScanDirData {
        public final Path path;
        public final Long id;
        
        public ScanDirData(Path path, Long id) {
            this.path = path;
            this.id = id;
        }
    }
    
    /**
     * A directory on disk paired with the catalog id it was just given, queued by walkAndAddDirs.
     */
    private static class WalkDirData {
        public final Path path;
        public final Long id;
        
        public WalkDirData(Path path, Long id) {
            this.path = path;
            this.id = id;
        }
    }
}
