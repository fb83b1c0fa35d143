/*
 * Fills a BoatTree lazily from the catalog database for the scan selection view and hands nodes
 * back as BoatListBox item wrappers. The first root request adds the top new directories, then the
 * new files lying outside every new directory. Expanding a directory adds its subdirectories and
 * files whenever its node's loaded flag is false. Children start selected unless the parent's
 * state is not-selected or undefined. Built with a null Apt, it runs in dummy mode: it builds a
 * fixed sample tree and returns empty modified and deleted lists.
 */
package brabeto.gui.scan;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.DeletedFile;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.NewFile;
import brabeto.ResultWrapper;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.ToItemWrapper;
import brabeto.bend.misc.TreeHelper;
import brabeto.bend.scan.ScanSelectionHandler;
import brabeto.gui.misc.BoatListBox;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;

public class ScanDataSource extends BoatTree {

	private final Apt _mainf;
	/**
	 * Set after the first root request, or the first dummy build, so root nodes are added to the
	 * tree once; nothing here clears it, so later calls reuse the tree as built.
	 */
	private boolean _rootLoaded = false;
	/**
	 * True exactly when built without an Apt; getDirContents, getModifiedList and getDeletedList
	 * check it before touching _mainf.sql.
	 */
	private boolean _dummy;
	
	public ScanDataSource(Apt mainf) {
		super();
		_mainf = mainf;
		
		if (_mainf == null) {
			_dummy = true;
		} else {
			_dummy = false;
		}
	}
	
	/**
	 * The no-argument form gives dummy mode.
	 */
	public ScanDataSource() {
		this(null);
	}
	
	//
	// ----- for testing only -----
	private void dummyNodes() {
		// Builds a fixed sample tree: three directory roots, New Fldr holding two files, Nother
		// holding two subdirectories, and four files added as roots, so seven roots in all. Each
		// node gets the same flag for both state arguments and a placeholder path.
		byte flag = Flags.DIR_SELECTED;
		byte fileFlag = 3;
		
		// 1. New Fldr
		AptCatNode nf = new AptCatNode("New Fldr", 1l, null,
			AptCatNode.NodeType.DIR, true, flag, flag, "path");
		
		// 2. Nother
		AptCatNode nother = new AptCatNode("Nother", 2l, null,
				AptCatNode.NodeType.DIR, true, flag, flag, "path");
		
		// 3. Outside
		AptCatNode outside = new AptCatNode("Outside", 3l, null,
				AptCatNode.NodeType.DIR, true, flag, flag, "path");
		
		
		// Each parent keeps its ResultAddNode because addNodeAsRoot fills it with the created
		// TreeNode, and children are attached to that node through getNode.
		BoatTree.ResultAddNode nfNode = new BoatTree.ResultAddNode();
		addNodeAsRoot(nf, nfNode);
		
		BoatTree.ResultAddNode notherNode = new BoatTree.ResultAddNode();
		addNodeAsRoot(nother, notherNode);
		
		BoatTree.ResultAddNode outsideNode = new BoatTree.ResultAddNode();
		addNodeAsRoot(outside, outsideNode);
		
		// 4. inside n1
		AptCatNode in1 = new AptCatNode("inside n1", 4l, null,
				AptCatNode.NodeType.FILE, true, fileFlag, fileFlag, "path");
		
		// 5. n1In
		AptCatNode n1In = new AptCatNode("n1In", 5l, null,
				AptCatNode.NodeType.FILE, true, fileFlag, fileFlag, "path");
		
		addNode(nfNode.getNode(), in1, new BoatTree.ResultAddNode());
		addNode(nfNode.getNode(), n1In, new BoatTree.ResultAddNode());
		
		
		// 6. Why
		AptCatNode why = new AptCatNode("Why", 6l, null,
				AptCatNode.NodeType.DIR, true, flag, flag, "path");
		
		// 7. I don't know
		AptCatNode dnk = new AptCatNode("Dont know", 7l, null,
				AptCatNode.NodeType.DIR, true, flag, flag, "path");
		
		BoatTree.ResultAddNode whyNode = new BoatTree.ResultAddNode();
		addNode(notherNode.getNode(), why, whyNode);
		
		BoatTree.ResultAddNode dnkNode = new BoatTree.ResultAddNode();
		addNode(notherNode.getNode(), dnk, dnkNode);
		
		// 8. File outside
		AptCatNode fout = new AptCatNode("File outside", 8l, null,
				AptCatNode.NodeType.FILE, true, fileFlag, fileFlag, "path");
		
		AptCatNode fout2 = new AptCatNode("Also outside", 9l, null,
				AptCatNode.NodeType.FILE, true, fileFlag, fileFlag, "path");
		
		AptCatNode more = new AptCatNode("More", 10l, null,
				AptCatNode.NodeType.FILE, true, fileFlag, fileFlag, "path");
		
		AptCatNode file = new AptCatNode("File", 11l, null,
				AptCatNode.NodeType.FILE, true, fileFlag, fileFlag, "path");
		
		addNodeAsRoot(fout, new BoatTree.ResultAddNode());
		addNodeAsRoot(fout2, new BoatTree.ResultAddNode());
		addNodeAsRoot(more, new BoatTree.ResultAddNode());
		addNodeAsRoot(file, new BoatTree.ResultAddNode());
	}
	// ---------------------------
	//
	
