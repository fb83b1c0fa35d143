/*
 * Lets the user choose a destination folder for a restore, or leave none, and exposes the choice
 * through getPath. Both buttons update the same three pieces of state together: the path p, the
 * text of lblLoc, and whether the note about restoring to the original location is visible. A null
 * p is the starting state and the 'no folder' state that the note describes.
 */
package brabeto.gui.restore;

import brabeto.Apt;

import java.io.File;
import java.nio.file.Path;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

public class LocationPane extends VBox {

    private final Apt _mainf;

    private final Label lblLoc;
    private final Label labelForNullLocation;
    private Path p = null;

    public LocationPane() {
        _mainf = Apt.getInst();
        Label lb = new Label("Restore location");
        // The question-mark placeholder is shown whenever p is null, so it and the visible note
        // always appear together.
        final String NULL_STR = "?   ";
        lb.setStyle("-fx-font-size: 10pt");
        lblLoc = new Label(NULL_STR);
        lblLoc.setWrapText(true);
        Button btnSelect = new Button("Select folder");
        Button btnClear = new Button("Clear");
        btnClear.setAlignment(Pos.CENTER);
        labelForNullLocation = new Label("Files will be restored to original location.");
        labelForNullLocation.setWrapText(true);
        btnSelect.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // showDialog returns null when the user dismisses the chooser, so cancelling the
                // chooser also discards a folder chosen earlier.
                File f = getFolder();
                if (f != null) {
                    p = f.toPath();
                    lblLoc.setText(p.toString() + "   ");
                    labelForNullLocation.setVisible(false);
                } else {
                    p = null;
                    lblLoc.setText(NULL_STR);
                    labelForNullLocation.setVisible(true);
                }
            }

            private File getFolder() {
                DirectoryChooser chooser = new DirectoryChooser();
                // Passing the main stage as owner makes the chooser modal to that window.
                return chooser.showDialog(_mainf.getStage());
            }
        });
        btnClear.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Clear resets exactly the state that a dismissed chooser resets.
                p = null;
                lblLoc.setText(NULL_STR);
                labelForNullLocation.setVisible(true);
            }
        });
        HBox hb = new HBox();
        hb.setAlignment(Pos.CENTER_LEFT);
        hb.setSpacing(5);
        hb.getChildren().addAll(btnSelect, btnClear);
        hb.setAlignment(Pos.CENTER_LEFT);
        setSpacing(5);
        getChildren().addAll(lb, lblLoc, hb, labelForNullLocation);
    }

    /**
     * Returns null until a folder is chosen, and again after Clear or a dismissed chooser; null
     * means no folder was chosen.
     */
    public Path getPath() {
        return p;
    }
}
