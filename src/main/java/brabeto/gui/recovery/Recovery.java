/*
 * Shows a full-window notice with an indeterminate progress bar and a Cancel button while
 * RecoveryOpz.recover runs on a low-priority worker thread started from the constructor. The
 * constructor builds the panel first, so the Cancel button starts out disabled and is enabled only
 * once the worker has been started. The worker's integer result picks which Apt call follows, and
 * any exception goes to x_opFailed instead. Cancel forwards to cancel on the same _recovery object
 * that the worker is running.
 */
package brabeto.gui.recovery;

import brabeto.Apt;
import brabeto.bend.recovery.RecoveryOpz;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class Recovery extends VBox {

    private final Apt _mainf;

    private final RecoveryOpz _recovery;

    private final Button _btnCancel = new Button("Cancel");

    private final Label _lblNotice = new Label();

    public Recovery() {
        _mainf = Apt.getInst();
        _recovery = new RecoveryOpz();
        getRecoveryPanel();
        startRecoveryOp();
    }

    private void startRecoveryOp() {
        Thread t = new Thread(() -> {
            try {
                int r;
                // recover blocks only this worker thread. A result other than 0 or 2 makes no Apt
                // call at all, so this view stays on screen.
                r = _recovery.recover();
                // 0 leads back to main view, 2 to the super main view
                if (r == 0) {
                    _mainf.x_main();
                } else if (r == 2) {
                    _mainf.x_superMain();
                }
            } catch (Exception ex) {
                _mainf.x_opFailed(ex);
            }
        });
        // The thread is started only after its priority is set. The button is enabled only after
        // start, so Cancel can never reach _recovery before the worker exists.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        _btnCancel.setDisable(false);
    }

    private void cancel() {
        // Disabling first means Cancel can be pressed only once, because nothing in this class
        // enables the button again.
        _btnCancel.setDisable(true);
        // The notice label is reused for the cancelling message, replacing the text set when the
        // panel was built.
        _lblNotice.setText("Cancelling ...");
        _recovery.cancel();
    }

    private void getRecoveryPanel() {

        setStyle("-fx-background-color: white");
        // Super main box
        VBox vb = new VBox();
        // Title flow
        FlowPane paneNorth = new FlowPane();
        paneNorth.setPadding(new Insets(10, 10, 10, 10));
        Label lb = new Label("Updating catalog");
        lb.setStyle("-fx-font-size: 24pt;");
        paneNorth.getChildren().add(lb);
        // CenterBox
        VBox vb1 = new VBox();
        vb1.setPadding(new Insets(10, 0, 0, 10));
        // Notice progress box
        VBox vbProgressNotice = new VBox();
        vbProgressNotice.setSpacing(5);
        // Progress bar
        final ProgressBar pb = new ProgressBar();
        // A negative progress value makes the JavaFX bar indeterminate, and nothing in this class
        // updates it later.
        pb.setProgress(-1.0f);
        pb.setPrefWidth(320);
        // notice label
        String notice = "Copying operation did not complete succesfully, updating the catalog.";
        _lblNotice.setText(notice);
        // box for Cancel Button
        HBox hbCancel = new HBox();
        hbCancel.setSpacing(5);
        hbCancel.getChildren().addAll(_btnCancel);
        // The button starts disabled here and is enabled by startRecoveryOp, which is why the
        // constructor must build the panel first.
        _btnCancel.setDisable(true);
        _btnCancel.setOnAction(e -> cancel());

        vbProgressNotice.getChildren().addAll(_lblNotice);
        vb1.setSpacing(15);
        vb1.getChildren().addAll(pb, vbProgressNotice, hbCancel);
        vb1.setAlignment(Pos.CENTER_LEFT);
        vb.getChildren().addAll(paneNorth, vb1);
        // Add to mainbox
        getChildren().clear();
        getChildren().add(vb);

    }
}
