/*
 * Builds the main screen: a header with a back button and the settings name, then one of two
 * bodies chosen by the catalog's paused state. The constructor resets the op coordinator,
 * registers VIEW_MAIN, opens the database, builds the body, then closes the catalog and registers
 * NOTHING, so VIEW_MAIN is held only while the screen is built. The normal body shows the
 * top-level selection list with a Scan button and a column of action rows, while the paused body
 * offers only ways to end the pending copy. Every button hands its work to a method on the shared
 * Apt instance.
 */
package brabeto;

import brabeto.bend.misc.RegMan;
import brabeto.gui.misc.OkludablePane;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class MainPane extends OkludablePane
{
/**
 * Shared instance fetched once; all navigation and database access in this pane go through it.
 */
private final Apt _mainf = Apt.getInst();

private final static String NT_MODIFY = "Modify selection. Select files, deselect files etc.";
private final static String NT_REST_INDV = "Select folders and files to restore, or manage backed up folders and files.";
private final static String NT_REST_ALL = "Restore all folder and files.";
private final static String NT_RESTRUCT = "Restructure catalog.";
private final static String NT_REFRESH = "Update catalog without performing scan.";
private final static String NT_CLEANUP = "Perform clean up (delete old versions, deleted files, etc.).";
private final static String NT_PARTSCAN = "Choose folders for a partial scan.";

public MainPane() throws SQLException, IOException, BoatException
{
super();

// Reset before any registerOp call made while building this screen.
_mainf.opCoordinator.reset();

ScrollPane sp = new ScrollPane();
sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
// A very large preferred size lets the scroll pane grow to whatever its parent allows, while
// fitToWidth and fitToHeight stretch the content to the viewport.
sp.setPrefSize(5000, 5000);
sp.setStyle("-fx-background-color: white");
sp.setFitToWidth(true);
sp.setFitToHeight(true);

// When registerOp returns true the constructor stops here: no database is opened and the scroll
// pane is never added, so the pane shows nothing.
if(_mainf.opCoordinator.registerOp(Simpleton.Op.VIEW_MAIN))
        return;

_mainf.sql.openDB();
// TOP_LEVEL
VBox vbMain = new VBox();
vbMain.setPadding(new Insets(10, 10, 10, 10));
vbMain.setSpacing(25);
vbMain.setStyle("-fx-background-color: white");

// ---- HEADER
Label lbTitle = new Label (_mainf.getSettings().name);
lbTitle.setStyle("-fx-font-size: 24pt; -fx-font-smoothing-type: lcd;");

HBox hbTitle = new HBox();// Back to main page.
Button btnBackToMain = new Button("<");
hbTitle.getChildren().addAll(btnBackToMain, lbTitle);
hbTitle.setAlignment(Pos.CENTER_LEFT);
hbTitle.setSpacing(15);
btnBackToMain.setTooltip(new Tooltip("Back to main"));
btnBackToMain.setOnAction(new EventHandler<ActionEvent>()
{
        @Override
        public void handle(ActionEvent ae)
        {
        _mainf.x_superMain();
        }
});

vbMain.getChildren().addAll(hbTitle);
// Read while the database is open; a paused catalog means files are still waiting to be copied, so
// only the finishing choices are offered.
if(_mainf.sql.isPaused())
{
        // --- Finish copy operation.
        loadPausedPane(sp, vbMain);
}
else
{
        // --- Normal operation.
        loadCleanPane(sp,new TopLevelListPane(),vbMain);	
        } 

getChildren().add(sp);
// All reads that need the open database happen above; the buttons fire later, on user clicks,
// after this close.
_mainf.sql.closeCatalog(false);
// Replaces the VIEW_MAIN registration with NOTHING once the screen is built.
_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
}

/**
 * Adds the scan section and seven action rows to vbMain and sets it as the scroll pane's content;
 * topLevelPane is kept by the Scan handler, which reads its selection only when clicked.
 */
private void loadCleanPane (ScrollPane sp, TopLevelListPane topLevelPane, VBox vbMain) throws SQLException
{
// One preferred width keeps the seven action buttons aligned in a column.
double     btnPrefW = 120;

// ---- MAIN ROWS
VBox vbRows = new VBox();
vbRows.setSpacing(10);
vbRows.setAlignment(Pos.CENTER_LEFT);

// Scan pane
VBox vbScan = new VBox();
vbScan.setSpacing(5);

VBox vbScanBtn = new VBox();
Button btnScan  = new Button("Scan");
vbScanBtn.getChildren().add(btnScan);

// Both lists start empty on every click; populateLists fills them from the current top-level
// selection before x_superScan gets them, and any exception goes to x_opFailed with a "General
// exception." prefix.
btnScan.setOnAction(ae -> {
ArrayList files = new ArrayList<>();
ArrayList folders = new ArrayList<>();
try
{
topLevelPane.populateLists(files, folders);
_mainf.x_superScan(files, folders);
}
catch(Exception e) { _mainf.x_opFailed("General exception. " + e.getMessage()); }
});

vbScan.getChildren().addAll(topLevelPane, vbScanBtn);

// ROWS
Pos    pos = Pos.CENTER_RIGHT;

Button btnModifyOp = new Button("Modify selection");
btnModifyOp.setAlignment(pos);
btnModifyOp.setPrefWidth(btnPrefW);
btnModifyOp.setOnAction(ae -> _mainf.x_catalog(true));

Button btnRestore = new Button("View catalog");
btnRestore.setAlignment(pos);
btnRestore.setPrefWidth(btnPrefW);
btnRestore.setOnAction(ae -> _mainf.x_restore());

Button btnRestoreAll = new Button("Restore all");
btnRestoreAll.setAlignment(pos);
btnRestoreAll.setPrefWidth(btnPrefW);
btnRestoreAll.setOnAction(ae -> _mainf.x_restoreAll());

Button btnRestructure = new Button("Restructure catalog");
btnRestructure.setAlignment(pos);
btnRestructure.setPrefWidth(btnPrefW);
btnRestructure.setOnAction(ae -> _mainf.x_restructure());

Button btnRefresh = new Button("Refresh catalog");
btnRefresh.setAlignment(pos);
btnRefresh.setPrefWidth(btnPrefW);
btnRefresh.setOnAction(ae -> _mainf.x_refresh());

Button btnPartScan = new Button("Partial scan");
btnPartScan.setAlignment(pos);
btnPartScan.setPrefWidth(btnPrefW);
btnPartScan.setOnAction(ae -> _mainf.x_partScan());

Button btnCleanUp = new Button("Clean up");
btnCleanUp.setAlignment(pos);
btnCleanUp.setPrefWidth(btnPrefW);
btnCleanUp.setOnAction(ae -> _mainf.x_maintenance());

String notAuth = "";
// When this RegMan call returns false, Restore all and Clean up are disabled and their description
// labels gain the " [REGISTER TO ENABLE] " prefix; otherwise notAuth stays empty and the labels
// are unchanged.
if(!RegMan.getInstance().MxcTixqvtd6qrZc6XxEOqrlzZrr1LT())
{
        btnRestoreAll.setDisable(true);
        btnCleanUp.setDisable(true);
        notAuth = " [REGISTER TO ENABLE] ";
}

// --- Layout all the lines (rows).
final double     spacing = 15;

HBox hbModify = new HBox();
hbModify.setAlignment(Pos.CENTER_LEFT);
hbModify.setSpacing(spacing);

HBox hbRestore = new HBox();
hbRestore.setAlignment(Pos.CENTER_LEFT);
hbRestore.setSpacing(spacing);

HBox hbRestoreAll = new HBox();
hbRestoreAll.setAlignment(Pos.CENTER_LEFT);
hbRestoreAll.setSpacing(spacing);

HBox hbRestructure = new HBox();
hbRestructure.setAlignment(Pos.CENTER_LEFT);
hbRestructure.setSpacing(spacing);

HBox hbRefresh = new HBox();
hbRefresh.setAlignment(Pos.CENTER_LEFT);
hbRefresh.setSpacing(spacing);

HBox hbPartScan = new HBox();
hbPartScan.setAlignment(Pos.CENTER_LEFT);
hbPartScan.setSpacing(spacing);

HBox hbCleanUp = new HBox();
hbCleanUp.setAlignment(Pos.CENTER_LEFT);
hbCleanUp.setSpacing(spacing);

hbModify.getChildren().addAll(btnModifyOp, new Label(NT_MODIFY));
hbRestore.getChildren().addAll(btnRestore, new Label(NT_REST_INDV));
hbRestoreAll.getChildren().addAll(btnRestoreAll, new Label(notAuth + NT_REST_ALL));
hbRestructure.getChildren().addAll(btnRestructure, new Label(NT_RESTRUCT));
hbRefresh.getChildren().addAll(btnRefresh, new Label(NT_REFRESH));
hbPartScan.getChildren().addAll(btnPartScan, new Label(NT_PARTSCAN));
hbCleanUp.getChildren().addAll(btnCleanUp, new Label(notAuth + NT_CLEANUP));
        
// The order given here is the on-screen order, top to bottom.
vbRows.getChildren().addAll(hbModify,
                                                hbRestore,
                                                hbRestoreAll,
                                                hbRestructure,
                                                hbRefresh,
                                                hbPartScan,
                                                hbCleanUp);
vbMain.getChildren().addAll(vbScan, vbRows);
// The header row added in the constructor stays first, followed by the scan section and these
// rows.
sp.setContent(vbMain);
}

/**
 * Body for a paused catalog: a message and two buttons, one resuming the copy through x_copy and
 * one ending it through x_endByUpdate, which per its label updates the catalog without copying.
 */
private void loadPausedPane (ScrollPane sp, VBox vbMain)
{
double     btnPrefW = 120;

// ---- MAIN ROWS
VBox vbRows = new VBox();
vbRows.setSpacing(5);

HBox hbFinOp = new HBox();
hbFinOp.setSpacing(5);
Button btnFinish = new Button("Finish up back up");
Button btnUpdate = new Button("Update catalog but don't copy files");

hbFinOp.getChildren().addAll(btnFinish, btnUpdate);

btnFinish.setOnAction(new EventHandler<ActionEvent>()
{
        @Override
        public void handle(ActionEvent ae)
        {
        _mainf.x_copy();
        }
});

btnUpdate.setOnAction(new EventHandler<ActionEvent>()
{
        @Override
        public void handle(ActionEvent ae)
        {
        _mainf.x_endByUpdate();
        }
});

Label lb = new Label("The are still files to copy. \n" +
                                        "Before other operations can be perfomed, file copying operation has to be completed.\n" + 
                                        "If you don't want the files to be copied, choose 'Update catalog but don't copy files',\n" +
                                        "the catalog will be updated without copying the files.");
// Wrapping keeps the long lines inside a narrow window; the embedded newlines still break where
// written.
lb.setWrapText(true);

vbRows.getChildren().addAll(lb, hbFinOp);


Pos    pos = Pos.CENTER_LEFT;
Button btnModifyOp = new Button("Restore");
btnModifyOp.setAlignment(pos);
btnModifyOp.setPrefWidth(btnPrefW);

// ---- ROWS
final double     spacing = 15;

HBox hbRestore = new HBox();
hbRestore.setSpacing(spacing);

HBox hbModify = new HBox();
hbModify.setSpacing(spacing);

HBox hbRestoreAll = new HBox();
hbRestoreAll.setSpacing(spacing);

HBox hbRestructure = new HBox();
hbRestructure.setSpacing(spacing);

hbModify.getChildren().addAll(btnModifyOp, new Label("Modify selection."));

// Only vbRows, holding the message and the two buttons, goes under the header.
vbMain.getChildren().addAll(vbRows);
sp.setContent(vbMain);
}
} // brabeto.MainPane
