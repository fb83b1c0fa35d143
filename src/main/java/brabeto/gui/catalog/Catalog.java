/*
 * Shows a catalog tree in a list box so the user can browse folders, tick items and edit an
 * exclusion list, then either creates a new catalog or saves changes to an existing one. The
 * constructor picks a mode: edit mode registers VIEW_CATALOG, opens the database and uses an
 * EditNodeLoader with an EditBox, while create mode registers VIEW_CATALOG_NONE and uses a
 * CreateNodeLoader with a CreateBox. List box callbacks drive navigation through goBack/goForward
 * into openDir and showItems, which loads nodes on a background thread and hands the display work
 * to RunFX.run. Ticks go to SelectionHandler on the node loader's tree, the same tree the savers
 * later write from on their own threads behind a blocking overlay.
 */
package brabeto.gui.catalog;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Simpleton.Op;
import brabeto.TitleBoxCreator;
import brabeto.TitleBoxCreator.ExecOnClose;
import brabeto.bend.catalog.CreateNodeLoader;
import brabeto.bend.catalog.EditNodeLoader;
import brabeto.bend.catalog.ModCatalogSaver;
import brabeto.bend.catalog.NewCatalogSaver;
import brabeto.bend.catalog.NodeLoader;
import brabeto.bend.misc.BoatTree.TreeNode;
import brabeto.bend.misc.SelectionHandler;
import brabeto.bend.misc.ToItemWrapper;
import brabeto.bend.misc.TreeHelper;
import brabeto.gui.misc.BoatListBox;
import brabeto.gui.misc.BoatListBox.BLBCallBack;
import brabeto.gui.misc.BoatListBox.BLBCallOpen;
import brabeto.gui.misc.BoatListBox.BLBCallSelect;
import brabeto.gui.misc.BoatListBox.BLBCallSelectParent;
import brabeto.gui.misc.BoatListBox.BLBCheckItem;
import brabeto.gui.misc.BoatListBox.BLBCheckParent;
import brabeto.gui.misc.BoatListBox.ItemWrapper;
import brabeto.gui.misc.OkludablePane;
import brabeto.gui.misc.RunFX;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * See {@link OkludablePane}
 * <p>
 * See {@link NewCatalogSaver} 
 * <p>
 * See {@link ModCatalogSaver} 
 */
public class Catalog extends OkludablePane
{   
	/**
	 * Application object shared by all parts of this pane: it supplies opCoordinator, sql, the
	 * stop flag and the x_ navigation targets.
	 */
	private final Apt _mainf;
	/**
	 * Its tree is the one object that ToItemWrapper, SelectionHandler and both savers all work on,
	 * so ticks made while browsing are what gets saved.
	 */
	private final NodeLoader _nodeLoader;
	private final BoatListBox _blb;
	/**
	 * Shared by both action boxes, which read its raw text when their button is pressed.
	 */
	private final ExcBox _exbExclusions;
	private final ActionBox _actionBox;
	/**
	 * Root content of the pane; saving and the result notifications are shown with set(_vbSuper,
	 * getBlocker(), box).
	 */
	private final VBox _vbSuper;
	
	/**
	 * @param initFromSql true for EditCatalog, or false for CreateCatalog
	 */
	public Catalog(Apt mainf, boolean initFromSql) throws Exception {
		_mainf = mainf;
		boolean failed = false;
		if (initFromSql) {
		    // registerOp returns true when the op cannot be taken, which is why its result is
		    // stored as failed.
		    failed = _mainf.opCoordinator.registerOp(Op.VIEW_CATALOG);
		    _mainf.sql.openDB();
		} else
		    failed = _mainf.opCoordinator.registerOp(Op.VIEW_CATALOG_NONE);
	    
	    if (failed)
            throw new BoatException("Stop called.");
			
		// Must be built before _actionBox, because the EditBox constructor writes the stored
		// exclusion list into this box through setExc.
		_exbExclusions = new ExcBox();
		_nodeLoader = initFromSql ? new EditNodeLoader(mainf) : new CreateNodeLoader();
		_actionBox = initFromSql ? new EditBox() : new CreateBox();
        // Each list box event is wired to a method of this class: back to goBack, open to
        // goForward, and both kinds of check to handleSelection, while select events do nothing.
        _blb = new BoatListBox(getOnBack(), getOnOpen(), getOnSelect(), getOnSelectParent(), 
                getOnCheckOnItem(), getOnCheckOnParent());
        _vbSuper = new VBox();
		
		// Runs only after every field is set; in edit mode it refuses to open if newIndFile exists
		// on disk.
		canEdit(initFromSql);
		useDark();
		show();
	}

