/*
 * A JavaFX pane that shows restore progress and copies backed-up files from the backup file folder
 * to a chosen folder or to their original locations. restoreFiles copies the chosen stored
 * versions of one file. restoreFolder and restoreAll walk every directory under one or more roots
 * and copy the latest version of each file that skip() lets through for the mode. Each job runs on
 * a new thread that registers RESTORE_DB_ACCESS first and quits if that call returns true. Cancel
 * sets a volatile flag that is checked before each file. Failures go to one log file created at
 * the first failure, and end() uses that log to choose the final screen.
 */
package brabeto;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;

import brabeto.RestorePane.Mode;
import brabeto.Simpleton.Op;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

//responsible for restoring files and folders
public class RestorePaneSub extends VBox {
    
    private final RestorePane _restorePane;
    private final Label _lblTo = new Label();
    /**
     * Parent folders already confirmed or created, so each one is checked on disk only once per
     * pane.
     */
    private final ArrayList<Path> _okDirs = new ArrayList<>();
    private final Button _btnCancel = new Button("Cancel");
    /**
     * Volatile because the JavaFX thread writes it while the worker thread reads it.
     */
    private volatile boolean _cancel = false;
    private final Apt _mainf;
    /**
     * Stays null until the first failure, and later failures append to the same file. end() shows
     * the error message only when this is non-null.
     */
    private Path _collisionLog = null;
    /**
     * Set only by restoreAll. It makes end() close the catalog and go to the main view instead of
     * reloading the restore pane.
     */
    private boolean _all = false;

    public RestorePaneSub(RestorePane rp) {
        _mainf = Apt.getInst();
        _restorePane = rp;
        showPane();
    }
    
