/*
 * White, padded box holding an indeterminate spinner (progress -1) beside a "Loading..." label,
 * for showing while other content is prepared.
 */
package brabeto;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class LoadingGeneral extends VBox
{
public LoadingGeneral ()
{
super();
setPadding(new Insets(10, 10, 10, 10));
setStyle("-fx-background-color: white");		

HBox hb = new HBox();
hb.setSpacing(10);
hb.setAlignment(Pos.CENTER_LEFT);

ProgressIndicator pi = new ProgressIndicator(-1);
hb.getChildren().addAll(pi, new Label("Loading..."));

getChildren().add(hb);
}
}
