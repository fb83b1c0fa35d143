/*
 * Restores the whole catalog at once. The user picks current files or all files and an optional
 * destination folder, then a worker thread runs RestoreOpz.restoreAll. While it runs, a blocker
 * and a RestInProgress pane cover the selector, and that pane's Cancel button reaches cancel on
 * the same _ropz object. The worker opens the database, claims RESTORE_VIEW, restores, releases
 * the op and closes the catalog, then hands the end status to doneRestore through RunFX.run. The
 * nested LocationPane and RestInProgress classes rely on this class's _mainf and cancel.
 */
package brabeto.gui.restore;

import brabeto.Apt;
import brabeto.RestorePane;
import brabeto.Simpleton;
import brabeto.bend.restore.RestoreOpz;
import brabeto.gui.misc.OkludablePane;
import brabeto.gui.misc.RunFX;

import java.io.File;
import java.nio.file.Path;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

public class RestoreAll extends OkludablePane {

    // Reference to main frame
    private final Apt _mainf;

    private final VBox _vbSuper;
    private final RestInProgress _restInProg;
    private final PartialNotice _partNotice;
    private final ErrorNotice _errorNotice;

    private final RestoreOpz _ropz;

    /**
     * Unlike Restore, the constructor touches neither the database nor the op coordinator; both
     * are used only when a restore starts.
     */
    public RestoreAll() {
        _mainf = Apt.getInst();
        _restInProg = new RestInProgress();
        _partNotice = new PartialNotice(() -> closeNotice());
        _errorNotice = new ErrorNotice(() -> closeNotice());
        _ropz = new RestoreOpz();
        _vbSuper = getSelectorPane();
        useDark();
        set(_vbSuper);
    }

    private VBox getSelectorPane() {
        VBox superBox = new VBox();
        superBox.setPadding(new Insets(10, 10, 10, 10));
        superBox.setSpacing(25);
        // This styles the RestoreAll pane itself, not superBox.
        setStyle("-fx-background-color: white");
        // top pane - simple
        Label lblTitle = new Label("Restore All");
        lblTitle.setStyle("-fx-font-size: 24pt;");
        HBox hb = new HBox();
        Button bck = new Button("<");
        hb.getChildren().addAll(bck, lblTitle);
        hb.setAlignment(Pos.CENTER_LEFT);
        hb.setSpacing(15);
        // a simple way back. 
        bck.setTooltip(new Tooltip("Back to main"));
        bck.setOnAction(e -> _mainf.x_main());
        // center panel - options
        VBox optBox = new VBox();
        VBox lblBox = new VBox();
        lblBox.setSpacing(5);
        optBox.setSpacing(15);
        optBox.setAlignment(Pos.CENTER_LEFT);
        // check-radios
        RadioButton rb_current = new RadioButton("Current files only.");
        RadioButton rb_all = new RadioButton("All files.");
        // Current files is preselected, and the ToggleGroup keeps exactly one of the two buttons
        // chosen, so rb_current.isSelected() alone decides the mode.
        rb_current.setSelected(true);
        ToggleGroup gr = new ToggleGroup();
        rb_current.setToggleGroup(gr);
        rb_all.setToggleGroup(gr);
        // pack it vertically
        VBox checkPack = new VBox();
        checkPack.setSpacing(5);
        Label lblCheckPack = new Label("What to restore");
        lblCheckPack.setStyle("-fx-font-size: 14pt");
        checkPack.getChildren().addAll(lblCheckPack, rb_current, rb_all);
        // add note on boatfolders restoring
        String str1 = "If you choose to restore to a different location, "
                + "the root folders will be named 'boat_root_ID', ID being "
                + "the folder ID inside the catalog. For example, if you choose to restore to "
                + "c:/sel the file c:/my_docs/someFile.ex will be stored in "
                + "c:/sel/[boat_root_Id]/my_docs/someFile.ex\n";

        Label locNote = new Label(str1);
        locNote.setWrapText(true);
        // Pick location
        LocationPane locpn = new LocationPane();
        // And the restore button
        Button btnRestore = new Button("Restore");
        // locpn is the nested LocationPane below, which shadows the package-level class of the
        // same name. Its null path means restoring to the original locations.
        btnRestore.setOnAction((ActionEvent event) -> {
            restore(locpn.getPath(), rb_current.isSelected());

        });
        // pack up
        optBox.getChildren().addAll(checkPack, locpn, locNote, btnRestore);
        // wrap up
        superBox.getChildren().addAll(hb, optBox);
        // add to main pane
        getChildren().clear(); // just to be sure
        getChildren().add(superBox);
        return superBox;
    }

    private void closeNotice() {
        set(_vbSuper);
    }

    private void restore(Path dest, boolean currentOnly) {
        // A cancelled restore leaves its caption behind.
        _restInProg.setText("Restoring ....");
        set(_vbSuper, getBlocker(), _restInProg);
        // Running doRestore on its own thread lets the click handler return at once, so the
        // overlay and its Cancel button stay usable during the restore.
        new Thread(() -> {
            doRestore(dest, currentOnly);
        }).start();
    }

