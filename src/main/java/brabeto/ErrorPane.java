/*
 * Error screen that shows a fixed heading, the given message after a standard preamble, a
 * read-only contact field, and a Back button that calls x_superMain on the app instance.
 */
package brabeto;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class ErrorPane extends VBox
{
    public ErrorPane(String msg)
    {
        super();

        this.setPadding(new Insets(10, 10, 10, 10));
        this.setSpacing(15);
        this.setStyle("-fx-background-color: white");

        Label lblHeader = new Label("Something's off ...");
        lblHeader.setStyle("-fx-font-size: 24pt; " + "-fx-font-smoothing-type: lcd;");

        Label lblError = new Label();
        // msg is appended as it is, so a null msg shows as the word null.
        String tpl = "The following error occured:\n\n" + msg;

        lblError.textProperty().setValue(tpl);
        lblError.setWrapText(true);

        Button btnBack = new Button("Back");
        btnBack.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e)
            {
                Apt.getInst().x_superMain();
            }
        });


        VBox contact = new VBox();
        contact.setSpacing(2);
        Label lblContact = new Label("To report this error, or to get help write to: ");
        // A read-only text field, so its text can be selected but not edited.
        TextField txt = new TextField("support@mail.example");
        txt.setEditable(false);
        txt.setMaxWidth(150);
        contact.getChildren().addAll(lblContact, txt);

        this.getChildren().addAll(lblHeader, lblError, contact, btnBack);
    }
}
