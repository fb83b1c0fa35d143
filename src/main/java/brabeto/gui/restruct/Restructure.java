package brabeto.gui.restruct;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Simpleton;
import brabeto.TitleBoxCreator;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.SelectionHandler;
import brabeto.bend.misc.ToItemWrapper;
import brabeto.bend.misc.TreeHelper;
import brabeto.bend.restruct.ItemCreator;
import brabeto.bend.restruct.Mover;
import brabeto.bend.restruct.RestructNodeLoader;
import brabeto.bend.restruct.RestructSaver;
import brabeto.gui.misc.BoatListBox;
import brabeto.gui.misc.InfoDlg;
import brabeto.gui.misc.OkludablePane;
import brabeto.gui.misc.RunFX;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Pane for restructuring the catalog tree. The op buttons or the move box sit on the left and the
 * nav list on the right. A BoatException is thrown if VIEW_CATALOG cannot be registered.
 */
public class Restructure extends OkludablePane {
	private final Apt                _mainf;
	private final VBox               _superContainer;
	private final BoatListBox        _nav;
	private final RestructNodeLoader _loader;
	private final VBox               _opContainer; //Container for the MoveBox and ButtonContainer it switches between them
	private final ButtonContainer    _opBtnContainer; //Container holding the op buttons
	private MoveBox                  _moveBox = null; //Handles the move operation. Created by supPreMove
	private OpRunner                 _opRunner;
	
	//-----------------------------------------------------------------------------------------------------------
	//										Main Prog Stuff
	//----------------------------------------------------------------------------------------------------------
	public Restructure() throws SQLException, IOException, BoatException {
		_mainf      = Apt.getInst();
		// The op is registered before the database is opened, so a failed registration throws
		// without opening it.
		regOp();
		
		_mainf.sql.openDB();
		_loader     = new RestructNodeLoader();
		// A NoOp runner means a button press has a target before the first open or selection.
		// openDir in initTheRest replaces it.
		_opRunner   = new OpRunner(new NoOp()); //Just in case one is requested right away.
		
		
		_superContainer = new VBox();

		HBox titleBox = TitleBoxCreator.createTitleBox("Restructure", getOnClose());
		_nav = new BoatListBox(getNavBackAction(),
						 getNavOpenAction(),
						 getNavSelectAction(),
						 getNavSelectParentAction(),
						 getCheckItem(),
						 getCheckParent());
		//------------------------------------------------
		// Create the op button area
		//--------------------------------------------------
		_opContainer = new VBox();
		// Min, max and preferred widths are all 225, so the op column keeps its width when its
		// content is swapped.
		_opContainer.setSpacing(10);
		_opContainer.setPadding(new Insets(5, 10, 5, 10));
		_opContainer.setMinWidth(225);
		_opContainer.setMaxWidth(225);
		_opContainer.setPrefWidth(225);
		
		_opBtnContainer = new ButtonContainer(getButtonActionHandler());
		_opContainer.getChildren().addAll(_opBtnContainer);
		
		
		//-----------------------------------------------------
		//Combine all the panels
		HBox b = new HBox();
		b.setSpacing(10);
		b.getChildren().addAll(_opContainer, _nav);
		
		_superContainer.getChildren().addAll(titleBox, b);
		
		//Setup the rest needed stuff
		initTheRest();
	}//end constructor
	
	private TitleBoxCreator.ExecOnClose getOnClose(){
		TitleBoxCreator.ExecOnClose x = new TitleBoxCreator.ExecOnClose() {
			@Override public void execOnClose() {
				// Closing does not leave straight away. The exit confirmation is shown over a
				// blocker first.
				ExitConfirmation et = new ExitConfirmation(getExitConfAction());
				set(_superContainer, getBlocker(), et);
			}//end run
		};//end anon class
		return x;
	}//end getOnClose
	
