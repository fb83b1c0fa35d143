/*
 * Full-pane white notice shown when a scan leaves nothing to do. It has a large header, a fixed
 * message and a button that calls the supplied callback's ok. The button starts disabled, and a
 * background thread enables it again on the JavaFX thread about a second later.
 */
package brabeto.gui.scan;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class NoneToDo extends StackPane {
	
	public interface NoneTodoCallback {
		public void ok();
	}
	
	private final NoneTodoCallback _cb;
	
	public NoneToDo(NoneTodoCallback cb) {
		_cb = cb;
		showNothing();
	}
	
	private void showNothing() {
		setStyle("-fx-background-color: white");
		
		VBox main = new VBox();
		
		FlowPane lblsPanel = new FlowPane();
		lblsPanel.setPadding(new Insets(10, 10, 10, 10));
		Label headerLabel = new Label("Scan");
		headerLabel.setStyle("-fx-font-size: 24pt;");
		lblsPanel.getChildren().add(headerLabel);
		
		VBox nothingPanel = new VBox();
		nothingPanel.setPadding(new Insets(10, 0, 0, 10));
	
		Button btnOk = new Button("Back to main");
		// Starts disabled; only the delayed thread below turns it on.
		btnOk.setDisable(true);
		btnOk.setOnAction(e -> _cb.ok());
		
		HBox btnMainPanel = new HBox();
		btnMainPanel.setSpacing(5);
		btnMainPanel.getChildren().addAll(new Node[] { btnOk });
		
		VBox infoLblPanel = new VBox();
		infoLblPanel.setSpacing(5);
		Label lblInfo = new Label("All good! Looks like there's nothing to do.\n" +
								"If the catalog needs updating, it has been updated.\n" +
								"There are no files to copy.");
		lblInfo.setWrapText(true);
		infoLblPanel.getChildren().add(lblInfo);
		
		nothingPanel.setSpacing(15);
		nothingPanel.getChildren().addAll(infoLblPanel, btnMainPanel);
		nothingPanel.setAlignment(Pos.CENTER_LEFT);
		
		main.getChildren().addAll(lblsPanel, nothingPanel);
		
		// Clearing first means the built view replaces whatever the pane held instead of stacking
		// on top of it.
		getChildren().clear();
		getChildren().add(main);
		
		// enable the button after this many ms
		new Thread(() -> {
			int ms = 1000;
			
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {}

			// The enable step goes through Platform.runLater because controls must be changed on
			// the JavaFX application thread; an interrupted sleep just enables the button early.
			Platform.runLater(() -> btnOk.setDisable(false));
		}).start();
	}
}
