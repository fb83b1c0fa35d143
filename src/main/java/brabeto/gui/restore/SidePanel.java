/*
 * Builds the fixed-width side panel of the restore view: a combo choosing which kind of backed-up
 * entries to show, a header naming the selected entry, its version list, Restore, Move and Delete
 * buttons and a location pane. The owner pushes the selection in through updateData, and the panel
 * reports back through five callback interfaces. Restore and delete run RestoreOpz on a new
 * background thread and return results to the FX thread through RunFX.run. The version list's user
 * data is shared state: null means a file is selected, an XRestoreData means a folder.
 */
package brabeto.gui.restore;

import brabeto.Apt;
import brabeto.BoatException;
import brabeto.FileVersion;
import brabeto.RestorePane;
import brabeto.Simpleton;
import brabeto.bend.restore.RestoreOpz;
import brabeto.bend.restore.RestoreOpz.EndStat;
import brabeto.bend.restore.XRestoreData;
import brabeto.gui.misc.RunFX;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SidePanel extends VBox {


    interface OnSwitch {
        void switchType(RestorePane.Mode mode);
    }

    interface OnRestore {
        void restore();
    }

    interface OnDelete {
        void delete();
    }

    interface OnRestoreDone {
        void restoreDone(EndStat endStat);
    }

    interface OnDeleteDone {
        void deleteDone(EndStat endStat);
    }

    private final Apt _mainf;
    /**
     * One explanation for each pair of combo modes; setSelLabel picks the text matching the mode
     * currently chosen.
     */
    private final String _selLabelActive = "If you choose to restore a folder, only current files will be restored.";
    private final String _selLabelDel = "If you choose to restore a folder, only deleted files will be restored.";
    private final String _selLabelDesel = "If you choose to restore a folder, only deselected files will be restored.";
    private final String _selLabelAll = "If you choose to restore a folder, all files will be restored.";

    private final ListView<FileVersion> _versionList;
    private final ComboBox<String> _comboType;
    private final Button _btnRestore;
    private final Button _btnDelete;
    private final Button _btnMove;
    private final Label _selectionLabel;
    private final LocationPane _locationPane;
    private final SelDirFileBox _selItem;

    /**
     * Entry last passed to updateData; restore and delete both return early while it is null.
     */
    private XRestoreData _currentRestoreData;
    private final RestoreOpz _rops;

    /**
     * Owner callbacks: switch fires on each combo change, restore and delete fire before
     * background work starts, and the two Done callbacks receive the result on the FX thread.
     */
    private final OnSwitch _cbSwitch;
    private final OnRestore _cbRestore;
    private final OnDelete _cbDelete;
    private final OnRestoreDone _cbRestoreDone;
    private final OnDeleteDone _cbDeleteDone;


    public SidePanel(
            OnSwitch onSwitch,
            OnRestore onRestore,
            OnDelete onDelete,
            OnRestoreDone onRestoreDone,
            OnDeleteDone onDeleteDone
    )
    {
        _mainf = Apt.getInst();
        _cbSwitch = onSwitch;
        _cbRestore = onRestore;
        _cbDelete = onDelete;
        _cbRestoreDone = onRestoreDone;
        _cbDeleteDone = onDeleteDone;
        _versionList = new ListView<>();
        _comboType = new ComboBox<>();
        _btnRestore = new Button("Restore");
        _btnDelete = new Button("Delete");
        _btnMove = new Button("Move");
        _btnRestore.setAlignment(Pos.CENTER_LEFT);
        _btnDelete.setAlignment(Pos.CENTER_LEFT);
        _btnMove.setAlignment(Pos.CENTER_LEFT);
        _selectionLabel = new Label();
        _locationPane = new LocationPane();
        _selItem = new SelDirFileBox();
        _currentRestoreData = null;
        _rops = new RestoreOpz();
        // Widgets must exist before the setup calls below wire and lay them out; the final
        // updateData(null) starts the panel with an empty list and every button disabled.
        _selItem.setVal(null);
        sizeButtons();
        actionizeButtons();
        setupSidePanel();
        updateData(null);
    }


    private void sizeButtons(){
        // Equal min and max width pin all three buttons to 80 pixels so they line up regardless of
        // label length.
        double w = 80d;
        _btnRestore.setMinWidth(w);
        _btnRestore.setMaxWidth(w);
        _btnDelete.setMinWidth(w);
        _btnDelete.setMaxWidth(w);
        _btnMove.setMinWidth(w);
        _btnMove.setMaxWidth(w);
    }


    private void actionizeButtons() {
        _btnRestore.setOnAction(event -> restore());
        // Move and Delete share one path and differ only in the toTrash flag passed on to
        // RestoreOpz.deleteVersions.
        _btnMove.setOnAction(event -> delete(true));
        _btnDelete.setOnAction(event -> delete(false));
    }


    private void setupSidePanel(){
        // Min and max set to the same value keep the panel at 250 pixels when the parent resizes.
        setMinWidth(250);
        setMaxWidth(250d);
        setPadding(new Insets(0d, 0d, 0d, 10d));
        setSpacing(20d);
        getChildren().addAll(
                getSwitcherBox(),
                getMiddlePanel(),
                _locationPane
        );
    }


    private VBox getSwitcherBox(){
        VBox hbox = new VBox();
        hbox.setSpacing(5d);
        Label lab = new Label("Show");
        String fs = "-fx-font-size: 10pt";
        lab.setStyle(fs);
        hbox.getChildren().addAll(
                lab,
                _comboType
        );
        // Fills the combo and installs its action handler; the combo starts with no selection
        // until init runs.
        setUpCombo();
        return hbox;
    }


    private void setUpVersionList(){
        double h = 122d;
        _versionList.setPrefHeight(h);
        String style = "-fx-background-color: white";
        _versionList.setStyle(style);
        // Multiple selection lets restore and delete act on several versions of one file at once.
        _versionList.getSelectionModel().setSelectionMode(
                SelectionMode.MULTIPLE
        );
        // Button availability depends on which versions are selected, so each click recomputes it.
        _versionList.setOnMouseClicked(event -> changeButtonState());
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(_versionList);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    }


    private void setUpCombo() {
        // The order of these entries is the index order getMode decodes, so adding or moving an
        // entry requires changing getMode to match.
        _comboType.getItems().addAll(
                "Current",
                "Current - Multiple versions",
                "Deselected",
                "Deselected - Multiple versions",
                "Deleted",
                "Deleted - Multiple versions",
                "All"
        );
        _comboType.setOnAction(event -> switchThis());
    }


    private VBox getMiddlePanel() {
        setUpVersionList();
        VBox vbBtnLocation = new VBox();
        vbBtnLocation.setSpacing(5d);
        _selectionLabel.setWrapText(true);
        vbBtnLocation.getChildren().addAll(
                _selectionLabel
        );
        // Restore sits on the left with Move and Delete stacked in a column to its right.
        HBox hbButtons = new HBox();
        hbButtons.setSpacing(50d);
        hbButtons.setAlignment(Pos.TOP_LEFT);
        VBox vbtnlocation = new VBox();
        vbtnlocation.setAlignment(Pos.CENTER_LEFT);
        vbtnlocation.setSpacing(5d);
        vbtnlocation.getChildren().addAll(
                _btnMove,
                _btnDelete
        );
        hbButtons.getChildren().addAll(
                _btnRestore,
                vbtnlocation
        );
        VBox vbBtns = new VBox();
        vbBtns.setSpacing(7d);
        vbBtns.getChildren().addAll(
                vbBtnLocation,
                hbButtons
        );
        VBox vbCenter = new VBox();
        vbCenter.setSpacing(10d);
        vbCenter.getChildren().addAll(
                _selItem,
                _versionList,
                vbBtns
        );
        return vbCenter;
    }


    /**
     * Runs on the FX thread: selects the first entry, "Current", and calls switchThis so the owner
     * and the explanation label start in ACTIVE mode.
     */
    public void init(){
        Runnable r = () -> {
            _comboType.getSelectionModel().selectFirst();
            _comboType.requestFocus();
            switchThis();
        };
        RunFX.run(r::run);
    }


    private void restore(){
        if (_currentRestoreData == null)
            // fool-proof, should never happen
            return;
        // The list's user data tells the two kinds apart: fileData and nullData set it to null,
        // dirData stores the selected folder entry there.
        Object obj = _versionList.getUserData();
        XRestoreData userdata;
        if (obj == null)
            // file
            userdata = null;
        else {
            // Any other object in the user data makes restore do nothing.
            if (!(obj instanceof XRestoreData))
                return;
            userdata = (XRestoreData) obj;
        }
        // The owner is told before the thread starts so it can disable the UI while the restore
        // runs.
        _cbRestore.restore();
        Runnable runBackground = () -> {
            try {
                // give disable button time to show
                Thread.sleep(250L);
                EndStat endStat = restore(userdata);
                // A STOPPED result closes the catalog with false instead of registering the view
                // operation and reporting back; only the other results reach restoreDone.
                if (endStat == EndStat.STOPPED)
                    _mainf.sql.closeCatalog(false);
                else {
                    if (_mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_VIEW))
                        throw new BoatException("@Restore, can't register OP");
                    Runnable runFX = () -> _cbRestoreDone.restoreDone(endStat);
                    RunFX.run(runFX::run);
                }
            }
            catch (Exception e) {
                // Any failure, including the interruption of the sleep, is reported through
                // x_opFailed instead of reaching a done callback.
                _mainf.x_opFailed(e);
            }
        };
        Thread backgroundThread = new Thread(runBackground);
        backgroundThread.start();
    }


    private EndStat restore(XRestoreData entry)
        throws SQLException, IOException, BoatException
    {
        // A null path from the location pane selects the RestoreOpz overloads without a target
        // folder.
        Path suggestedDir = _locationPane.getPath();
        EndStat res;
        if (entry == null) {
            // file
            ArrayList<FileVersion> versionsToRestore = new ArrayList<>();
            ObservableList<FileVersion> selected = _versionList.
                    getSelectionModel().getSelectedItems();
            // Copies the selected versions into a separate list before handing them to RestoreOpz.
            versionsToRestore.addAll(selected);
            if (suggestedDir == null)
                res = _rops.restoreFiles(
                        _currentRestoreData.getId(), versionsToRestore);
            else
                res = _rops.restoreFiles(
                        _currentRestoreData.getId(), versionsToRestore, suggestedDir);
        }
        else {
            // dir
            RestorePane.Mode mode = getMode(
                    _comboType.getSelectionModel().getSelectedIndex());
            if (suggestedDir == null)
                res = _rops.restoreFolder(_currentRestoreData.getId(), mode);
            else
                res = _rops.restoreFolder(_currentRestoreData.getId(), suggestedDir, mode);
        }
        return res;
    }


    // Deletes (or, for "Move", moves) the selected file versions; does nothing for a folder.
    private void delete(boolean toTrash){
        if (_currentRestoreData == null)
            return;
        // Non-null user data means a folder is selected, and folders cannot be deleted from here.
        if (_versionList.getUserData() != null)
            return;
        _cbDelete.delete();
        Runnable runBackground = () -> {
            try {
                // give disable button time to show...
                Thread.sleep(500L);
                // deleteDone is signalled with OK on the FX thread before the deletion runs and
                // again with the real result afterwards.
                Runnable runFXInit = () -> _cbDeleteDone.
                        deleteDone(EndStat.OK);
                RunFX.run(runFXInit::run);
                EndStat endStat = deleteBackedUpFiles(toTrash);
                // After deleting, the version list is reloaded from the catalog for the same id
                // and the first remaining version is selected.
                Runnable runFXReload = () -> {
                    try {
                        updateVersionList(_currentRestoreData.getId());
                        _versionList.getSelectionModel().selectFirst();
                    }
                    catch (SQLException e) {
                        _mainf.x_opFailed(e);
                    }
                };
                RunFX.run(runFXReload::run);
                // As in restore, STOPPED closes the catalog, here with true, and skips the final
                // deleteDone.
                if (endStat == EndStat.STOPPED)
                    _mainf.sql.closeCatalog(true);
                else {
                    if (_mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_VIEW))
                        throw new BoatException("@Restore, can't register OP");
                    Runnable runFX = () -> _cbDeleteDone.deleteDone(endStat);
                    RunFX.run(runFX::run);
                }
            }
            catch (Exception e) {
                _mainf.x_opFailed(e);
            }
        };
        Thread backgroundThread = new Thread(runBackground);
        backgroundThread.start();
    }


    private EndStat deleteBackedUpFiles(boolean toTrash)
            throws SQLException, IOException, BoatException {
        ArrayList<FileVersion> versions = new ArrayList<>();
        ObservableList<FileVersion> selected = _versionList.
                getSelectionModel().getSelectedItems();
        // Works on the current list selection, so with nothing selected an empty list is passed to
        // deleteVersions.
        versions.addAll(selected);
        return _rops.deleteVersions(
                _currentRestoreData.getId(), versions, toTrash);
    }


    private void changeButtonState(){
        // Starts from all buttons disabled; Delete is enabled whenever there is a selection list,
        // the other two only when the loop finds a match.
        disableAllButtons();
        ObservableList<FileVersion> v = _versionList.
                getSelectionModel().getSelectedItems();
        if (v==null)
            return;
        boolean anyNotUptodate = false;
        // Stops at the first selected version whose directory does not resolve to an empty string;
        // null entries are skipped.
        for (FileVersion j : v)
            if (j!=null)
                if (!"".equalsIgnoreCase(_mainf.resolveBackupDir(
                        j.getDir()))) {
                    anyNotUptodate = true;
                    break;
                }
        // For example, two selected versions where only the second resolves to a non-empty
        // directory enable Restore, Move and Delete.
        if (anyNotUptodate) {
            _btnRestore.setDisable(false);
            _btnMove.setDisable(false);
            _btnDelete.setDisable(false);
        }
        else
            _btnDelete.setDisable(false);
    }


    /**
     * Single entry point for selection changes: stores the entry, updates the header box and then
     * fills the list and buttons according to whether it is null, a folder or a file.
     */
    public final void updateData(XRestoreData selected){
        _currentRestoreData = selected;
        _selItem.setVal(selected);
        if (selected==null)
            nullData();
        else if (selected.dir())
            dirData(selected);
        else
            fileData(selected);
    }


    private void disableAllButtons(){
        _btnRestore.setDisable(true);
        _btnMove.setDisable(true);
        _btnDelete.setDisable(true);
    }


    private void nullData(){
        _versionList.getItems().clear();
        _versionList.setUserData(null);
        disableAllButtons();
    }


    private void dirData(XRestoreData selected) {
        _versionList.getItems().clear();
        // Storing the folder here routes a later restore to the folder branch; only Restore is
        // enabled and the list stays empty.
        _versionList.setUserData(selected);
        disableAllButtons();
        _btnRestore.setDisable(false);
    }


    private void fileData(XRestoreData selected) {
        _versionList.getItems().clear();
        disableAllButtons();
        _versionList.setUserData(null);
        // An entry without id gets no versions and keeps every button disabled; with zero versions
        // the buttons also stay disabled.
        if (selected.getId() != null) {
            _versionList.getItems().addAll(selected.getVersions());
            if (selected.getVersions().size()>0) {
                // Preselecting the first version and recomputing the buttons makes a file
                // restorable right away without a click.
                _versionList.getSelectionModel().selectFirst();
                changeButtonState();
            }
        }
    }


    private void switchThis(){
        // An index of -1, when nothing is selected, maps to WRONG, which leaves the explanation
        // label empty.
        RestorePane.Mode mode = getMode(_comboType.getSelectionModel().
                getSelectedIndex());
        _cbSwitch.switchType(mode);
        setSelLabel(mode);
    }


    private RestorePane.Mode getMode(int radiogroup){
        RestorePane.Mode mode;
        // Index 3, "Deselected - Multiple versions", maps to DESELECT_VERSION; each plain mode is
        // followed by its version variant.
        switch (radiogroup) {
            case 0:
                mode = RestorePane.Mode.ACTIVE;
                break;
            case 1:
                mode = RestorePane.Mode.ACTIVE_VERSION;
                break;
            case 2:
                mode = RestorePane.Mode.DESELECT;
                break;
            case 3:
                mode = RestorePane.Mode.DESELECT_VERSION;
                break;
            case 4:
                mode = RestorePane.Mode.DELETED;
                break;
            case 5:
                mode = RestorePane.Mode.DELETED_VERSION;
                break;
            case 6:
                mode = RestorePane.Mode.ALL;
                break;
            default:
                mode = RestorePane.Mode.WRONG;
        }
        return mode;
    }


    private void setSelLabel(RestorePane.Mode mode){
        // Each mode and its version variant share one text, and WRONG or any other mode clears the
        // label.
        switch (mode) {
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
        }
    }


    /**
     * Replaces the list contents with every version the catalog holds for the id, discarding the
     * previous selection.
     */
    private void updateVersionList(long id) throws SQLException {
        ArrayList<FileVersion> versions = _mainf.sql.getAllVersions(id);
        _versionList.getItems().clear();
        _versionList.getItems().addAll(versions);
    }

}
