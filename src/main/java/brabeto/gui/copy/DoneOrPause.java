/*
 * Shows the end state of a back-up: a title, a message, and one or two buttons that call back to
 * the caller. Passing a resume callback selects paused mode, which shows "Copy operation PAUSED."
 * with Back to main and Resume; without one it shows "Copy DONE." and only Back to main.
 */
package brabeto.gui.copy;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class DoneOrPause extends StackPane {

    public interface DoneCallback {
	void done();
    }
    public interface ResumeCallback {
	void resume();
    }
    private final Button _btnDone;
    private final Button _btnResume;

    public DoneOrPause(DoneCallback doneCB, ResumeCallback resumeCB) {
	super();
	_btnDone = new Button("Back to main");
	_btnResume = new Button("Resume");
	setButtonActions(doneCB, resumeCB);
	// For example, (doneCB, null) gives paused == false and a single button.
	boolean paused = resumeCB != null;
	showPane(paused);
    }

    private void showPane(boolean paused) {
	VBox vbMain = new VBox();
	VBox vbBody = new VBox();
	vbBody.setPadding(new Insets(10, 0, 0, 10));
	VBox vbMsgNbtn = new VBox();
	vbMsgNbtn.setSpacing(5);
	Label msgLbl = new Label(getString(paused));
	HBox hb = new HBox();
	hb.setSpacing(5);
	if (paused) {
	    hb.getChildren().addAll(_btnDone, _btnResume);
	} else {
	    hb.getChildren().add(_btnDone);
	}
	vbMsgNbtn.getChildren().add(msgLbl);
	vbBody.setSpacing(15);
	vbBody.getChildren().addAll(vbMsgNbtn, hb);
	vbBody.setAlignment(Pos.CENTER_LEFT);
	vbMain.getChildren().addAll(getTitlePane(), vbBody);
	this.getChildren().clear();
	this.getChildren().add(vbMain);
    }

    private FlowPane getTitlePane() {
	FlowPane vb = new FlowPane();
	vb.setPadding(new Insets(10, 10, 10, 10));
	Label lblTitle = new Label("Back up");
	lblTitle.setStyle("-fx-font-size: 24pt;");
	vb.getChildren().add(lblTitle);
	return vb;
    }

    private String getString(boolean paused) {
	if (paused) {
	    return "Copy operation PAUSED.";
	}
	return "Copy DONE.";
    }

    private void setButtonActions(DoneCallback doneCB, ResumeCallback resumeCB) {
	// A null callback leaves its button with no action, so clicking it does nothing.
	if (doneCB != null) {
	    _btnDone.setOnAction(event -> doneCB.done());
	}
	if (resumeCB != null) {
	    _btnResume.setOnAction(event -> resumeCB.resume());
	}
    }

}
