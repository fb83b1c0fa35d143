package brabeto.bend.misc;

import brabeto.bend.misc.BoatTree.TreeNode;
import brabeto.gui.misc.BoatListBox.ItemWrapper;

import java.util.ArrayList;

/**
 * Pairs tree nodes with the objects the tree stores for them, for BoatListBox.
 */
public class ToItemWrapper
{
	private final BoatTree _tree;
	
	public ToItemWrapper(BoatTree tree)
	{
		_tree = tree;
	}
	
	/**
	 * One wrapper a node, in the same order.
	 */
	public ArrayList<ItemWrapper> getItemWrapper(ArrayList<TreeNode> nodes)
	{
		ArrayList<ItemWrapper> items = new ArrayList<>();
		
		for(TreeNode node : nodes)
		{
			BoatTree.ResultGetObj obj = _tree.new ResultGetObj();
			_tree.getObject(node, obj);
			items.add(new ItemWrapper(node, obj.getObj()));
		}
		
		return items;
	}
}
