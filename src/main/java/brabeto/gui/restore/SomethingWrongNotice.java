/*
 * A white, padded notice that shows a wrapped message above an "Ok, noted" button; clicking the
 * button runs the caller's onClosed action, and the notice does not remove itself.
 */
package brabeto.gui.restore;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class SomethingWrongNotice extends VBox {

    public SomethingWrongNotice(String txt, Runnable onClosed) {
        super();
        setUp();
        Button ok = new Button("Ok, noted");
        ok.setOnAction(event -> onClosed.run());
        Label lblMessage = new Label(txt);
        lblMessage.setWrapText(true);
        this.getChildren().addAll(lblMessage, ok);
    }


    private void setUp(){
        String style = "-fx-background-color: white";
        this.setStyle(style);
        this.setPadding(new Insets(25d,25d,25d,25d));
        // Capping the size at the preferred size stops a parent pane from stretching the notice to
        // fill the space.
        this.setMaxSize(Region.USE_PREF_SIZE,Region.USE_PREF_SIZE);
        this.setAlignment(Pos.CENTER);
        this.setSpacing(15d);
    }
}
