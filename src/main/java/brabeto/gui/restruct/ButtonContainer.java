/*
 * Builds a vertical button panel and forwards each button press to the matching ButtonActions
 * callback. The panel's layout is fixed when it is constructed, but which buttons are enabled
 * changes over time through allowOp. Save and Start over are enabled from the start, and allowOp
 * never changes them. The four buttons for Folder, File, Rename and Move start disabled and are
 * switched together as a group.
 */
package brabeto.gui.restruct;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ButtonContainer extends VBox {

	private final Button _btnCreateFldr	= new Button("Folder");
	private final Button _btnCreateFile	= new Button("File");
	private final Button _btnReset		= new Button("Start over");
	private final Button _btnRename		= new Button("Rename");
	private final Button _btnMove		= new Button("Move");
	private final Button _btnSave		= new Button("Save");

	private final ButtonActions _ods;

	public ButtonContainer(ButtonActions ods) {
		_ods			= ods;
		createButtonBox();
	}

	private void createButtonBox() {

		VBox buttons = new VBox();
		buttons.setSpacing(5);

		// All six buttons get the same width so the column lines up, and all start disabled.
		for (Button btn : new Button[] { _btnCreateFldr, _btnCreateFile, _btnReset, _btnRename, _btnMove, _btnSave }) {
			btn.setDisable(true);
			btn.setPrefWidth(75);
		}

		// Save and Start over are left out of setAll, so they stay enabled for the life of the
		// panel.
		_btnSave.setDisable(false);
		_btnReset.setDisable(false);

		// define event handlers
		_btnCreateFile.setOnAction(event -> {
			_ods.createFile();
		});

		_btnCreateFldr.setOnAction(event -> {
			_ods.createDir();
		});

		_btnReset.setOnAction(event -> {
			_ods.reset();
		});

		_btnRename.setOnAction(event -> {
			_ods.rename();
		});

		_btnMove.setOnAction(event -> {
			_ods.move();
		});

		_btnSave.setOnAction(event -> {
			_ods.save();
		});

		Label lblCreate = new Label("Create");

		HBox createButtons	= new HBox();
		createButtons.setSpacing(5);

		createButtons.getChildren().addAll(_btnCreateFldr, _btnCreateFile);

		buttons.getChildren().addAll(lblCreate, createButtons);

		// The fixed-size empty boxes are only vertical gaps: 10 px before Rename/Move and before
		// Start over, and 25 px before Save.
		HBox spacerExtra = new HBox();
		spacerExtra.setMinSize(10, 10);
		spacerExtra.setMaxSize(10, 10);
		buttons.getChildren().addAll(spacerExtra, _btnRename, _btnMove);

		HBox spacerReset = new HBox();
		spacerReset.setMinSize(10, 10);
		spacerReset.setMaxSize(10, 10);
		buttons.getChildren().addAll(spacerReset, _btnReset);

		HBox spacerSave = new HBox();
		spacerSave.setMinSize(10, 25);
		spacerSave.setMaxSize(10, 25);
		buttons.getChildren().addAll(spacerSave, _btnSave);
		getChildren().add(buttons);
	}

	/**
	 * Disables the four operation buttons first, so the call replaces the earlier state rather
	 * than adding to it. With no arguments, all four stay disabled. For example, allowOp(RENAME,
	 * MOVE) leaves only Rename and Move enabled, besides Save and Start over.
	 */
	public void allowOp(OPS... ops) {
		setAll(false);
		if (ops.length == 0 ) {
			return;
		}

		for (OPS op : ops) {
			switch (op) {
				case CREATE_FILE -> _btnCreateFile.setDisable(false);
				case CREATE_DIR -> _btnCreateFldr.setDisable(false);
				case RENAME -> _btnRename.setDisable(false);
				case MOVE -> _btnMove.setDisable(false);
				// The four named cases are listed above, so this branch is reached only by ALL,
				// which enables all four operation buttons.
				default -> setAll(true);
			}
		}
	}

	/**
	 * True enables and false disables the four operation buttons; Save and Start over are not
	 * affected.
	 */
	private void setAll(boolean b) {
		_btnCreateFile.setDisable(!b);
		_btnCreateFldr.setDisable(!b);
		_btnRename.setDisable(!b);
		_btnMove.setDisable(!b);
	}

	public enum OPS {
		CREATE_FILE, CREATE_DIR, RENAME, MOVE, ALL
	}
}