	//-----------------------------------------------------------------------------------------------------------
	//										Main Prog Stuff
	//----------------------------------------------------------------------------------------------------------
	/** Registers the Op to view the catalog */
	private void regOp() throws SQLException, IOException, BoatException {
		// registerOp returning true is treated as failure here, and doSave and dontSave treat
		// false as success. Keep that convention if the coordinator's return value changes.
		if(_mainf.opCoordinator.registerOp(Simpleton.Op.VIEW_CATALOG)){
			throw new BoatException("Can't register op, VIEW_CATALOG");
		}//end reg
	}
	
	private void initTheRest() {
		useDark();
		set(_superContainer);
		//Load the starting items
		openDir(null);
	}
	
	//-----------------------------------------------------------------------------------------------------------
	//									   Boat List Box Action Stuff
	//----------------------------------------------------------------------------------------------------------
	//Get the action to handle the "back" button being pressed.
	private BoatListBox.BLBCallBack getNavBackAction() {
		BoatListBox.BLBCallBack x = new BoatListBox.BLBCallBack() {
			@Override public void back(final BoatListBox.ItemWrapper parent) {
				// Null comes only from the root, which has nothing to go back to.
				if(parent == null)
					return; //Only should null if its the root node
				
				try {
					goBack(parent);
				} catch (BoatException e) {
					_mainf.x_opFailed(e);
				}//end catch
			}//end run
		};//end anon class
		return x;
	}//end getNavBackAction
	
	//Get the action to handle a folder being opened
	private BoatListBox.BLBCallOpen getNavOpenAction() {
		BoatListBox.BLBCallOpen x = new BoatListBox.BLBCallOpen() {
			@Override public void open(final BoatListBox.ItemWrapper parentItem) {	//parentItem is the one being clicked
				openDir(parentItem);
			}//end run
		};//end action
		return x;
	}//end getNavOpenAction
	
	//----------------------------------------------------------------------------------------------
	//returns the BLB action when a selection is made. It is ignored while a move is active
	private BoatListBox.BLBCallSelect getNavSelectAction() {
		BoatListBox.BLBCallSelect x = new BoatListBox.BLBCallSelect() {

			@Override public void select(	BoatListBox.ItemWrapper parent, //Might be null
											 	Integer position, //Location of parent in parent list
											 	BoatListBox.ItemWrapper toSelect) {
				// Selections are ignored during a move. Otherwise they would replace the runner
				// and change button states while the buttons are hidden.
				if(_moveBox == null) {
					_opRunner   = new OpRunner(new OpRunnerChild(parent, position, toSelect));
					_opBtnContainer.allowOp(ButtonContainer.OPS.ALL);
				}//end if not selection move
			}//end run
		};//end anon class
		return x;
	}//end getNavSelectAction
	
	//---------------------------------------------------------------------------------------------------------------------------
	private BoatListBox.BLBCallSelectParent getNavSelectParentAction() {
		BoatListBox.BLBCallSelectParent x = new BoatListBox.BLBCallSelectParent() {
			@Override public void select(BoatListBox.ItemWrapper parent) {
				if(_moveBox == null) {
					_opRunner   = new OpRunner(new OpRunnerParent(parent));
					// A selected parent allows only create and rename. Move is reachable only from
					// a selected child.
					_opBtnContainer.allowOp(ButtonContainer.OPS.CREATE_DIR, ButtonContainer.OPS.CREATE_FILE, ButtonContainer.OPS.RENAME);
				}//end if not selection move
			}//end run
		};//end anon class
		return x;
	}//end method
	
	//---------------------------------------------------------------------------------------------------------------------------
	//Setup action to handle if the parent checkbox was selected
	private BoatListBox.BLBCheckParent getCheckParent(){
		BoatListBox.BLBCheckParent x = new BoatListBox.BLBCheckParent() {
			@Override public void check(final BoatListBox.ItemWrapper parent) {
				try {
					// Item and parent checkboxes are handled the same way: SelectionHandler works
					// on the loader's tree.
					new SelectionHandler(_loader.getTree(), parent).handleSelection();
				} catch (BoatException e) {
					_mainf.x_opFailed(e);
				}
			}//end isChecked
		};//end anon class
		return x;
	}//end getCheckParent
	
