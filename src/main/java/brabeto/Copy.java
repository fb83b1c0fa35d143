/*
 * Runs the backup screen, where a JavaFX pane starts a background thread that copies each pending
 * file location from the catalog into a backup directory and checks every copy with MD5. The
 * worker waits 1.5 seconds, registers a COPY operation, opens the database and creates a
 * DirGetter. store then pulls batches of FileLoc rows until getFilesToCopy returns null, and
 * cleanUp closes the catalog and updates the screen. Every UI change made from the worker goes
 * through Platform.runLater. The volatile _pause flag and the app's stop state are checked before
 * each file, so a pause only takes effect between files.
 */
package brabeto;

import brabeto.bend.misc.Utilz;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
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

public class Copy extends HBox
{
    /**
     * Shared application instance, used for the SQL layer, settings, the operation coordinator and
     * screen switching.
     */
    private final Apt _mainf;

    /**
     * The worker thread sets this in startBackup before store runs, and store relies on it being
     * set.
     */
    DirGetter _dirGetter;
    /**
     * The Pause handler writes this on the FX thread and the worker thread reads it, hence
     * volatile.
     */
    private volatile boolean _pause = false;

    /**
     * ERR_NULL_PATH and ERR_NULL_HASH are written into a location's directory field, with hash
     * "x", in place of a real backup directory when a file can't be copied.
     */
    public static final String ERR_NO_FILE = "@no_file";
    public static final String ERR_NULL_PATH = "@null_path";
    public static final String ERR_NULL_HASH = "@null_hash";


    /**
     * Resets the operation coordinator, then builds the pane, which also starts the backup thread
     * at once.
     */
    public Copy() throws SQLException, BoatException, IOException
    {
        _mainf = Apt.getInst();
        _mainf.opCoordinator.reset();

        getCopyPane();
    }


