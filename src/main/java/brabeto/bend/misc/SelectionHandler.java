package brabeto.bend.misc;

import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Flags;
import brabeto.bend.misc.BoatTree.TreeNode;
import brabeto.gui.misc.BoatListBox;

import java.util.ArrayList;

/**
 * Check-box rules of the catalog on a BoatTree. 13 (directory) or 14 (file) marks where a
 * selection starts; ancestors become 12 (from 0) or 15 (from 8).
 */
public class SelectionHandler
{
	private final BoatTree _tree;
	private final BoatListBox.ItemWrapper _item;
	
	public SelectionHandler(BoatTree tree, BoatListBox.ItemWrapper item)
	{
		_tree = tree;
		_item = item;
	}
	
	/**
	 * Directories in 0, 8, 12 or 15 become 10, select their subtree and mark the path; 10 becomes
	 * 8 and 13 becomes 0, clearing both subtree and path. Files in 0, 2 or 7 become 3 and mark the
	 * path; 14 becomes 0 and clears it; 3 becomes 2 without clearing. A clicked directory is
	 * overridden, so the savers write its unopened subtree as a whole.
	 */
	public void handleSelection() throws BoatException
	{
		AptCatNode n = TreeHelper.getObjNoNull(_tree, _item.getTreeNode());
		
		if(n.type == AptCatNode.NodeType.FILE)
		{
			switch(n.currentState)
			{
				case Flags.STATE_NOT_DEFINED:
				case Flags.FILE_NOT_SELECTED:
				case Flags.FILE_DESELECTED:
					n.setCurrentState(Flags.FILE_SELECTED);
					createPath();
					break;
				case Flags.FILE_SELECTED:
					n.setCurrentState(Flags.FILE_NOT_SELECTED);
					break;
				case Flags.FILE_TOP_LEVEL:
					n.setCurrentState(Flags.STATE_NOT_DEFINED);
					clearPath();
					break;
			}
			return;
		}
		
		switch(n.currentState)
		{
			case Flags.STATE_NOT_DEFINED:
			case Flags.DIR_NOT_SELECTED:
			case Flags.PATH:
			case Flags.PATH_NOT_SEL:
				n.setCurrentState(Flags.DIR_SELECTED);
				setAllBelow(true);
				createPath();
				break;
			case Flags.DIR_SELECTED:
				n.setCurrentState(Flags.DIR_NOT_SELECTED);
				setAllBelow(false);
				clearPath();
				break;
			case Flags.DIR_TOP_LEVEL:
				n.setCurrentState(Flags.STATE_NOT_DEFINED);
				setAllBelow(false);
				clearPath();
				break;
			default:
				return;
		}
		
		n.override(true);
	}
	
	/**
	 * Selected: folders 10, files 3; deselected: everything 0. Only loaded, accessible folders are
	 * entered.
	 */
	private void setAllBelow(boolean select) throws BoatException
	{
		ArrayList<TreeNode> proc = new ArrayList<>();
		proc.add(_item.getTreeNode());
		
		while(!proc.isEmpty())
		{
			for(TreeNode child : TreeHelper.getChildren(_tree, proc.remove(0)))
			{
				AptCatNode x = TreeHelper.getObjNoNull(_tree, child);
				
				if(x.type == AptCatNode.NodeType.FILE)
				{
					x.setCurrentState(select ? Flags.FILE_SELECTED : Flags.STATE_NOT_DEFINED);
					continue;
				}
				
				if(x.loaded && x.accessible)
					proc.add(child);
				
				x.setCurrentState(select ? Flags.DIR_SELECTED : Flags.STATE_NOT_DEFINED);
				x.override(true);
			}
		}
	}
	
	/**
	 * A top-level item, or one whose parent is not fully selected (0, 8, 12 or 15), becomes 13 or
	 * 14. Then every ancestor in 0 becomes 12, and every ancestor in 8 becomes 15.
	 */
	public void createPath() throws BoatException
	{
		AptCatNode n = TreeHelper.getObjNoNull(_tree, _item.getTreeNode());
		TreeNode parent = TreeHelper.getParent(_tree, _item.getTreeNode());
		
		if(parent == null || isMark(TreeHelper.getObjNoNull(_tree, parent).currentState, Flags.STATE_NOT_DEFINED, Flags.DIR_NOT_SELECTED, Flags.PATH, Flags.PATH_NOT_SEL))
			n.setCurrentState(n.type == AptCatNode.NodeType.FILE ? Flags.FILE_TOP_LEVEL : Flags.DIR_TOP_LEVEL);
		
		for(TreeNode tp = parent; tp != null; tp = TreeHelper.getParent(_tree, tp))
		{
			AptCatNode p = TreeHelper.getObjNoNull(_tree, tp);
			
			if(p.currentState == Flags.STATE_NOT_DEFINED)
				p.setCurrentState(Flags.PATH);
			else if(p.currentState == Flags.DIR_NOT_SELECTED)
				p.setCurrentState(Flags.PATH_NOT_SEL);
		}
	}
	
	/**
	 * From the parent up, a 12 or 15 with no other child in 12, 13, 14 or 15 reverts: 12 to 0 and
	 * the climb goes on, 15 to 8 and the climb stops. The item itself is never counted, so it may
	 * still hold its old state.
	 */
	public void clearPath() throws BoatException
	{
		TreeNode t = _item.getTreeNode();
		TreeNode tp;
		
		while((tp = TreeHelper.getParent(_tree, t)) != null)
		{
			AptCatNode p = TreeHelper.getObjNoNull(_tree, tp);
			
			if(!isMark(p.currentState, Flags.PATH, Flags.PATH_NOT_SEL))
				return;
			
			for(TreeNode c : TreeHelper.getChildren(_tree, tp))
			{
				if(c.getId() != _item.getTreeNode().getId()
						&& isMark(TreeHelper.getObjNoNull(_tree, c).currentState, Flags.PATH, Flags.DIR_TOP_LEVEL, Flags.FILE_TOP_LEVEL, Flags.PATH_NOT_SEL))
					return;
			}
			
			if(p.currentState == Flags.PATH_NOT_SEL)
			{
				p.setCurrentState(Flags.DIR_NOT_SELECTED);
				return;
			}
			
			p.setCurrentState(Flags.STATE_NOT_DEFINED);
			t = tp;
		}
	}
	
	private static boolean isMark(byte state, int... marks)
	{
		for(int m : marks)
			if(state == m)
				return true;
		
		return false;
	}
}
