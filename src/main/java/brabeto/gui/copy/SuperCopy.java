/*
 * Hosts a CopyingInProgress pane and starts its backup once the pane has been added; errors go to
 * Apt.x_opFailed.
 */
package brabeto.gui.copy;

import brabeto.Apt;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;

/// alternate copy pane
public class SuperCopy extends StackPane {

    private final Apt _mainf;

    public SuperCopy(Apt mainf) {
	_mainf = mainf;
	showInProg();
    }

    // show the copying in progress pane and start the backup
    private void showInProg() {
	// Queued with runLater, so the constructor returns before any child is added.
	Platform.runLater(() -> {
	    try {
		CopyingInProgress cip = new CopyingInProgress(_mainf, getCopyDoneCB());
		getChildren().clear();
		getChildren().add(cip);
		cip.backUp();
	    } catch (Exception ex) {
		_mainf.x_opFailed(ex);
	    }
	});
    }

    private CopyingInProgress.CopyDoneCallback getCopyDoneCB() {
	// Finishing a copy returns to the main view.
	return () -> _mainf.x_main();
    }

}
