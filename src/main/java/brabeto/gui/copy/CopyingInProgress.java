/*
 * Shows one copy run: a title, a status area that holds one sub-pane at a time, and a list of
 * files that could not be copied. backUp, on the FX thread, clears the list and status area,
 * builds a CopyOpz with progress and done callbacks, shows an InProg pane and starts the copy on a
 * new thread. Progress reports are moved back onto the FX thread, where OK reports update the bar
 * and label and all other reports are added to the failure list. When the copy ends, the status
 * area is replaced by Pause, DoneFailed or Done, whose buttons either return to the main view
 * through Apt.x_main or call backUp again.
 */
package brabeto.gui.copy;

import brabeto.Apt;
import brabeto.bend.copy.CopyOpz;
import brabeto.gui.misc.RunFX;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

// Copy in progress pane
public class CopyingInProgress extends StackPane {

    public interface CopyDoneCallback {
	void done();
    }
    /**
     * Used to go back to the main view (x_main) and to report errors (x_opFailed).
     */
    private final Apt _mainf;
    /**
     * Status area; it is cleared before every swap in backUp and showDone, so it holds one
     * sub-pane at a time.
     */
    private final StackPane _2ndPane;
    /**
     * Newest failure is shown first because entries are inserted at index 0; it is emptied at the
     * start of each backUp.
     */
    private final ListView<String> _lvFailed;
    private final VBox _vbMain;
    /**
     * Stays null until the first backUp, which is why the progress callback and enablePause check
     * it.
     */
    private InProg _inProg;
    private final CopyDoneCallback _doneCB;

    public CopyingInProgress(Apt mainf, CopyDoneCallback doneCB) {
	super();
	_mainf = mainf;
	_lvFailed = new ListView<String>();
	_vbMain = new VBox();
	_2ndPane = new StackPane();
	_inProg = null;
	_doneCB = doneCB;
	setUpCopyPane();
    }

    private void setUpCopyPane() {
	final int pad = 10;
	this.setStyle("-fx-background-color: white");

	_vbMain.setSpacing(5);
	VBox vbMain = new VBox();
	vbMain.setPadding(new Insets(pad, 0, 0, pad));
	VBox pad25 = new VBox();
	pad25.setMinSize(25, 25);
	pad25.setMaxSize(25, 25);
	// Order is status area, a fixed 25x25 spacer, then the failure list.
	vbMain.getChildren().addAll(_2ndPane, pad25, getFailurePane());
	HBox title = getTitlePane();
	_vbMain.getChildren().addAll(title, vbMain);
	this.getChildren().clear();
	this.getChildren().add(_vbMain);

	// Focus is requested on a later pulse, after this pane has been built and added.
	Platform.runLater(() -> title.requestFocus());
    }

    private VBox getFailurePane() {
	VBox vbFailPane = new VBox();
	vbFailPane.setSpacing(5);
	final String prefix = "The following file(s) can't be copied";
	StackPane spLV = new StackPane();
	spLV.setPadding(new Insets(0, pad, pad, 0));
	// A very large preferred size lets the list take up whatever space the parent gives it.
	spLV.setPrefSize(7000, 7000);
	spLV.getChildren().add(_lvFailed);
	vbFailPane.getChildren().addAll(new Label(prefix), spLV);
	return vbFailPane;
    }

    private HBox getTitlePane() {
	HBox hb = new HBox();
	hb.setPadding(new Insets(pad, pad, pad, pad));
	Label lblTitle = new Label("Copying files ...");
	lblTitle.setStyle("-fx-font-size: 24pt;");
	hb.getChildren().add(lblTitle);
	return hb;
    }

    private class SubPane extends VBox {

    }

    /**
     * Shared padding for the failure pane, the title and the inner sub-panes.
     */
    private final static int pad = 10;

    // --- backup pane ---
    private class InProg extends SubPane {

	private final ProgressBar _pb = new ProgressBar();
	private final Label _lbl = new Label("Getting ready");
	private final Button _btnPause = new Button("Pause");

	/**
	 * copyOpz may be null; the pause handler then does nothing.
	 */
	public InProg(CopyOpz copyOpz) {
	    super();
	    // Pause starts disabled; enablePause turns it on about 1.5 s after the copy thread starts.
	    _btnPause.setDisable(true);
	    this.setSpacing(5);
	    this.setUpProgressBar();
	    this.getChildren().addAll(_pb, _lbl, getBtnBox());
	    _btnPause.setOnAction(event -> {
		if (copyOpz != null) {
		    copyOpz.pause();
		}
	    });
	    CopyingInProgress.this.getFocus(_btnPause);
	}

	private void setUpProgressBar() {
	    // A negative value makes the bar indeterminate until the first OK report arrives.
	    _pb.setProgress(-1F);
	    _pb.setPrefWidth(320);
	}

	private HBox getBtnBox() {
	    HBox hb = new HBox();
	    hb.setSpacing(5);
	    hb.getChildren().add(_btnPause);
	    return hb;
	}

	public void updateProgress(double progress, String msg) {
	    _pb.setProgress(progress);
	    _lbl.setText(msg);
	}

	public void enablePause(boolean enabled) {
	    _btnPause.setDisable(!enabled);
	}
    }

    /**
     * Retry calls backUp, which clears the failure list and starts a new CopyOpz.
     */
    private class DoneFailed extends SubPane {

