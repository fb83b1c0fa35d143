/*
 * An HBox holding one padded Label that starts empty; setText replaces its text.
 */
package brabeto;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Can display a path on disk
 */
public class ScanPathLabel extends HBox
{
	private final Label _lblPath;
	
	public ScanPathLabel() {
		super();
		setPadding(new Insets(5, 5, 5, 10));
		_lblPath = new Label("");
		getChildren().add(_lblPath);
	}
	
	public void setText(String text) {
		_lblPath.setText(text);
	}
}