	public ArrayList<BoatListBox.ItemWrapper> getDirContents(BoatListBox.ItemWrapper iw) throws Exception {
		
		// Dummy mode never reaches the database; the sample tree is built on the first call.
		if (_dummy) {
			return getDummyContent(iw);
		}
		
		ArrayList<TreeNode> al = null;
		
		// A null wrapper asks for the root level; otherwise the wrapped tree node is expanded.
		if (iw == null) {
			al = getRootItems();
		} else {
			al = doGetDirContents(iw.getTreeNode());
		}
		
		// Both paths turn tree nodes into list items the same way, through a ToItemWrapper bound
		// to this tree.
		return (new ToItemWrapper(this)).getItemWrapper(al);
	}
	
	private ArrayList<BoatListBox.ItemWrapper> getDummyContent(BoatListBox.ItemWrapper iw) {
		if (!_rootLoaded) {
			dummyNodes();
			_rootLoaded = true;
		}
		ArrayList<TreeNode> al = new ArrayList<TreeNode>();
		
		if (iw == null) {
			// As in getDirContents, null means root level.
			getRootNodes(al);
		} else {
			getChildren(iw.getTreeNode(), al);
		}
		
		return (new ToItemWrapper(this)).getItemWrapper(al);
	}
	
	private ArrayList<BoatTree.TreeNode> getRootItems() throws SQLException, BoatException {
		// must get new dirs on first run
		if (!_rootLoaded) {
			storeRootDirsInTree();
			storeOutsideFilesInTree();
			_rootLoaded = true;
		}
		
		ArrayList<TreeNode> al = new ArrayList<TreeNode>();
		
		// Any status other than OK becomes a BoatException instead of a partial list.
		if (getRootNodes(al) != BoatTree.Stat.OK) {
			throw new BoatException("@ScanDataSource get root nodes failes (5)");
		}
		
		return al;
	}
	
	// add top new dirs first
	private void storeRootDirsInTree() throws SQLException, BoatException {
		
		// get top new dirs
		for (Directory dir : _mainf.sql.getTopNewDirs()) {
			
			// get the active dir (one that isn't deleted)
			Directory activeDir = _mainf.getActiveDir(dir.id);
			
			// A top new directory whose active version can't be found is skipped, not added.
			if (activeDir == null) {
				continue;
			}
			
			// get path
			Path ph = _mainf.getDirPath(activeDir.id);
			// A missing path leaves an empty string in the node rather than null.
			String dirPath = "";
			if (ph != null) {
				dirPath = ph.toString();
			}
			
			// Every top new directory starts selected. The flag is also written into the Directory
			// object, and the same value is passed as both state arguments.
			byte state = Flags.DIR_SELECTED;
			activeDir.flag = state;
			
			AptCatNode.NodeType nodeType = AptCatNode.NodeType.DIR;
			// Only a directory with no parent id becomes ROOT_DIR; others stay DIR even though
			// they sit at the tree's root level.
			if (activeDir.parentId == null) {
				nodeType = AptCatNode.NodeType.ROOT_DIR;
			}
			
			BoatTree.ResultAddNode rsn = new BoatTree.ResultAddNode();
			AptCatNode obj = new AptCatNode(activeDir.name, activeDir.id,
					activeDir.parentId, nodeType, true, state, state, dirPath);
			
			// Any failed add aborts the whole load with an exception.
			if (addNodeAsRoot(obj, rsn) != BoatTree.Stat.OK) {
				throw new BoatException("@ScanDataSource add node failed (1)");
			}
		}
		return;	
	}
	
