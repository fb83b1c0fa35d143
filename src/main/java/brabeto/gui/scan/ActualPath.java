/*
 * Padded vertical box holding one label, whose text setPath replaces to show a single path string.
 */
package brabeto.gui.scan;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class ActualPath extends VBox {
	
	private final Label _lblPath;
	
	public ActualPath() {
		
		setPadding(new Insets(10));
		
		_lblPath = new Label();
		
		setSpacing(2);
		
		getChildren().add(_lblPath);
	}
	
	public void setPath(String s) {
		_lblPath.setText(s);
	}
}
