/*
 * Callbacks a button panel calls when its Create, Rename, Move, Start over or Save buttons are
 * pressed.
 */
package brabeto.gui.restruct;

public interface ButtonActions {

	public abstract void createFile();

	public abstract void createDir();

	public abstract void rename();

	public abstract void reset();

	public abstract void move();

	public abstract void save();

}