	// add outside files
	private void storeOutsideFilesInTree() throws SQLException, BoatException {
		// get all new directories first
		ArrayList<Long> topDirs = new ArrayList<Long>();
		// Ids of all new directories, not only the top ones, so files inside any of them are left
		// for directory expansion instead of also becoming roots.
		for (Directory dir : _mainf.sql.getAllNewDirs()) {
			topDirs.add(dir.id);
		}
		// then get new files outside the new dirs
		ResultWrapper rw = null;
		// Paging: each call takes the previous ResultWrapper and returns the next page, with the
		// page's list in rw.obj, and null ends the loop. The same pattern drives every database
		// loop here.
		while ((rw = _mainf.sql.getTempNewFiles(rw, topDirs)) != null) {
			@SuppressWarnings("unchecked")
			ArrayList<NewFile> newFiles = (ArrayList<NewFile>)rw.obj;
			
			for (NewFile file : newFiles) {
				if (file == null) {
					continue;
				}
				
				// name
				Path ph = Paths.get(file.location);
				// For a location with no name element, such as a filesystem root, getFileName
				// returns null and this line throws NullPointerException.
				String fileName = ph.getFileName().toString();
					
				// path
				String filePath = file.location;
					
				// Outside files are always selected; unlike files in storeFilesInTree, they never
				// take over the flag of the file their origId points to.
				byte flag = Flags.FILE_SELECTED;
					
				// make new node
				AptCatNode obj = new AptCatNode(fileName, file.id,
					file.dir, AptCatNode.NodeType.FILE, true, flag, flag, filePath);
					
				// if file, then indicate the orig id. It's already in file table.
				obj.origId = file.origId;
					
				BoatTree.ResultAddNode rsn = new BoatTree.ResultAddNode();
				
				if (addNodeAsRoot(obj, rsn) != BoatTree.Stat.OK) {
					throw new BoatException("@ScanDataSource add node failed (16123)");
				}
			}
		}
	}
	
	// returns node content, loading it on first access
	private ArrayList<TreeNode> doGetDirContents(TreeNode node) throws SQLException, BoatException {
		// getObjNoNull yields the AptCatNode held in the tree node; this method reads its loaded
		// flag but never sets it.
		AptCatNode obj = TreeHelper.getObjNoNull(this, node);
		
		if (!obj.loaded) {
			// Subdirectories are added before files, and the parent's path is looked up once and
			// reused for every child directory.
			storeDirsInTree(node, obj, _mainf.getDirPath(obj.id));
			storeFilesInTree(node, obj);
		}
		
		ArrayList<TreeNode> al = new ArrayList<TreeNode>();
		
		// A failed child lookup becomes a BoatException rather than an empty list.
		if (getChildren(node, al) != BoatTree.Stat.OK) {
			throw new BoatException("@ScanDataSource get children failed");
		}
		
		return al;
	}
	
	// store all the sub directories of a given directory
	private void storeDirsInTree(TreeNode node, AptCatNode parentObj, Path parentPath) throws SQLException, BoatException {
		
		ResultWrapper rw = null;
		while ((rw = _mainf.sql.getAllChildrenDirs(parentObj.id, rw)) != null) {
			@SuppressWarnings("unchecked")
			ArrayList<Directory> dirs = (ArrayList<Directory>)rw.obj;
			
			for (Directory dir : dirs) {
				if (dir == null) {
					continue;
				}
				
				byte flag;
				
				// children of a parent in state 8 or 0 get flag 0
				if (parentObj.currentState != Flags.DIR_NOT_SELECTED &&
					parentObj.currentState != Flags.STATE_NOT_DEFINED) {
					flag = Flags.DIR_SELECTED;
				} else {
					flag = Flags.STATE_NOT_DEFINED;
				}
				
				dir.flag = flag;
				
				String dirPath = "";
				
				// With no parent path the child's path stays empty; otherwise it is the parent
				// path plus the name, e.g. /data and photos give /data/photos.
				if (parentPath != null) {
					dirPath = parentPath.resolve(dir.name).toString();
				}
				
				BoatTree.ResultAddNode rsn = new BoatTree.ResultAddNode();
				
				AptCatNode obj = new AptCatNode(dir.name, dir.id,
						dir.parentId, AptCatNode.NodeType.DIR, true, dir.flag, dir.flag, dirPath);

				if (addNode(node, obj, rsn) != BoatTree.Stat.OK) {
					throw new BoatException("@ScanDataSource add node failed (3)");
				}
			}
		}
	}
	