	//---------------------------------------------------------------------------------------------------------------------------
	//Setup action to handle if an item checkbox was selected
	private BoatListBox.BLBCheckItem getCheckItem(){
		BoatListBox.BLBCheckItem x = new BoatListBox.BLBCheckItem() {
			@Override public void check(final BoatListBox.ItemWrapper parent) {
				try {
					new SelectionHandler(_loader.getTree(), parent).handleSelection();
				} catch (BoatException e) {
					_mainf.x_opFailed(e);
				}
			}//end isChecked
		};//end anon class
		return x;
	}//end getCheckItem
	
	//-----------------------------------------------------------------------------------------------------------
	//										NAV Coordination Stuff
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Called by the button action, "go back", get the current parent then get its parent and load those children
	 */
	private void goBack(BoatListBox.ItemWrapper currentParent) throws BoatException {
		//if parent == null just open dir on null
		BoatTree.TreeNode tn2 = TreeHelper.getParent(_loader.getTree(), currentParent.getTreeNode());
		// A null parent means the current folder is top level, so going back opens the root.
		if(tn2 == null)
			openDir(null);
		else {
			AptCatNode acn = TreeHelper.getObjNoNull(_loader.getTree(), tn2);
			openDir(new BoatListBox.ItemWrapper(tn2, acn));
		}//end else
	}//end goBack
	
	//-----------------------------------------------------------------------------------------------------------
	/**
	 * Sets up the allowed op buttons and a new OpRunner for the folder, loads its items onto the nav
	 * and updates the move box if one is active. A null parent opens the root.
	 */
	private void openDir(final BoatListBox.ItemWrapper parent) {
		// At the root only folders can be created. Inside a folder, files can be created too.
		if(parent == null) {
			_opBtnContainer.allowOp(ButtonContainer.OPS.CREATE_DIR);
		}//end if
		else {
			_opBtnContainer.allowOp(ButtonContainer.OPS.CREATE_DIR, ButtonContainer.OPS.CREATE_FILE);
		}//end 
		
		// Every open replaces the runner, so later button presses act on the opened folder and not
		// on an earlier selection.
		_opRunner = new OpRunner(new OpRunnerParent(parent));
		try {
			ArrayList<BoatTree.TreeNode> lst;
			if(parent == null) {
				lst = _loader.getItems(null);
			}else
				lst = _loader.getItems(parent.getTreeNode());
			ArrayList<BoatListBox.ItemWrapper> items = new ToItemWrapper(_loader.getTree()).getItemWrapper(lst);
			
			// The items from the loader are shown first. The following call reads the tree's
			// children again and replaces that list on the nav.
			showOnNav(parent, items);
			showOnNav(parent);
			// When a move is active, its target follows the folder being browsed.
			checkMoveBox(parent);
		} catch (BoatException e) {
			_mainf.x_opFailed(e);
		}//end catch
		
		
	}//end openDir
	
	//-----------------------------------------------------------------------------------------
	/**
	 * Checks if move box needs updating, if it doesn't exists nothing happens either way
	 * @throws BoatException 
	 */
	private void checkMoveBox(final BoatListBox.ItemWrapper parent) throws BoatException {
		if(_moveBox != null){
			if(parent == null)
				_moveBox.makeRoot();
			else
				_moveBox.setToNode(parent);
		}//end if movebox
	}//end checkMoveBox
	
