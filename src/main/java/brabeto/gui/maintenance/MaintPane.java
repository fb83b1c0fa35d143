/*
 * Builds a JavaFX clean-up screen and runs the chosen catalog maintenance on a background thread.
 * Each option pane's checkbox enables or disables the Delete/Move radio group, depending on
 * whether any option that deletes anything is checked. Go locks every control, creates a
 * VersionDeleter when deletion is involved, registers a MAINTENANCE op and starts a worker that
 * opens the database, runs MaintOpz steps in a fixed order and closes the catalog. The worker then
 * shows a Done pane. The volatile cancel flag is shared between the title-box close handler on the
 * FX thread and that worker.
 */
package brabeto.gui.maintenance;

import brabeto.Apt;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.Directory;
import brabeto.FileVersion;
import brabeto.Flags;
import brabeto.ResultWrapper;
import brabeto.Simpleton;
import brabeto.TitleBoxCreator;
import brabeto.VersionDeleter;
import brabeto.bend.maintenance.MaintOpz;
import brabeto.gui.misc.OkludablePane;
import brabeto.gui.misc.RunFX;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class MaintPane extends OkludablePane {
	private final Apt _mainf = Apt.getInst();
	private final Label _lblNotice = new Label();
	/**
	 * Written by the close handler on the FX thread and read by the worker between steps, so it is
	 * volatile for cross-thread visibility.
	 */
	private volatile boolean _cancel = false;
	private final Button _btnGo = new Button("Go");
	/**
	 * Created only by Go when a deletion option is checked and Delete or Move is chosen; while
	 * null, deleteBackedUpFiles does nothing.
	 */
	private VersionDeleter _vd;

	private final VBox _vbMain;

	private final RadioButton _rbNoSel;
	private final RadioButton _rbDelete;
	private final RadioButton _rbMove;

	public MaintPane() {
		try {
			// Registering NOTHING here makes the close handler leave the screen rather than set
			// the cancel flag until Go starts a run.
			_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
		} catch (SQLException | IOException | BoatException e) {
			_mainf.x_opFailed(e.getMessage());
		}

		Label delDeletedLabel = new Label(
				"Delete deleted files (files that are no longer in the 'source').");
		delDeletedLabel.setWrapText(true);
		_delDeleted = new StandardOptionPane("Delete deleted files",
				delDeletedLabel);

		Label delRemoveLabel = new Label(
				"Delete files that have been deselected.");
		delRemoveLabel.setWrapText(true);
		_delRemove = new StandardOptionPane("Delete deselected files",
				delRemoveLabel);

		Label restoreLogLabel = new Label(
				"Delete restore logs (files inside restore_error_log folder).");
		restoreLogLabel.setWrapText(true);
		_delRestoreLog = new StandardOptionPane("Delete restore log",
				restoreLogLabel);

		_versionOption = new VersionOptionPane();
		_delOldVersion = new StandardOptionPane("Delete old versions",
				_versionOption);

		_rbNoSel = new RadioButton("(?)");
		_rbDelete = new RadioButton("Delete - Files will be deleted.");
		_rbMove = new RadioButton("Move - Move the files to 'dump' folder.");
		// Must run after the radios and option panes are assigned, because getMainPane wires
		// handlers and layout to those fields.
		_vbMain = getMainPane();
		
		useDark();
		set(_vbMain);
	}

	private final VersionOptionPane _versionOption;

	private final StandardOptionPane _delDeleted;

	private final StandardOptionPane _delRemove;

	private final StandardOptionPane _delRestoreLog;

	private final StandardOptionPane _delOldVersion;

	private VBox getMainPane() {
		VBox vb = new VBox();
		vb.setStyle("-fx-background-color:white");

		HBox titleBox = TitleBoxCreator.createTitleBox("Clean up", getExecOnClose());

		ScrollPane scrollPane = new ScrollPane();
		scrollPane
				.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane
				.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		scrollPane.setPrefSize(5000, 5000);

		VBox vbOpts = new VBox();
		vbOpts.setSpacing(5);
		vbOpts.getChildren().addAll(_delOldVersion,
				_delDeleted, _delRemove);

		ToggleGroup group = new ToggleGroup();
		_rbNoSel.setToggleGroup(group);
		_rbDelete.setToggleGroup(group);
		_rbMove.setToggleGroup(group);
		Label lblWhat = new Label("What to do with files to remove.");
		lblWhat.setStyle("-fx-font-size: 14pt");
		// The "(?)" radio is a placeholder that keeps Go disabled until Delete or Move is picked.
		_rbNoSel.setOnAction(event -> {
			if (_rbNoSel.isSelected()) {
				showMakeSelectionNotice();
			} else {
				hideNotice();
			}
		});
		_rbDelete.setOnAction(event -> {
			hideNotice();
		});
		_rbMove.setOnAction(event -> {
			hideNotice();
		});
		// Radios start disabled because no option is checked yet. disableRadios also calls
		// hideNotice, which enables Go.
		_rbNoSel.setSelected(true);
		disableRadios();
		VBox vbRb = new VBox();
		vbRb.setSpacing(5);
		vbRb.getChildren().addAll(lblWhat);
		vbRb.getChildren().addAll(_rbNoSel, _rbDelete, _rbMove);
		vbRb.setPadding(new Insets(10, 0, 10, 0));

		HBox hbGo = new HBox();
		hbGo.setSpacing(10);
		_btnGo.setOnAction(event -> {
			try{
			// Controls are locked for the whole run so the options read by runMaintenance cannot
			// change; the cancel flag is reset so an earlier back press does not stop this run.
			_delDeleted.setDisabled();
			_delRemove.setDisabled();
			_delRestoreLog.setDisabled();
			_delOldVersion.setDisabled();
			_rbNoSel.setDisable(true);
			_rbDelete.setDisable(true);
			_rbMove.setDisable(true);
			_cancel = false;
			if (involveDeletion()) {
				if (_rbNoSel.isSelected()) {
					showMakeSelectionNotice();
				} else {
					// The constructor argument is true when Move is selected and false when Delete
					// is selected.
					_vd = new VersionDeleter(_rbMove.isSelected());
					showUseBackButtonNotice();
					runMaintenance();
				}
			} else {
				showUseBackButtonNotice();
				runMaintenance();
			}
			} catch (Exception e){
				_mainf.x_opFailed(e.getMessage());
			}
		});
		hbGo.getChildren().addAll(_btnGo, _lblNotice);
		hbGo.setAlignment(Pos.CENTER_LEFT);

		VBox vbMain = new VBox();
		vbMain.setPadding(new Insets(10, 0, 0, 10));
		vbMain.setSpacing(10);
		vbMain.getChildren().addAll(vbOpts, vbRb, hbGo);
		vbMain.setStyle("-fx-background-color:white");
		scrollPane.setStyle("-fx-background-color: white");
		scrollPane.setContent(vbMain);
		scrollPane.setFitToHeight(true);
		scrollPane.setFitToWidth(true);

		vb.getChildren().addAll(titleBox, scrollPane);
		return vb;
	}

	private TitleBoxCreator.ExecOnClose getExecOnClose() {
		return new TitleBoxCreator.ExecOnClose() {
			@Override
			public void execOnClose() {
				// With no op running, the handler returns to the main screen. Otherwise it only
				// sets the flag, which the worker checks between steps, so the step in progress
				// still finishes.
				if (_mainf.opCoordinator.getCurrentOp() == Simpleton.Op.NOTHING) {
					_mainf.x_main();
				} else {
					_cancel = true;
				}
			}	
		};
	}

	private void disableRadios() {
		_rbNoSel.setDisable(true);
		_rbDelete.setDisable(true);
		_rbMove.setDisable(true);
		hideNotice();
	}

	private void enableRadios() {
		_rbNoSel.setDisable(false);
		_rbDelete.setDisable(false);
		_rbMove.setDisable(false);
		// Re-enabling the radios re-checks the placeholder, so Go stays disabled while "(?)" is
		// still chosen.
		if (_rbNoSel.isSelected()) {
			showMakeSelectionNotice();
		} else {
			hideNotice();
		}
	}

	private void showMakeSelectionNotice() {
		_btnGo.setDisable(true);
		_lblNotice.setText("Choose 'Delete' or 'Move'.");
		_lblNotice.setVisible(true);
	}

	private void showUseBackButtonNotice() {
		_btnGo.setDisable(true);
		_lblNotice.setText("To cancel use the back (<) button.");
		_lblNotice.setVisible(true);
	}

	private void hideNotice() {
		_btnGo.setDisable(false);
		_lblNotice.setText("");
		_lblNotice.setVisible(false);
	}

	/**
	 * If registration fails, the method returns before the worker thread is started.
	 */
	private void runMaintenance() {
		try {
			_mainf.opCoordinator.registerOp(Simpleton.Op.MAINTENANCE);
		} catch (SQLException | IOException | BoatException e) {
			_mainf.x_opFailed(e.getMessage());
			return;
		}
		// Option state is copied on the FX thread into OpToDo, so the worker never reads the
		// checkboxes; delVersion stays 0 unless old-version deletion is checked.
		OpToDo toDo = new OpToDo();
		if (_delOldVersion.isSelected()) {
			toDo.delVersion = _versionOption.getVersionCount();
		}
		toDo.delDeleted = _delDeleted.isSelected();
		toDo.delRemoved = _delRemove.isSelected();

		new Thread(() -> {
			try {
				_mainf.sql.openDB();
				actuallyRunMaint(toDo, _rbMove.isSelected());
				// When the application is stopped, the catalog is closed with true and neither the
				// NOTHING registration nor the Done pane follows. A cancelled run also closes with
				// true, but still resets the op and shows Done.
				if (_mainf.isStopped()) {
					_mainf.sql.closeCatalog(true);
				} else {
					if (_cancel) {
						_mainf.sql.closeCatalog(true);
					} else {
						_mainf.sql.closeCatalog(false);
					}
					_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
					showDonePane();
				}
			} catch (SQLException | IOException | BoatException e) {
				_mainf.x_opFailed(e.getMessage());
			}
		}).start();
	}

	private void showDonePane() {
		// Called from the worker thread, so the scene change is handed to RunFX.
		RunFX.run(() -> set(_vbMain, getBlocker(), new Done()));
	}

	private void actuallyRunMaint(OpToDo toDo, boolean shouldBackup) throws SQLException,
			IOException, BoatException {
		// shouldBackup carries the Move choice into MaintOpz. Steps run in the order versions,
		// deleted, deselected. The flags are re-checked after each step, and compactCatalog is
		// reached only when no cancel or stop has been seen.
		MaintOpz maintOpz = new MaintOpz(shouldBackup);
		if (toDo.delVersion > 0) {
			// The bar is built with -1, so it is indeterminate; it only signals which step is
			// running.
			_delOldVersion.showProgressBar();
			maintOpz.deleteOldVersions(toDo.delVersion);
			_delOldVersion.hideProgressBar();
		}
		if (_cancel || _mainf.isStopped()) {
			return;
		}
		if (toDo.delDeleted) {
			_delDeleted.showProgressBar();
			maintOpz.deleteDeleted();
			_delDeleted.hideProgressBar();
		}
		if (_cancel || _mainf.isStopped()) {
			return;
		}
		if (toDo.delRemoved) {
			_delRemove.showProgressBar();
			maintOpz.deleteDeselected();
			_delRemove.hideProgressBar();
		}
		if (_cancel || _mainf.isStopped()) {
			return;
		}
		_mainf.sql.compactCatalog();
	}

	@SuppressWarnings("unchecked")
	public void deleteVersions(int keepLatest) throws SQLException, IOException, BoatException {
		// getFileWithNVersion is paged by passing the previous wrapper back in, and the loop ends
		// when it returns null.
		ResultWrapper rw = null;
		while ((rw = _mainf.sql.getFileWithNVersion(keepLatest, rw)) != null) {
			for (Long fileId : (ArrayList<Long>) rw.obj) {

				ArrayList<FileVersion> fList = _mainf.sql
						.getAllVersions(fileId);
				ArrayList<FileVersion> delList = new ArrayList<>();
				// Entries are removed from the end of the list returned by getAllVersions until
				// keepLatest remain. For example, five versions with keepLatest 2 put the last
				// three into delList.
				while (fList.size() > keepLatest) {
					delList.add(fList.remove(fList.size() - 1));
				}
				_mainf.sql.deleteVersions(delList);
				// Version rows are deleted first, then resetVersions runs for the file, and
				// backed-up copies are removed last through _vd.
				_mainf.sql.resetVersions(fileId);
				deleteBackedUpFiles(delList);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void deleteDeleted() throws SQLException, IOException, BoatException {
		// Delete deleted file AND versions.
		byte[] flags = new byte[1];
		flags[0] = Flags.FILE_DELETED;
		ResultWrapper rw = null;
		while ((rw = _mainf.sql.getFilesByFlag(rw, flags)) != null) {
			for (AptFile af : (ArrayList<AptFile>) rw.obj) {
				ArrayList<FileVersion> allVersions = _mainf.sql
						.getAllVersions(af.id);
				_mainf.sql.deleteVersions(allVersions);
				deleteBackedUpFiles(allVersions);
			}
		}
		// Version rows and backed-up files go first; only then are the catalog rows of the flagged
		// files removed, followed by flagged directories.
		_mainf.sql.deleteDeletedFiles();

		deleteDeletedDirs();
	}

	private void deleteDeletedDirs() throws SQLException, IOException, BoatException {
		byte[] dirFlag = new byte[1];
		dirFlag[0] = Flags.DIR_DELETED;
		deleteUnusedDirs(dirFlag);
	}

	private void deleteRemoveDirs() throws SQLException, IOException, BoatException {
		byte[] dirFlag = new byte[1];
		dirFlag[0] = Flags.REMOVE;
		deleteUnusedDirs(dirFlag);
	}

	private void deleteUnusedDirs(byte[] dirFlags) throws SQLException, IOException, BoatException {
		boolean deleted = false;
		int inf = 0;
		// Repeat while childless directories are found, since removing them can empty their parents.
		do {
			@SuppressWarnings("unchecked")
			ArrayList<Directory> dirsToDelete = new ArrayList<>();
			ResultWrapper rw = null;
			while ((rw = _mainf.sql.getDirsByFlag(rw, dirFlags)) != null) {
				for (Directory dir : (ArrayList<Directory>) rw.obj) {
					if (!_mainf.sql.hasChildren(dir.id)) {
						dirsToDelete.add(dir);
					}
				}
			}
			if (!dirsToDelete.isEmpty()) {
				deleted = true;
			} else {
				deleted = false;
			}
			// This call is made even when the list is empty, on the final pass.
			_mainf.sql.deleteDirsFromCat(dirsToDelete);
		} while (inf++ <= 3500000 && deleted);

	}

	@SuppressWarnings("unchecked")
	private void deleteDeselected() throws SQLException, IOException, BoatException {
		// Files matching these two flags, REMOVE and FILE_DESELECTED, are collected; afterwards
		// their directories are cleared with the REMOVE flag.
		byte[] deselected = new byte[2];
		deselected[0] = Flags.REMOVE;
		deselected[1] = Flags.FILE_DESELECTED;
		ResultWrapper rw = null;
		while ((rw = _mainf.sql.getFilesByFlag(rw, deselected)) != null) {
			for (AptFile af : (ArrayList<AptFile>) rw.obj) {
				ArrayList<FileVersion> allVersions = _mainf.sql
						.getAllVersions(af.id);
				_mainf.sql.deleteVersions(allVersions);
				deleteBackedUpFiles(allVersions);
			}
		}
		_mainf.sql.deleteDeselectedFiles();
		deleteRemoveDirs();
	}

	private void deleteBackedUpFiles(ArrayList<FileVersion> allVersions) throws BoatException, IOException {
		if (_vd != null) {
			_vd.deleteBackedUpFiles(allVersions);
		} 
	}

	private void deleteRestoreLog() throws BoatException {}

	/**
	 * Decides whether Delete/Move matters; the restore-log pane is not part of this test.
	 */
	private boolean involveDeletion() {
		return _delDeleted.isSelected() || _delRemove.isSelected()
				|| _delOldVersion.isSelected();
	}

	private class VersionOptionPane extends HBox {
		private final TextField _txtVKeep;

		public VersionOptionPane() {
			_txtVKeep = new TextField("2");
			setSpacing(5);
			setAlignment(Pos.CENTER_LEFT);
			Label deleteOld = new Label("Delete, but keep");
			Label versions = new Label("latest versions.");
			_txtVKeep.setAlignment(Pos.CENTER_RIGHT);
			_txtVKeep.setPrefColumnCount(3);
			getChildren().addAll(deleteOld, _txtVKeep, versions);
		}

		/**
		 * Empty, non-numeric or below-2 input falls back to 2. For example, "1" gives 2, "abc"
		 * gives 2 and "5" gives 5.
		 */
		public int getVersionCount() {
			final String txt = _txtVKeep.getText();
			int vCount = 2;
			if (txt != null && txt.length() > 0) {
				try {
					int i = Integer.parseInt(txt);
					if (i >= 2) {
						vCount = i;
					}
				} catch (NumberFormatException ignored) {
				}

			}
			return vCount;
		}

	}

	

	private class StandardOptionPane extends HBox {
		private final ProgressBar _pbProgress = new ProgressBar(-1);
		private final CheckBox _cb = new CheckBox();

		/**
		 * Mirrors the checkbox so callers read a plain field; setSelected updates both the
		 * checkbox and this field together on the FX thread.
		 */
		private boolean _selected;

		public StandardOptionPane(String title, Node detailInfo) {
			setSpacing(15);
			setAlignment(Pos.TOP_LEFT);
			setOpacity(1.0);
			Label lb = new Label(title);
			lb.setFont(Font.font(lb.getFont().getSize() * 1.25));

			_pbProgress.setVisible(false);
			_pbProgress.setMinWidth(60);
			_pbProgress.setMaxWidth(60);
			HBox hbTitle = new HBox();
			hbTitle.setPadding(new Insets(0));
			hbTitle.setAlignment(Pos.CENTER_LEFT);
			hbTitle.setSpacing(10);
			hbTitle.getChildren().addAll(lb, _pbProgress);

			VBox vb = new VBox();
			vb.setSpacing(5);
			vb.getChildren().addAll(hbTitle, detailInfo);
			vb.setPadding(new Insets(0, 0, 10, 0));

			// Every toggle re-evaluates all deletion options, so unchecking the last one disables
			// the radios and re-enables Go.
			_cb.setOnAction(event -> {
				_selected = _cb.isSelected();
				if(involveDeletion()){
					enableRadios();
				} else {
					disableRadios();
				}
			});
			getChildren().addAll(_cb, vb);
		}

		public boolean isSelected() {
			return _selected;
		}

		/**
		 * Called from the worker thread, so visibility changes are queued with Platform.runLater.
		 */
		public void showProgressBar() {
			Platform.runLater(() -> _pbProgress.setVisible(true));
		}

		public void hideProgressBar() {
			Platform.runLater(() -> _pbProgress.setVisible(false));
		}

		public void setSelected() {
			Platform.runLater(() -> {
				_cb.setSelected(true);
				_selected = true;
			});
		}

		public void setDisabled() {
			Platform.runLater(() -> _cb.setDisable(true));
		}
	}

	private class OpToDo {
		/**
		 * 0 means skip old-version deletion; otherwise this holds the number of latest versions to
		 * keep.
		 */
		int delVersion = 0;
		boolean delDeleted = false;
		boolean delRemoved = false;
	}

	public class Done extends VBox {
		Done() {
			setStyle("-fx-background-color:white");
			Label lb = new Label("Clean up done, all good!");
			Button btnBackToMain = new Button("Back to Main");
			HBox hb = new HBox();
			hb.setSpacing(10);
			hb.getChildren().add(btnBackToMain);
			btnBackToMain.setOnAction(event -> _mainf.x_main());

			setSpacing(5);
			setPadding(new Insets(10, 25, 10, 25));
			// Capping the size at the preferred size keeps the pane from stretching when it is
			// stacked over the main pane and blocker.
			setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
			getChildren().addAll(lb, hb);
		}
	}
}