    private void showPane() {
        setPadding(new Insets(10, 10, 10, 10));
        setSpacing(15);
        
        Label lblHeader = new Label("Restore");
        lblHeader.setStyle("-fx-font-size: 24pt; -fx-font-smoothing-type: lcd;");
        
        VBox vbRestoring = new VBox();
        vbRestoring.setSpacing(5);
        Label lblRestoring = new Label();
        lblRestoring.setText("Restoring");
        lblRestoring.setWrapText(true);
        
        
        _lblTo.setWrapText(true);
        vbRestoring.getChildren().addAll(lblRestoring, _lblTo);
        
        // This only sets the flag. The file loops return at their next check, so a copy already in
        // progress finishes, and end() still runs afterwards unless the app is stopped.
        _btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                _cancel = true;
            }
        });
        
        getChildren().addAll(lblHeader, vbRestoring, _btnCancel);
    }
    
    /**
     * A null to means each version is restored into the original file's folder. The job's own
     * thread runs it.
     */
    public void restoreFiles(final long fileId,
            final ArrayList<Long> locIds,
            final Path to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When registerOp returns true, the thread exits at once and neither restores
                    // nor calls end().
                    if (_mainf.opCoordinator.registerOp(Op.RESTORE_DB_ACCESS))
                        return;//do nothing if other threads are busy
                    
                    RestorePaneSub.this.doRestoreFiles(fileId, locIds, to);
                    
                    // If the app was stopped during the copy, the catalog is closed instead of
                    // touching the UI.
                    if (_mainf.isStopped()) {
                        _mainf.sql.closeCatalog(false);
                    }
                    else {
                        RestorePaneSub.this.end();
                    }
                } catch (SQLException | IOException | BoatException ex) {
                    _mainf.x_opFailed(ex.getMessage());
                }
            }
            
        }).start();
    }
    
    /**
     * setToAndFrom gets the caller's to before it is replaced, so the label reads "Original
     * location" when to is null. The second and later versions are prefixed with a counter. For
     * three locations for "a.txt" the results are a.txt, 1_a.txt and 2_a.txt. Locations missing
     * from the catalog do not use up a number.
     */
    private void doRestoreFiles(long fileId, ArrayList<Long> locIds, Path to) throws SQLException, BoatException {
        AptFile f = _mainf.getFile(fileId);
        if (f == null)
            return;
        
        //set "To" label
        setToAndFrom(to);
        
        // If this lookup also gives null, destP stays null and each version is logged as
        // DEST_INVALID.
        if (to == null) {
            //get the dir of the original file!
            to = _mainf.getDirPath(f.parentId);
        }
        
        int counter = 0;
        for (Long locationId: locIds) {
            if (this._cancel || _mainf.isStopped())
                return;
            
            FileLoc fL = _mainf.sql.getFileLocById(locationId);
            
            if (fL == null)
                continue;
            
            String fname = f.name;
            if (counter > 0)
                fname = counter + "_" + fname;
            
            String dir = _mainf.resolveBackupDir(fL.dir);
            Path sourceP = null;
            // An empty resolved backup dir leaves sourceP null, which copyFile logs as
            // NOT_BACKEDUP.
            if (dir.length() > 0)
                sourceP = Paths.get(dir, fL.name);
            
            Path destP = null;
            if (to != null)
                destP = to.resolve(fname);
            
            this.copyFile(sourceP, destP);
            counter++;
        }
    }
    
    /**
     * Restores one folder to its original location by calling the list version with a null
     * destination.
     */
    public void restoreFolder(final long folderId,
            final Mode restoreMode) {
        ArrayList<Long> roots = new ArrayList<>();
        roots.add(folderId);
        this.restoreFolder(roots, null, restoreMode);
    }
    
    public void restoreFolder(final long folderId,
            final Path to,
            final Mode restoreMode) {
        ArrayList<Long> roots = new ArrayList<>();
        roots.add(folderId);
        this.restoreFolder(roots, to, restoreMode);
    }

    //not in the gui thread
    private void restoreFolder(final ArrayList<Long> roots,
            final Path to,
            final Mode restoreMode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_mainf.opCoordinator.registerOp(Op.RESTORE_DB_ACCESS))
                        return;//do nothing if other threads are busy

                    // end() runs once, after every root finished while the app was not stopped. Once
                    // the app stops, the catalog is closed and the remaining roots are skipped.
                    for (long rootId: roots) {
                        RestorePaneSub.this.doRestoreFolder(rootId, to, restoreMode);

                        if (_mainf.isStopped()) {
                            _mainf.sql.closeCatalog(false);
                            return;
                        }
                    }

                    RestorePaneSub.this.end();
                } catch (SQLException | IOException | BoatException ex) {
                    _mainf.x_opFailed(ex.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * Returns true when a file should not be copied. ALL copies everything. The ACTIVE modes keep
     * only FILE_SELECTED or FILE_TOP_LEVEL files. The DESELECT modes keep only REMOVE files, and
     * the DELETED modes keep only FILE_DELETED files. Any other mode skips every file.
     */
    private boolean skip(final Mode restoreMode, final byte flag) {
        switch (restoreMode) {
            case ALL:
                return false;
            case ACTIVE:
            case ACTIVE_VERSION:
                return (flag != Flags.FILE_SELECTED && flag != Flags.FILE_TOP_LEVEL);
            case DESELECT:
            case DESELECT_VERSION:
                return flag != Flags.REMOVE;
            case DELETED:
            case DELETED_VERSION:
                return flag != Flags.FILE_DELETED;
            default:
                return true;
        }
    }
    
    /**
     * Walks every directory under rootDirId and copies the latest stored version of each
     * non-skipped file. Cancel or stop ends the walk at the next file.
     */
    private void doRestoreFolder(long rootDirId,
            Path to,
            Mode restoreMode) throws SQLException, BoatException {
        
        setToAndFrom(to);
        
        ArrayList<Directory> dirs = _mainf.getAllDirs(rootDirId);
        for (Directory d: dirs) {
            ResultWrapper<ArrayList<AptFile>> fsWrapper = null;
            // Paging contract: the first call passes null, each later call passes back the
            // previous wrapper, and null ends the directory's files.
            while((fsWrapper = _mainf.sql.getAllChildrenFiles(fsWrapper, d.id)) != null) {
                //for this directory get all children and copy the latest version to the correct "restored" dir
                for (AptFile f: fsWrapper.obj) {
                    if (this._cancel || _mainf.isStopped())
                        return;
                    
                    if (skip(restoreMode, f.flag))
                        continue;
                    
                    FileLoc fl = _mainf.sql.getLatestVersion(f.id);
                    if (fl == null)
                        continue;//something fishy with the file database!!
                    
                    String dir = _mainf.resolveBackupDir(fl.dir);
                    Path sourceP = null;
                    if (dir.length() > 0)//if looks like a dir!
                        sourceP = Paths.get(dir, fl.name);
                    
                    //get the rel path from the root dir id!!
                    Path destP = null;
                    // With no target, a file goes back to its current catalog path. Otherwise its
                    // path relative to the root is appended to to. A null relative path leaves
                    // destP null, which is logged as DEST_INVALID.
                    if (to == null)
                        destP = _mainf.getFilePath(f.id/*current-file-id*/);
                    else {
                        Path p = _mainf.getFilePathForRestoreHalted(f.id, rootDirId);
                        if (p != null) {
                            destP = to.resolve(p);
                        }
                    }
                    
                    this.copyFile(sourceP, destP);
                }
            }
        }
    }
    
    /**
     * Written to the failure log as "@" followed by the constant's name.
     */
    private enum Reason4Failure {
        FILE_EXISTS, IO_EXCEPTION, NOT_BACKEDUP, DEST_INVALID, SOURCE_DEST_NULL
    }
    
    /**
     * Logs any missing piece and returns without copying. Both paths missing gives
     * SOURCE_DEST_NULL, a missing source gives NOT_BACKEDUP, and a missing destination gives
     * DEST_INVALID. A BoatException from getSettings is not caught here and ends the whole job.
     */
    private void copyFile(Path source, Path dest) throws BoatException {
        if (source == null && dest == null) {
            logFailure("?", "?", Reason4Failure.SOURCE_DEST_NULL);
            return;
        }
        
        if (source == null) {
            logFailure("?", dest.toString(), Reason4Failure.NOT_BACKEDUP);
            return;
        }
        
        if (dest == null) {
            logFailure(source.toString(), "?", Reason4Failure.DEST_INVALID);
            return;
        }
        
        // Stored source paths are relative to the settings fileFolder.
        Path sourceFull = _mainf.getSettings().fileFolder.resolve(source);
        
        Path dParent = dest.getParent();
        // A destination with no parent is skipped with no log entry; one whose folder can't be
        // created is logged as DEST_INVALID.
        if (dParent == null)
            return;
        
        // For example, restoring ten files into one new folder creates it on the first file and
        // only looks it up in _okDirs for the other nine.
        if (!_okDirs.contains(dParent)) {
            if (!dParent.toFile().exists()) {
                try {
                    Files.createDirectories(dParent);
                } catch (IOException ex) {
                    logFailure(source.toString(), dest.toString(), Reason4Failure.DEST_INVALID);
                    return; //cant create folders
                }
            }
            _okDirs.add(dParent);
        }
        
        try {
            // With no copy options, an existing destination is never overwritten. It raises
            // FileAlreadyExistsException, which is logged as FILE_EXISTS.
            Files.copy(sourceFull, dest);
        } catch (FileAlreadyExistsException ex) {
            logFailure(source.toString(), dest.toString(), Reason4Failure.FILE_EXISTS);
        } catch (IOException ex) {
            logFailure(source.toString(), dest.toString(), Reason4Failure.IO_EXCEPTION);
        }
    }
    
    /**
     * Appends one line per failure. Errors while creating the log or writing to it are swallowed,
     * so a logging failure never stops the restore.
     */
    private void logFailure(final String source,
            final String dest,
            final Reason4Failure reason) {
        if (_collisionLog == null) {
            //initial file
            try {
                //create a folder to hold the collision logs... and log each failure to that!
                Path p = _mainf.getSettings().restoreErrorFolder;
                if (!p.toFile().exists()) {
                    Files.createDirectories(p);
                }

                // The name joins Apt.currentDate and the current time in milliseconds, so each
                // pane that fails gets its own log file.
                _collisionLog = p.resolve(Apt.currentDate + "_" +
                        System.currentTimeMillis() + ".txt");
                Files.createFile(_collisionLog);
            } catch (BoatException | IOException ex) {
                //cant get it
            }
        }
        
        // A log that could not be made is not written to.
        if (_collisionLog == null)
            return;

        try {
            // Each line looks like "@FILE_EXISTS src --> dest". getBytes uses the platform default
            // charset.
            String s = "@" + reason.toString() + " " + source + " --> " + dest + "\n";
            Files.write(_collisionLog, s.getBytes(), StandardOpenOption.APPEND);
        } catch (IOException ex) {

        }
    }
    
    /**
     * With no failures it moves on at once: to the restore view for a single restore, or to the
     * main view after restoreAll or with no pane. With failures, it first shows the log path and
     * waits for Back, which then takes the same two routes.
     */
    private void end() throws SQLException, IOException, BoatException {
        if (_collisionLog == null) {
            if (!this._all && _restorePane != null) {
                _mainf.x_reloadRestore(_restorePane);
                _mainf.opCoordinator.registerOp(Op.RESTORE_VIEW);//reload the view!
            }
            else {
                _mainf.sql.closeCatalog(false);//close the db before leaving!
                _mainf.opCoordinator.registerOp(Op.NOTHING);
                _mainf.x_main();
            }
        }
        else {
            // Posted to the JavaFX thread because end() is called from the worker thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    _lblTo.setText("Some files can't be restored please check "
                            + _collisionLog.toString()
                            + " inside restore_error_log folder. "
                            + "You may need to restore the files manually.");
                    _btnCancel.setText("Back");
                    _btnCancel.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            try {
                                if (!_all && _restorePane != null) {
                                    _mainf.x_reloadRestore(_restorePane);
                                    _mainf.opCoordinator.registerOp(Op.RESTORE_VIEW);//reload the view!
                                }
                                else {
                                    _mainf.sql.closeCatalog(false);//close the db before leaving!
                                    _mainf.opCoordinator.registerOp(Op.NOTHING);
                                    _mainf.x_main();
                                }
                            } catch (SQLException | IOException | BoatException ex) {
                                _mainf.x_opFailed(ex.getMessage());
                            }
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Runs on the caller's thread until the worker starts. It registers RESTORE_VIEW and returns
     * if that call reports busy, then opens the database before reading the root ids. The worker
     * registers RESTORE_DB_ACCESS on its own. Errors at this stage go to x_opFailed.
     */
    public void restoreAll(final Path to,
            final Mode restoreMode) {
        try {
            if (_mainf.opCoordinator.registerOp(Op.RESTORE_VIEW))
                return;
            
            _mainf.sql.openDB();
            _all = true;
            ArrayList<Long> rootDirIds = _mainf.sql.getRootDirs();
            restoreFolder(
                    rootDirIds,
                    to,
                    restoreMode
            );
        } catch (SQLException | IOException | BoatException ex) {
            _mainf.x_opFailed(ex.getMessage());
        }
    }
    
    /**
     * Posted with runLater so that worker threads can update the label.
     */
    private void setToAndFrom(final Path to) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String restoreToStr;
                // A null target shows "@Original location"; any other path is shortened by
                // stringTruncater before display.
                if (to == null)
                    restoreToStr = "@" + "Original location";
                else
                    restoreToStr = _mainf.stringTruncater(to.toString());
                _lblTo.setText("To > " + restoreToStr);
            }
        });
    }

}
