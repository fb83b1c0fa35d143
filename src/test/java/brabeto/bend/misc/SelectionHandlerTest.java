package brabeto.bend.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brabeto.AptCatNode;
import brabeto.AptCatNode.NodeType;
import brabeto.bend.misc.BoatTree.TreeNode;
import brabeto.bend.restruct.Mover;
import brabeto.gui.misc.BoatListBox.ItemWrapper;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The catalog's tick rules: what a click changes below an item and on its path. */
public class SelectionHandlerTest
{
	private final BoatTree tree = new BoatTree();
	private final Map<String, TreeNode> nodes = new TreeMap<>();
	
	/** "/" > "a" (opened) > files f, g and the unopened folder b; "/" > the empty folder c. */
	private SelectionHandlerTest()
	{
		add("/", null, NodeType.DIR, 0, true);
		add("a", "/", NodeType.DIR, 0, true);
		add("f", "a", NodeType.FILE, 0, false);
		add("g", "a", NodeType.FILE, 0, false);
		add("b", "a", NodeType.DIR, 0, false);
		add("c", "/", NodeType.DIR, 0, true);
	}
	
	private void add(String name, String parent, NodeType type, int state, boolean loaded)
	{
		AptCatNode n = new AptCatNode(name, null, null, type, true, (byte) state);
		n.loaded = loaded;
		BoatTree.ResultAddNode r = tree.new ResultAddNode();
		if(parent == null)
			tree.addNodeAsRoot(n, r);
		else
			tree.addNode(nodes.get(parent), n, r);
		nodes.put(name, r.getNode());
	}
	
	private AptCatNode obj(String name) throws Exception
	{
		return TreeHelper.getObjNoNull(tree, nodes.get(name));
	}
	
	private SelectionHandler click(String name) throws Exception
	{
		SelectionHandler h = new SelectionHandler(tree, new ItemWrapper(nodes.get(name), obj(name)));
		h.handleSelection();
		return h;
	}
	
	private String states() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for(String name : new String[] {"/", "a", "f", "g", "b", "c"})
			sb.append(name).append(obj(name).currentState).append(' ');
		return sb.toString().trim();
	}
	
	@Test
	void folderTickSelectsBelowMarksThePathAndUntickClearsIt() throws Exception
	{
		click("a");
		assertEquals("/12 a13 f3 g3 b10 c0", states());
		assertTrue(obj("a").override() && obj("b").override());
		click("b");
		assertEquals("/12 a13 f3 g3 b8 c0", states());
		click("a");
		assertEquals("/0 a0 f0 g0 b0 c0", states());
	}
	
	@Test
	void fileTickMarksThePathUntilTheLastMarkedSiblingGoes() throws Exception
	{
		click("f");
		click("g");
		assertEquals("/12 a12 f14 g14 b0 c0", states());
		click("f");
		assertEquals("/12 a12 f0 g14 b0 c0", states());
		click("g");
		assertEquals("/0 a0 f0 g0 b0 c0", states());
		
		// A deselected folder (8) on the path goes to 15 and back to 8, and the climb stops there.
		obj("a").setCurrentState((byte) 8);
		click("f");
		assertEquals("/12 a15 f14 g0 b0 c0", states());
		click("f");
		assertEquals("/12 a8 f0 g0 b0 c0", states());
	}
	
	@Test
	void clearPathIgnoresTheItemItself() throws Exception
	{
		click("f");
		// As Mover does before a move: the item keeps its mark, the path is cleared.
		new SelectionHandler(tree, new ItemWrapper(nodes.get("f"), obj("f"))).clearPath();
		assertEquals("/0 a0 f14 g0 b0 c0", states());
	}
	
	private ItemWrapper item(String name) throws Exception
	{
		return new ItemWrapper(nodes.get(name), obj(name));
	}
	
	@Test
	void moverTakesThePathMarksAlongToTheNewPlace() throws Exception
	{
		click("f");
		new Mover(tree, item("f"), item("c")).move();
		assertEquals("/12 a0 f14 g0 b0 c12", states());
		assertEquals(nodes.get("c").getId(), TreeHelper.getParent(tree, nodes.get("f")).getId());
	}
	
	@Test
	void moverFitsStatesToTheDestination() throws Exception
	{
		click("a");
		// Out of a selected folder: a selected file starts a path of its own.
		new Mover(tree, item("f"), item("c")).move();
		assertEquals("/12 a13 f14 g3 b10 c12", states());
		// Back into it: a path start becomes a plain selected file; a selected folder moved to the
		// top level starts a path.
		new Mover(tree, item("f"), item("a")).move();
		new Mover(tree, item("b"), null).move();
		assertEquals("/12 a13 f3 g3 b13 c0", states());
		assertEquals(null, TreeHelper.getParent(tree, nodes.get("b")));
		// A selected file moved to the top level stands marked on its own.
		new Mover(tree, item("g"), null).move();
		assertEquals("/12 a13 f3 g14 b13 c0", states());
	}
}