	// store files of a given directory
	private void storeFilesInTree(TreeNode node, AptCatNode obj) throws SQLException, BoatException {
		ResultWrapper rw = null;
		
		while ((rw = _mainf.sql.getNewFiles(obj.id, rw)) != null) {
			@SuppressWarnings("unchecked")
			ArrayList<NewFile> newFiles = (ArrayList<NewFile>)rw.obj;
			
			for (NewFile file : newFiles) {
				if (file == null) {
					continue;
				}
				
				byte flag;
				
				// Same parent-state rule as for directories, with one addition: inside a selected
				// parent, a file with an original id takes that catalog file's flag, or
				// FILE_SELECTED if getFile returns null.
				if (obj.currentState != Flags.DIR_NOT_SELECTED &&
					obj.currentState != Flags.STATE_NOT_DEFINED) {
					flag = Flags.FILE_SELECTED;
					
					if (file.origId != null) {
						// it has an orig id, take over its flag
						AptFile aptFile = _mainf.getFile(file.origId);
						
						if (aptFile != null) {
							flag = aptFile.flag;
						}
					}
				} else {
					flag = Flags.STATE_NOT_DEFINED;
				}
				
				// name
				Path ph = Paths.get(file.location);
				String fileName = ph.getFileName().toString();
					
				// make new node
				AptCatNode fileObj = new AptCatNode(fileName, file.id,
					file.dir, AptCatNode.NodeType.FILE, true, flag, flag, file.location);
					
				// if file, then indicate orig. id. Otherwise, it's treated as new.
				fileObj.origId = file.origId;
				
				BoatTree.ResultAddNode rsn = new BoatTree.ResultAddNode();
				
				if (addNode(node, fileObj, rsn) != BoatTree.Stat.OK) {
					throw new BoatException("@ScanDataSource add node failed (4)");
				}
			}
		}
	}
	
	/**
	 * Selection logic lives in ScanSelectionHandler, which gets this tree and the clicked item;
	 * dummy mode is not checked here.
	 */
	public void makeSelection(BoatListBox.ItemWrapper iw) throws BoatException {
		(new ScanSelectionHandler(this, iw)).handleSelection();
	}
	
	/**
	 * Returns the full paths of every modified file across all pages. Files whose path can't be
	 * resolved are dropped, so the list can be shorter than the modified set.
	 */
	public ArrayList<String> getModifiedList() throws SQLException {
		ArrayList<String> result = new ArrayList<String>();
		
		// dummy test
		if (_dummy) {
			return result;
		}
		
		ResultWrapper rw = null;
		
		while ((rw = _mainf.sql.getModifiedFiles(rw)) != null) {
			@SuppressWarnings("unchecked")
			ArrayList<AptFile> aptFiles = (ArrayList<AptFile>)rw.obj;
			
			for (AptFile file : aptFiles) {
				if (file != null) {
					Path ph = _mainf.getFilePath(file.id);
					
					if (ph == null) {
						continue;
					}
					
					result.add(ph.toString());
				}
			}
		}
		
		return result;
	}
	
	public ArrayList<String> getDeletedList() throws SQLException {
		ArrayList<String> result = new ArrayList<String>();		
		
		// dummy test
		if (_dummy) {
			return result;
		}
		
		ResultWrapper rw = null;
		
		while ((rw = _mainf.sql.getTempDeletedFiles(rw)) != null) {
			
			@SuppressWarnings("unchecked")
			ArrayList<DeletedFile> deletedFiles = (ArrayList<DeletedFile>)rw.obj;
			
			for (DeletedFile file : deletedFiles) {
				// Each deleted entry is looked up again by id, and its path is resolved from that
				// catalog row; entries with no path are left out.
				AptFile aptFile = _mainf.sql.getFile(file.id);
				
				Path ph = _mainf.getFilePath(aptFile.id);
				
				if (ph != null) {
					result.add(ph.toString());
				}
			}
		}
		
		return result;
	}
	
	// construct path
	public String getPath(TreeNode node) throws BoatException {
		// Walks up from the node to the root, inserting each name at the front, so the names end
		// up root first.
		ArrayList<String> pathEl = new ArrayList<String>();
		pathEl.add(0, TreeHelper.getObjNoNull(this, node).name);
		
		while (node != null) {
			node = TreeHelper.getParent(this, node);
			
			if (node != null) {
				pathEl.add(0, TreeHelper.getObjNoNull(this, node).name);
			}
		}
		
		return constructPath(pathEl);
	}
	
	private String constructPath(ArrayList<String> pathEl) {
		StringBuilder result = new StringBuilder();
		
		for (String el : pathEl) {
			// Every element, the last included, is followed by the platform separator; e.g. Nother
			// then Why gives "Nother/Why/" where the separator is a slash.
			result.append(el).append(File.separator);
		}
		return result.toString();
	}
}
