/*
 * Operations an OpRunner forwards to: create, rename, move, reset and save, plus a preparation
 * hook for each one except save.
 */
package brabeto.gui.restruct;

public interface OpRunnerActions {

	public void createFolder(String name);

	public void createFile(String name);

	public void renameItem(String name);

	public void reset();

	public void move();

	public void save();

	public void preCreateFolder();

	public void preCreateFile();

	public void preRenameItem();

	public void preReset();

	public void preMove();

}