	private void canEdit(boolean initFromSql) throws BoatException {
		String errMsg = "Archive creation previously failed. Clean up the folder and try again.";
		if (initFromSql && _mainf.getSettings().newIndFile.toFile().exists())
			throw new BoatException(errMsg);
	}
	
	/**
	 * The left column is fixed at 300 px, with the exclusion box, the action box and a hint; the
	 * list box sits to its right. The title and the cancel action depend on the mode, and the
	 * final openDir(null) starts loading the root level.
	 */
	private void show() {
	    VBox vb = new VBox();
	    vb.setPadding(new Insets(10));
        vb.setSpacing(20);
        vb.setMinWidth(300);
	    vb.setPrefWidth(300);
	    vb.setMaxWidth(300);
        vb.getChildren().addAll(_exbExclusions, _actionBox);
        vb.getChildren().add(new Label("Use '<' button to cancel and return to Main"));
	    
	    HBox hb = new HBox();
	    hb.getChildren().addAll(vb, _blb);                  
	    
	    boolean isEdit = _actionBox.isEdit();
	    String title = (isEdit ? "Edit" : "Create") + " catalog";
	    Node titleBox = TitleBoxCreator.createTitleBox(title, getCancel(isEdit));
	    _vbSuper.getChildren().addAll(titleBox, hb);
	    
		set(_vbSuper);
		
		openDir(null);
	}
	
    /**
     * Save stays disabled and the list box shows its loading state until showItems has finished a
     * load, so a save cannot start from a half-loaded view.
     */
    private void openDir(ItemWrapper folder) {
        RunFX.run(() -> {
            try {
                _actionBox.disableSave(true);
                _blb.showLoading();
                showItems(folder);
            } catch (BoatException | SQLException | IOException ex) {
                _mainf.x_opFailed(ex);
            }
        });
    }
    
    private void showItems(final ItemWrapper folder) throws SQLException, IOException, BoatException {
        // The current op is kept so it can be registered again once loading ends, e.g.
        // VIEW_CATALOG -> VIEW_CATALOG_LOADING -> VIEW_CATALOG.
        Op back = _mainf.opCoordinator.getCurrentOp();
        // If the loading op cannot be registered, the method returns without loading, leaving save
        // disabled and the loading state shown.
        if (_mainf.opCoordinator.registerOp(Op.VIEW_CATALOG_LOADING))
            return;

        final Runnable load = () -> {
            try {
                ArrayList<TreeNode> nodes;
                String path = "";
                // A null folder means the root level; its path stays the empty string.
                if (folder == null) {
                    nodes = _nodeLoader.getItems(null);
                } else {
                    nodes = _nodeLoader.getItems(folder.getTreeNode());
                    path = _nodeLoader.getPath(folder.getTreeNode()).toString();
                }
                
                // When a stop is requested during an edit-mode load, the catalog is closed and
                // nothing is displayed; the earlier op is not registered again.
                if (_mainf.isStopped() && _actionBox.isEdit()) {
                    _mainf.sql.closeCatalog(false);
                    return;
                }
                
                ArrayList<ItemWrapper> lbItems = new ToItemWrapper(_nodeLoader.getTree()).getItemWrapper(nodes);
                
                // path is reassigned above, so the lambda needs this effectively final copy.
                String pathOnUI = path;
                RunFX.run(() -> {
                    showOnNav(folder, lbItems, pathOnUI);
                    _actionBox.disableSave(false);
                });
                
                // restore the op that was active before loading
                _mainf.opCoordinator.registerOp(back);
            } catch (Exception e) {
                _mainf.x_opFailed(e);
            }
        };

        // Each navigation starts a new plain thread for the load.
        new Thread(load).start();
    }
	
