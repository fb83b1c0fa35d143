/*
 * Shows a white prompt asking whether to save changes, with one button that calls the save
 * callback and another that calls the don't-save callback. It does not close or hide itself; the
 * callbacks are responsible for that.
 */
package brabeto.gui.restruct;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

class ExitConfirmation extends VBox {

	interface ExitConfirmationAction {
		void save();
		void dontSave();
	}

	ExitConfirmation(ExitConfirmationAction action) {
		setPadding(new Insets(25, 25, 25, 25));
		setSpacing(15);
		// In JavaFX, NEGATIVE_INFINITY means use the preferred size, so the box stays as small as
		// its content even inside a parent that would stretch it.
		setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		setStyle("-fx-background-color: white");

		Label lbl = new Label("Save the changes?");

		Button btnSave = new Button("Save");
		btnSave.setOnAction(event -> {
			action.save();
		});

		Button btnDontSave = new Button("Don't save");
		btnDontSave.setOnAction(event -> {
			action.dontSave();
		});
		HBox hb = new HBox(btnSave, btnDontSave);
		hb.setSpacing(5);
		getChildren().addAll(lbl, hb);
	}
}
