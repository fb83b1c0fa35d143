/*
 * Implements every OpRunnerActions callback as an empty method, so an OpRunner built with it
 * ignores all create, rename, move, reset and save requests, including the pre- steps.
 */
package brabeto.gui.restruct;

public class NoOp implements OpRunnerActions {

	@Override
	public void createFolder(String name) {
		// no-op
	}

	@Override
	public void createFile(String name) {
		// no-op
	}

	@Override
	public void renameItem(String name) {
		// no-op
	}

	@Override
	public void reset() {
		// no-op
	}

	@Override
	public void move() {
		// no-op
	}

	@Override
	public void save() {
		// no-op
	}

	@Override
	public void preCreateFolder() {
		// no-op
	}

	@Override
	public void preCreateFile() {
		// no-op
	}

	@Override
	public void preRenameItem() {
		// no-op
	}

	@Override
	public void preReset() {
		// no-op
	}

	@Override
	public void preMove() {
		// no-op
	}

}