	/**
	 * At root there is no path and no back target; otherwise the folder becomes the back target,
	 * so goBack later receives it and looks up its parent.
	 */
	private void showOnNav(ItemWrapper folder, ArrayList<ItemWrapper> items, String pathOnUI) {
        if (folder == null) {
            _blb.show(null, items, null);
            _blb.setBack(null);
        } else {
            _blb.show(folder, items, pathOnUI);
            _blb.setBack(folder);
        }	    
	}
	
	/**
	 * The mode is fixed when the title box is built, so the same cancel action is used for the
	 * life of the pane.
	 */
	private ExecOnClose getCancel(boolean edit) {
		return new ExecOnClose() {
			@Override
			public void execOnClose() {
				if (edit)
					cancelEdit();
				else
					cancelNew();
			}
		};
	}
	
	/**
	 * Acts only while one of the two view ops is current, so pressing cancel during a load or a
	 * save does nothing. x_main is called only when registering NOTHING succeeds.
	 */
	private void cancelEdit() {
		if (_mainf.opCoordinator.getCurrentOp() == Op.VIEW_CATALOG_NONE ||
			_mainf.opCoordinator.getCurrentOp() == Op.VIEW_CATALOG) {
			try {
				_mainf.sql.closeCatalog(false);
				if (_mainf.opCoordinator.registerOp(Op.NOTHING) == false)
					_mainf.x_main();
			} catch (Exception e) {
				_mainf.x_opFailed(e);
			}
		}
	}
	
	/**
	 * Unlike cancelEdit, no catalog is closed here, and the user returns to x_superMain instead of
	 * x_main.
	 */
	private void cancelNew() {
		if (_mainf.opCoordinator.getCurrentOp() == Op.VIEW_CATALOG_NONE ||
			_mainf.opCoordinator.getCurrentOp() == Op.VIEW_CATALOG) {
			try {
				if (_mainf.opCoordinator.registerOp(Op.NOTHING) == false)
					_mainf.x_superMain();
			} catch (Exception e) {
				_mainf.x_opFailed(e);
			}
		}
	}
	
	private void goForward(ItemWrapper folder) {
        openDir(folder);
	}

	
	/**
	 * folder is the level being shown. Example: while viewing a/b the parent a is opened; while
	 * viewing a top-level folder a, the parent is null and the root is reloaded.
	 */
	private void goBack(ItemWrapper folder) {
		try {
			TreeNode parentNode = TreeHelper.getParent(_nodeLoader.getTree(), folder.getTreeNode());
			if (parentNode == null)
				openDir(null);
			else {
				AptCatNode parentDir = TreeHelper.getObjNoNull(_nodeLoader.getTree(), parentNode);
				openDir(new ItemWrapper(parentNode, parentDir));
			}
		} catch (Exception e) {
			_mainf.x_opFailed(e);
		}
	}
	
	/**
	 * Only BoatException is caught here; it is reported through x_opFailed.
	 */
	private void handleSelection(ItemWrapper icb) {
		try {
			new SelectionHandler(_nodeLoader.getTree(), icb).handleSelection();
		} catch (BoatException e) {
			_mainf.x_opFailed(e);
		}
	}
	
	/**
	 * The saving overlay is shown on the calling thread before the worker starts. If createCatalog
	 * returns false the overlay stays in place, and on success the notification depends on whether
	 * files are copied.
	 */
	private void createCatalog(boolean copyFiles, String exclusions) {
	    Runnable create = () -> {
	        try {
	            NewCatalogSaver cs = new NewCatalogSaver(_mainf, _nodeLoader.getTree());
	            boolean saved = cs.createCatalog(copyFiles, exclusions);
	            if (saved) {
	                RunFX.run(() -> {
	                    if (copyFiles) 
	                        set(_vbSuper, getBlocker(), new CreateCopyNotification());
	                    else
	                        set(_vbSuper, getBlocker(), new CreateNoCopyNotification());
	                });
	            }
	        } catch (Exception e) {
	            _mainf.x_opFailed(e);
	        }
	    };
	    
	    showSaving();
	    new Thread(create).start();
	}
	
