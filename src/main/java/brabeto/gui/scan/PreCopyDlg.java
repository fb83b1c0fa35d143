/*
 * White, padded, centered pane with a fixed "Finishing up scan" label; its max size uses the
 * USE_PREF_SIZE sentinel, so it stays at preferred size.
 */
package brabeto.gui.scan;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

public class PreCopyDlg extends FlowPane {

	public PreCopyDlg() {
		setPadding(new Insets(25, 25, 25, 25));
		setAlignment(Pos.CENTER);
		setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		setStyle("-fx-background-color: white");
		getChildren().add(new Label("Finishing up scan ..."));
	}
}
