/*
 * Callbacks MoveBox uses to make an item a root, move it, or cancel the move.
 */
package brabeto.gui.restruct;

import brabeto.gui.misc.BoatListBox.ItemWrapper;

public interface MoveBoxActions {

	void makeRoot(ItemWrapper subNodeToMove);
	void move(ItemWrapper from, ItemWrapper to);
	void cancelMove();
}