	private final Button _btnOk;
	private final Button _btnRetry;

	DoneFailed() {
	    super();
	    this.setSpacing(5);
	    _btnOk = new Button("Back to main");
	    _btnRetry = new Button("Retry");
	    Label lbl = new Label("Backup done, some files can't be copied");
	    this.getChildren().addAll(lbl, getBtnBox());
	    CopyingInProgress.this.getFocus(_btnOk);
	}

	private HBox getBtnBox() {
	    HBox hb = new HBox();
	    hb.setSpacing(5);
	    hb.getChildren().addAll(_btnOk, _btnRetry);
	    _btnOk.setOnAction(event -> done());
	    _btnRetry.setOnAction(event -> backUp());
	    return hb;
	}
    }

    private void done() {
	_mainf.x_main();
    }

    /**
     * Resume also calls backUp, so it builds a new CopyOpz rather than reusing the paused one.
     */
    private class Pause extends SubPane {

	private final Button _btnOk;
	private final Button _btnResume;

	Pause() {
	    super();
	    this.setSpacing(5);
	    _btnOk = new Button("Back to main");
	    _btnResume = new Button("Resume");
	    Label lbl = new Label("Backup is paused");
	    this.getChildren().addAll(lbl, getBtnBox());
	    CopyingInProgress.this.getFocus(_btnOk);
	}

	private HBox getBtnBox() {
	    HBox hb = new HBox();
	    hb.setSpacing(5);
	    hb.getChildren().addAll(_btnOk, _btnResume);
	    _btnOk.setOnAction(event -> done());
	    _btnResume.setOnAction(event -> backUp());
	    return hb;
	}

    }

    private class Done extends SubPane {

	private final Button _btnOk;

	Done() {
	    super();
	    this.setSpacing(5);
	    _btnOk = new Button("Back to main");
	    Label lbl = new Label("Done, all files copied");
	    this.getChildren().addAll(lbl, getBtnBox());
	    CopyingInProgress.this.getFocus(_btnOk);
	}

	private HBox getBtnBox() {
	    HBox hb = new HBox();
	    hb.setSpacing(5);
	    hb.getChildren().add(_btnOk);
	    _btnOk.setOnAction(event -> done());
	    return hb;
	}
    }

    /**
     * Everything runs on the FX thread; an exception while building CopyOpz or the InProg pane
     * goes to x_opFailed and no copy thread is started.
     */
    public void backUp() {
	Platform.runLater(() -> {
	    _lvFailed.getItems().clear();
	    _2ndPane.getChildren().clear();
	    try {
		CopyOpz copyOpz = new CopyOpz(_mainf, getProgressCB(), getDoneCB());
		_inProg = new InProg(copyOpz);
		_2ndPane.getChildren().add(_inProg);
		doBackup(copyOpz);
	    } catch (Exception ex) {
		exception(ex);
	    }
	});
    }

    // run the copy on a background thread, then enable the pause button
    private void doBackup(CopyOpz copyOpz) {
	Runnable r = () -> {
	    try {
		copyOpz.copy();
	    } catch (Exception ex) {
		exception(ex);
	    }
	};
	Thread t = new Thread(r);
	t.start();
	// Called right after start(), without waiting for the copy to do anything.
	enablePause();
    }

    private void exception(Exception ex) {
	_mainf.x_opFailed(ex);
    }

    private CopyOpz.CopyInProgressCallback getProgressCB() {
	// Reports may arrive from the copy thread, so each one is queued with runLater. For example,
	// (OK, 0.5, "a.txt") sets the bar to half and the label to "a.txt", while any other type with
	// "a.txt" inserts "Fail to copy: a.txt" at the top of the list.
	return (type, progress, message) -> Platform.runLater(() -> {
	    if (type == CopyOpz.ReportType.OK) {
		if (_inProg != null) {
		    _inProg.updateProgress(progress, message);
		}
	    } else {
		_lvFailed.getItems().add(0, "Fail to copy: " + message);
	    }
	});
    }

    private CopyOpz.CopyDoneCallback getDoneCB() {
	return (paused, failed)  -> showDone(paused, failed);
    }

    /**
     * paused wins over failed: (true, true) shows Pause, (false, true) shows DoneFailed, and
     * (false, false) shows Done.
     */
    private void showDone(boolean paused, boolean failed) {
	Platform.runLater(() -> {
	    _2ndPane.getChildren().clear();
	    if (paused) {
		_2ndPane.getChildren().add(new Pause());
	    } else if (failed) {
		_2ndPane.getChildren().add(new DoneFailed());
	    } else {
		_2ndPane.getChildren().add(new Done());
	    }
	    RunFX.backToFront();
	});
    }

    private void enablePause() {
	// Sleeps 1500 ms on its own thread so the FX thread is not blocked, then enables pause on
	// whichever InProg the field holds at that moment.
	Runnable r = () -> {
	    try {
		if (_inProg != null) {
		    Thread.sleep(1500);
		    Platform.runLater(() -> _inProg.enablePause(true));
		}
	    } catch (Exception ex) {
	    }
	};
	Thread t = new Thread(r);
	t.start();
    }

    private void getFocus(final Node node) {
	Platform.runLater(() -> node.requestFocus());
    }
}