	/**
	 * The exclusion text is passed to the ModCatalogSaver constructor, unlike create mode, which
	 * passes it to createCatalog together with the copy flag.
	 */
	private void saveEditedCatalog(String exclusions) {
        Runnable save = () -> {
            try {
                ModCatalogSaver cs = new ModCatalogSaver(_mainf, _nodeLoader.getTree(), exclusions);
                boolean saved = cs.saveCatalog();
                if (saved) {
                    RunFX.run(() -> set(_vbSuper, getBlocker(), new EditNotification()));
                }
            } catch (Exception e) {
                _mainf.x_opFailed(e);
            }
        };
        
        showSaving();
        new Thread(save).start();
	}

	/**
	 * Replaces the visible content with the main layout, the blocker and a progress box, which
	 * stays until a notification replaces it or an error is reported.
	 */
	private void showSaving() {
		set(_vbSuper, getBlocker(), new SaveNotificationBox());
	}
	
	/**
	 * Holds the exclusion list as free text, one file name or *extension per entry as the example
	 * label describes; the text is handed to the savers unparsed.
	 */
	private class ExcBox extends VBox
	{
	    private final TextArea _taExcs = new TextArea();
	    
	    ExcBox() {
	        setUp();
	    }
	    
	    private void setUp() {
	        setSpacing(5);
	        
	        Label title = new Label("Exclusion");
	        title.setStyle("-fx-font-size: 14pt");
	        
	        Label instructions = new Label("Skip the following files, and files with the following extensions.");
	        Label example = new Label("Enter file name(s), or *extension(s).\nFor example: \n" +
	        		"   plain.txt (Skip all files with the name plain.txt)\n   *txt (Skip all files with the extension txt)");
	        example.setWrapText(true);
	        instructions.setWrapText(true);
	        _taExcs.setPrefRowCount(4);
	        
	        getChildren().addAll(title, instructions, _taExcs, example);
	    }
	    
	    public void setText(String text) {
	        _taExcs.setText(text);
	    }
	    
	    public String getText() {
	        return _taExcs.getText();
	    }
	}
	
	/**
	 * Lets the pane toggle its save button and choose the title and cancel action without knowing
	 * which mode it is in.
	 */
	private abstract class ActionBox extends VBox
	{
        public abstract void disableSave(boolean disable);
        public abstract boolean isEdit();
	}
	
	private class EditBox extends ActionBox
	{
        private final Button _btnSave = new Button("Save");
        
        EditBox() {
            // Disabled at start; openDir keeps it disabled until the first load is done.
            _btnSave.setDisable(true);
            getChildren().add(_btnSave);
            
            _btnSave.setOnAction(e -> {
                String exc = _exbExclusions.getText();
                saveEditedCatalog(exc);
            });
            
            // Pre-fills the shared exclusion box with the list stored through sql.
            setExc();
        }
        
        private void setExc() {
            _exbExclusions.setText(_mainf.sql.getExcList());
        }
        
        @Override
        public void disableSave(boolean disable) {
            _btnSave.setDisable(disable);
        }
        
        @Override
        public boolean isEdit() {
            return true;
        }
	}
	
    private class CreateBox extends ActionBox
    {
        private final CheckBox _cbSkip = new CheckBox();
        private final Button _btnCreate = new Button("Create");
        
        CreateBox() {
            setUp();
        }
        
        private void setUp() {
            _btnCreate.setPrefWidth(65);
            setSpacing(5);
            getChildren().addAll(getSkipBox(), _btnCreate);
            
            _btnCreate.setOnAction(e -> {
                // The checkbox means "don't copy", so copyFiles is its inverse. Unticked gives
                // copyFiles true, which leads to CreateCopyNotification and its "Copy files now"
                // option.
                boolean copyFiles = !_cbSkip.isSelected();
                String list = _exbExclusions.getText();
                createCatalog(copyFiles, list);
            });
        }

        private VBox getSkipBox() {
            VBox vb = new VBox();
            vb.setSpacing(5);
            
            _cbSkip.setText("Don't copy files");
            _cbSkip.setSelected(false);
            
            Label explain = new Label("Create the catalog, but don't copy files. Use this option if you " + 
                    "only want to track changes. It is possible to copy new, and " + 
                    "modified files later.");
            explain.setWrapText(true);
            vb.getChildren().addAll(_cbSkip, explain);
            
            return vb;
        }
        
        @Override
        public void disableSave(boolean disable) {
            _btnCreate.setDisable(disable);
        }
        
