package brabeto.bend.restruct;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Flags;
import brabeto.Simpleton;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.ModCatalogSaverBare;
import brabeto.bend.misc.TreeHelper;

import java.sql.SQLException;
import java.util.ArrayList;

public class RestructSaver
{
	private final Apt _mainf;
	private final BoatTree _tree;
	private final RestructSaverCB _onDone;


	public RestructSaver(Apt aptf, BoatTree tree, RestructSaverCB onDone)
	{
		_mainf = aptf;
		_tree = tree;
		_onDone = onDone;
	}


	/**
	 * If registerOp returns true, nothing is saved and the callback is not called.
	 */
	public void save() throws Exception
	{
		if(_mainf.opCoordinator.registerOp(Simpleton.Op.RESTRUCTURE))
			return;

		readTree();
		new ModCatalogSaverBare(_mainf, _tree).saveModifiedCatalog();
		_onDone.done();
	}


	/**
	 * Breadth-first walk from the root, so each directory has its id before its children are
	 * written.
	 */
	private void readTree() throws BoatException, SQLException
	{
		ArrayList<BoatTree.TreeNode> list;

		list = new ArrayList<BoatTree.TreeNode>();

		list.add(null); // null is the root
		while (!list.isEmpty())
			readTree(list.remove(0), list);
	}


	private void readTree(BoatTree.TreeNode parent, ArrayList<BoatTree.TreeNode> queue) throws BoatException, SQLException
	{
		byte flag;
		AptCatNode child;
		Long parentId;

		// read children
		// if they are files they get added in database
		// if they are dirs they get written to a queue and processed
		// if the parent node is not root then it must have an id
		// from prior sql insert/update
		parentId = getParentId(parent);
		for (BoatTree.TreeNode itm : TreeHelper.getChildren(_tree, parent))
		{
			child = TreeHelper.getObjNoNull(_tree, itm);
			child.parent = parentId;

			if(child.type == AptCatNode.NodeType.ROOT_DIR || child.type == AptCatNode.NodeType.DIR)
			{
				flag = getFlag(child);
				// A new directory gets its id here, before it is queued, so its children can use
				// it as their parent id.
				if(child.id == null)
					child.id = _mainf.sql.addDirectory(child.name, parentId, flag);

				// Runs for existing and newly added directories alike, so moves and renames are
				// stored.
				_mainf.sql.updateDirectoryParent(child.id, parentId);
				_mainf.sql.updateDirectoryName(child.id, child.name);
				queue.add(itm);
			}
			else // files
			{
				flag = getFlag(child);

				if(parentId != null) // files directly under the root are skipped
				{
					if(child.id == null)
						child.id = _mainf.sql.addFile(parentId, child.name, flag, "");
					_mainf.sql.updateFileName(child.id, child.name);
					_mainf.sql.updateFileParent(child.id, parentId);
				}
			}
		}
	}


	private byte getFlag(AptCatNode child)
	{
		// A state of 0 is stored as 11.
		return (child.currentState == Flags.STATE_NOT_DEFINED) ? Flags.REMOVE : child.currentState;
	}


	private Long getParentId(BoatTree.TreeNode parent) throws BoatException
	{
		if(parent == null)
			return null;
		else
			return TreeHelper.getObjNoNull(_tree, parent).id;
	}


	public interface RestructSaverCB
	{
		void done();
	}
}
