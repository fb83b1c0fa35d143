/*
 * Hosts the scan workflow and swaps its single child between stages. The stages are a
 * ScanInProgress screen, then a ScanResult when anything was added, modified or deleted, or a
 * NoneToDo screen otherwise. startScan must be called to begin. Results are moved to the FX thread
 * with Platform.runLater before the children are replaced. Each cancel callback ends in x_main,
 * and a result reporting files copied hands off to x_superCopy.
 */
package brabeto.gui.scan;

import brabeto.Apt;
import brabeto.bend.scan.ScanOpz;
import brabeto.gui.misc.RunFX;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;

public class SuperScan extends StackPane
{
	private final Apt _mainf;
	private final ArrayList<Long> _dSkip;
	private final ArrayList<Long> _fSkip;


	public SuperScan(final Apt mainf, final ArrayList<Long> dirSkip, final ArrayList<Long> fileSkip)
	{
		_mainf=mainf;
		_dSkip=dirSkip;
		_fSkip=fileSkip;
	}

	public void startScan()
	{
		final ScanInProgress si=new ScanInProgress(_mainf, _dSkip, _fSkip, getScanDoneCB(), getScanCancelCB());
		this.getChildren().add(si);

		si.startScan();
	}


	private ScanInProgress.ScanDoneCB getScanDoneCB()
	{
		return (final ScanOpz.Changed rslt) ->
		{
			showScanResult(rslt);
		};
	}


	private ScanInProgress.ScanCancelCB getScanCancelCB()
	{
		return () ->
		{
			backToMain();
		};
	}


	private void showScanResult(final ScanOpz.Changed rslt)
	{
		Platform.runLater(() ->
		{
			try
			{
				//load the result panel, 3 tabs
				final boolean changed=rslt.added || rslt.modified || rslt.deleted;
				// With nothing added, modified or deleted, the result screen is skipped.
				if(changed)
				{
					final ScanResult sr=new ScanResult(_mainf, rslt, getScanRsltDoneCB(), getScanRsltCancelCB());
					this.getChildren().clear();
					this.getChildren().add(sr);
				}
				else
				{
					showNoneTodo();
				}


				// Runs after either screen is in place; a failure while building ScanResult skips
				// it and goes to x_opFailed.
				RunFX.backToFront();
			}
			catch(final Exception e)
			{
				_mainf.x_opFailed(e);
			}
		});//runLater

	}


	private ScanResult.ScanResultDoneCB getScanRsltDoneCB()
	{
		return (final boolean copied) ->
		{
			Platform.runLater(() ->
			{
				// false leads to the NoneToDo screen instead of the copy stage.
				if(copied)
				{
					_mainf.x_superCopy();
				}
				else
				{
					showNoneTodo();
				}
			});
		};
	}

	private void showNoneTodo()
	{
		this.getChildren().clear();
		this.getChildren().add(new NoneToDo(getNoneTodoCB()));
	}


	private ScanResult.ScanResultCancelCB getScanRsltCancelCB()
	{
		return () ->
		{
			backToMain();
		};
	}

	private NoneToDo.NoneTodoCallback getNoneTodoCB()
	{
		return () ->
		{
			backToMain();
		};
	}

	private void backToMain()
	{
		_mainf.x_main();
	}
}
