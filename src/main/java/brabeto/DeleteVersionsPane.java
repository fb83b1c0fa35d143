/*
 * Shows a "Deleting versions..." pane and, when deleteVersions is called, removes the given
 * versions on a background thread. The worker deletes the version rows, resets versions for the id
 * and deletes the backed-up files through VersionDeleter. It then closes the catalog if the app
 * was stopped, or otherwise reloads the restore view with the id's remaining versions. It ends by
 * registering RESTORE_VIEW, and any I/O, SQL or app exception goes to x_opFailed.
 */
package brabeto;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class DeleteVersionsPane extends VBox
{
    private final RestorePane _restorePane;
    private final Apt _mainf = Apt.getInst();

    public DeleteVersionsPane(RestorePane restorePane)
    {
        super();

        _restorePane = restorePane;

        showPane();
    }


    private void showPane()
    {
        this.setPadding(new Insets(10, 10, 10, 10));
        this.setSpacing(15);

        Label lblHeader = new Label("Delete versions");
        lblHeader.setStyle("-fx-font-size: 24pt; " + "-fx-font-smoothing-type: lcd;");

        VBox inner = new VBox();
        inner.setSpacing(5);

        Label lblProgress = new Label();
        lblProgress.setText("Deleting versions...");
        lblProgress.setWrapText(true);

        inner.getChildren().addAll(lblProgress);

        this.getChildren().addAll(lblHeader, inner);
    }


    public void deleteVersions(final long id, final ArrayList<FileVersion> versions, final boolean willBackup)
    {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // If registerOp returns true, the worker returns before anything is deleted.
                    if (_mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_DB_ACCESS))
                        return;

                    // Database rows are removed before the backed-up files, and willBackup is
                    // passed on to VersionDeleter.
                    _mainf.sql.deleteVersions(versions);
                    _mainf.sql.resetVersions(id);
                    VersionDeleter versionDeleter = new VersionDeleter(willBackup);
                    versionDeleter.deleteBackedUpFiles(versions);

                    if (_mainf.isStopped())
                    {
                        _mainf.sql.closeCatalog(false);
                    }
                    else
                    {
                        ArrayList<FileVersion> myVersions = _mainf.sql.getAllVersions(id);
                        _mainf.x_reloadRestore_file(_restorePane, myVersions);
                    }

                    _mainf.opCoordinator.registerOp(Simpleton.Op.RESTORE_VIEW);
                }
                catch (IOException | BoatException | SQLException e)
                {
                    _mainf.x_opFailed(e.getMessage());
                }
            }
        });

        thr.start();
    }
}
