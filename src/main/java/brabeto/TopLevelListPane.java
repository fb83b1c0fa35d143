/*
 * Lists the catalog's top-level directories and files, each with a checkbox, so the user can
 * choose which missing top-level entries still get scanned. The constructor loads directories and
 * then files from Apt's sql store and resolves each id to a path. It classifies each entry by
 * whether that path exists and whether Apt treats it as a true top level. Only TOP_LEVEL_MISSING
 * rows get an enabled checkbox. populateLists later walks the rows and adds the ids of those left
 * unchecked to the caller's lists.
 */
package brabeto;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class TopLevelListPane extends VBox {

	/**
	 * These row containers are read back by populateLists. Each holds TLDir or TLFile rows, or a
	 * single TLEmpty placeholder.
	 */
	VBox tlFiles = new VBox();
	VBox tlDirs = new VBox();
	
	private final Apt _mainf;

	public TopLevelListPane() throws SQLException {
		this._mainf = Apt.getInst();

		loadDirs();
		loadFiles();

		this.setPadding(new Insets(0,0,10,0));
		this.setSpacing(5);
		String tex = "Missing top level folders and files won't be scanned. \n"
				+ "You can force backUp_0 to scan missing top level folders and files by selecting the checkboxes. \n\n"
				+ "* indicates 'top level' folders or files under top level folders, "
				+ "whether they'll be scanned or not \n"
				+ "depends on the parent.";
		Label infoLabel = new Label(tex);
		infoLabel.setWrapText(true);
		
		infoLabel.setMinHeight(Control.USE_PREF_SIZE);
		Label dirType = new Label("Top level directories");
		Label filesType = new Label("Top level files");
		
		dirType.setStyle("-fx-font-weight: bold;");
		filesType.setStyle("-fx-font-weight: bold;");
		
		HBox tearOff = new HBox();
		HBox tearOffTop = new HBox();
		
		tearOffTop.setPrefHeight(10);
		tearOff.setPrefHeight(10);
		
		this.getChildren().addAll(infoLabel, tearOffTop, dirType, tlDirs, tearOff, filesType, tlFiles);
	}
	
	/**
	 * Appends the ids of unchecked missing top-level rows to the given lists without clearing them
	 * first, so existing entries stay. If either list is null, neither one is touched. Example:
	 * three missing top-level dirs with one of them checked add two ids to disabledDirs.
	 */
	public void populateLists(ArrayList<Long> disabledDirs, ArrayList<Long> disabledFiles) throws SQLException, Exception {
		
		if (disabledDirs == null || disabledFiles == null)
			return;
		
		
		for (Node node : tlDirs.getChildren()) {
			// The instanceof check skips the TLEmpty placeholder.
			if (node instanceof TLDir) {
				TLDir tld = (TLDir)node;
				// Only TOP_LEVEL_MISSING rows can be toggled, and rows of other types are not
				// reported whatever their checkbox shows.
				if (tld.type == TLType.TOP_LEVEL_MISSING && tld.cb != null && !tld.cb.isSelected()) {
					disabledDirs.add(tld.dir.id);
				}
			}
		}
		
		for (Node node : tlFiles.getChildren()) {
			if (node instanceof TLFile) {
				TLFile tlf = (TLFile)node;
				if (tlf.type == TLType.TOP_LEVEL_MISSING && tlf.cb != null && !tlf.cb.isSelected()) {
					disabledFiles.add(tlf.file.id);
				}
			}
		}
		
	}

	private void loadDirs() throws SQLException {
		this.tlDirs.setSpacing(3);
		for (Directory dir : this._mainf.sql.getTopLevelDirectories()) {
			Path curDir = this._mainf.getDirPath(dir.id);
			// Entries whose path can't be resolved are left out of the list entirely.
			if (curDir == null) {
				continue;
			}
			// Two tests give four cases. An existing true top level is TOP_LEVEL and any other
			// existing entry is SUB. The missing counterparts are TOP_LEVEL_MISSING and
			// SUB_MISSING.
			if (curDir.toFile().exists()) {
				if (this._mainf.isTrueTopLevel(dir)) {
					tlDirs.getChildren().add(new TLDir(dir, TLType.TOP_LEVEL, curDir));
				} else {
					tlDirs.getChildren().add(new TLDir(dir, TLType.SUB, curDir));
				}
			} else {
				if (this._mainf.isTrueTopLevel(dir)) {
					tlDirs.getChildren().add(new TLDir(dir, TLType.TOP_LEVEL_MISSING, curDir));
				} else {
					tlDirs.getChildren().add(new TLDir(dir, TLType.SUB_MISSING, curDir));
				}
			}
		}
		// With no rows a "(none)" placeholder is shown, which also covers the case where every
		// path resolved to null.
		if (this.tlDirs.getChildren().isEmpty()) {
			this.tlDirs.getChildren().add(new TLEmpty());
		}
		
	}

	/**
	 * Applies the same classification as loadDirs to files, resolving paths through getFilePath.
	 */
	private void loadFiles() throws SQLException {
		this.tlFiles.setSpacing(3);
		for (AptFile file : this._mainf.sql.getTopLevelFiles()) {
			Path curFile = this._mainf.getFilePath(file.id);
			if (curFile == null) {
				continue;
			}
			if (curFile.toFile().exists()) {
				if (this._mainf.isTrueTopLevel(file)) {
					tlFiles.getChildren().add(new TLFile(file, TLType.TOP_LEVEL, curFile));
				} else {
					tlFiles.getChildren().add(new TLFile(file, TLType.SUB, curFile));
				}
			} else {
				if (this._mainf.isTrueTopLevel(file)) {
					tlFiles.getChildren().add(new TLFile(file, TLType.TOP_LEVEL_MISSING, curFile));
				} else {
					tlFiles.getChildren().add(new TLFile(file, TLType.SUB_MISSING, curFile));
				}
			}
		}
		if (this.tlFiles.getChildren().isEmpty()) {
			this.tlFiles.getChildren().add(new TLEmpty());
		}		
	}
	
	/**
	 * Row for one file, made of a checkbox, an optional red "(Missing)" label and the display
	 * path.
	 */
	private static class TLFile extends HBox {
		public CheckBox cb = null;
		public final AptFile file;
		public final TLType type;
		public final Path path;
		private final String dString; // display string

		public TLFile(AptFile file, TLType type, Path path) throws SQLException {
			this.file = file;
			this.type = type;
			this.setSpacing(10);
			this.path = path;
			
			// The display string is the truncated path. setUp adds a tooltip with the full path
			// only when truncation made the display string shorter than the path.
			this.dString = Apt.getInst().stringTruncater(this.path.toString());
			this.setUp();
		}
		
		private void setUp() throws SQLException {
			// The red label is built for every type but added only for the two missing types.
			Label missing = new Label("(Missing)");
			missing.setTextFill(Color.RED);
			cb = new CheckBox();
			
			// TOP_LEVEL is checked and locked, while TOP_LEVEL_MISSING starts unchecked and is the
			// only editable case. SUB and SUB_MISSING show a locked indeterminate box and a "* "
			// prefix, since whether they are scanned depends on their parent.
			switch (this.type) {
			case TOP_LEVEL:
				cb.setSelected(true);
				cb.setDisable(true);
				Label topLevel = new Label(this.dString);
				if (this.dString.length() < this.path.toString().length())
					topLevel.setTooltip(new Tooltip(this.path.toString()));
				this.getChildren().addAll(this.cb, topLevel);
				break;
			case TOP_LEVEL_MISSING:
				cb.setSelected(false);
				cb.setDisable(false);
				Label topLevelMissing = new Label(this.dString);
				if (this.dString.length() < this.path.toString().length())
					topLevelMissing.setTooltip(new Tooltip(this.path.toString()));
				this.getChildren().addAll(this.cb, missing, topLevelMissing);
				break;
			case SUB:
				cb.setIndeterminate(true);
				cb.setDisable(true);
				Label sub = new Label("* "+ this.dString);
				if (this.dString.length() < this.path.toString().length())
					sub.setTooltip(new Tooltip(this.path.toString()));
				this.getChildren().addAll(this.cb, sub);
				break;
			case SUB_MISSING:
				cb.setIndeterminate(true);
				cb.setDisable(true);
				Label subMissing = new Label("* "+ this.dString);
				if (this.dString.length() < this.path.toString().length())
					subMissing.setTooltip(new Tooltip(this.path.toString()));
				this.getChildren().addAll(this.cb, missing, subMissing);
				break;
			}
			
		}
		
	}
	
	private static class TLEmpty extends HBox {
		public TLEmpty() {
			this.getChildren().add(new Label("(none)"));
		}
	}
	
	/**
	 * Directory counterpart of TLFile with the same layout for each TLType. populateLists reads
	 * its dir id instead of a file id.
	 */
	private static class TLDir extends HBox {
		public CheckBox cb = null;
		public final Directory dir;
		public final TLType type;
		public final Path path;
		private final String dString; // display string

		public TLDir(Directory dirID, TLType type, Path path) throws SQLException {
			this.dir = dirID;
			this.type = type;
			this.setSpacing(10);
			this.path = path;
			
			this.dString = Apt.getInst().stringTruncater(this.path.toString());
			this.setUp();
		}
		
		private void setUp() throws SQLException {
			Label missing = new Label("(Missing)");
			missing.setTextFill(Color.RED);
			
			this.cb = new CheckBox();
			
			switch (this.type) {
			case TOP_LEVEL:
				cb.setSelected(true);
				cb.setDisable(true);
				Label topLevel = new Label(this.dString);
				if (this.dString.length() < this.path.toString().length())
					topLevel.setTooltip(new Tooltip(this.path.toString()));
				this.getChildren().addAll(this.cb, topLevel);
				break;
			case TOP_LEVEL_MISSING:
				cb.setSelected(false);
				cb.setDisable(false);
				Label topLevelMissing = new Label(this.dString);
				if (this.dString.length() < this.path.toString().length())
					topLevelMissing.setTooltip(new Tooltip(this.path.toString()));
				this.getChildren().addAll(this.cb, missing, topLevelMissing);
				break;
			case SUB:
				cb.setIndeterminate(true);
				cb.setDisable(true);
				Label sub = new Label("* "+ this.dString);
				if (this.dString.length() < this.path.toString().length())
					sub.setTooltip(new Tooltip(this.path.toString()));
				this.getChildren().addAll(this.cb, sub);

				break;
			case SUB_MISSING:
				cb.setIndeterminate(true);
				cb.setDisable(true);
				Label subMissing = new Label("* "+ this.dString);
				if (this.dString.length() < this.path.toString().length())
					subMissing.setTooltip(new Tooltip(this.path.toString()));
				this.getChildren().addAll(this.cb, missing, subMissing);

				break;
			}
			
		}
		
	}
	
	private enum TLType {
		TOP_LEVEL,	// top level
		TOP_LEVEL_MISSING, 	// top level missing
		SUB,		// not a top level but root also exist
		SUB_MISSING	// not a top level and root is missing
	}
}
