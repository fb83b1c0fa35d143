package brabeto.bend.misc;

import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.bend.misc.BoatTree.Stat;
import brabeto.bend.misc.BoatTree.TreeNode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Static reads on a BoatTree that turn a status other than OK into a BoatException.
 */
public class TreeHelper
{
	/**
	 * The object stored in the tree itself, so changes to it change the tree.
	 */
	public static AptCatNode getObjNoNull(BoatTree tree, TreeNode node) throws BoatException
	{
		BoatTree.ResultGetObj result = tree.new ResultGetObj();
		
		if(tree.getObject(node, result) != Stat.OK || result.getObj() == null)
			throw new BoatException("Can't get tree item");
		
		return result.getObj();
	}
	
	/**
	 * Null for a top-level node, which the tree reports as its own parent.
	 */
	public static TreeNode getParent(BoatTree tree, TreeNode node) throws BoatException
	{
		BoatTree.ResultGetParent result = tree.new ResultGetParent();
		
		if(tree.getParent(node, result) != Stat.OK)
			throw new BoatException("Can't get tree parent");
		
		TreeNode parent = result.getParent();
		return parent.getId() == node.getId() ? null : parent;
	}
	
    /**
     * A null node means the root level. Any status other than OK throws, which aborts the
     * caller's whole walk.
     */
    public static ArrayList<TreeNode> getChildren(BoatTree _tree, TreeNode node) throws BoatException  {
        ArrayList<TreeNode> children = new ArrayList<>();
        
        Stat stat = null;
        if (node == null)
            stat = _tree.getRootNodes(children);
        else
            stat = _tree.getChildren(node, children);
        
        if (stat != Stat.OK)
            throw new BoatException("Can't get tree children");
        
        return children;
    }
	
	/**
	 * The top-level name first, then each name down to the node: "/", "home", "me" gives /home/me.
	 */
	public static Path getPath(BoatTree tree, TreeNode node) throws BoatException
	{
		ArrayList<String> names = new ArrayList<>();
		
		for(TreeNode n = node; n != null; n = getParent(tree, n))
			names.add(0, getObjNoNull(tree, n).name);
		
		return Paths.get(names.remove(0), names.toArray(new String[0]));
	}
}
