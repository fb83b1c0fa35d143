/*
 * Shows the outcome of a scan in three tabs (new, modified, deleted) beside a side pane with
 * Backup and Update only buttons, and starts the pre-copy step. A ScanDataSource supplies every
 * list: the New tab holds a BoatListBox that browses new items folder by folder through openDir
 * and goBack, with ActualPath above it showing the selected path, and check events become
 * selections in the data source. Either button hands that same data source to PreCopy on a
 * background thread, whose result goes to the owner's done callback. Closing the title box during
 * POSTSCAN closes the databases and returns to main.
 */
package brabeto.gui.scan;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Simpleton;
import brabeto.TitleBoxCreator;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.RegMan;
import brabeto.bend.misc.TreeHelper;
import brabeto.bend.scan.ScanOpz;
import brabeto.gui.misc.BoatListBox;
import brabeto.gui.misc.OkludablePane;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/*------------------------------
 * ScanResult
 * shows the new/modified/deleted items
 * 			|--> new: list box to select, button to copy
 * 			|--> modified: list of modified items
 * 			|--> deleted: list of deleted items
 -------------------------------*/
public class ScanResult extends OkludablePane
{
	////------------------------------------------------------------------------------
	//////data
	private final Apt _mainf;
	/**
	 * Kept as a field so launchPreCopy can reuse it as the bottom layer when the pre-copy dialog
	 * is shown.
	 */
	private final VBox _superContainer;
	private final Button _btnBackup, _btnUpdate;
	private final TabPane _tpItems;
	private final ActualPath _apPath;					//show path of selected item
	private final BoatListBox _listBox;					//show files selected for backup
	/**
	 * Shared by the tab lists, list box navigation and PreCopy, so selections made in the New tab
	 * are the ones PreCopy receives.
	 */
	private final ScanDataSource _dataSource;
	private final ScanResultDoneCB _doneCB;
	private final ScanResultCancelCB _cancelCB;
	/**
	 * Its added, modified and deleted flags decide whether each tab loads a list or shows
	 * NothingHere.
	 */
	private final ScanOpz.Changed _rslt;


	////------------------------------------------------------------------------------
	//////constructor
	public ScanResult(final Apt mainf, final ScanOpz.Changed rslt, final ScanResultDoneCB doneCB, final ScanResultCancelCB cancelCB) throws Exception
	{
		super();

		_mainf=mainf;
		_rslt=rslt;
		_doneCB=doneCB;
		_cancelCB=cancelCB;
		_superContainer=new VBox();
		_btnBackup=new Button("Backup");
		_btnUpdate= new Button("Update only");
		_tpItems=new TabPane();
		// Created before setUp because building the Modified and Deleted tabs queries it.
		_dataSource=new ScanDataSource(_mainf);
		_apPath=new ActualPath();

		// Built before setUp so the New tab can place it in its layout; the six callbacks route
		// list box events back to this class.
		_listBox=new BoatListBox(getOnBack(), getOnOpen(), getOnSelect()
						, getOnSelectParent(), getOnCheck(), getOnCheckParent());

		setUp();
		// Fills the list box with the top-level new items; it must follow setUp, and null means
		// the root with no back target.
		openDir(null);

		setButtonActions();
	}


	////------------------------------------------------------------------------------
	//////void setUp()									- side pane and tab pane
	private void setUp() throws SQLException
	{
		// The large preferred size lets the tab pane take all the space the HBox leaves beside the
		// fixed 250-pixel side pane.
		_tpItems.setPrefSize(5000d, 5000d);


		final HBox container=new HBox();

		fillTabPane();

		container.getChildren().addAll(getSidePane(), _tpItems);

		_superContainer.getChildren().addAll(getTitleBox(), container);

		this.set(_superContainer);
	}


	private HBox getTitleBox()
	{
		return TitleBoxCreator.createTitleBox("Scan", new TitleBoxCreator.ExecOnClose()
		{
			@Override
			public void execOnClose()
			{
				// Closing acts only while the coordinator is in POSTSCAN; in any other operation
				// this handler does nothing.
				if(_mainf.opCoordinator.getCurrentOp()==Simpleton.Op.POSTSCAN)
				{
					try
					{
						// Both databases are closed and the operation reset to NOTHING before
						// x_main, so main starts with no scan state open; a failure in any step
						// skips the remaining steps and goes to x_opFailed.
						_mainf.sql.closeCatalog(true);
						_mainf.sql.closeTempDB();

						_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
						_mainf.x_main();
					}
					catch (final BoatException |IOException |SQLException ex)
					{
						_mainf.x_opFailed(ex);
					}
				}
			}
		});
	}



	////------------------------------------------------------------------------------
	//////VBox getSidePane()
	private VBox getSidePane()
	{
		final VBox sidePane=new VBox();
		sidePane.setPadding(new Insets(5, 10, 10, 10));

		final HBox hbox=new HBox();
		hbox.setSpacing(5);
		hbox.getChildren().addAll(_btnBackup, _btnUpdate);


		sidePane.getChildren().addAll(hbox, getMsgBox());

		sidePane.setMinWidth(250);
		sidePane.setMaxWidth(250);

		return sidePane;
	}

