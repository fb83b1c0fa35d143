/*
 * Builds a header row holding a "<" back button and a large title label. The caller's ExecOnClose
 * runs when the button is pressed, and a null callback makes the button do nothing. ExecOnClose is
 * an abstract class, so callers must subclass it rather than pass a lambda.
 */
package brabeto;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class TitleBoxCreator {

	public abstract static class ExecOnClose {
		public abstract void execOnClose();
	};
	
	public static HBox createTitleBox(String string, ExecOnClose toExec)
	{
		HBox container = new HBox();
		container.setPadding(new Insets(10, 10, 10, 10));
		
		Label text = new Label(string);
		text.setStyle("-fx-font-size: 24pt;");
		
		Button back = new Button("<");
		container.getChildren().addAll(back,text);
		container.setAlignment(Pos.CENTER_LEFT);
		container.setSpacing(15);
		back.setTooltip(new Tooltip("Back to main"));
		back.setOnAction(new EventHandler<ActionEvent>() {
	           @Override
	           public void handle(ActionEvent e) {
	        	   if (toExec != null)
	        		   toExec.execOnClose();
	           }
		});
		return container;
	}
}