	//---------------------------------------------------------------------------------------------------
	private ButtonActions getButtonActionHandler(){
		return new ButtonActions() {
			
			@Override public void createFile() {
				// Each button forwards to whichever runner is current at click time, so
				// reassigning _opRunner changes what the buttons do.
				_opRunner.preCreateFile();
			}//end createFile
			
			@Override public void createDir() {
				_opRunner.preCreateFolder();
			}//end create dir
			
			@Override public void rename() {
				_opRunner.preRename();
			}//end rename

			@Override public void reset() {
				_opRunner.preReset();
			}//end reset

			@Override public void move() {
				_opRunner.preMove();
			}//end move

			@Override	public void save() {
				_opRunner.save();
			}//end save
		};//end anon class
	}//end getButtonActionHandler
	
	//---------------------------------------------------------------------------------------------------
	private void setCancelAction(final Button b){
		b.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent arg0) {
				set(_superContainer);
			}//end handle
		});//end Event Handler
	}//end setCancelAction
	
	//---------------------------------------------------------------------------------------------------
	/** Shows the children of the parent (or the root nodes if null) on the nav */
	private void showOnNav(final BoatListBox.ItemWrapper parent) throws BoatException {
		ArrayList<BoatTree.TreeNode> lst = new ArrayList<>();
		ArrayList<BoatListBox.ItemWrapper> items;
		
		BoatTree.Stat r;
		if(parent == null)
			r = _loader.getTree().getRootNodes(lst);
		else
			r = _loader.getTree().getChildren(parent.getTreeNode(), lst);
		
		if(r != BoatTree.Stat.OK)
			throw new BoatException("Not all kays");
		items = new ToItemWrapper(_loader.getTree()).getItemWrapper(lst);

		showOnNav(parent, items);
	}//end showOnNav
	
	//---------------------------------------------------------------------------------------------------
	private void showOnNav(final BoatListBox.ItemWrapper parent, ArrayList<BoatListBox.ItemWrapper> items) throws BoatException {
		if(parent == null) {
			_nav.show(null, items, null);
			_nav.setBack(null);
		}//end root open
		else { //Single open folder
			_nav.show(parent, items, getLoc(parent));
			_nav.setBack(parent);
		}//end if 
	}//end showOnNav
	
	//---------------------------------------------------------------------------------------------------
	private String getLoc(final BoatListBox.ItemWrapper parent) throws BoatException {
		if(parent == null) {
			return "";
		}//end return empty string
		else {
			ArrayList<String> ls = new ArrayList<>();
			// Names are collected from the item up through its ancestors, each inserted at the
			// front, so the list runs root first. For c under b under a, this gives [a, b, c],
			// shown as a/b/c with the default separator.
			ls.add(TreeHelper.getObjNoNull(_loader.getTree(), parent.getTreeNode()).name);
			
			BoatTree.TreeNode cTn = parent.getTreeNode();
			while(cTn != null) {
				cTn = TreeHelper.getParent(_loader.getTree(), cTn);
				// Only ancestors that are not null are added. The loop ends once the top-level
				// node's parent comes back null.
				if(cTn != null) { //Avoid throwing an exception
					ls.add(0, TreeHelper.getObjNoNull(_loader.getTree(), cTn).name);
				}//end if not null
			}//end while
			
			try {
				return namesToPath(ls).toString();
			} catch(InvalidPathException e) {
				return "(something is wrong with the name)";
			}
		}//end do
	}//end getLoc
	
	//--------------------------------------------------------------------------------------------------
	/** Builds a path from the list of names, the first name is removed from the list */
	private Path namesToPath(ArrayList<String> names) {
		// The list must hold at least one name, or remove(0) throws IndexOutOfBoundsException.
		// This also empties the first slot of the caller's list.
		Path path = Paths.get(names.remove(0));
		for(String name : names) {
			path = path.resolve(name);
		}//end for
		
		return path;
	}//end namesToPath
	
	//-----------------------------------------------------------------------------------------------------------
	//										NAV Action Stuff
	//----------------------------------------------------------------------------------------------------------
	//Note object passed in from GUI should be valid
	private void supCreateFolder(final BoatListBox.ItemWrapper parentNode, final String name) throws BoatException {
		ItemCreator ic = new ItemCreator(_loader.getTree(),parentNode, name) ;
		ic.createFolder();
		
		openDir(parentNode);
	}//end createFolder
	
	
	//------------------------------------------------------------------------------------------------------------
	
	private void supCreateFile(final BoatListBox.ItemWrapper parent, final String name) throws BoatException {
		ItemCreator ic = new ItemCreator(_loader.getTree(), parent, name);
		ic.createFile();
		
		openDir(parent);
	}//end createFile
		
	//----------------------------------------------------------------------------------------------------------
	private void supPreReset() {
		set(_superContainer, getBlocker(), new ResetConfirmBox());
	}//end getResetConBox
	
	//---------------------------------------------------------------------------------------------------
	//Rename, if null don't to anything its not needed
	private void supRenameItem(final BoatListBox.ItemWrapper pNode, final Integer parentCount, final BoatListBox.ItemWrapper item, final String newName){
		AptCatNode acn = item.getAptNode();
		// With no AptCatNode nothing is renamed, but the screen is still reset.
		if(acn != null){
			//Create the new node
			AptCatNode newNode = new AptCatNode(newName, acn.id, acn.parent, acn.type, acn.accessible, acn.currentState, acn.path);
			// The loaded flag is not a constructor argument, so it is carried over separately.
			if(acn.loaded)
				newNode.setLoaded();
			
			_loader.getTree().updateObject(item.getTreeNode(), newNode);
			
			//--Reload the tree
			openDir(pNode);
		}//end if
		
		//Reset the screen
		set(_superContainer);
	}//end supRename
	
	//---------------------------------------------------------------------------------------------------
	private void supRenameParent(final BoatListBox.ItemWrapper item, final String newName){
		AptCatNode acn = item.getAptNode();
		if(acn != null){
			AptCatNode newNode = new AptCatNode(newName, acn.id, acn.parent, acn.type, acn.accessible, acn.currentState, acn.path);
			if(acn.loaded)
				newNode.setLoaded();
			
			_loader.getTree().updateObject(item.getTreeNode(), newNode);
			// The renamed folder itself is reopened so its new name shows in the location.
			openDir(item);
		}//end if
			
		//Reset the screen
		set(_superContainer);
	}//end supRename
	//---------------------------------------------------------------------------------------------------
	//target must be a folder or null for root
	private void supMove(final BoatListBox.ItemWrapper parentNode, final BoatListBox.ItemWrapper itemNode) throws BoatException{
		Mover m = new Mover(_loader.getTree(), parentNode, itemNode);
		m.move();
		// The move state is cleared before openDir runs. Otherwise checkMoveBox inside openDir
		// would still retarget the move box that is being thrown away.
		subCancelMove();
		// This reopens the second argument, which is the move target. After makeRoot passes null,
		// the root is shown.
		openDir(itemNode);
	}//end doMove
	
	//-----------------------------------------------------------------------------------------------------------
	private void supReset() {
		resetTree();
		//reopen
		set(_superContainer);
	}//end doReset

	//-----------------------------------------------------------------------------------------------------------
	private void supPreMove(final BoatListBox.ItemWrapper parent, final BoatListBox.ItemWrapper item) {
		_moveBox = new MoveBox(parent, item, _loader.getTree(), getMoveBoxAction());
		// While a move is active, the move box takes the op column's place. subCancelMove puts the
		// button container back.
		_opContainer.getChildren().clear();
		_opContainer.getChildren().add(_moveBox);
	}//end supPreMove
	
	//-----------------------------------------------------------------------------------------------------------
	private MoveBoxActions getMoveBoxAction(){
		return new MoveBoxActions() {

			@Override public void makeRoot(final BoatListBox.ItemWrapper itemNode){
				try {
					// Null as the second argument means "move to root". supMove then reopens the
					// root through openDir(null).
					supMove(itemNode, null);
				} catch (BoatException e) {
					_mainf.x_opFailed(e);
				}//end catch
			}//end makeRoot
			
			@Override public void move(final BoatListBox.ItemWrapper parentNode, final BoatListBox.ItemWrapper itemNodesParent){
				try {
					supMove(parentNode, itemNodesParent);
				} catch (BoatException e) {
					_mainf.x_opFailed(e);
				}//end catch
			}//end move
			
			@Override public void cancelMove() {
				subCancelMove();
			}//end canceMove
		};//end anon class
	}//end getMoveBoxAction

	//-----------------------------------------------------------------------------------------------------------
	//										Subroutines Stuff
	//----------------------------------------------------------------------------------------------------------
	
	private void resetTree() {
		// The loader is reset before the root is reopened, so the nav shows the reloaded items.
		_loader.reset();
		openDir(null);
	}//end reset
	
	//-----------------------------------------------------------------------------------------------------------
	private void subCancelMove() {
		_moveBox = null;
		_opRunner = new OpRunner(new NoOp());
		_opContainer.getChildren().clear();
		_opContainer.getChildren().add(_opBtnContainer);
		_opBtnContainer.allowOp();
		_nav.reset();
	}//end subCancelMove
	
	//-----------------------------------------------------------------------------------------------------------
	private void doSave() { doSave(false); }
	
	private void doSave(final boolean exit) {
		RunFX.run( () -> set(_superContainer, getBlocker(), new InfoDlg("Saving  ....")));
			
		try {
			RestructSaver rs = new RestructSaver(_mainf, _loader.getTree(), getSaveDoneCB());
			rs.save();
			
			// Without exit, nothing more happens here. The saver's callback re-registers the op,
			// reloads the tree and restores the screen.
			if(!exit)
				return;
			
			// On exit the catalog is closed. If registering NOTHING returns false, the app goes
			// back to main.
			_mainf.sql.closeCatalog(false);
			if(!_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING)){
				_mainf.x_main();
			}//end if
		} catch(Exception e) {
			_mainf.x_opFailed(e);
		}//end catch
	}//end save
	
	//-----------------------------------------------------------------------------------------------------------
	private RestructSaver.RestructSaverCB getSaveDoneCB(){
		return () -> {
			try {
				// The op is registered again after a save. A failure is reported and the tree is
				// not reset.
				regOp();
				// This reloads from the loader and reopens the root.
				resetTree();
				set(_superContainer);
			}catch (Exception e){
				_mainf.x_opFailed(e);
			}
		};//end handle
	}//end getSaveDoneCB
	
	//-----------------------------------------------------------------------------------------------------------
	private ExitConfirmation.ExitConfirmationAction getExitConfAction(){
		return new ExitConfirmation.ExitConfirmationAction() {
			
			@Override public void save() {
				doSave(true); //Saves then exits
			}

			@Override public void dontSave() {
				try {
					// Leaving this way never runs RestructSaver.
					_mainf.sql.closeCatalog(false);
					if(!_mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING)){
						_mainf.x_main();
					}//end if
				} catch (Exception e){
					_mainf.x_opFailed(e);
				}//end catch
			}//end quit
		};//end anon class
	}//end getExitConfAction
	
	
	//-----------------------------------------------------------------------------------------------------------
	//											Sub Classes
	//----------------------------------------------------------------------------------------------------------
	
	private class OpRunnerParent implements OpRunnerActions {
		/**
		 * A null item means the root is open.
		 */
		private final BoatListBox.ItemWrapper _item; //Note can be null
		
		OpRunnerParent(final BoatListBox.ItemWrapper item) {
			_item = item;
		}//end constructor

		//---------------------------------------------------------------------------------------------------
		//Inner Methods
		@Override public void preCreateFolder() { 
			set(_superContainer, getBlocker(), new CreateBox(true));
		}//end preCreatedFolder

		@Override public void preCreateFile(){
			set(_superContainer, getBlocker(), new CreateBox(false));
		}//end preCreatedFile
		
		@Override public void preRenameItem() { 
			// An item with no AptCatNode gets an empty prefilled name.
			String t = _item.getAptNode() != null ? _item.getAptNode().name : "";
			set(_superContainer, getBlocker(), new RenameBox(t));
		}//end preRenameItem

		@Override public void preReset(){ supPreReset(); }
		/**
		 * Move is unavailable from a parent runner.
		 */
		@Override public void preMove() {}

		@Override public void createFolder(final String name) { 
			try {
				//Create the folder and reopen the dir
				supCreateFolder(_item, name);
				set(_superContainer);
			}catch (BoatException e){
				_mainf.x_opFailed(e);
			}//end catch
		}//end createFolder
		
		@Override public void createFile(String name) {
			try {
				supCreateFile(_item, name);
				set(_superContainer);
			}catch (BoatException e){
				_mainf.x_opFailed(e);
			}//end catchs
		}//end createFile
		
		@Override public void renameItem(String name) {
			supRenameParent(_item, name);
			set(_superContainer);
		}//end renameItem
		
		@Override public void reset() { supReset(); }
		@Override public void move(){}

		@Override public void save() {
			doSave();
		}//end save
	}//end inner class
	
	//================================================================================================
	//										   Child Op Runner
	//================================================================================================
	private class OpRunnerChild implements OpRunnerActions {
		/**
		 * This is null when the selected item is top level.
		 */
		private final BoatListBox.ItemWrapper _parent; //Note can be null
		private final Integer                 _count;
		private final BoatListBox.ItemWrapper _item;
		
		OpRunnerChild(BoatListBox.ItemWrapper parent, Integer count, BoatListBox.ItemWrapper item) {
			_parent = parent;
			_count  = count;
			_item   = item;
		}//end constructor

		//---------------------------------------------------------------------------------------------------
		//Inner Methods
		@Override public void preCreateFolder() { 
			set(_superContainer, getBlocker(), new CreateBox(true));
		}//end preCreatedFolder

		@Override public void preCreateFile(){
			set(_superContainer, getBlocker(), new CreateBox(false));
		}//end preCreatedFile
		
		@Override public void preRenameItem() { 
			String t = _item.getAptNode() != null ? _item.getAptNode().name : "";
			set(_superContainer, getBlocker(), new RenameBox(t));
		}//end preRenameItem

		@Override public void preReset(){ supPreReset(); }
		/**
		 * Only a child runner starts a move, with the child and its parent passed to the move box.
		 */
		@Override public void preMove() {supPreMove(_parent, _item);}

		@Override public void createFolder(final String name) { 
			try {
				//Create the folder and reopen the dir
				supCreateFolder(_parent, name);
				set(_superContainer);
			}catch (BoatException e){
				_mainf.x_opFailed(e);
			}//end catch
		}//end createFolder
		
		@Override public void createFile(String name) {
			try {
				supCreateFile(_parent, name);
				set(_superContainer);
			}catch (BoatException e){
				_mainf.x_opFailed(e);
			}//end catchs
		}//end createFile
		
		@Override public void renameItem(String name) {
			// The parent is reopened after the rename so the list shows the new name.
			supRenameItem(_parent, _count, _item, name);
		}//end renameItem
		
		@Override public void reset() { supReset(); }
		@Override public void move(){
			try {
				supMove(_parent, _item);
			} catch (BoatException e) {
				_mainf.x_opFailed(e);
			}//end catch
		}//end move

		@Override public void save() {
			doSave();
		}//end save
	}//end class OpRunnerChild
	
	/**
	 * The box is prefilled with the current name. Confirming passes the text to the current
	 * runner's rename.
	 */
	private class RenameBox extends GenInputBox {
		RenameBox(final String name) {
			super._lblTop.setText("RENAME");
			super._btnOk.setText("Rename");
			super._btnCancel.setText("Keep old name");
			
			super._tfName.setText(name);
		}//end constructor
		
		@Override protected void run() {
			_opRunner.rename(_tfName.getText());
		}//end run
	}//end inner class
	
	
	private class CreateBox extends GenInputBox {
		/** If its a folder(true) file(false) */
		final boolean _dir;
		CreateBox(final boolean dir) {
			super();
			
			_dir = dir;
			String x = "CREATE ";
			if(dir)
				super._lblTop.setText("CREATE FOLDER");
			else
				super._lblTop.setText("CREATE FILE");
			
			super._btnOk.setText("Create");
			super._btnCancel.setText("Cancel");
		}//end constructor
		
		@Override protected void run() {
			if(_dir)
				_opRunner.createFolder(_tfName.getText());
			else
				_opRunner.createFile(_tfName.getText());
		}//end run
	}//end inner class
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------
	private class ResetConfirmBox extends VBox {
		ResetConfirmBox() {
			super.setSpacing(5);
			super.setPadding(new Insets(10, 30, 10, 30));
			super.setStyle("-fx-background-color: white");
			
			Button btnOk = new Button("Yes, start over");
			Button btnCancel = new Button("Cancel");
			
			HBox hb = new HBox();
			hb.setSpacing(5);
			hb.getChildren().addAll(btnOk, btnCancel);
			
			super.getChildren().addAll( new Label("Sure you want to start over?"), 
										hb);
			super.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			
			setCancelAction(btnCancel);
			
			// Confirming goes through the current runner's reset. For both shown runners that is
			// supReset, which reloads the tree and restores the main screen.
			btnOk.setOnAction((e) -> _opRunner.reset() );
		}//end constructor
		
	};//end class
	
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------
	/** All but one of the sub classes TOP LABEL must be over ridden. BTN CANCEL has default. BTN RUN over written by sub classes*/
	private class GenInputBox extends VBox {
		final Button _btnOk;
		final Button _btnCancel;
		final TextField _tfName;
		final Label _lblTop;
		GenInputBox() {
			super.setSpacing(5);
			super.setPadding(new Insets(10, 30, 10, 30));
			super.setStyle("-fx-background-color: white");
			
			Label lblError = new Label();
			lblError.setWrapText(true);
			lblError.setTextFill(Color.RED);
			
			_lblTop = new Label();
			
			_btnOk = new Button("Ok");
			_btnCancel = new Button("Cancel");
			
			HBox hb = new HBox();
			hb.setSpacing(5);
			hb.getChildren().addAll(_btnOk, _btnCancel);
			
			_tfName = new TextField();
			super.getChildren().addAll( _lblTop,
										_tfName,
										lblError,
										hb);
			super.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			
			// An invalid name keeps the box open and shows the error. Only a valid one reaches the
			// subclass's run.
			_btnOk.setOnAction((e) -> {
				if(valid())
					run();
				else
					lblError.setText("Invalid name");
			});//end BTN OK
			
			// Cancel restores the main pane without calling run.
			setCancelAction(_btnCancel);
			
			//Focus on the text box once it displayed
			Platform.runLater( () -> _tfName.requestFocus() );
		}//end constructor
		
		/**
		 * This does nothing here; RenameBox and CreateBox override it.
		 */
		protected void run() {}//end run
		
		//Checks the name can be resolved as a path on this filesystem
		private boolean valid(){
			try{
				Path pathRoot = null;
				// The loop keeps the last root directory reported. If there are no roots, the
				// check is skipped and any name passes.
				for(Path path : FileSystems.getDefault().getRootDirectories()){
					pathRoot = path;
				}//end Loop
				if(pathRoot != null){
					// Resolving the text makes the default filesystem parse it. An
					// InvalidPathException, for example from a NUL character, returns false. An
					// empty name resolves to the same path and so passes.
					pathRoot.resolve("poops").resolve(_tfName.getText());
				}//end if
				
				return true;
			}catch (Exception e){
				return false;
			}//end catch
		}//end valid
	}//end inner class
}//end class
