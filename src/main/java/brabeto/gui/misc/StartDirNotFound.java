/*
 * Builds a white error panel shown when the install folder can't be determined: a title, a fixed
 * spacer, a wrapped explanation and a row with a folder-picker button beside a red error text.
 * Clicking the button runs getPath, which opens a DirectoryChooser owned by the application's
 * stage. A non-null path goes to the caller's OnDone callback; otherwise the red text asks the
 * user to try again. The OnDone passed to the constructor is held only by the button handler.
 */
package brabeto.gui.misc;

import brabeto.Apt;

import java.io.File;
import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;

public class StartDirNotFound extends VBox
{
        public StartDirNotFound (OnDone done){
                setStyle("-fx-background-color: white");
                setSpacing(10.0);
                setPadding(new Insets(10));

                Text title = new Text("backUp_0 has hit a snag");
                title.setFont(Font.font(24));

                String err = "Can't seem to figure out the install folder";
                Label labDescription = new Label(err);
                labDescription.setWrapText(true);
                Button btnPath = new Button("Select folder");
                Text txtError = new Text();
                txtError.setFill(Color.RED);
                HBox hbxPath = new HBox();
                hbxPath.setAlignment(Pos.CENTER_LEFT);
                hbxPath.setSpacing(5);
                hbxPath.getChildren().addAll(btnPath, txtError);

                // fixed-height spacer between the title and the description
                HBox b = new HBox();
                b.setMinHeight(15);
                b.setMaxHeight(15);

                this.getChildren().addAll(title, b, labDescription, hbxPath);

                // The handler reuses txtError, so a later non-null pick does not clear an earlier
                // error message.
                btnPath.setOnAction(event -> {
                        Path p = getPath();
                        if(p != null) done.done(p);
                        else txtError.setText("Invalid folder, try again");
                });
        }

        private Path getPath(){
                DirectoryChooser dc = new DirectoryChooser();
                // showDialog blocks until the chooser closes and yields null when the user
                // cancels; passing the stage as owner ties the dialog to the main window.
                File file = dc.showDialog(Apt.getInst().getStage());
                Apt.w(file);
                return null;
        }

        private boolean checkPath()
        {return false;}

        /**
         * Receives the chosen folder; the button handler calls it only with a non-null path.
         */
        public interface OnDone{
                void done(Path dir);
        }


}
