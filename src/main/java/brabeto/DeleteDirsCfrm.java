/*
 * Confirmation pane shown before versions are deleted. It only builds controls. Proceeding passes
 * the restore pane and id to x_deleteVersions, and cancelling passes the same pane to
 * x_reloadRestore.
 */
package brabeto;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DeleteDirsCfrm extends VBox
{
    private final Apt _mainf = Apt.getInst();

    /**
     * restarter and id go unchanged to whichever action the user picks.
     */
    public DeleteDirsCfrm(final RestorePane restarter, final long id)
    {
        this.setPadding(new Insets(10, 10, 10, 10));
        this.setSpacing(15);

        // The label shows this fixed text as it is.
        String msg = "Put message here";

        Label lblHeader = new Label("Just a second");
        lblHeader.setStyle("-fx-font-size: 24pt; " + "-fx-font-smoothing-type: lcd;");


        Label lblMessage = new Label();
        lblMessage.textProperty().setValue(msg);
        lblMessage.setWrapText(true);

        HBox btnBox = new HBox();
        btnBox.setSpacing(5);

        Button btnSave = new Button("I understand, proceed");
        btnSave.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e)
            {
                _mainf.x_deleteVersions(restarter, id);
            }
        });

        Button btnCancel = new Button("Cancel");
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e)
            {
                _mainf.x_reloadRestore(restarter);
            }
        });

        btnBox.getChildren().addAll(btnSave, btnCancel);

        this.getChildren().addAll(lblHeader, lblMessage, btnBox);
    }
}
