/*
 * Runs the JavaFX application. start builds one 650x550 window whose StackPane shows a single
 * screen at a time, publishes the instance through getInst, and wires in the shared SQLines and
 * Simpleton singletons. The x_ methods switch screens by handing a new pane to loadThis inside an
 * FX runnable. The error variants first register an EXCEPTION operation and close the database.
 * The path helpers rebuild directory and file paths from parent links read through sql, so they
 * need start to have run. The remaining helpers encode backup file names and compute hashes.
 */
package brabeto;

import brabeto.bend.misc.RegMan;
import brabeto.bend.misc.Utilz;
import brabeto.gui.copy.SuperCopy;
import brabeto.gui.maintenance.MaintPane;
import brabeto.gui.misc.ImgGetter;
import brabeto.gui.misc.RunFX;
import brabeto.gui.misc.TerminalError;
import brabeto.gui.partscan.PartScan;
import brabeto.gui.recovery.Recovery;
import brabeto.gui.restore.Restore;
import brabeto.gui.restore.RestoreAll;
import brabeto.gui.restruct.Restructure;
import brabeto.gui.scan.SuperScan;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class Apt extends Application
{
	/**
	 * Set in start and returned by getInst. It stays null until start runs, so static callers such
	 * as AnalMover fail before then.
	 */
	private static Apt _mainf = null;
	public SQLines sql;
	public Simpleton opCoordinator;
	
	public static final String hashAlg = "sha-1";
	public static final int DIR_SIZE_LIMIT = 1000;
	
	/**
	 * Computed once when the class loads, in yyyyMMdd form, so it does not advance while the
	 * application stays open.
	 */
	public static final String currentDate = getCurrentDate();
		
	public static final String DIR_MARKER = "%";
	
	//GUI
	private final StackPane _pane = new StackPane();
	/**
	 * Null until start assigns it; getSettings throws instead of handing out null.
	 */
	private Settings _archiveSettings = null;
	private Stage _primaryStage;
	private boolean _isRemote = false;
	
	private static final BoatLogger _logger = new BoatLogger();
	
	public static Registration registration;
	
	public static final String boatVx = "backUp_0";
	
	/**
	 * Fixed to NotDevMode, so stack traces and w output are suppressed and deleteLog reports true.
	 */
	public static final ExecMode execMode = new NotDevMode();
	
	public void start(Stage primaryStage) 
	{ 		
		Image icon32 = ImgGetter.getInstance().logo32();
		Image icon16 = ImgGetter.getInstance().logo16();
		
		if(icon32 != null && icon16 != null)
			primaryStage.getIcons().addAll(icon32, icon16);
		
        Scene scene = new Scene(_pane, 650, 550);

        primaryStage.setTitle(boatVx);
        primaryStage.setScene(scene);
        primaryStage.show();
        
        // Published only after the window is shown, so getInst returns null before this point.
        _mainf = this;
        
		sql = SQLines.getInstance();
		opCoordinator = Simpleton.getInstance();
		
		this._primaryStage = primaryStage;
		
		// getSettings and every catalog path used below, such as the backup and log paths, read
		// from this object.
		_archiveSettings = new Settings(new File("D:\\Download\\cts\\fubatz"), Settings.AttributeType.PLAIN);
		
		// Without an environment the license path cannot be set, so the terminal error pane
		// replaces the normal flow.
		if(Enviro.getInstance() == null)
			x_opTerminallyFailed(new BoatException("Can't figure out application location."));
		else
		{
			RegMan.getInstance().setLicense(Enviro.getInstance().getLicensePath());
			x_superMain();
		}
	}
	
	public Image getFolderImage()
	{
		return ImgGetter.getInstance().folderIcon();
	}
	
	@Override
	public void stop() throws Exception
	{	
		// Both ExecMode variants return false here, so with the modes defined in this class STOP
		// is registered on shutdown.
		if(!execMode.skipStop())
			opCoordinator.registerOp(Simpleton.Op.STOP);
	
		super.stop();
	}
	
	/**
	 * Builds the scan pane with the file and directory id lists, shows it, then starts scanning,
	 * all in one runnable.
	 */
	public void x_superScan(ArrayList<Long> files, ArrayList<Long> dirs)
	{
		RunFX.run(() -> 
		{
			SuperScan superScan = new SuperScan(_mainf, files, dirs);
			
			loadThis(superScan);
			
			superScan.startScan();
		});
	}
	
	/**
	 * Registers an EXCEPTION operation and closes the database before showing a TerminalError with
	 * the exception message.
	 */
	public void x_opTerminallyFailed(Exception e)
	{
		RunFX.run(() -> 
		{
			TerminalError term = new TerminalError(e.getMessage());
			try 
			{
				opCoordinator.registerOp(Simpleton.Op.EXCEPTION);
				sql.closeOnError();
			}
			catch(BoatException | SQLException | IOException e1) { }
			// A failing cleanup step still shows the error pane.
			loadThis(term);
		});
	}
	
	/**
	 * Prints the stack trace only in dev mode, then hands just the message to the string overload.
	 */
	public void x_opFailed(Exception e) 
	{
		if(execMode.isDevMode())
			e.printStackTrace();
		
		x_opFailed(e.getMessage());	
	}
	
	/**
	 * Follows the same cleanup sequence as x_opTerminallyFailed but shows an ErrorPane, passing
	 * the message through unchanged.
	 */
	public void x_opFailed(String message)
	{
		final String msg = message;
		
		if(execMode.isDevMode())
			w("[ERROR]", msg);
		
		RunFX.run(() -> 
		{
			ErrorPane errorPane = new ErrorPane(msg);
			try 
			{	
				opCoordinator.registerOp(Simpleton.Op.EXCEPTION);
				sql.closeOnError();			
			} 
			catch (BoatException | SQLException | IOException e) { }
			// A failing cleanup step still shows the error pane.
			loadThis(errorPane);
		});
	} 
		
	//GUI
	public void x_catalog(boolean fromFile)
	{	
		// The catch-all also covers failures of the Catalog constructor itself, which become an
		// error pane.
		RunFX.run(() -> 
		{
			try
			{
				loadThis(new brabeto.gui.catalog.Catalog(_mainf, fromFile));			
			}
			catch(Exception ex)
			{
				x_opFailed(ex.getMessage());
			}
		});
	}
	
	public void x_copy()
	{
		RunFX.run(() -> loadThis(new SuperCopy(this)));
	}
	
	public void x_recover()
	{
		RunFX.run(() -> loadThis(new Recovery()));
	}
	
	public void x_restructure()
	{
		RunFX.run(() -> 
		{
			try {
				loadThis(new Restructure());
			} catch (SQLException | IOException | BoatException e) {
				x_opFailed(e);
			}
		});	
	}
	
	public void x_partScan()
	{
		RunFX.run(() -> 
		{
			try {
				loadThis(new PartScan());
			} catch (SQLException | IOException | BoatException e) {
				x_opFailed(e);
			}
		});	
	}
	
	/**
	 * Shows LoadingGeneral first. A separate thread then waits 250 ms and swaps in MainPane. The
	 * thread is started only after the loading pane is set, so the loading pane cannot replace the
	 * main pane.
	 */
	public void x_main()
	{
		Thread delay = new Thread(() ->  
		{
			try { Thread.sleep(250); } catch(InterruptedException e) {}
			
			RunFX.run(() ->
			{
				try 
				{
					// An existing catalog backup blocks the main pane until the user renames it by
					// hand, as the message says.
					if(_archiveSettings.catalogBackupPath.toFile().exists()) 
						x_opFailed("Catalog backup is still around. Try renaming the file 'backup.mv.db' inside the backup archive.");					
					else
						loadThis(new MainPane());
				} 
				catch(BoatException | SQLException | IOException e) 
				{				
					x_opFailed(e.getMessage());
				}
			});
		});
		
		RunFX.run(() ->
		{
			loadThis(new LoadingGeneral());
			delay.start();
		});
	}
	
	public void x_superMain() 
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				SuperMainPane superPane = new SuperMainPane();
				loadThis(superPane);
			}				
		});
	}
	
	/**
	 * Restore is constructed on the calling thread, so its database errors are caught here; only
	 * the finished pane is loaded in the runnable.
	 */
	public void x_restore()
	{
		try 
		{	
			Restore rest = new Restore();
			RunFX.run(() -> loadThis(rest));
		} 
		catch(BoatException | IOException | SQLException e) 
		{
			x_opFailed(e.getMessage());
		}
	}
	
	public void x_restoreAll()
	{
		RunFX.run(() -> loadThis(new RestoreAll()));	
	}
	
	public void x_refresh() { x_refresh(-1); }
	
	public void x_refresh(final int version)
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				loadThis(new RefreshPane(version));
			}		
		});
	}
	
	public void x_about()
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				loadThis(new About());
			}		
		});
	}
	
	public void x_maintenance()
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				loadThis(new MaintPane());
			}		
		});
	}
	
	public void x_endByUpdate()
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				loadThis(new EndCopyByUpdate());
			}
		});
	}
	
	/**
	 * Startup order matters. A surviving catalog backup is copied back over the live catalog and
	 * then deleted, because x_main refuses to continue while it exists. Next, an existing log file
	 * routes to recovery; otherwise the main pane is shown.
	 */
	public void x_startCheck()
	{
		try
		{
			if(_archiveSettings.catalogBackupPath.toFile().exists())
			{
				AnalMover.restore();
				Files.deleteIfExists(_mainf.getSettings().catalogBackupPath);
			}
			
			if(_archiveSettings.logFile.toFile().exists())
				x_recover();
			else				
				x_main();				
		}
		catch(BoatException | IOException e)
		{
			x_opFailed(e.getMessage());
		}
	}
	
	/**
	 * The sub pane is loaded before restoreFiles is called, so it is already displayed when the
	 * restore starts.
	 */
	public void x_subRestoreFile(final RestorePane rp, final long lastVersionFile, final ArrayList<Long> versions, final Path filePathPrev)
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				RestorePaneSub sp = new RestorePaneSub(rp);
				loadThis(sp);
				sp.restoreFiles(lastVersionFile, versions, filePathPrev);
			}				
		});
	}
	
	/**
	 * Opens a RestorePaneSub over rp and starts the folder restore, choosing the overload by
	 * whether a previous path was given.
	 */
	public void x_subRestoreDir(final RestorePane rp, final long lastVersionDir, final Path filePathPrev, final RestorePane.Mode mode)
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				RestorePaneSub sp = new RestorePaneSub(rp);
				loadThis(sp);
				
				if(filePathPrev == null)//operate on backUp folder level
					sp.restoreFolder(lastVersionDir, mode);
				else
					sp.restoreFolder(lastVersionDir, filePathPrev, mode);
			}		
		});
	}
	
	/**
	 * A null list keeps rp's current versions and just shows rp again.
	 */
	public void x_reloadRestore_file(final RestorePane rp, final ArrayList<FileVersion> restorable)
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				if(restorable != null)
					rp.updateVersionList(restorable);
				
				loadThis(rp);
			}			
		});
	}
	
	public void x_reloadRestore(final RestorePane rp)
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				loadThis(rp);
			}			
		});
	}
	
	/**
	 * Unlike the two-argument overload, this one starts deleting right after the pane is shown.
	 */
	public void x_deleteVersions(final RestorePane rp, final long dirOrFile, final ArrayList<FileVersion> files, final boolean directory)
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				DeleteVersionsPane dvp = new DeleteVersionsPane(rp);
				loadThis(dvp);
				dvp.deleteVersions(dirOrFile, files, directory);
			}
		});
	}
	
	/**
	 * Only shows the delete pane; no deletion is started here.
	 */
	public void x_deleteVersions(final RestorePane rp, final long _dir)
	{
		Platform.runLater(new Runnable() 
		{
			public void run() 
			{
				DeleteVersionsPane dvp = new DeleteVersionsPane(rp);
				loadThis(dvp);
			}
		});
	}
	
	public void x_superCopy()
	{
		Platform.runLater(new Runnable() 
		{	
			@Override
			public void run() 
			{
				SuperCopy sc = new SuperCopy(_mainf);
				loadThis(sc);
			}
		});
	}
	
	//non GUI
	
	private void loadThis(Node node) 
	{
		// Replaces the single visible child of the root StackPane. Every caller in this class
		// wraps this call in RunFX.run or Platform.runLater.
		_pane.getChildren().clear();
		_pane.getChildren().add(node);
	}
	
	public RestoreDirectories getDirGetter() throws SQLException
	{
		// Refuses to build RestoreDirectories before the database is initialized.
		if(!sql.isInitialized())
			throw new SQLException("No db, can't create RestoreDirectories instance.");
		
		return new RestoreDirectories(_mainf);
	}
	
	/**
	 * Builds fileAttribute + id + "_" + version + "_" + name. For example, id 42, version 3 and
	 * name report.pdf give the prefix followed by 42_3_report.pdf.
	 */
	public String encodeFileName(String fileName, long fileId, int version) throws BoatException
	{		
		Settings s = getSettings();
		String s2 = s.fileAttribute + fileId + "_" + version + "_" + fileName;
		
		// Above 125 characters the name is dropped and only its extension is kept, giving the
		// prefix followed by 42_3.pdf. A name without a dot then ends at 42_3.
		if(s2.length() > 125)
		{					
			String ext = getFileExtension(s2);
			
			if(ext.length() > 0)
				ext = "." + ext;
			
			s2 = s.fileAttribute + fileId + "_" + version + "" + ext;			
		}
		
		return s2;
	}
	
	/**
	 * Collects characters from the end back to the last dot. a.tar.gz gives gz; a name ending in a
	 * dot, a name with no dot, or null gives an empty string.
	 */
	public static String getFileExtension(final String s)
	{
		StringBuffer sb = new StringBuffer();
		
		if(s != null && s.contains("."))
		{
			char[] c = s.toCharArray();
			
			for(int i = c.length - 1; i >= 0  && c[i] != '.'; i--)
			{
				sb.insert(0, c[i]);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Expects exactly three underscore-separated parts and joins them with the platform separator,
	 * so a_b_c gives a/b/c on Unix. Null, empty, anything containing @ and any other part count
	 * give an empty string. split drops trailing empty parts, so a_b_ counts as two parts.
	 */
	public String resolveBackupDir(String dirPath)
	{
		if(dirPath == null)
			return "";
		
		if(dirPath.length() <= 0 || dirPath.contains("@"))
			return "";
		
		String[] toks = dirPath.split("_");
		
		String path = "";
		
		if(toks.length == 3)
			path = toks[0] + File.separator + toks[1] + File.separator + toks[2];
		
		return path;
	}
	
	/**
	 * Streams the file through an MD5 DigestInputStream and returns the digest in hex. Unreadable
	 * files and read failures give an empty string, not null. This uses MD5, not hashAlg.
	 */
	public String getFileHash(final File file)
	{
		if(!file.canRead())
			return "";
		
		String md5 = "";
		
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			DigestInputStream dis = new DigestInputStream(in, MessageDigest.getInstance("md5"));) 
		{		
			    // Read file in using DigestInputStream
			    byte[] buffer = new byte[16 * 1024];
			    // The loop body is empty because DigestInputStream updates the digest as a side
			    // effect of each read.
			    while (dis.read(buffer) != -1) 
			    {   }
	
			    buffer = dis.getMessageDigest().digest();
			    
			    md5 = Utilz.byteToHex(buffer);
		} catch (IOException | NoSuchAlgorithmException e) { }
		
		return md5;
	}
	
	public String getHash(byte[] check) 
	{
		return getHash(new ByteArrayInputStream(check));
	}
	
	/** Calling method MUST close the stream.*/
	public String getHash(InputStream is) 
	{
		String checksum = null;
		
		try 
		{
			// Any hashing failure leaves checksum null, and that null is what the caller receives.
			checksum = HashUtil.getHash(is, "md5");
		} catch (NoSuchAlgorithmException | IOException e1) {	}

		if(checksum != null)
			return checksum;
		
		return null;
	}
	
	/**
	 * Hashes with hashAlg through HashUtil and returns null for a missing or unreadable file.
	 * try-with-resources closes the stream.
	 */
	public String getSha1(final File file)
	{	
		String checksum;
		
		try(FileInputStream is = new FileInputStream(file))
		{
			checksum = HashUtil.getHash(is, Apt.hashAlg);
		}
		catch(FileNotFoundException | NoSuchAlgorithmException e1) 
		{
			return null;
		}
		catch (IOException e1) 
		{
			return null;
		}
		
		return checksum;
	}
	
	/**
	 * Joins the names from the root down to directory id. With root C: (id 1), docs (id 2) and x
	 * (id 3), getDirPath(3) gives C:/docs/x. It returns null for an unknown id. If the parent
	 * chain breaks, ancestors is empty and only the directory's own name comes back.
	 */
	public Path getDirPath(long id) throws SQLException
	{
		ArrayList<Directory> path = getDirAncestors(id);
		Directory dir = sql.getDir(id);		
		
		if(dir == null)
			return null;
		
		path.add(dir);
		
		// The first entry becomes the base and is removed so the loop does not append it twice.
		Path dirPath = Paths.get(path.remove(0).name);
		
		for(Directory ance : path)
			dirPath = dirPath.resolve(ance.name);
		
		return dirPath;		
	}
	
	/**@param id Current parent id*/
	public Path getDirPathForRestore(long id) throws SQLException
	{
		ArrayList<Directory> path = getDirAncestors(id);
		Directory dir = sql.getDir(id);		
		
		if(dir == null)
			return null;
		
		path.add(dir);
		
		// Uses the same walk as getDirPath, but the root's name is replaced by boat_root_ plus its
		// id, so the example above gives boat_root_1/docs/x.
		Path dirPath = Paths.get("boat_root_" + path.remove(0).id);
		
		for(Directory ance : path)
			dirPath = dirPath.resolve(ance.name);
		
		return dirPath;		
	}
	
	/** 
	 * @param id Current parent ID
	 * @param boatRootId Earliest parent ID of earliest file version (the first file version can't have a parentID)
	 * */
	public Path getDirPathForRestoreHalted(long id, long boatRootId) throws SQLException
	{		
		ArrayList<Directory> path = getDirAncestors(id);
		Directory dir = sql.getDir(id);		
		
		if(dir == null)
			return null;
		
		path.add(dir);
		
		//find out root 
		Path dirPath = null;
				
		// Entries above boatRootId are discarded. The matching entry becomes the base: boat_root_
		// plus its id when it has no parent, otherwise its own name. With chain 1, 2, 3 and
		// boatRootId 2 the result is docs/x; if nothing matches, null is returned.
		while(!path.isEmpty())
		{
			Directory d = path.remove(0);
			
			if(d.id == boatRootId)
			{
				if(d.parentId == null)
					dirPath = Paths.get("boat_root_" + d.id);
				else
					dirPath = Paths.get(d.name);
				
				break;
			}			
		}
		
		if(dirPath != null)
		{		
			for(Directory ance : path)
				dirPath = dirPath.resolve(ance.name);
		}
		
		return dirPath;		
	}
	
	/** @param boatRootId (Earliest) Id of boat root dir in current tree. bRId is not necessarily the old ID!*/
	public Path getFilePathForRestoreHalted(long f, long boatRootId) throws SQLException
	{
		AptFile file = getFile(f);		
		
		if(file == null)
			return null;
		
		// Null propagates when the directory chain never reaches boatRootId.
		Path dirPath = getDirPathForRestoreHalted(file.parentId, boatRootId);
		return dirPath != null ? dirPath.resolve(file.name) : null;
	}
	
	public Path getFilePathForRestore(long f) throws SQLException
	{
		AptFile file = getFile(f);		
		
		if(file == null)
			return null;
		
		Path dirPath = getDirPathForRestore(file.parentId);
		return dirPath != null ? dirPath.resolve(file.name) : null;
	}
	
	/**that's only good in between dirs of same tree, because the root dir name isn't included*/
	public String getDirPathPrev(long id) throws SQLException
	{
		ArrayList<Directory> path = getDirAncestors(id);
		
		// A root directory or a broken parent chain has no ancestors and yields null.
		if(path.isEmpty())
			return null;
		
		StringBuilder sb = new StringBuilder();
		
		for(Directory ance : path)
		{
			// Every entry with a parent is followed by a separator; a root entry is left out.
			if(ance.parentId != null)
				sb.append(ance.name).append(File.separator);
		}
		
		Directory dir = sql.getDir(id);	
		
		// For x under docs under root the result is docs/x/: x keeps a trailing separator because
		// it has a parent, and the root name never appears.
		if(dir != null)
		{
			if(dir.parentId != null)
				sb.append(dir.name).append(File.separator);
			else
				sb.append(dir.name);
		}
		
		return sb.toString();
	}
	
	/**
	 * Walks parent links upward, inserting each directory at the front, until it reaches a
	 * parentless one. For x (3) under docs (2) under root (1) it collects 1, 2, 3. It then drops
	 * the last entry, the directory itself, and returns root and docs.
	 */
	public ArrayList<Directory> getDirAncestors(long id) throws SQLException
	{
		ArrayList<Directory> ances = new ArrayList<>();
		Directory d = null;
		
		while((d = sql.getDir(id)) != null)
		{
			ances.add(0, d);
			
			if(d.parentId == null)
				break;
			
			id = d.parentId;
		}
		
		// A missing directory anywhere in the chain, including id itself, empties the result
		// instead of leaving a partial path.
		if(d == null)
		{
			ances.clear();
			return ances;
		}
		
		if(ances.size() > 0)
			ances.remove(ances.size() - 1);
		
		return ances;
	}
	
	public Path getFilePath(long f) throws SQLException
	{
		AptFile file = getFile(f);		
		
		if(file == null)
			return null;
		
		Path dirPath = getDirPath(file.parentId);
		return dirPath != null ? dirPath.resolve(file.name) : null;
	}
	
	public AptFile getActiveFile(long parentId) 
	{	
		return null;
	}
	
	public AptFile getActiveFile(long parentId, String name) throws SQLException 
	{
		return sql.getActiveFile(parentId, name);
	}
	
	public AptFile getFile(long id) throws SQLException
	{
		return sql.getFile(id);
	}
	
	public AptFile getFile(long parentId, String name)
	{
		return null;
	}
	
	public NewFile getTempNewFile(long hashDec) throws SQLException
	{
		return sql.getTempNewFile(hashDec);
	}
	
	public Directory getActiveDir(Long parentId, String dirName) throws SQLException 
	{	
		return sql.getActiveDir(parentId, dirName);			
	}
	
	public Directory getActiveDir(long id) throws SQLException 
	{	
		return sql.getActiveDir(id);		
	}
	
	private String getStringHash(String s) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance(Apt.hashAlg);
		byte[] hash = digest.digest(s.getBytes());
		
		return Utilz.byteToHex(hash);
	}
	
	/** Get sub dirs recursively, level by level
	 * @param parentId ID of the DIR whose subdirectories are collected
	 * */
	public ArrayList<Directory> getAllDirs(Long parentId) throws SQLException
	{
		ArrayList<Directory> subdirs = new ArrayList<>();
		
		subdirs.addAll(execGetAllDirs(parentId));
		
		int i = 0;
		
		// Breadth-first: the index walks the growing list and appends each entry's children, so
		// results come level by level. The loop ends after a level adds no children.
		while(i < subdirs.size())
		{
			ArrayList<Directory> subSubDirs = execGetAllDirs(subdirs.get(i++).id);
			subdirs.addAll(subSubDirs);
		}
			
		return subdirs;
	}
	
	/**
	 * Pages through children by passing the previous ResultWrapper back to getAllChildrenDirs
	 * until it returns null. Each page's obj is read as a list of Directory, and a null parent
	 * gives an empty list.
	 */
	private ArrayList<Directory> execGetAllDirs(Long parentId) throws SQLException
	{
		ArrayList<Directory> allTheseDirs = new ArrayList<>();
		
		if(parentId == null)
			return allTheseDirs;
		
		ResultWrapper res = null;
		
		while((res = sql.getAllChildrenDirs(parentId, res)) != null)
		{
			for(Directory f : (ArrayList<Directory>)res.obj)
				allTheseDirs.add(f);
		}
		
		return allTheseDirs;
	}
	
	/**
	 * Combines modification time and length, so 5000 and 42 give 5000-42.
	 */
	public String getFileSignature(File f) throws NoSuchAlgorithmException
	{
		return f.lastModified() + "-" + f.length();
	}
	
	/**
	 * Walks up the active parents and returns false at the first one flagged PATH_NOT_SEL. The
	 * directory's own flag is not checked, and a parentless directory counts as top level.
	 */
	public boolean isTrueTopLevel(Directory dir) throws SQLException
	{	
		boolean isTopLevel = true;
		
		while(dir.parentId != null)
		{
			dir = getActiveDir(dir.parentId);
			
			if(dir.flag.byteValue() == Flags.PATH_NOT_SEL)
			{
				isTopLevel = false;
				break;
			}
		}
		
		return isTopLevel;
	}
	
	/**
	 * A file is top level only if neither its parent nor any ancestor of that parent is flagged
	 * PATH_NOT_SEL.
	 */
	public boolean isTrueTopLevel(AptFile file) throws SQLException
	{	
		Directory parent = getActiveDir(file.parentId);
		
		if(parent.flag.byteValue() == Flags.PATH_NOT_SEL)
			return false;
		
		return isTrueTopLevel(parent);
	}
	
	public boolean isStopped() { return opCoordinator.isStopped(); }
	
	public void setSetting(Settings s) { _archiveSettings = s; }
	public Settings getSettings() throws BoatException
	{
		if(_archiveSettings == null)
			throw new BoatException("Settings not available.");
		
		return _archiveSettings;
	}
	
	public Stage getStage()
	{
		return _primaryStage;
	}
	
	public boolean isRemote()
	{
		return _isRemote;
	}
	
	/**
	 * Keeps the last 80 characters behind an ellipsis. A 100-character string becomes ... plus
	 * characters 21 to 100, 83 in all; strings of 80 or fewer pass unchanged.
	 */
	public String stringTruncater(String s)
	{
		int MAX = 80;
		s = s.length() > MAX ? "..." + s.substring(s.length() - MAX, s.length()) : s;		
		return s;
	}
	
	/**
	 * Concatenates the arguments with no separator and prints only when showComment is true, which
	 * NotDevMode never returns.
	 */
	public static void w(Object... str) 
	{
		if(execMode.showComment())
		{			
			StringBuilder sb = new StringBuilder();
			
			for(Object s : str)
				sb.append(s);
			
			System.out.println(sb.toString());
		}
	}
	
	public static void log(String s)
	{
		_logger.log(s);
	}
	
	//instance
	
	public static Apt getInst() { return _mainf; }
	
	private static String getCurrentDate()
	{
		return new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
	}
	
	public static void main(String[] args) 
	{
		launch(args);
	}
	
	/**
	 * Switches for debugging behaviour. DevMode prints stack traces and w output and reports
	 * deleteLog false. NotDevMode does neither and reports deleteLog true.
	 */
	public static abstract class ExecMode
	{
		public abstract boolean isDevMode();
		public abstract boolean showComment();
		public abstract boolean skipStop();
		public abstract boolean deleteLog();
	}
	
	public static class DevMode extends ExecMode
	{
		@Override
		public boolean isDevMode()
		{
			return true;
		}
		
		@Override
		public boolean showComment()
		{
			return true;
		}
		
		@Override
		public boolean skipStop()
		{
			return false;
		}
		
		@Override
		public boolean deleteLog()
		{
			return false;
		}
	}
	
	public static class NotDevMode extends ExecMode
	{
		@Override
		public boolean isDevMode()
		{
			return false;
		}
		
		@Override
		public boolean showComment()
		{
			return false;
		}
		
		@Override
		public boolean skipStop()
		{
			return false;
		}
		
		@Override
		public boolean deleteLog()
		{
			return true;
		}
	}
}
