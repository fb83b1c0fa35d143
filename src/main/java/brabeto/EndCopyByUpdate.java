/*
 * Finishes a pending copy without copying any files: each pending location is marked "@skipped"
 * and its file's signature is refreshed. The constructor resets the coordinator, builds the pane
 * with a disabled Cancel button and starts the worker thread. The worker registers END_BY_UPDATE,
 * opens the database, enables Cancel and runs doUpdate. A normal finish or a cancel closes the
 * catalog and goes to the main screen, while a stop without cancel only closes the catalog.
 * _cancel is set on the FX thread and read by the worker, hence volatile.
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
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

public class EndCopyByUpdate extends VBox
{
    final Apt _mainf;
    final Button _btnCancel = new Button("Cancel");
    volatile boolean _cancel = false;


    public EndCopyByUpdate()
    {
        _mainf = Apt.getInst();
        _mainf.opCoordinator.reset();

        this.setPadding(new Insets(25, 25, 25, 25));
        this.setSpacing(15);

        Label lblTitle = new Label("Finishing up copy ...");
        lblTitle.setStyle("-fx-font-size: 18pt; " + "-fx-font-smoothing-type: lcd;");

        ProgressBar copyProgress = new ProgressBar();
        copyProgress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        copyProgress.setPrefWidth(320);

        Label lblInfo = new Label();
        lblInfo.textProperty().setValue("Finishing up copy without actually copying files.");
        lblInfo.setWrapText(true);

        _btnCancel.setDisable(true);
        _btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event)
            {
                _cancel = true;
            }
        });

        this.getChildren().addAll(lblTitle, copyProgress, lblInfo, _btnCancel);

        update();
    }


    private void update()
    {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // If registerOp returns true, the worker does nothing.
                    if (_mainf.opCoordinator.registerOp(Simpleton.Op.END_BY_UPDATE))
                        return;

                    _mainf.sql.openDB();

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run()
                        {
                            _btnCancel.setDisable(false);
                        }
                    });

                    doUpdate();

                    // A completed run closes the catalog with false, while a stop or cancel closes
                    // it with true.
                    if (!_mainf.opCoordinator.isStopped() && !_cancel)
                    {
                        _mainf.sql.closeCatalog(false);
                        _mainf.x_main();                        
                    }
                    else
                    {
                        _mainf.sql.closeCatalog(true);

                        if (_cancel)
                        {
                            _mainf.sql.closeCatalog(true);
                            _mainf.x_main();
                        }
                    }

                    _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
                }
                catch (BoatException | SQLException | NoSuchAlgorithmException | IOException e)
                {
                    _mainf.x_opFailed(e.getMessage());
                }
            }
        });

        thr.start();
    }


    private void doUpdate() throws SQLException, NoSuchAlgorithmException
    {
        ResultWrapper wrapper = null;
        while ((wrapper = _mainf.sql.getFilesToCopy(wrapper)) != null)
        {
            @SuppressWarnings("unchecked")
            ArrayList<FileLoc> fileLocs = (ArrayList<FileLoc>) wrapper.obj;
            for (FileLoc fileLoc : fileLocs)
            {
                // Checked before each location, so a cancel leaves the remaining rows without an
                // update.
                if (_mainf.isStopped() || _cancel)
                    return;

                Path filePath = _mainf.getFilePath(fileLoc.fileId);
                if (filePath == null)
                {
                    _mainf.sql.updateFilelocEntry(fileLoc.id, Copy.ERR_NULL_PATH, "x");
                    continue;
                }
                String signature = _mainf.getFileSignature(filePath.toFile());
                _mainf.sql.updateFilelocEntry(fileLoc.id, "@skipped", "x");
                if (signature.length() > 0)
                    _mainf.sql.updateFileSignature(fileLoc.fileId, signature);
            } // for
        } // while
    }
}