    private void doRestore(Path dest, boolean currentOnly) {
        try {
            _mainf.sql.openDB();
            // Unlike the release of the op further down, the result of this registerOp call is not
            // checked.
            _mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_VIEW);
            RestoreOpz.EndStat p;
            // currentOnly maps to Mode.ACTIVE and anything else to Mode.ALL; for example, the
            // default 'Current files only.' choice restores in ACTIVE mode.
            if (currentOnly) {
                p = _ropz.restoreAll(dest, RestorePane.Mode.ACTIVE);
            } else {
                p = _ropz.restoreAll(dest, RestorePane.Mode.ALL);
            }
            // A true result is reported as a failure, but the catalog is still closed and
            // doneRestore still runs afterwards.
            if (_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING)) {
                _mainf.x_opFailed("Can't register op");
            }
            _mainf.sql.closeCatalog(false);
            // p is assigned once on each branch, so it is effectively final and the lambda can
            // capture it. doneRestore goes through RunFX.run rather than running on this worker
            // thread.
            RunFX.run(() -> doneRestore(p));
        } catch (Exception ex) {
            // Only the message text is passed on, and doneRestore is not reached on this path.
            _mainf.x_opFailed(ex.getMessage());
        }
    }

    private void cancel() {
        // The caption change goes through RunFX.run, while the cancel request goes straight to
        // _ropz.
        RunFX.run(() -> {
            _restInProg.setText("Cancelling ...");
        });
        // This only asks _ropz to stop. Whatever status restoreAll then returns reaches
        // doneRestore through the worker.
        _ropz.cancel();
    }

    private void doneRestore(RestoreOpz.EndStat p) {
        // Same mapping as in Restore: CANCEL and OK clear the overlay, while PART_OK and ERROR
        // replace it with a notice that closeNotice dismisses.
        switch (p) {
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

    /**
     * Nested copy of the package-level LocationPane with a larger heading and a shorter Select
     * label; a null path still means the original locations.
     */
    private class LocationPane extends VBox {

        private final Label lblLoc;
        private final Label labelForNullLocation;
        private Path p = null;

        LocationPane() {
            Label lb = new Label("Restore location");
            final String NULL_STR = "?   ";
            lb.setStyle("-fx-font-size: 14pt");
            lblLoc = new Label(NULL_STR);
            lblLoc.setWrapText(true);
            Button btnSelect = new Button("Select");
            Button btnClear = new Button("Clear");
            btnClear.setAlignment(Pos.CENTER);
            labelForNullLocation = new Label("Files will be restored to original locations.");
            labelForNullLocation.setWrapText(true);
            btnSelect.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // A dismissed chooser returns null and resets the choice, as in the
                    // package-level pane.
                    File f = getFolder();
                    if (f != null) {
                        p = f.toPath();
                        lblLoc.setText(p.toString() + "   ");
                        labelForNullLocation.setVisible(false);
                    } else {
                        p = null;
                        lblLoc.setText(NULL_STR);
                        labelForNullLocation.setVisible(true);
                    }
                }

                private File getFolder() {
                    DirectoryChooser chooser = new DirectoryChooser();
                    // The owner stage comes from the enclosing RestoreAll's _mainf.
                    return chooser.showDialog(_mainf.getStage());
                }
            });
            btnClear.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    p = null;
                    lblLoc.setText(NULL_STR);
                    labelForNullLocation.setVisible(true);
                }
            });
            HBox hb = new HBox();
            hb.setAlignment(Pos.CENTER_LEFT);
            hb.setSpacing(5);
            hb.getChildren().addAll(btnSelect, btnClear);
            hb.setAlignment(Pos.CENTER_LEFT);
            setSpacing(5);
            getChildren().addAll(lb, lblLoc, hb, labelForNullLocation);
        }

        public Path getPath() {
            return p;
        }
    }

    /**
     * Fixed-width overlay with a caption and a Cancel button; the caption is its only changing
     * part, set through setText.
     */
    private class RestInProgress extends VBox {

        private final Label _lbl;

        RestInProgress() {
            this.setStyle("-fx-background-color: white");
            setPadding(new Insets(25, 25, 25, 25));
            // Equal minimum and maximum widths fix the width at 250, and NEGATIVE_INFINITY
            // (USE_PREF_SIZE) keeps the height at its preferred value.
            setMinSize(250, Double.NEGATIVE_INFINITY);
            setMaxSize(250, Double.NEGATIVE_INFINITY);
            this.setAlignment(Pos.CENTER);
            setSpacing(15);
            _lbl = new Label();
            Button cancel = new Button("Cancel");
            cancel.setOnAction((e) -> {
                // VBox has no cancel method, so this call resolves to the enclosing
                // RestoreAll.cancel.
                cancel();
            });
            _lbl.setText("Restoring ....");
            getChildren().addAll(_lbl, cancel);
        }

        void setText(String txt) {
            // Called by restore to reset the caption and by cancel to show the cancelling message.
            _lbl.setText(txt);
        }
    }
}
