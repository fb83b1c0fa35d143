/*
 * Shows a refresh screen and, on a background thread, recomputes the signature of each active file
 * that has a path, storing it in the catalog while a progress bar advances. The constructor builds
 * the controls first and then starts the thread, which registers REFRESH, opens the database, runs
 * exRefresh and closes the catalog: as paused when stopped or cancelled, normally otherwise.
 * Cancel stays disabled until the operation is registered, and after a normal finish the same
 * button becomes "Back to main".
 */
package brabeto;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
A pane to refresh catalog. Refreshing records the signatures of the active files.
*/
public class RefreshPane extends HBox
{
final Apt _mainf;
final ProgressBar _pbProgress = new ProgressBar();
final Button _btnCancel = new Button("Cancel");
/**
 * Set on the JavaFX thread by Cancel and read by the worker between files; volatile makes the
 * change visible to the worker.
 */
volatile boolean _cancel = false;

public RefreshPane(int version)
{
super();
this._mainf = Apt.getInst();

getRefreshPane();

refresh(version);
}

private void getRefreshPane()
{
VBox vb = new VBox();
FlowPane fp = new FlowPane();
fp.setPadding(new Insets(10, 10, 10, 10));
Label lb = new Label("Refresh catalog");
lb.setStyle("-fx-font-size: 24pt;");
fp.getChildren().add(lb);

VBox r1c = new VBox();
r1c.setPadding(new Insets(10, 0, 0, 10));

// Progress bar
VBox vbProgress = new VBox();
vbProgress.setSpacing(5);
_pbProgress.setProgress(-1);
_pbProgress.setPrefWidth(320);
Label lblRefreshing = new Label("Refreshing");
HBox vbCommand = new HBox();
vbCommand.setSpacing(5);
vbCommand.getChildren().addAll(_btnCancel);
_btnCancel.setDisable(true);
_btnCancel.setOnAction(new EventHandler<ActionEvent>()
{
@Override
public void handle(ActionEvent ae)
{
_cancel = true;
} // handle()
});

vbProgress.getChildren().addAll(lblRefreshing);
r1c.setSpacing(15);
r1c.getChildren().addAll(_pbProgress, vbProgress, vbCommand);
r1c.setAlignment(Pos.CENTER_LEFT);

vb.getChildren().addAll(fp, r1c);
getChildren().clear();
getChildren().add(vb);		
}

private void refresh(final int version)
{
Thread th = new Thread(new Runnable()
{
@Override
public void run()
{
try
{
// Short pause before the refresh starts.
Thread.sleep(1500);

// If registerOp returns true the worker exits here, leaving Cancel disabled and the database
// unopened.
if(_mainf.opCoordinator.registerOp(Simpleton.Op.REFRESH))
        return;

Platform.runLater(new Runnable()
{
        @Override
        public void run()
        {
        _btnCancel.setDisable(false);
        }
});

_mainf.sql.openDB();
exRefresh();
// A negative version skips this step.
if(version >= 0)
        _mainf.sql.setVersion(version);

if(_mainf.isStopped() || _cancel)
{
        // Stopped or cancelled: close the catalog as a paused job.
        _mainf.sql.closeCatalog(true);

        // If user pressed cancel then go back to main.
        if(_cancel)
        {
                // Only a cancel resets the coordinator and returns to main; a stop leaves both as
                // they are.
                _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
                _mainf.x_main();
        } // if

        return;
} // if

_mainf.sql.closeCatalog(false);
_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);

Platform.runLater(new Runnable()
{
        @Override
        public void run()
        {
        _btnCancel.textProperty().setValue("Back to main");
_btnCancel.setOnAction(new EventHandler<ActionEvent>()
{
        @Override
        public void handle(ActionEvent ae)
        {
        _mainf.x_main();
        }
});
}
});
} // try
catch(IOException | SQLException | NoSuchAlgorithmException | InterruptedException | BoatException e)
{
        // Any failure, including an interrupted pause, is passed to x_opFailed with the exception
        // message.
        _mainf.x_opFailed(e.getMessage());
} // catch
} // run()
});

th.setPriority(Thread.MIN_PRIORITY);
th.start();
}

private void exRefresh () throws SQLException, NoSuchAlgorithmException, IOException, BoatException
{
// Held as doubles so processed / numFiles divides in floating point instead of truncating to 0.
double numFiles = _mainf.sql.getActiveFilesCount();
double processed = 0;
ResultWrapper limit = null;

// Each call gets the previous batch's ResultWrapper, null on the first, and the loop ends when it
// returns null.
while((limit = _mainf.sql.getAllActiveFiles(limit)) != null)
{
for(final AptFile x : (ArrayList<AptFile>) limit.obj)
{
if(_mainf.isStopped() || _cancel)
        return;

Path p = _mainf.getFilePath(x.id);
if(p != null)
{
        // Files marked "new" or "notSel" keep their signature.
        boolean vnew = true;

        // A null signature counts as needing a refresh; "new" and "notSel" in any letter case are
        // left untouched.
        if(x.sig != null)
                vnew = !x.sig.equalsIgnoreCase("new") && !x.sig.equalsIgnoreCase("notSel");

        if(vnew)
                _mainf.sql.updateFileSignature(x.id, _mainf.getFileSignature(p.toFile()));
} // if

// Progress advances even for files skipped for lack of a path, so the bar tracks files visited.
if(numFiles > 0)
{
        // Taken before the increment and copied to a final local for the runLater task: with 4
        // files the bar shows 0, 0.25, 0.5 and 0.75.
        final double fprog = processed / numFiles;
        processed++;
Platform.runLater(new Runnable()
{
@Override
public void run()
{
_pbProgress.setProgress(fprog);
} // run()
});
} // if
} // for
} // while
}
} // brabeto.RefreshPane
