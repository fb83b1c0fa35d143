/*
 * Passes each operation straight to the OpRunnerActions it was built with. Every pre- method calls
 * only the matching pre- callback. Save has no pre- step. The runner itself enforces no order
 * between a pre- call and the call that follows it.
 */
package brabeto.gui.restruct;

public class OpRunner {

	private final OpRunnerActions _act;

	public OpRunner(OpRunnerActions act) {
		_act = act;
	}

	public void rename(String name) {
		_act.renameItem(name);
	}

	public void createFile(String name) {
		_act.createFile(name);
	}

	public void createFolder(String name) {
		_act.createFolder(name);
	}

	public void reset() {
		_act.reset();
	}

	public void move() {
		_act.move();
	}

	public void save() {
		_act.save();
	}

	public void preRename() {
		_act.preRenameItem();
	}

	public void preCreateFile() {
		_act.preCreateFile();
	}

	public void preCreateFolder() {
		_act.preCreateFolder();
	}

	public void preReset() {
		_act.preReset();
	}

	public void preMove() {
		_act.preMove();
	}
}
