/*
 * Builds a BoatTree of directories and files lazily from SQL queries, one level at a time as
 * callers ask for children. getItems with null fills the root level once; with a node it adds that
 * node's subdirectories and then its files, and marks the node loaded so later requests only read
 * the tree. When a parent is in override mode, its children get flags derived from the parent's
 * current state instead of their stored flags, and they inherit override too. reset discards the
 * tree and the root-loaded marker.
 */
package brabeto.bend.restruct;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.ResultWrapper;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.TreeHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class RestructNodeLoader
{
	private final Apt _mainf;
	private BoatTree _tree;
	/**
	 * Guards the root level against being added twice; it is set only after a successful root
	 * load.
	 */
	private boolean _rootLoaded;


	public RestructNodeLoader()
	{
		_mainf = Apt.getInst();
		_tree = new BoatTree();
		_rootLoaded = false;
	}


	public BoatTree getTree()
	{
		return _tree;
	}


	public void reset()
	{
		_rootLoaded = false;
		_tree = new BoatTree();
	}


	/**
	 * Null asks for the root level; any status other than OK from the tree is turned into a
	 * BoatException.
	 */
	public ArrayList<BoatTree.TreeNode> getItems(BoatTree.TreeNode parent) throws BoatException
	{
		ArrayList<BoatTree.TreeNode> children;
		BoatTree.Stat stat;

		children = new ArrayList<BoatTree.TreeNode>();
		if(parent == null)
		{
			addRootNodesIntoTree();
			stat = _tree.getRootNodes(children);
			// Set after the load, so a failed root load leaves the flag false and the next call
			// tries again.
			_rootLoaded = true;
		}
		else
		{
			addItemsIntoTree(parent);
			stat = _tree.getChildren(parent, children);
		}

		if(stat != BoatTree.Stat.OK)
			throw new BoatException("Get items from tree failed.");

		return children;
	}


	private void addRootNodesIntoTree() throws BoatException
	{
		AptCatNode newNode;

		if(_rootLoaded)
			return;

		try
		{
			for(Directory directory : getDirs(null))
			{
				newNode = new AptCatNode(directory.name, directory.id, directory.parentId,
					AptCatNode.NodeType.DIR, true, directory.flag);
				if(_tree.addNodeAsRoot(newNode, _tree.new ResultAddNode()) != BoatTree.Stat.OK)
					throw new BoatException("Can't add item to root");
			}
		}
		catch(SQLException e)
			{ throw new BoatException(e.getMessage()); }
	}


	private void addItemsIntoTree(BoatTree.TreeNode parent) throws BoatException
	{
		AptCatNode node;

		// setLoaded must come after both adds, because each add returns early on a loaded parent
		// and would otherwise skip its items. A node with a null id gets no children but is still
		// marked loaded.
		node = TreeHelper.getObjNoNull(_tree, parent);
		if(node.id != null)
		{
			addDirsIntoTree(parent);
			addFilesIntoTree(parent);
		}
		node.setLoaded();
	}


	private void addDirsIntoTree(BoatTree.TreeNode parentTreeNode) throws BoatException
	{
		AptCatNode parentNode;
		AptCatNode newNode;

		parentNode = TreeHelper.getObjNoNull(_tree, parentTreeNode);
		if(parentNode.loaded)
			return;

		try
		{
			for(Directory directory : getDirs(parentNode.id))
			{
				byte dirFlag;

				// Under override, a stored flag is replaced: a parent state of DIR_TOP_LEVEL or
				// DIR_SELECTED gives 10 and any other state gives 0.
				if(parentNode.override())
					dirFlag = getDirFlag(parentNode.currentState);
				else
					dirFlag = directory.flag;

				newNode = new AptCatNode(directory.name, directory.id, directory.parentId,
					AptCatNode.NodeType.DIR, true, dirFlag);

				if(parentNode.override())
					newNode.override(true);

				if(_tree.addNode(parentTreeNode, newNode, _tree.new ResultAddNode()) != BoatTree.Stat.OK)
					throw new BoatException("Can't add item to tree");
			}
		}
		catch(SQLException e)
			{ throw new BoatException(e.getMessage()); }
	}


	private void addFilesIntoTree(BoatTree.TreeNode parentTreeNode) throws BoatException
	{
		AptCatNode parentNode;
		AptCatNode newNode;

		parentNode = TreeHelper.getObjNoNull(_tree, parentTreeNode);
		if(parentNode.loaded)
			return;

		try
		{
			// Files follow the same override rule as directories, with 3 in place of 10.
			for(AptFile file : getFiles(parentNode.id))
			{
				byte fileFlag;

				if(parentNode.override())
					fileFlag = getFileFlag(parentNode.currentState);
				else
					fileFlag = file.flag;

				newNode = new AptCatNode(file.name, file.id, file.parentId, AptCatNode.NodeType.FILE, true, fileFlag);

				if(parentNode.override())
					newNode.override(true);

				if(_tree.addNode(parentTreeNode, newNode, _tree.new ResultAddNode()) != BoatTree.Stat.OK)
					throw new BoatException("Can't add item to tree");
			}
		}
		catch(SQLException e)
			{ throw new BoatException(e.getMessage()); }
	}


	private ArrayList<Directory> getDirs(Long parentId) throws SQLException
	{
		ResultWrapper result;
		ArrayList<Directory> dirs;
		byte[] flags = { 13, 12, 15, 10, 8 };

		dirs = new ArrayList<Directory>();
		result = null;
		// Pages through the query: it starts with null, passes each result back to fetch the next
		// page, and stops when null comes back, adding every page's objects to one list.
		while((result = _mainf.sql.getChildrenDirs(result, parentId, flags)) != null)
			dirs.addAll((Collection<Directory>) result.obj);

		return dirs;
	}


	private ArrayList<AptFile> getFiles(Long parentId) throws SQLException
	{
		ResultWrapper result;
		ArrayList<AptFile> files;
		byte[] flags = { 14, 3, 2, 7 };

		files = new ArrayList<AptFile>();
		result = null;
		while((result = _mainf.sql.getChildrenFiles(result, parentId, flags)) != null)
			files.addAll((Collection<AptFile>) result.obj);

		return files;
	}


	private byte getDirFlag(byte flag)
	{
		if(flag == Flags.DIR_TOP_LEVEL || flag == Flags.DIR_SELECTED)
			return 10;
		return 0;
	}


	/**
	 * Mirrors getDirFlag and tests the same two directory states, only returning a different
	 * value.
	 */
	private byte getFileFlag(byte flag)
	{
		if(flag == Flags.DIR_TOP_LEVEL || flag == Flags.DIR_SELECTED)
			return 3;
		return 0;
	}
}
