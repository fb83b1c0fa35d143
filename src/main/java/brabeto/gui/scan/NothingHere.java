package brabeto.gui.scan;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Placeholder label for a file category that has no entries.
 */
public class NothingHere extends StackPane {

	enum Category {
		NEW,
		MODIFIED,
		DELETED,
	}
	
	public NothingHere(Category category) {
		Label lblNothing = new Label();
		
		// A null category throws NullPointerException here; default only runs if a constant is added
		// to Category.
		switch (category) {
		case NEW:
			lblNothing.setText("No NEW files.");
			break;
		case MODIFIED:
			lblNothing.setText("No MODIFIED files.");
			break;
		case DELETED:
			lblNothing.setText("No DELETED files.");
			break;
		default:
			lblNothing.setText("There's nothign here.");
		}	
		
		setPadding(new Insets(10));
		// -1 is Region.USE_COMPUTED_SIZE, so the size follows the label.
		setPrefSize(-1, -1);
		
		getChildren().add(lblNothing);
	}
}
