/*
 * Writes the in-memory catalog tree to the database level by level. A queue is seeded with null,
 * whose parent database id is null, and doSave handles each node's children and queues loaded
 * directories. A directory must have its database id before its children are saved, because files
 * are inserted or reflagged only under a parent that has an id. Unloaded directories are not
 * walked; their contents are flagged in bulk instead. The walk returns false early once the main
 * object reports it is stopped.
 */
package brabeto.bend.misc;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.bend.misc.BoatTree.TreeNode;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The goal of this class is to simply and quick save the current catalog to the underlying database.
 *
 */
public class ModCatalogSaverBare
{
	private final Apt _mainf;
	private final BoatTree _tree;
	
	public ModCatalogSaverBare(Apt mainf, BoatTree tree)
	{
		_mainf = mainf;
		_tree = tree;
	}
	
	public boolean saveModifiedCatalog()
			throws Exception
	{
		ArrayList<TreeNode> tnList = new ArrayList<>();
		tnList.add(null);
		while (!tnList.isEmpty())
		{
			TreeNode tn = tnList.remove(0);
			doSave(tn, tnList);
			if (_mainf.isStopped())
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A directory with no id and a state other than STATE_NOT_DEFINED is inserted, and the new id
	 * is kept on the node. A directory that already has an id gets its flag updated, with
	 * STATE_NOT_DEFINED stored as REMOVE.
	 */
	private void doSave(TreeNode tn, ArrayList<TreeNode> q)
			throws SQLException, BoatException
	{
		ArrayList<TreeNode> kids = TreeHelper.getChildren(_tree, tn);
		Long id;
		if (tn == null)
		{
			id = null;
		}
		else
		{
			id = TreeHelper.getObjNoNull(_tree, tn).id;
		}
		for (TreeNode k : kids)
		{
			//checking current processing status.
			AptCatNode acn = TreeHelper.getObjNoNull(_tree, k);
			if (acn.type == AptCatNode.NodeType.DIR || acn.type == AptCatNode.NodeType.ROOT_DIR)
			{
				if (acn.id == null)
				{
					if (acn.currentState != Flags.STATE_NOT_DEFINED)
					{
						acn.id = _mainf.sql.addDirectory(acn.name, id, acn.currentState);
					}
				}
				else
				{
					if (acn.currentState == Flags.STATE_NOT_DEFINED)
					{
						_mainf.sql.updateDirectoryFlag(acn.id, Flags.REMOVE);
					}
					else
					{
						_mainf.sql.updateDirectoryFlag(acn.id, acn.currentState);
					}
				}
				
				// Only directories that have an id go further: loaded ones are queued so their
				// children get saved, and unloaded ones go to processUnloaded.
				if (acn.id != null)
				{
					if (acn.loaded)
					{
						q.add(k);
					}
					else
					{
						processUnloaded(acn);
					}
				}
			}
			else if (id != null)
			{
				if (acn.id == null)
				{
					if (acn.currentState != Flags.STATE_NOT_DEFINED)
					{
						_mainf.sql.addFile(id, acn.name, acn.currentState, "new");
					}
				}
				else
				{
					reflagFile(acn);
				}
			}
			if (_mainf.isStopped()) break;
		}
	}
	
	/**
	 * States other than these four leave the file row unchanged; FILE_NOT_SELECTED is stored as
	 * FILE_DESELECTED.
	 */
	private void reflagFile(AptCatNode acn)
			throws SQLException
	{
		switch (acn.currentState)
		{
		case Flags.STATE_NOT_DEFINED:
			_mainf.sql.updateFileFlag(acn.id, Flags.REMOVE);
			break;
		case Flags.FILE_NOT_SELECTED:
			_mainf.sql.updateFileFlag(acn.id, Flags.FILE_DESELECTED);
			break;
		case Flags.FILE_SELECTED:
		case Flags.FILE_TOP_LEVEL:
			_mainf.sql.updateFileFlag(acn.id, acn.currentState);
			break;
		default:
		}
	}
	
	private void processUnloaded(AptCatNode idir)
			throws SQLException
	{
		if (idir.override())
		{
			switch (idir.currentState)
			{
			case Flags.STATE_NOT_DEFINED:
			case Flags.DIR_NOT_SELECTED:
				removeAllEntries(idir.id);
				break;
			case Flags.DIR_SELECTED:
			case Flags.DIR_TOP_LEVEL:
				selectAllEntries(idir.id);
				break;
			default:
			}
		}
	}
	
	/**
	 * dirID is added only after the directory update. The directory keeps its own flag, while its
	 * files are flagged REMOVE together with those of the returned directories.
	 */
	private void removeAllEntries(Long dirID)
			throws SQLException
	{
		if (dirID == null) return;
		final ArrayList<Directory> dirs = _mainf.getAllDirs(dirID);
		final ArrayList<Long> ids = new ArrayList<>();
		for (Directory t : dirs)
		{
			ids.add(t.id);
		}
		_mainf.sql.updateDirectoriesFlag(Flags.REMOVE, ids);
		ids.add(dirID);
		_mainf.sql.updateAllFiles(ids, Flags.REMOVE);
	}
	
	/**
	 * Skips directories already flagged DIR_DELETED or REMOVE, so they are not selected again.
	 */
	private void selectAllEntries(Long dirID)
			throws SQLException
	{
		if (dirID == null) return;
		final ArrayList<Directory> dirs = _mainf.getAllDirs(dirID);
		final ArrayList<Long> ids = new ArrayList<>();
		for (Directory t : dirs)
		{
			if (t.flag.byteValue() == Flags.DIR_DELETED) continue;
			if (t.flag.byteValue() == Flags.REMOVE) continue;
			ids.add(t.id);
		}
		_mainf.sql.updateDirectoriesFlag(Flags.DIR_SELECTED, ids);
		ids.add(dirID);
		_mainf.sql.setFilesSelected(ids);
	}
}
