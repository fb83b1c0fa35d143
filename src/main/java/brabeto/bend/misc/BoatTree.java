/*
 * Keeps a tree of AptCatNode objects in one growing list, where a node's position is its id and
 * slot 0 is a hidden root whose children are the top-level nodes. Callers never touch the list;
 * they hold TreeNode handles that carry an index and the tree's random serial. Each operation that
 * takes a handle first checks it with nodeValid, then passes the bare index to a pvt_ method.
 * Results come back through caller-supplied Result objects, and the returned Stat says why an
 * operation failed. Deleted slots are set to null and never reused, so the indices of surviving
 * nodes stay stable.
 */
package brabeto.bend.misc;

import brabeto.AptCatNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public class BoatTree
{
	/**
	 * Outcome codes. OK can still come with a negative answer: pvt_move returns OK for a refused
	 * move, and only ResultCanMove carries the false.
	 */
	public enum Stat
	{
		OK
		, FOREIGN_NODE
		, BAD_TREE
		, NODE_GONE
		, DUMMY_NODE_PASSED
		, NULL_NODE
		, PARENT_GONE
		, TREE_EMPTY
		;
	}
	
	/**
	 * Random per tree, so a handle from another tree carries a different serial and is refused as
	 * FOREIGN_NODE.
	 */
	private final UUID _serial;
	/**
	 * Index i holds the node with id i, or null once that node is deleted. Slot 0 is the hidden
	 * root added by the constructor, so the list is never empty.
	 */
	private final ProtectedList _items;
	
	public BoatTree()
	{
		_serial = UUID.randomUUID();
		_items = new ProtectedList();
		_items.add(0, new InternalTreeNode(0));
	}
	
	public Stat getRootNodes(final ArrayList<TreeNode> ret)
	{
		final ArrayList<Integer> t = new ArrayList<>();
		final Stat ts = pvt_getChildren(0, t);
		toTreeNodes(t, ret);
		return ts;
	}
	
	/**
	 * For a top-level node the parent is the hidden slot 0, and the handle returned is then the
	 * node itself rather than slot 0. A rejected handle yields a dummy parent with id -1.
	 */
	public Stat getParent(final TreeNode source, final ResultGetParent ret)
	{
		final Stat ts = nodeValid(source);
		if (ts != Stat.OK)
		{
			ret.setParent(new TreeNode());
			return ts;
		}
		final InternalResultIndex found = new InternalResultIndex();
		final Stat tss = pvt_getParent(source.getId(), found);
		ret.setParent(toTreeNode(found.loc));
		return tss;
	}
	
	public Stat getChildren(final TreeNode source, final ArrayList<TreeNode> ret)
	{
		final Stat ts = nodeValid(source);
		if (ts != Stat.OK) return ts;
		final ArrayList<Integer> t = new ArrayList<>();
		final Stat tss = pvt_getChildren(source.getId(), t);
		toTreeNodes(t, ret);
		return tss;
	}
	
	public Stat getObject(final TreeNode source, final ResultGetObj ret)
	{
		final Stat ts = nodeValid(source);
		if (ts != Stat.OK) return ts;
		return pvt_getObj(source.getId(), ret);
	}
	
	public Stat updateObject(final TreeNode source, final AptCatNode newObj)
	{
		final Stat ts = nodeValid(source);
		if (ts != Stat.OK) return ts;
		return pvt_updateObject(source.getId(), newObj);
	}
	
	/**
	 * Adds obj as a new top-level node, a child of slot 0. If the add fails, the result holds a
	 * handle with id -1.
	 */
	public Stat addNodeAsRoot(final AptCatNode obj, final ResultAddNode result)
	{
		final InternalResultIndex found = new InternalResultIndex();
		final Stat ss = pvt_add(0, obj, found);
		result.setNode(toTreeNode(found.loc));
		return ss;
	}
	
	public Stat addNode(final TreeNode parent, final AptCatNode obj, final ResultAddNode result)
	{
		final Stat ts = nodeValid(parent);
		if (ts != Stat.OK)
		{
			result.setNode(new TreeNode());
			return ts;
		}
		final InternalResultIndex found = new InternalResultIndex();
		final Stat ss = pvt_add(parent.getId(), obj, found);
		result.setNode(toTreeNode(found.loc));
		return ss;
	}
	
	/**
	 * Removes the node together with its whole subtree. Handles to any of those nodes then report
	 * NODE_GONE.
	 */
	public Stat deleteNode(final TreeNode node)
	{
		final Stat ts = nodeValid(node);
		if (ts != Stat.OK) return ts;
		return pvt_doDelete(node.getId());
	}
	
	/**
	 * Moves the node, with its subtree, under slot 0 so it becomes top-level.
	 */
	public Stat makeNodeRoot(final TreeNode node, final ResultCanMove result)
	{
		final Stat ts = nodeValid(node);
		if (ts != Stat.OK)
		{
			result.setCanMove(false);
			return ts;
		}
		return pvt_move(node.getId(), 0, result);
	}
	
	public Stat moveNode(final TreeNode source, final TreeNode target, final ResultCanMove result)
	{
		final Stat ts = nodeValid(source);
		if (ts != Stat.OK)
		{
			result.setCanMove(false);
			return ts;
		}
		final Stat tss = nodeValid(target);
		if (tss != Stat.OK)
		{
			result.setCanMove(false);
			return tss;
		}
		return pvt_move(source.getId(), target.getId(), result);
	}
	
	/**
	 * Checks a move without doing it. Stat is OK whenever both handles are valid, even when the
	 * answer is false.
	 */
	public Stat canMove(final TreeNode source, final TreeNode target, final ResultCanMove result)
	{
		final Stat ts = nodeValid(source);
		if (ts != Stat.OK)
		{
			result.setCanMove(false);
			return ts;
		}
		final Stat tss = nodeValid(target);
		if (tss != Stat.OK)
		{
			result.setCanMove(false);
			return tss;
		}
		result.setCanMove(pvt_checkCanMove(source.getId(), target.getId()));
		return Stat.OK;
	}
	
	/**
	 * Maps a null or -1 index to a dummy handle with id -1, which nodeValid later rejects as
	 * DUMMY_NODE_PASSED.
	 */
	private TreeNode toTreeNode(Integer source)
	{
		if (source == null)
		{
			return new TreeNode(-1);
		}
		if (source == -1) return new TreeNode(-1);
		return new TreeNode(source);
	}
	
	/**
	 * Skips null and -1 entries and appends to target without clearing it.
	 */
	private void toTreeNodes(ArrayList<Integer> source, ArrayList<TreeNode> target)
	{
		for (Integer i : source)
		{
			if (i == null) continue;
			if (i == -1) continue;
			target.add(new TreeNode(i));
		}
	}
	
	/**
	 * Checks only the handle itself, not whether its slot is still occupied; the pvt_ methods
	 * report an emptied slot as NODE_GONE.
	 */
	private Stat nodeValid(final TreeNode node)
	{
		if (node == null) return Stat.NULL_NODE;
		final int cmp = node.getSerial().compareTo(_serial);
		if (cmp != 0) return Stat.FOREIGN_NODE;
		if (node.getId() < 0) return Stat.DUMMY_NODE_PASSED;
		return Stat.OK;
	}
	
	/**
	 * The new node always takes index size, the first slot past the end, so deleted slots are
	 * never refilled. Example: with slots 0..3 present, the new node gets id 4.
	 */
	private Stat pvt_add(final Integer parent, final AptCatNode object, final InternalResultIndex found)
	{
		final InternalTreeNode p = _items.get(parent);
		if (p == null)
		{
			found.loc = -1;
			return Stat.PARENT_GONE;
		}
		final int size = _items.size();
		final InternalTreeNode c = new InternalTreeNode(size);
		c.setParent(parent);
		c.setObject(object);
		_items.add(size, c);
		// Reads back the stored slot and compares by identity, since InternalTreeNode does not
		// override equals. The parent is linked only after this check passes.
		if (!c.equals(_items.get(size)))
		{
			found.loc = -1;
			return Stat.BAD_TREE;
		}
		p.addChildren(size);
		found.loc = size;
		return Stat.OK;
	}
	
	/**
	 * Walks the subtree breadth-first with list as a queue, letting pvt_clrChildren empty each
	 * slot. The node leaves its parent's child list only after its subtree is cleared.
	 */
	private Stat pvt_doDelete(final Integer nodeToDelete)
	{
		final InternalTreeNode actualNode = _items.get(nodeToDelete);
		if (actualNode == null) return Stat.NODE_GONE;
		// For a top-level node this is slot 0, which is never null.
		final InternalTreeNode parentNode = _items.get(actualNode.getParent());
		if (parentNode == null) return Stat.NODE_GONE;
		{
			final ArrayList<Integer> list = new ArrayList<>();
			list.add(nodeToDelete);
			while (!list.isEmpty())
			{
				final Integer para = list.remove(0);
				pvt_clrChildren(para, list);
			}
		}
		{
			parentNode.removeChild(nodeToDelete);
		}
		return Stat.OK;
	}
	
	/**
	 * Nulls this slot and its leaf children at once, and queues only children that have children
	 * of their own. The cleared nodes' child lists are left as they were.
	 */
	private Stat pvt_clrChildren(final Integer parent, final ArrayList<Integer> list)
	{
		final InternalTreeNode node = _items.get(parent);
		if (node == null) return Stat.NODE_GONE;
		final ArrayList<Integer> children = node.getChildren();
		for (Integer i : children)
		{
			final InternalTreeNode n = _items.get(i);
			if (n.getChildren().isEmpty())
			{
				_items.set(n.getIndex(), null);
			}
			else
			{
				list.add(i);
			}
		}
		_items.set(parent, null);
		return Stat.OK;
	}
	
	/**
	 * A refused move returns OK with canMove false; only a failure inside pvt_doMove gives a
	 * non-OK Stat.
	 */
	private Stat pvt_move(final Integer nodeToMove, final Integer parentDest, final ResultCanMove result)
	{
		final boolean canMove = pvt_checkCanMove(nodeToMove, parentDest);
		final Stat ss;
		if (canMove)
		{
			ss = pvt_doMove(nodeToMove, parentDest);
			result.setCanMove(ss == Stat.OK);
		}
		else
		{
			result.setCanMove(false);
			ss = Stat.OK;
		}
		return ss;
	}
	
	/**
	 * Refuses a move onto the node itself, to or from an empty slot, or under one of the node's
	 * descendants, which would form a cycle. Example: with 1→2→3, moving 1 under 3 queues 2, then
	 * finds 3 among 2's children and returns false.
	 */
	private boolean pvt_checkCanMove(final Integer nodeToMove, final Integer parentDest)
	{
		if (Objects.equals(nodeToMove, parentDest)) return false;
		if (_items.get(nodeToMove) == null || _items.get(parentDest) == null) return false;
		boolean canMove = true;
		final ArrayList<Integer> list = new ArrayList<>();
		list.add(nodeToMove);
		while (!list.isEmpty())
		{
			final Integer i = list.remove(0);
			final InternalTreeNode n = _items.get(i);
			if (n == null) continue;
			final ArrayList<Integer> children = n.getChildren();
			for (Integer ii : children)
			{
				if (Objects.equals(ii, parentDest))
				{
					canMove = false;
					// break leaves only the inner loop; the outer loop keeps draining the queue,
					// but canMove stays false.
					break;
				}
				final InternalTreeNode nn = _items.get(ii);
				// Leaves were already compared above and have no children to search, so they are
				// not queued.
				if (!nn.getChildren().isEmpty()) list.add(nn.getIndex());
			}
		}
		return canMove;
	}
	
	/**
	 * Detaches the node from its old parent's list, repoints its parent field and appends it to
	 * the end of the new parent's list. The subtree follows because the children still point to
	 * this node's index.
	 */
	private Stat pvt_doMove(final Integer nodeToMove, final Integer parentDest)
	{
		final InternalTreeNode nodeToMoveN = _items.get(nodeToMove);
		if (nodeToMoveN == null) return Stat.NODE_GONE;
		final InternalTreeNode parentDestN = _items.get(parentDest);
		if (parentDestN == null) return Stat.NODE_GONE;
		final InternalTreeNode parentSrcN = _items.get(nodeToMoveN.getParent());
		if (parentSrcN == null) return Stat.NODE_GONE;
		parentSrcN.removeChild(nodeToMoveN.getIndex());
		nodeToMoveN.setParent(parentDestN.getIndex());
		parentDestN.addChildren(nodeToMoveN.getIndex());
		return Stat.OK;
	}
	
	/**
	 * Children come out in the order they were added or moved in, skipping any whose slot is null.
	 */
	private Stat pvt_getChildren(final Integer parent, final ArrayList<Integer> list)
	{
		if (_items.size() == 0) return Stat.TREE_EMPTY;
		final InternalTreeNode node = _items.get(parent);
		if (node == null) return Stat.NODE_GONE;
		final ArrayList<Integer> list1 = node.getChildren();
		for (Integer i : list1)
		{
			final int j = i;
			if (_items.get(j) == null) continue;
			list.add(j);
		}
		return Stat.OK;
	}
	
	private Stat pvt_getParent(final Integer source, final InternalResultIndex found)
	{
		found.loc = -1;
		final InternalTreeNode node = _items.get(source);
		if (node == null)
		{
			found.loc = -1;
			return Stat.NODE_GONE;
		}
		final InternalTreeNode parent = _items.get(node.getParent());
		if (parent == null)
		{
			found.loc = -1;
			return Stat.NODE_GONE;
		}
		if (parent.getIndex() == 0)
		{
			found.loc = source;
		}
		else
		{
			found.loc = parent.getIndex();
		}
		return Stat.OK;
	}
	
	private Stat pvt_getObj(final Integer source, final ResultGetObj ret)
	{
		final InternalTreeNode n = _items.get(source);
		if (n == null) return Stat.NODE_GONE;
		ret.setObj(n.getObject());
		return Stat.OK;
	}
	
	private Stat pvt_updateObject(final Integer source, final AptCatNode newObj)
	{
		final InternalTreeNode n = _items.get(source);
		if (n != null)
		{
			n.setObject(newObj);
			return Stat.OK;
		}
		return Stat.NODE_GONE;
	}
	
	/**
	 * Dumps every slot, including slot 0 and deleted slots shown as "-- null --", one line per
	 * index.
	 */
	public String getListContent()
	{
		final StringBuilder retString = new StringBuilder();
		for (int i = 0; i < _items.size(); i++)
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("> ").append(Integer.toString(i)).append(": ");
			final InternalTreeNode n = _items.get(i);
			if (n == null)
			{
				sb.append("-- null -- ");
			}
			else
			{
				sb.append(n);
			}
			retString.append(sb).append("\n");
		}
		return retString.toString();
	}
	
	/**
	 * Uses recList as a stack. Leaf children print right away under their parent; children with
	 * their own children go to the front of the stack and print later. So within a parent, leaves
	 * come first and branch children follow in reverse order. The first line is slot 0, which
	 * prints "null" while it holds no object.
	 */
	public String getTreeAsString()
	{
		final StringBuilder retStr = new StringBuilder();
		final ArrayList<IndentMaker> recList = new ArrayList<>();
		recList.add(new IndentMaker(0, _items.get(0)));
		while (!recList.isEmpty())
		{
			final IndentMaker im = recList.remove(0);
			final InternalTreeNode n = im.node;
			final int l = im.l;
			String indnt = indent(l);
			retStr.append(indnt).append(n).append("\n");
			final ArrayList<Integer> nIndcList = n.getChildren();
			for (Integer in : nIndcList)
			{
				final InternalTreeNode nn = _items.get(in);
				if (nn.getChildren().isEmpty())
				{
					indnt = indent(l + 1);
					retStr.append(indnt).append(nn).append("\n");
				}
				else
				{
					recList.add(0, new IndentMaker(l + 1, nn));
				}
			}
		}
		return retStr.toString();
	}
	
	/**
	 * Breadth-first with recList as a queue, writing one line per leaf: its ancestors' names
	 * joined by "/". Branch nodes get no line of their own. Example: top-level A with leaf child b
	 * gives "/A/b", and a top-level leaf c gives "/c".
	 */
	public String getAllItemsAsString()
	{
		final StringBuilder retStr = new StringBuilder();
		final ArrayList<PathGen> recList = new ArrayList<>();
		recList.add(new PathGen(_items.get(0)));
		while (!recList.isEmpty())
		{
			final PathGen im = recList.remove(0);
			final ArrayList<Integer> nIndcList = im.node.getChildren();
			for (Integer in : nIndcList)
			{
				final InternalTreeNode nn = _items.get(in);
				if (nn.getChildren().isEmpty())
				{
					retStr.append(im.sb).append("/").append(nn).append("\n");
				}
				else
				{
					final PathGen pg = new PathGen(nn);
					recList.add(pg);
					// The prefix is filled in after queuing, which works because the queue holds
					// this same PathGen.
					pg.sb.append(im.sb).append("/").append(nn.toString());
				}
			}
		}
		return retStr.toString();
	}
	
	/**
	 * Puts 3 spaces per level before "+ "; level 2 gives 6 spaces, then "+ ".
	 */
	private String indent(int i)
	{
		final int k = i * 3;
		String indnt = "+ ";
		i = k;
		while (i-- > 0)
		{
			indnt = " " + indnt;
		}
		return indnt;
	}
	
	/**
	 * As an inner class it copies the enclosing tree's serial, and its private constructors mean
	 * only this tree can create one. The no-argument form makes the dummy id -1.
	 */
	public class TreeNode
	{
		private final int _indx;
		private final UUID _tnSerial;
		
		private TreeNode()
		{
			_tnSerial = _serial;
			_indx = -1;
		}
		
		private TreeNode(final int index)
		{
			_tnSerial = _serial;
			_indx = index;
		}
		
		public int getId()
		{
			return _indx;
		}
		
		public UUID getSerial()
		{
			return _tnSerial;
		}
	}
	
	/**
	 * Like the other public result holders, it is created by callers through a BoatTree instance.
	 * canMove() returns null until an operation sets it.
	 */
	public class ResultCanMove
	{
		private Boolean _canMove;
		
		public Boolean canMove()
		{
			return _canMove;
		}
		
		private void setCanMove(final boolean b)
		{
			_canMove = b;
		}
	}
	
	public class ResultAddNode
	{
		private TreeNode _node;
		
		public TreeNode getNode()
		{
			return _node;
		}
		
		private void setNode(final TreeNode node)
		{
			_node = node;
		}
	}
	
	public class ResultGetObj
	{
		private AptCatNode _obj;
		
		public ResultGetObj()
		{
			this(null);
		}
		
		public ResultGetObj(final AptCatNode source)
		{
			_obj = source;
		}
		
		private void setObj(final AptCatNode source)
		{
			_obj = source;
		}
		
		public AptCatNode getObj()
		{
			return _obj;
		}
	}
	
	public class ResultGetParent
	{
		private TreeNode _parent;
		
		public TreeNode getParent()
		{
			return _parent;
		}
		
		private void setParent(final TreeNode parent)
		{
			_parent = parent;
		}
	}
	
	/**
	 * Pairs a node with its "/"-joined path prefix for getAllItemsAsString.
	 */
	private class PathGen
	{
		public final InternalTreeNode node;
		public final StringBuilder sb;
		
		public PathGen(final InternalTreeNode source)
		{
			sb = new StringBuilder();
			node = source;
		}
	}
	
	/**
	 * Pairs a node with its depth l for getTreeAsString.
	 */
	private class IndentMaker
	{
		public final InternalTreeNode node;
		public final int l;
		
		public IndentMaker(final int ll, final InternalTreeNode n)
		{
			l = ll;
			node = n;
		}
	}
	
	/**
	 * Out-parameter for an index, where -1 means no node.
	 */
	private class InternalResultIndex
	{
		public Integer loc;
	}
	
	/**
	 * get and set return null for an index outside the list instead of throwing, so a stale id
	 * reads as an empty slot; add does no such check.
	 */
	private class ProtectedList
	{
		private final ArrayList<InternalTreeNode> _list;
		
		public ProtectedList()
		{
			_list = new ArrayList<>();
		}
		
		public void add(final int indx, final InternalTreeNode item)
		{
			_list.add(indx, item);
		}
		
		public InternalTreeNode set(final int indx, final InternalTreeNode item)
		{
			if (indx < 0 || indx >= _list.size()) return null;
			return _list.set(indx, item);
		}
		
		public InternalTreeNode get(final int indx)
		{
			if (indx < 0 || indx >= _list.size()) return null;
			return _list.get(indx);
		}
		
		public int size()
		{
			return _list.size();
		}
	}
	
	private class InternalTreeNode
	{
		private final int _index;
		/**
		 * Starts at 0, so a node counts as top-level until setParent changes it.
		 */
		private int _parent;
		private AptCatNode _obj;
		private final ArrayList<Integer> _childIndice;
		
		public InternalTreeNode(final int index)
		{
			_index = index;
			_childIndice = new ArrayList<>();
			_obj = null;
			_parent = 0;
		}
		
		public void setObject(final AptCatNode source)
		{
			_obj = source;
		}
		
		public AptCatNode getObject()
		{
			return _obj;
		}
		
		public void addChildren(final int... ints)
		{
			for (int i : ints)
			{
				_childIndice.add(i);
			}
		}
		
		/**
		 * The cast makes remove match the value rather than a position, and only the first
		 * matching entry is removed.
		 */
		public void removeChild(final int childThatLeft)
		{
			_childIndice.remove((Integer) childThatLeft);
		}
		
		public void setParent(final int parent)
		{
			_parent = parent;
		}
		
		public int getParent()
		{
			return _parent;
		}
		
		/**
		 * Returns a copy, so callers can change the tree while looping over the result.
		 */
		public ArrayList<Integer> getChildren()
		{
			final ArrayList<Integer> list = new ArrayList<>();
			for (final Integer i : _childIndice)
			{
				list.add(i);
			}
			return list;
		}
		
		public int getIndex()
		{
			return _index;
		}
		
		/**
		 * The string views use this, so nodes show their object's text.
		 */
		@Override
		public String toString()
		{
			if (_obj != null) return _obj.toString();
			return "null";
		}
		
		public String oToString()
		{
			final StringBuilder s = new StringBuilder();
			s.append("Index: ").append(_index).append(", ")
			.append(":").append(_parent).append("\n")
			.append(_obj).append("\n");
			s.append(Arrays.toString(_childIndice.toArray())).append("\n");
			s.append(".....\n");
			return s.toString();
		}
	}
}