	////------------------------------------------------------------------------------
	//////VBox getMsgBox()
	private VBox getMsgBox()
	{
		final VBox msgBox=new VBox();
		msgBox.setPadding(new Insets(25, 0, 0, 0));
		final Label lblMsg;

		final String MSG="You may select/deselect files to back up.\n\n"
						+"Listed folders are new.\n"
						+"Files listed outside folders are new files inside existing folders.\n\n"
						+"(*) indicates that the file has been moved or renamed.\n\n"
					+"Use the '<' button to cancel and return to Main.";

		final StringBuilder builder=new StringBuilder(MSG);
		// When the RegMan check returns false, a note about the unregistered behaviour is appended
		// to the help text.
		if(!RegMan.getInstance().MxcTixqvtd6qrZc6XxEOqrlzZrr1LT())
		{
			builder.append("\n\n");
			builder.append("This is an unregistered copy, so files won't be copied, instead, a list of files to be copied will be produced, check inside 'file' folder.");
		}
		lblMsg=new Label(builder.toString());
		lblMsg.setWrapText(true);
		msgBox.getChildren().add(lblMsg);

		return msgBox;
	}


	////------------------------------------------------------------------------------
	//////void setButtonActions()
	private void setButtonActions()
	{
		// Backup starts disabled and gets a handler only when the RegMan check passes; Update only
		// is always enabled.
		_btnBackup.setDisable(true);
		_btnUpdate.setDisable(false);

		_btnUpdate.setOnAction(e ->
		{
			// false is passed to PreCopy as doCopy; the Backup button passes true.
			launchPreCopy(false);
		});

		if(RegMan.getInstance().MxcTixqvtd6qrZc6XxEOqrlzZrr1LT())
		{
			_btnBackup.setDisable(false);
			_btnBackup.setOnAction(e ->
			{
				launchPreCopy(true);
			});
		}
	}
	////////////////////////////////////////void launchPreCopy(boolean)
	private void launchPreCopy(final boolean doCopy)
	{
		set(_superContainer, getBlocker(), new PreCopyDlg());

		// Runs PreCopy off the FX thread at minimum priority; its exceptions go to x_opFailed and
		// its result to getPrecopyCB.
		final Runnable runMe= () ->
		{
			try
			{
				new PreCopy(_mainf, doCopy, _dataSource, getPrecopyCB()).preCopy();
			}
			catch(final Exception e)
			{
				exception(e);
			}
		};


		final Thread th=new Thread(runMe);
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////void exception(Exception)
	private void exception(final Exception e)
	{
		_mainf.x_opFailed(e);
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////PreCopy.PreCopyDoneCallback getPrecopyCB()
	private PreCopy.PreCopyDoneCallback getPrecopyCB()
	{
		// Forwards PreCopy's flag unchanged on PreCopy's own thread; SuperScan moves it onto the
		// FX thread.
		return (final boolean copied) ->
		{
			_doneCB.done(copied);
		};
	}


	////------------------------------------------------------------------------------
	//////void fillTabPane()
	private void fillTabPane() throws SQLException
	{
		final Tab tabNew=getNewTab();
		final Tab tabModded=getModifiedTab();
		final Tab tabDeleted=getDeletedTab();

		// Tabs appear in the order New, Modified, Deleted.
		final ObservableList<Tab> tabs=_tpItems.getTabs();
		tabs.addAll(tabNew, tabModded, tabDeleted);
	}


	////------------------------------------------------------------------------------
	//////Tab getNewTab()								- contains all new items
	private Tab getNewTab()
	{
		final Tab tab=new Tab();
		tab.setText("  New  ");

		// Unlike the other two tabs, the New tab shows no count in its title.
		if(_rslt.added)
		{
			final VBox container=new VBox();
			// ActualPath sits above the list box and shows the path of the entry selected in it.
			container.getChildren().addAll(_apPath, _listBox);
			tab.setContent(container);
		}
		else
		{
			tab.setContent(new NothingHere(NothingHere.Category.NEW));
		}

		return tab;
	}


	////------------------------------------------------------------------------------
	//////Tab getModifiedTab()							- contains all modified items
	private Tab getModifiedTab() throws SQLException
	{
		final Tab tab=new Tab();
		int size;

		if(_rslt.modified)
		{
			final ArrayList<String> items=_dataSource.getModifiedList();
			// The count comes from the list itself, e.g. three modified files give the title "
			// Modified files (3)   "; a false flag gives 0 without querying the data source.
			size=items.size();

			final ListView<String> listView=new ListView<>();
			listView.getItems().addAll(items);

			tab.setContent(listView);
		}
		else
		{
			size=0;
			tab.setContent(new NothingHere(NothingHere.Category.MODIFIED));
		}

		tab.setText("  Modified files (" + size + ")   ");

		return tab;
	}

	////------------------------------------------------------------------------------
	//////Tab getDeletedTab()							- contains all deleted items
	private Tab getDeletedTab() throws SQLException
	{
		int size;
		final Tab tab=new Tab();

		// The same pattern as the modified tab: the deleted list is read only when deleted is set,
		// otherwise the count is 0.
		if(_rslt.deleted)
		{
			final ArrayList<String> items=_dataSource.getDeletedList();
			size=items.size();

			final ListView<String> listView=new ListView<>();
			listView.getItems().addAll(items);

			tab.setContent(listView);
		}
		else
		{
			size=0;
			tab.setContent(new NothingHere(NothingHere.Category.DELETED));
		}
		// For example, with no deletions the title reads "  Deleted files (0)   ".
		tab.setText("  Deleted files (" + size + ")   ");

		return tab;
	}


	//------------------------------------------------------------------------------------------------------------------------
	//////BoatListBox.BLBCheckParent getOnCheckParent()
	private BoatListBox.BLBCheckParent getOnCheckParent()
	{
		// Checking a folder and checking a single item both go through the same makeSelection
		// call; a BoatException is reported rather than thrown into the list box.
		return (final BoatListBox.ItemWrapper wrapper) ->
		{
			try
			{
				_dataSource.makeSelection(wrapper);
			}
			catch (final BoatException e)
			{
				_mainf.x_opFailed(e);
			}
		};
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////BoatListBox.BLBCheckItem getOnCheck()
	private BoatListBox.BLBCheckItem getOnCheck()
	{
		return (final BoatListBox.ItemWrapper wrapper) ->
		{
			try
			{
				_dataSource.makeSelection(wrapper);
			}
			catch (final BoatException e)
			{
				_mainf.x_opFailed(e);
			}
		};
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////BoatListBox.BLBCallBack getOnBack()
	private BoatListBox.BLBCallBack getOnBack()
	{
		// goBack can throw BoatException while resolving the parent; it is reported through
		// x_opFailed.
		return (final BoatListBox.ItemWrapper wrapper) ->
		{
			try
			{
				goBack(wrapper);
			}
			catch (final BoatException e)
			{
				_mainf.x_opFailed(e);
			}
		};
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////BoatListBox.BLBCallOpen getOnOpen()
	private BoatListBox.BLBCallOpen getOnOpen()
	{
		return (final BoatListBox.ItemWrapper wrapper) ->
		{
			openDir(wrapper);
		};
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////BoatListBox.BLBCallSelect getOnSelect()
	private BoatListBox.BLBCallSelect getOnSelect()
	{
		// The parent and index are ignored; only the selected item's path is shown.
		return (final BoatListBox.ItemWrapper parent, final Integer indx, final BoatListBox.ItemWrapper selected) ->
		{
			showRealPath(selected);
		};
	}
	//------------------------------------------------------------------------------------------------------------------------
	//////BoatListBox.BLBCallSelectParent getOnSelectParent()
	private BoatListBox.BLBCallSelectParent getOnSelectParent()
	{
		return (final BoatListBox.ItemWrapper parent) ->
		{
			showRealPath(parent);
		};
	}

	//------------------------------------------------------------------------------------------------------------------------
	//////void showRealPath(ItemWrapper)
	private void showRealPath(final BoatListBox.ItemWrapper item)
	{
		// A null item or an item with no path clears the display instead of failing.
		if(item==null || item.getAptNode().path==null)
		{
			_apPath.setPath("");
		}
		else
		{
			_apPath.setPath(item.getAptNode().path);
		}
	}

	////------------------------------------------------------------------------------
	//////void openDir(ItemWrapper)
	private void openDir(final BoatListBox.ItemWrapper current)
	{
		try
		{
			// Cleared first so a path from the previous folder never stays shown over the new
			// listing.
			_apPath.setPath("");
			final ArrayList<BoatListBox.ItemWrapper> items=_dataSource.getDirContents(current);

			if(current==null)
			{
				// Root listing: no parent, no path and no back target.
				_listBox.show(null, items, null);
				_listBox.setBack(null);
			}
			else
			{
				// The back target is the opened folder itself, whose parent goBack later resolves
				// through TreeHelper; the node is then marked loaded.
				_listBox.show(current, items, _dataSource.getPath(current.getTreeNode()));
				_listBox.setBack(current);
				current.getAptNode().setLoaded();
			}
		}
		catch (final Exception e)
		{
			_mainf.x_opFailed(e);
		}
	}


	////------------------------------------------------------------------------------
	//////void goBack(ItemWrapper)
	private void goBack(final BoatListBox.ItemWrapper current) throws BoatException
	{
		// A null parent means current is at the root, so the root listing is shown; otherwise the
		// parent is wrapped with its catalog object and opened like any folder.
		final BoatTree.TreeNode parent=TreeHelper.getParent(_dataSource, current.getTreeNode());
		if(parent==null)
		{
			openDir(null);
		}
		else
		{
			final AptCatNode obj=TreeHelper.getObjNoNull(_dataSource, parent);
			openDir(new BoatListBox.ItemWrapper(parent, obj));
		}
	}




	/**
	 * Implemented by the owner; copied is the flag PreCopy reports, delivered on PreCopy's worker
	 * thread.
	 */
	public interface ScanResultDoneCB
	{
		public void done(boolean copied);
	}


	public interface ScanResultCancelCB
	{
		public void cancel();
	}

}
