/*
 * Shows a progress screen for a scan and runs the ScanOpz scan on a low-priority background
 * thread. The constructor builds the ScanOpz with three adapters that relay its message, done and
 * cancel events. Messages are posted to the label via Platform.runLater, while done and cancel
 * events go straight to the callbacks supplied by the owner. startScan must be called after
 * construction to begin the work, and the Cancel button stays disabled until then.
 */
package brabeto.gui.scan;

import brabeto.Apt;
import brabeto.bend.scan.ScanOpz;
import brabeto.gui.misc.ImgGetter;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * UI elements while doing the scan & build tree operation ...
 */
public class ScanInProgress extends StackPane
{
	/**
	 * Used only to report scan failures through x_opFailed.
	 */
	private Apt _mainf;
	private final Label _lblMsg;
	private final Button _btnCancel;
	private final ScanOpz _scanOp;
	private final ScanDoneCB _doneCB;
	private final ScanCancelCB _cancelCB;


	public ScanInProgress(	final Apt mainf,
							final ArrayList<Long> dirSkip,
							final ArrayList<Long> fileSkip,
							final ScanDoneCB doneCB,
							final ScanCancelCB cancelCB)
	{
		_mainf=mainf;
		_lblMsg=new Label();
		_btnCancel=new Button();
		// The adapters passed here read _doneCB and _cancelCB only when ScanOpz invokes them, so
		// assigning those fields on the next lines works as long as no event fires during this
		// constructor.
		_scanOp=new ScanOpz(_mainf, dirSkip, fileSkip, getMsgCB(), getDoneCB(), getCancelCB());
		_doneCB=doneCB;
		_cancelCB=cancelCB;

		showScanPane();
	}


	private void showScanPane()
	{
		this.setStyle("-fx-background-color: white");

		final VBox superContainer=new VBox();

		final FlowPane titlePane=new FlowPane();
		titlePane.setPadding(new Insets(10,10,10,10));
		final Label lblTitle=new Label("Scan");
		lblTitle.setStyle("-fx-font-size: 24pt;");
		titlePane.getChildren().add(lblTitle);

		final VBox container=new VBox();
		container.setPadding(new Insets(10,0,0,10));

		_btnCancel.setText("Cancel");
		// Stays disabled until startScan has launched the worker thread, so cancel() cannot reach
		// ScanOpz before scanning has begun.
		_btnCancel.setDisable(true);
		_btnCancel.setOnAction(e->cancel());

		final VBox sBox=new VBox();
		sBox.setSpacing(5);
		// A negative progress value makes the JavaFX bar indeterminate, since the scan reports no
		// fraction done.
		final ProgressBar progBar=new ProgressBar(-1);
		progBar.setPrefWidth(320);
		final Label lblScanning=new Label("Scanning");
		_lblMsg.setText("Getting ready ...");

		final Image img=ImgGetter.getInstance().folderIcon();
		final ImageView imgView=new ImageView(img);
		_lblMsg.setGraphic(imgView);

		sBox.getChildren().addAll(lblScanning, _lblMsg);

		container.setSpacing(15);
		container.getChildren().addAll(progBar, sBox, _btnCancel);
		container.setAlignment(Pos.CENTER_LEFT);

		superContainer.getChildren().addAll(titlePane, container);

		this.getChildren().add(superContainer);
	}


	public void startScan()
	{
		final Runnable runMe= () ->
		{
			try
			{
				// scan() blocks this worker thread for the whole scan; an exception is routed to
				// the main error handler rather than ending silently with the thread.
				_scanOp.scan();
			}
			catch(final Exception e)
			{
				exception(e);
			}
		};


		final Thread th=new Thread(runMe);
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();

		// Runs right after the thread starts; the enabling is posted to the FX thread because
		// startScan may be called from elsewhere.
		enableScanButton();
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////////////////////////////////void enableScanButton()
	/**
	 * 	Enable the cancel button
	 */
	private void enableScanButton()
	{
		Platform.runLater(()->
		{
			_btnCancel.setDisable(false);
		});
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////////////////////////////////void cancel()
	private void cancel()
	{
		// Only forwards the request to ScanOpz; this class changes no UI state itself on cancel.
		_scanOp.cancel();
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////////////////////////////////void exception(Exception)
	/**
	 * 	Fire main to the exception handling mechanism
	 */
	private void exception(final Exception e)
	{
		_mainf.x_opFailed(e);
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////////////////////////////////getCancelCB()
	/**
	 * 	Scan processor's cancelled, no error, just cancelled
	 */
	private ScanOpz.ScanCancelCallback getCancelCB()
	{
		return () ->
		{
			_cancelCB.cancel();
		};
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////////////////////////////////getDoneCB()
	/**
	 * 	Scan processor's done operation
	 */
	private ScanOpz.ScanDoneCallback getDoneCB()
	{
		return (final ScanOpz.Changed rslt) ->
		{
			_doneCB.done(rslt);
		};
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////////////////////////////////getMsgCB()
	/**
	 * 	Scan processor's message call back
	 */
	private ScanOpz.ScanMsgCallback getMsgCB()
	{
		return (op, msg) ->
		{
			// scan() calls this on the worker thread, so the label change is posted to the FX
			// thread; the op argument is ignored.
			Platform.runLater(() ->
			{
				_lblMsg.setText(msg);
			});
		};
	}






	/**
	 * Implemented by the owner to receive the scan outcome; this class does not move the call onto
	 * the FX thread.
	 */
	public interface ScanDoneCB
	{
		public void done(final ScanOpz.Changed rslt);
	}



	public interface ScanCancelCB
	{
		public void cancel();
	}
}
