/*
 * Base pane for the restore progress overlays: an indeterminate progress bar above a caption that
 * subclasses such as DeleteInProgress and RestoreInProgress pass in.
 */
package brabeto.gui.restore;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

public class InProgress extends VBox {

    private final ProgressBar _pb = new ProgressBar();

    public InProgress(String txt) {
        // A negative value makes the bar indeterminate, since the pane never receives a progress
        // figure.
        _pb.setProgress(-1.0f);
        _pb.setPrefWidth(250);
        setUp(txt);
    }

    private void setUp(String txt) {
        this.setStyle("-fx-background-color: white");
        setPadding(new Insets(25, 25, 25, 25));
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box never stretches beyond
        // its preferred size.
        setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        setSpacing(5);
        Label lblText = new Label(txt);
        getChildren().addAll(_pb, lblText);
    }
}