    /**
     * Builds a title, an indeterminate progress bar, a status label and a Pause button, then
     * starts the backup.
     */
    private void getCopyPane()
    {
        VBox box = new VBox();
        FlowPane flow = new FlowPane();
        flow.setPadding(new Insets(10, 10, 10, 10));
        final Label titleLbl = new Label("Back up");
        titleLbl.setStyle("-fx-font-size: 24pt;");

        flow.getChildren().add(titleLbl);
        VBox inner = new VBox();
        inner.setPadding(new Insets(10, 0, 0, 10));

        VBox copyingBox = new VBox();
        copyingBox.setSpacing(5);

        ProgressBar copyProgress = new ProgressBar();
        copyProgress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        copyProgress.setPrefWidth(320);


        Label lbl1 = new Label("Copying");
        final Label copyMessageLbl = new Label("");
        copyMessageLbl.textProperty().setValue("Getting ready");

        Button btnStopCopy = new Button("Pause");
        HBox btnBox = new HBox();
        btnBox.setSpacing(5);
        btnBox.getChildren().addAll(btnStopCopy);
        // store enables the button from the worker thread once copying begins.
        btnStopCopy.setDisable(true);

        btnStopCopy.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent arg0)
            {
                pause(copyMessageLbl);
            }
        });

        copyingBox.getChildren().addAll(lbl1, copyMessageLbl);
        inner.setSpacing(15);
        inner.getChildren().addAll(copyProgress, copyingBox, btnBox);
        inner.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(flow, inner);
        // Clearing first leaves this layout as the pane's only child.
        this.getChildren().clear();
        this.getChildren().add(box);

        startBackup(btnStopCopy, copyProgress, copyMessageLbl);
    }

    private void startBackup(final Button pauseCopyBtn, final ProgressBar copyProgress, final Label copyMessageLbl)
    {
        // Cleared before the thread starts, so a new run never begins already paused.
        _pause = false;

        Thread thr = new Thread(new Runnable() {

            @Override
            public void run()
            {
                try
                {
                    // ** wait 1.5 seconds before starting
                    Thread.sleep(1500);

                    Settings settings = _mainf.getSettings();
                    // Registers the copy as the current operation before the database is opened.
                    _mainf.opCoordinator.registerOp(Simpleton.Op.COPY);
                    _mainf.sql.openDB();

                    // ** at most 1000 files per backup directory
                    _dirGetter = new DirGetter(1000);

                    // ** make file folder if it doesn't exist
                    if (!settings.fileFolder.toFile().exists())
                    {
                        // Also creates any missing parent folders.
                        Files.createDirectories(settings.fileFolder);
                    }

                    // ** start the copy process
                    store(copyProgress, copyMessageLbl, pauseCopyBtn);

                    // ** clean up
                    cleanUp(pauseCopyBtn, copyProgress, copyMessageLbl);
                }
                catch (IOException | SQLException | InterruptedException | NoSuchAlgorithmException | BoatException e)
                {
                    // Any failure in setup, copying or cleanup ends the whole backup, and the
                    // message goes to x_opFailed; cleanUp is not reached in that case.
                    _mainf.x_opFailed(e.getMessage());
                }
            }
        });

        thr.start();
    }

    /**
     * Walks every pending file location in batches, copies each into the current backup directory
     * and records the result. x is the count taken before the loop and y the files shown so far.
     * Returning early on stop or pause leaves the remaining rows without an update, and cleanUp
     * still runs.
     */
    private void store(final ProgressBar copyProgress, final Label copyMessageLbl, final Button pauseCopyBtn) throws SQLException, IOException,
            BoatException, NoSuchAlgorithmException
    {
        double x = _mainf.sql.getFilesToCopyCount();
        double y = 0;

        _mainf.isRemote();

        ResultWrapper wrapper = null;
        Platform.runLater(new Runnable() {
            @Override
            public void run()
            {
                pauseCopyBtn.setDisable(false);
            }
        });
        // The previous wrapper is passed back on each call, and the loop ends when the call
        // returns null.
        while ((wrapper = _mainf.sql.getFilesToCopy(wrapper)) != null)
        {
            @SuppressWarnings("unchecked")
            ArrayList<FileLoc> fileLocs = (ArrayList<FileLoc>) wrapper.obj;
            for (FileLoc fileLoc : fileLocs)
            {
                // Checked once per file, so a pause waits for the current copy to finish.
                if (_mainf.isStopped() || _pause)
                    return;

                // Called before the null-path check, so a file with no path still counts toward
                // the directory's 1000-file limit.
                GetterValue gv = _dirGetter.getBackupDir();
                String dir = gv.dir;
                Path outputDir = gv.path;

                Path filePath = _mainf.getFilePath(fileLoc.fileId);

                // A file with no source path is marked with ERR_NULL_PATH and hash "x", then
                // skipped.
                if (filePath == null)
                {
                    _mainf.sql.updateFilelocEntry(fileLoc.id, ERR_NULL_PATH, "x");
                    continue;
                }

                // Guards the y / x division; y only advances here, so files with null paths do not
                // move the bar.
                if (x > 0)
                {
                    final String sf = filePath.getFileName().toString();
                    // Captured before y is incremented, so the bar shows the fraction done before
                    // this file: with x = 4 it reads 0, 0.25, 0.5 and 0.75, and cleanUp sets it to
                    // 1.
                    final double progress = y / x;
                    y++;
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run()
                        {
                            copyProgress.setProgress(progress);
                            // Keeps the pausing message on screen once a pause has been requested.
                            if (!_pause)
                                copyMessageLbl.textProperty().setValue(sf);
                        }
                    });
                }

                // The destination is the current backup directory plus the stored location name;
                // copyFile may pick a new name if that one is taken.
                String fileHash = copyFile(filePath, outputDir.resolve(fileLoc.name), fileLoc);
                // Null means the copy failed or its hashes did not match, and the location is then
                // marked with ERR_NULL_HASH.
                if (fileHash == null)
                {
                    _mainf.sql.updateFilelocEntry(fileLoc.id, ERR_NULL_HASH, "x");
                    continue;
                }

                // On success the location gets the directory name and the MD5 hash, and a
                // non-empty signature is stored against the file id.
                String signature = _mainf.getFileSignature(filePath.toFile());
                _mainf.sql.updateFilelocEntry(fileLoc.id, dir, fileHash);
                if (signature.length() > 0)
                    _mainf.sql.updateFileSignature(fileLoc.fileId, signature);
            } // for
        } // while
    }


    /**
     * Closes the catalog and, unless the app has been stopped, updates the screen on the FX
     * thread. After a pause it returns straight to the main screen. Otherwise it turns the Pause
     * button into a Back to main button, fills the bar and brings the window forward.
     */
    private void cleanUp(final Button pauseCopyBtn, final ProgressBar copyProgress, final Label copyMessageLbl) throws IOException, SQLException,
            BoatException
    {
        _mainf.sql.closeCatalog(false, true);

        if (_mainf.isStopped())
            return;

        Platform.runLater(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // Clears the current operation before leaving the copy screen.
                    _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
                    if (_pause)
                    {
                        // ** go to main
                        _mainf.x_main();
                    }
                    else
                    {
                        // Reuses the same button; setting a new handler replaces the pause action.
                        pauseCopyBtn.textProperty().setValue("Back to main");
                        pauseCopyBtn.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent arg0)
                            {
                                _mainf.x_main();
                            }
                        });
                        copyProgress.progressProperty().set(1);
                        copyMessageLbl.textProperty().setValue("Done");
                        _mainf.getStage().setIconified(false);
                        _mainf.getStage().toFront();
                    }
                }
                catch (BoatException | IOException | SQLException e)
                {
                    _mainf.x_opFailed(e.getMessage());
                }
            }
        });
    }


    /**
     * Returns the hash that getFileHash computes for the file at path, without copying anything.
     */
    private String copyFile(Path path) throws SQLException
    {
        return _mainf.getFileHash(path.toFile());
    }

    /**
     * 
     * @param path
     * @param dest - should include the file name
     * @param fileLoc
     * @return md5 hash of the copied file, or null on failure
     * @throws SQLException
     * @throws BoatException
     */
    private String copyFile(Path path, Path dest, FileLoc fileLoc) throws SQLException, BoatException
    {
        // The first loop reserves the destination by creating an empty file. On
        // FileAlreadyExistsException it tries again with a new random name, which is stored in the
        // catalog before the attempt.
        boolean outerTry = true;
        int i = 0;
        ///////////////////////////////////////////////////////////////
        while (outerTry)
        {
            try
            {
                // ** there's a chance that (after rename) the new file name
                // ** will still not be unique and throw exceptions
                // ** this should take care of that. we're trying only 250 times
                // ** then give up.
                if (i > 0)
                {
                    // From the second attempt on, the name is the attempt number, then 15 random
                    // characters, then the original extension. For example, attempt 3 of a .jpg
                    // gives "3" plus 15 characters plus ".jpg", which encodeFileName then
                    // processes.
                    AptFile file = _mainf.getFile(fileLoc.fileId);
                    String ext = Apt.getFileExtension(file.name);
                    if (ext.length() > 0)
                        ext = "." + ext;
                    
                    String name = RestoreDirectories.getRandString(15);
                    name = i + name + ext;
                    name = _mainf.encodeFileName(name, file.id, file.fileCount);
                    // Saved before the file is created, so the catalog name matches the path being
                    // tried.
                    _mainf.sql.updateFilelocName(fileLoc.id, name);
                    
                    // Keeps the original directory and changes only the file name.
                    dest = Paths.get(dest.getParent().toString(), name);
                }
                Files.createFile(dest);
                
                if (i > 250)
                    return null;
                outerTry = false;
            }
            catch (FileAlreadyExistsException e)
            {
                // Counts attempts, and the next pass builds a fresh random name.
                i++;
                Apt.log(e.getMessage());
            }
            catch (IOException e)
            {
                Apt.log(e.getMessage());
                // Any other I/O error ends the method with null and no further attempt.
                return null;
            }
        }
        ///////////////////////////////////////////////////////////////

        try (FileInputStream is = new FileInputStream(path.toFile());
             DigestInputStream dis = new DigestInputStream(is, MessageDigest.getInstance("md5"));
             BufferedInputStream io = new BufferedInputStream(dis);
             FileOutputStream os = new FileOutputStream(dest.toFile());
             DigestOutputStream dos = new DigestOutputStream(os, MessageDigest.getInstance("md5"));)
        {
            // The buffered writer wraps the digest stream, so bytes are hashed as they pass into
            // the file output.
            try (BufferedOutputStream out = new BufferedOutputStream(dos);)
            {
                // Copies in 16 KB chunks; read returns -1 at end of file, which ends the loop.
                byte[] b = new byte[16384];
                int numRead = -1;

                while ((numRead = io.read(b)) >= 0)
                    out.write(b, 0, numRead);

                // Must come before reading the output digest, because DigestOutputStream only
                // hashes bytes that have passed through it, and buffered bytes have not yet done
                // so.
                out.flush();

                // Both digests cover the same byte stream, so they differ only if bytes changed
                // between the read and the write.
                byte[] digest = dis.getMessageDigest().digest();
                byte[] digest1 = dos.getMessageDigest().digest();

                String hash = Utilz.byteToHex(digest);

                // ** compare hash of input file with hash of output file
                if (!hash.equalsIgnoreCase(Utilz.byteToHex(digest1)))
                {
                    // Removes a mismatched copy so that no unverified file stays in the backup
                    // folder.
                    Files.deleteIfExists(dest);
                    // Copy has disparate hashes
                    return null;
                }
                else
                {
                    // Copy was successful
                    return hash;
                }
            }
        }
        catch (NoSuchAlgorithmException | FileNotFoundException e)
        {
            // A missing source file or MD5 provider is logged and returns null, which store
            // records as ERR_NULL_HASH.
            Apt.log(e.getMessage());
            return null;
        }
        catch (IOException e)
        {
            Apt.log(e.getMessage());
            return null;
        }
    }


    /**
     * Only shows a waiting message and sets the flag. The worker sees the flag before the next
     * file, and cleanUp then returns to the main screen.
     */
    private void pause(final Label copyMessageLbl)
    {
        Platform.runLater(new Runnable() {
            @Override
            public void run()
            {
                copyMessageLbl.textProperty().setValue("Pausing... Waiting for current transfer to complete.");
            }
        });

        _pause = true;
    }


    /**
     * Pairs a backup directory name as stored in the catalog with its resolved folder path.
     */
    private class GetterValue
    {
        public final Path path;
        public final String dir;


        public GetterValue(String dir, Path path)
        {
            this.dir = dir;
            this.path = path;
        }
    }


    /**
     * Hands out backup directories and fetches a new one from RestoreDirectories each time the
     * count reaches _limit.
     */
    private class DirGetter
    {
        final int _limit;
        final RestoreDirectories _restoreDirs;
        int _currentCount;
        final Settings _settings;
        String _currentDir;
        Path _currentPath;


        public DirGetter(int limit) throws SQLException, BoatException, IOException
        {
            _settings = _mainf.getSettings();

            _limit = limit;
            // Starting at the limit makes the first getBackupDir call fetch a directory.
            _currentCount = limit;
            _restoreDirs = _mainf.getDirGetter();
            _currentDir = "";

            // CREATE_NEW throws FileAlreadyExistsException, an IOException, if the log file
            // already exists; the worker's catch then ends the backup.
            Files.write(_settings.logFile, new byte[0], StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }

        public GetterValue getBackupDir() throws SQLException, BoatException, IOException
        {
            GetterValue result;

            // A fetched directory may already hold files, and its count is the starting value:
            // with a count of 990 and a limit of 1000, it takes 10 more files before the next
            // switch.
            if (_currentCount >= _limit)
            {
                DirEntry dir = _restoreDirs.getDir();
                _currentCount = dir.count;
                _currentDir = dir.dir;
                _currentPath = _settings.fileFolder.resolve(_mainf.resolveBackupDir(dir.dir));

                // Each directory switch appends the name between percent signs to the log file and
                // syncs it to disk.
                Files.write(_settings.logFile, ("%" + _currentDir + "%\n").getBytes(), StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND, StandardOpenOption.SYNC);

                Files.createDirectories(_currentPath);

                result = new GetterValue(_currentDir, _currentPath);
            }
            else
            {
                result = new GetterValue(_currentDir, _currentPath);
            }

            _currentCount++;

            // Checked on every call, so a null or empty directory name from getDir stops the
            // backup.
            if (_currentDir == null || _currentDir.length() == 0)
                throw new BoatException("Can't get backup directory.");

            return result;
        }
    }
}
