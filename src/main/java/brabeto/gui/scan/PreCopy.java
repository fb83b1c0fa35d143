package brabeto.gui.scan;

import brabeto.Apt;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.DeletedFile;
import brabeto.Flags;
import brabeto.NewFile;
import brabeto.ResultWrapper;
import brabeto.Simpleton;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.RegMan;
import brabeto.bend.scan.SelectionMaker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Runs the step before copying: records the selection, updates moved and deleted entries, then
 * queues modified and new files. Ends by reporting through the callback whether copying should
 * follow.
 */
public class PreCopy {
	
	private final Apt _mainf;
	private final boolean _copy;
	private final BoatTree _tree;
	private final PreCopyDoneCallback _callback;
	private FileWriter _copyList = null;
	
	public interface PreCopyDoneCallback {
		public void done(boolean hasFilesToCopy);
	}
	
	public PreCopy(Apt mainf, boolean copy, BoatTree tree, PreCopyDoneCallback cb) {
		_mainf = mainf;
		_copy = copy;
		_tree = tree;
		_callback = cb;
	}
	
	/**
	 * closeTempDB runs after the work here even when a stop was seen, but not when an exception
	 * escapes.
	 */
	public void preCopy() throws Exception {
		boolean copy = _copy;
		
		// register this operation
		if (_mainf.opCoordinator.registerOp(Simpleton.Op.PRECOPY)) {
			return;
		}
		
		/*
		 * We aren't copying just yet because selections can still be made
		 * unless stopped. Temp files are key for doing what we're about to
		 * do. Later they must be deleted.
		 */
		
		figureOutWhatToCopy(copy);
		// Must run after figureOutWhatToCopy, since hasFilesToCopy reads what that step stored.
		preCopy(copy);
		_mainf.sql.closeTempDB();
	}
	
