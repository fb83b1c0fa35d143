/*
 * Panel that shows whether the chosen item can be moved to the destination the user has picked.
 * The caller reports each candidate destination through setToNode, or the top level through
 * makeRoot. Each call redraws the panel in one of three views: the original location with Cancel
 * only, not allowed with a red note and Cancel only, or allowed with Move and Cancel. The outcome
 * is kept in _makeRoot and _subDest. When the Move button is pressed, these two fields decide
 * which MoveBoxActions callback receives the request.
 */
package brabeto.gui.restruct;

import brabeto.AptCatNode;
import brabeto.AptCatNode.NodeType;
import brabeto.BoatException;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.BoatTree.ResultCanMove;
import brabeto.bend.misc.BoatTree.Stat;
import brabeto.bend.misc.TreeHelper;
import brabeto.gui.misc.BoatListBox.ItemWrapper;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class MoveBox extends VBox {

	private final Button _btnOk, _btnCancel;
	private final HBox _hbBtnBox;
	private final Label _lblTitle, _lblNote;

	private final ItemWrapper _subNodeToMove;
	private final ItemWrapper _subNodeToMoveParent;
	/**
	 * The last destination passed to setToNode. It is only used when _makeRoot is false.
	 */
	private ItemWrapper _subDest = null;

	private final BoatTree _tree;
	private final MoveBoxActions _actions;

	/**
	 * Set only by makeRoot, and reset by every setToNode call. This lets the most recent choice
	 * decide what the Move button does.
	 */
	private boolean _makeRoot = false;

	public MoveBox(ItemWrapper subParent, ItemWrapper subWrapper, BoatTree tree, MoveBoxActions actions) {
		setSpacing(5);
		_tree = tree;
		_actions = actions;
		_subNodeToMoveParent = subParent;
		_subNodeToMove = subWrapper;

		_btnOk = new Button("Move");
		_btnCancel = new Button("Cancel");
		_hbBtnBox = new HBox();
		_hbBtnBox.setSpacing(5);
		_lblTitle = new Label("Move (" + subWrapper.getAptNode().name + ") here");
		_lblNote = new Label("");
		_lblNote.setWrapText(true);

		_btnOk.setOnAction(event -> {
			if (_makeRoot) {
				_actions.makeRoot(_subNodeToMove);
			} else {
				_actions.move(_subNodeToMove, _subDest);
			}
		});

		_btnCancel.setOnAction(event -> _actions.cancelMove());

		showOriginalLocation();
	}

	private void showMoveAllowed() {
		_hbBtnBox.getChildren().clear();
		_hbBtnBox.getChildren().addAll(_btnOk, _btnCancel);
		this.getChildren().clear();
		this.getChildren().addAll(_lblTitle, _hbBtnBox);
	}

	private void showCannotMove() {
		String note = "Can't move here. Pick a different folder";
		_lblNote.setText(note);
		_lblNote.setTextFill(Color.RED);

		_hbBtnBox.getChildren().clear();
		_hbBtnBox.getChildren().add(_btnCancel);

		this.getChildren().clear();
		this.getChildren().addAll(_lblTitle, _lblNote, _hbBtnBox);
	}

	private void showOriginalLocation() {
			String note = "(Original location)";
			_lblNote.setText(note);
			_lblNote.setTextFill(Color.BLACK);
			_hbBtnBox.getChildren().clear();
			_hbBtnBox.getChildren().add(_btnCancel);

			this.getChildren().clear();
			this.getChildren().addAll(_lblTitle, _lblNote, _hbBtnBox);
	}

	/**
	 * A FILE node cannot become a root. A node with no parent is already at the top level, so that
	 * case is shown as its original location. In both cases the Move button is hidden.
	 */
	public void makeRoot() throws BoatException {
		AptCatNode model = TreeHelper.getObjNoNull(_tree, _subNodeToMove.getTreeNode());
		if (model.type == NodeType.FILE) {
			showCannotMove();
			_makeRoot = false;
			return;
		}

		if (_subNodeToMoveParent == null) {
			showOriginalLocation();
			_makeRoot = false;
		} else {
			showMoveAllowed();
			_makeRoot = true;
		}

	}

	/**
	 * Returns false only when the tree reports a status other than OK. Every other outcome returns
	 * true, including a null destination or the current parent.
	 */
	public boolean setToNode(ItemWrapper ithis) {
		_makeRoot = false;
		_subDest = ithis;

		if (_subDest == null) {
			showCannotMove();
			return true;
		}

		ItemWrapper iparent = _subNodeToMoveParent;

		// Nodes are compared by tree id, not by wrapper identity. Choosing the item's current
		// parent therefore counts as not moving it.
		if (iparent != null && ithis.getTreeNode().getId() == iparent.getTreeNode().getId()) {
			// same node
			showOriginalLocation();
			return true;
		}

		showMoveAllowed();

		// canMove returns -1 for an error status, 0 for a refusal and 1 for an allowed move. For
		// example, if the tree returns OK but res.canMove() is false, the result is 0, so the
		// Cancel-only view is shown and true is returned.
		switch(canMove(_subNodeToMove, _subDest)) {
			case -1: showCannotMove(); return false;
			case 0: showCannotMove(); return true;
			case 1: showMoveAllowed(); return true;
		}
		return true;
	}

	private int canMove(ItemWrapper subtomove, ItemWrapper node) {
		// ResultCanMove is an inner class of BoatTree, so it has to be created from the tree
		// instance that fills it.
		ResultCanMove res = _tree.new ResultCanMove();
		Stat ans = _tree.canMove(subtomove.getTreeNode(), node.getTreeNode(), res);

		if (ans == Stat.OK) {
			return res.canMove() ? 1 : 0;
		}
		return -1;
	}
}