        @Override
        public boolean isEdit() {
            return false;
        }
    }
	
    private class SaveNotificationBox extends VBox
    {
        private final ProgressBar _pb = new ProgressBar();
        
        SaveNotificationBox() {
            // A negative progress value makes a JavaFX ProgressBar indeterminate, since the save
            // reports no progress.
            _pb.setProgress(-1.0f);
            _pb.setPrefWidth(250);
            setUp();
        }
        
        private void setUp() {
            setStyle("-fx-background-color: white");
            setPadding(new Insets(25, 25, 25, 25));
            // USE_PREF_SIZE keeps the box at its content size instead of stretching over the
            // blocker.
            setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            setSpacing(5);
            
            Label message = new Label("Saving catalog ...");
            getChildren().addAll(_pb, message);
        }
    }
    
    /**
     * Shown after an edited catalog is saved; its only button returns to x_main.
     */
    private class EditNotification extends VBox
    {
        EditNotification() {
            setSpacing(5);
            setPadding(new Insets(10, 30, 10, 30));
            setStyle("-fx-background-color: white");
            
            Button okay = new Button("Ok, back to Main");
            HBox row2 = new HBox();
            row2.setSpacing(5);
            row2.getChildren().add(okay);
            
            getChildren().addAll(new Label("Catalog saved"), row2);
            setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            
            okay.setOnAction(e -> _mainf.x_main());
        }
    }
    
    /**
     * Shown after a catalog is created without copying files; its only button returns to x_main.
     */
    private class CreateNoCopyNotification extends VBox
    {
        CreateNoCopyNotification() {
            setSpacing(5);
            setPadding(new Insets(10, 30, 10, 30));
            setStyle("-fx-background-color: white");
            
            Button okay = new Button("Ok, back to Main");
            HBox row2 = new HBox();
            row2.setSpacing(5);
            row2.getChildren().add(okay);
            
            getChildren().addAll(new Label("Backup archive created"), row2);
            setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            
            okay.setOnAction(e -> _mainf.x_main());
        }
    }
    
    /**
     * Shown after a catalog is created with copying chosen: one button starts the copy through
     * x_copy, the other returns to x_main.
     */
    private class CreateCopyNotification extends VBox
    {
        CreateCopyNotification() {
            setSpacing(5);
            setPadding(new Insets(10, 30, 10, 30));
            setStyle("-fx-background-color: white");
            
            Button copyNow = new Button("Copy files now");
            Button laterInst = new Button("I'll do it later");
            HBox row2 = new HBox();
            row2.setSpacing(5);
            row2.getChildren().addAll(copyNow, laterInst);
            
            getChildren().addAll(new Label("Backup archive created"), row2);
            setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            
            copyNow.setOnAction(e -> _mainf.x_copy());
            laterInst.setOnAction(e -> _mainf.x_main());
        }
    }

	private BLBCallBack getOnBack() {
		return new BLBCallBack() {
			@Override
			public void back(ItemWrapper icb) {
				goBack(icb);
			}
		};
	}
	
	private BLBCallOpen getOnOpen() {
		return new BLBCallOpen() {
			@Override
			public void open(ItemWrapper icb) {
				goForward(icb); 
			}
		};
	}

	/**
	 * No-op lambda; selecting a row has no effect in this pane.
	 */
	private BLBCallSelect getOnSelect() {
		// no action on select
		return (icb, column, other) -> {};
	}

	private BLBCallSelectParent getOnSelectParent() {
		return new BLBCallSelectParent() {
			@Override
			public void select(ItemWrapper icb) {
				// no action on select
			}
		};
	}
	
	/**
	 * Item checks and parent checks go to the same handler, which updates selection state in the
	 * shared tree.
	 */
	private BLBCheckItem getOnCheckOnItem() {
		return new BLBCheckItem() {
			@Override
			public void check(ItemWrapper icb) {
				handleSelection(icb);
			}
		};
	}

	/**
	 * Same handling as getOnCheckOnItem, for the parent folder's checkbox.
	 */
	private BLBCheckParent getOnCheckOnParent() {
		return new BLBCheckParent() {
			@Override
			public void check(ItemWrapper icb) {
				handleSelection(icb);
			}
		};
	}
	
}