	private void preCopy(boolean copy) throws SQLException, IOException, BoatException {
		// stopped?
		if (_mainf.isStopped()) {
			// On stop the catalog is closed with true rather than false, and the callback is never
			// called.
			_mainf.sql.closeCatalog(true);
			return;
		}
		
		// what's next?
		if (_mainf.sql.hasFilesToCopy() && copy) {
			// close catalog due to op conflict with copy operation
			_mainf.sql.closeCatalog(false);
			
			// A true result from registerOp returns without calling the callback.
			if (_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING)) {
				return;
			}
			
			// copy files right away...
			_callback.done(true);
		} else {
			// We don't have files to copy.
			// There's no op sync issue anymore
			_mainf.sql.closeCatalog(false);
			
			if (_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING)) {
				return;
			}
			_callback.done(false);
		}
	}
	
	private void figureOutWhatToCopy(boolean copy) throws Exception {
		// store selected dirs/files in temp
		(new SelectionMaker(_mainf, _tree)).makeSelection();
		
		// update existing files
		updateMovedFiles();
		updateDeletedFiles();
		// Runs even after a stop during the updates; the stop check only guards queuing files to
		// copy.
		_mainf.sql.selectNewDirs();
		
		if (_mainf.isStopped()) {
			return;
		}
		
		// An unregistered copy copies nothing; a list of the files to copy goes in the archive's
		// files folder instead, named copy_list_ and the current time in milliseconds.
		if (!RegMan.getInstance().MxcTixqvtd6qrZc6XxEOqrlzZrr1LT()) {
			Files.createDirectories(_mainf.getSettings().fileFolder);
			_copyList = new FileWriter(_mainf.getSettings().fileFolder.resolve("copy_list_" + System.currentTimeMillis()).toFile(), true);
		}
		
		try {
			// mod files to copy
			list("MODIFIED FILES");
			storeModFilesToCopy(copy);
			
			// new files to copy
			list("\r\nNEW FILES");
			storeNewFilesToCopy(copy);
		} finally {
			if (_copyList != null)
				_copyList.close();
		}
	}
	
	/** A line of the copy list, when one is written. */
	private void list(Object line) throws IOException {
		if (_copyList != null)
			_copyList.write(line + "\r\n");
	}

	private void updateDeletedFiles() throws SQLException {
		ResultWrapper rw = null;
		
		// Each call gets the previous ResultWrapper and returns the next batch, or null when none
		// are left. A stop inside returns from the whole method.
		while ((rw = _mainf.sql.getTempDeletedFiles(rw)) != null) {
			@SuppressWarnings("unchecked")
			ArrayList<DeletedFile> deletedFiles = (ArrayList<DeletedFile>)rw.obj;
			
			for (DeletedFile file : deletedFiles) {
				if (_mainf.isStopped()) {
					return;
				}
				// update file flag
				_mainf.sql.updateFileFlag(file.id, Flags.FILE_DELETED);
			}
		}
	}

	private void updateMovedFiles() throws SQLException, NoSuchAlgorithmException {
		ResultWrapper rw = null;
		
		while ((rw = _mainf.sql.getTempMovedFiles(rw)) != null) {
			@SuppressWarnings("unchecked")
			ArrayList<NewFile> nfs = (ArrayList<NewFile>)rw.obj;
			
			for (NewFile nf : nfs) {
				if (_mainf.isStopped()) {
					// Stopping here also skips deleteTempMovedFiles.
					return;
				}
				File f = new File(nf.location);
				
				_mainf.sql.updateFileMoved(nf.origId, nf.dir, f.getName(), _mainf.getFileSignature(f));
			}
		}
		
		// delete moved/touched files for next time, once every page is applied
		_mainf.sql.deleteTempMovedFiles();
	}
	
	private void storeModFilesToCopy(boolean copy) throws Exception {
		ResultWrapper rw = null;
		
		// Save mod files to temp
		while ((rw = _mainf.sql.getModifiedFiles(rw)) != null) {
			@SuppressWarnings("unchecked")
			ArrayList<AptFile> aptFiles = (ArrayList<AptFile>)rw.obj;
			
			for (AptFile aptFile : aptFiles) {
				if (_mainf.isStopped()) {
					return;
				}
				
				list(aptFile);
				
				long fileId = aptFile.id;
				
				// Copy or update file sig
				if (copy) {
					// Get latest version so that we can increment by 1
					int versionNum = _mainf.sql.getLatestVersionNum(fileId) + 1;
					// file count
					int partNum = aptFile.fileCount + 1;
					
					/*
					 * The file is copied and stored in a disk with the fileId + partNum + OS signature.
					 * This way we can always map a file back to the disk by fileId
					 */
					_mainf.sql.addFileLocPart(fileId, _mainf.encodeFileName(aptFile.name, fileId, partNum),
							partNum, versionNum, Apt.currentDate);
				} else {
					// Update file sig instead
					updateFileSig(aptFile.id);
				}
			}
		}
	}
	
	private void storeNewFilesToCopy(boolean copy) throws Exception {
		ResultWrapper rw = null;
		
		// Save new files to temp
		while ((rw = _mainf.sql.getTempNewFiles(rw)) != null) {
			@SuppressWarnings("unchecked")
			ArrayList<NewFile> newFiles = (ArrayList<NewFile>)rw.obj;
			
			for (NewFile newFile : newFiles) {
				if (_mainf.isStopped()) {
					return;
				}
				
				list(newFile);
				
				// Create a new file entry
				Path ph = Paths.get(newFile.location);
				// The catalog entry is made whether or not copy is set; only the location part
				// depends on it.
				long fileId = _mainf.sql.addFile(newFile.dir, ph.getFileName().toString(),
						Flags.FILE_SELECTED, "new");
				// Add file location(s) and version.
				// The file is copied and stored in a disk with the fileId + OS signature.
				// This way we can always map a file back to the disk by fileId
				if (copy) {
					// New files always start at part 1.
					int partNum = 1;
					
					// version is always 0 for new files
					_mainf.sql.addFileLocPart(fileId, _mainf.encodeFileName(ph.getFileName().toString(), fileId, partNum),
							partNum, 0, Apt.currentDate);
				} else {
					// Update file sig instead
					updateFileSig(fileId);
				}
			}
		}
	}
	
	// update file sig
	private void updateFileSig(Long id ) throws SQLException, NoSuchAlgorithmException {
		// Boxed parameter; the callers here pass a primitive id, so it is never null from them.
		if (id == null) {
			return;
		}
		Path ph = _mainf.getFilePath(id);
		
		if (ph != null) {
			String sig = _mainf.getFileSignature(ph.toFile());
			
			// Static stuff should at least have this
			if (sig.length() > 0) {
				_mainf.sql.updateFileSignature(id, sig);
			}
		}
	}
}
