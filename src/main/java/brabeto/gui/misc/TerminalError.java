/*
 * Builds a white, padded panel that reports a fatal error: a large header, a wrapping label with
 * the given error text after a fixed lead-in, and a contact block below.
 */
package brabeto.gui.misc;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class TerminalError extends VBox
{
        public TerminalError(String error)
        {
                setPadding(new Insets(10, 10, 10, 10));
                setSpacing(15.0);
                setStyle("-fx-background-color: white");

                Label lblHeader = new Label("Something's seriously off ...");
                lblHeader.setStyle("-fx-font-size: 24pt; -fx-font-smoothing-type: lcd;");

                Label lblError = new Label();
                // The error is appended after two line breaks; a null error shows as the text
                // "null" through string concatenation.
                String labVal = "The following error occured:\n\n" + error;
                lblError.textProperty().setValue(labVal);
                lblError.setWrapText(true);

                VBox contact = new VBox();
                contact.setSpacing(2.0);
                Label lblContact = new Label("To report this error, or to get help write to: ");
                // Read-only but still a text field, so its text can be selected and copied but not
                // changed; its width is capped at 150 pixels.
                TextField txtAdd = new TextField("support@mail.example");
                txtAdd.setEditable(false);
                txtAdd.setMaxWidth(150);
                contact.getChildren().addAll(lblContact, txtAdd);

                getChildren().addAll(lblHeader, lblError, contact);
        }
}
