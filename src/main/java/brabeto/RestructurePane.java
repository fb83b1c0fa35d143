/*
 * Builds a JavaFX screen showing the catalog's directories and files as a lazily loaded tree,
 * beside a fixed-width side panel with Create, Rename and Move buttons. The tree starts with the
 * top-level directories read through Apt's sql object. Expanding an accessible, unloaded node
 * queries its child directories and files and replaces the "Loading ..." placeholder with them.
 * Selections arrive through the public setSelectedNode and go to the inner OperationCoordinator.
 * The coordinator holds the selected item, the move target and the current Op, enables the
 * buttons, and shows at most one extension box.
 */
package brabeto;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class RestructurePane extends VBox {
	/**
	 * Holds the Selected label and the button column; OperationCoordinator adds and removes the
	 * one extension box shown below them.
	 */
	private final VBox sidePanel;
	
	/**
	 * Filled by updateData; the version list is only replaced for non-directory data.
	 */
	private final Label fileName = new Label("...");
	private final ListView<FileVersion> versionList = new ListView<>();

	// Non-UI
	
	private final Apt _mainf;

	//Buttons
	private Button createBtn;
	/**
	 * Created in getButtonBox, not at declaration; all three start disabled and only
	 * resetSomeStuff turns them on after a selection.
	 */
	private Button renameBtn;
	private Button moveBtn;
	
	//OpCoordinator
	private final OperationCoordinator opCoordinator;
	
	//Labels
	private final Label selItemLabel = new Label("");
	/**
	 * Move box labels: the item being moved, and either the accepted target's name or the reason a
	 * target was refused.
	 */
	private final Label nodeToMoveLbl = new Label("");
	private final Label toLbl = new Label("");
	
	// Node extensions
	private final VBox createBox;
	/**
	 * Each extension box is built once in the constructor and reused; setOperation attaches it to
	 * sidePanel and resetOperation removes it.
	 */
	private final VBox moveBox;
	private final VBox renameBox;
	
	// Buttons
	private final Button createBoxOkBtn = new Button("Ok");
	private final Button moveBoxOkBtn = new Button("Ok");
	
	//Hashing
	private boolean checkOnSelChange = true;
	private MessageDigest mDigest = null;	
	private final String hashAlg = "sha-1";
	
	public RestructurePane() throws SQLException, IOException, BoatException {
		_mainf = Apt.getInst();
		opCoordinator = new OperationCoordinator();
		// openDB must come before setupTreePane, which queries the catalog while building the
		// first tree level.
		_mainf.sql.openDB();
	
		// Prepare Top part
		FlowPane flowPane = new FlowPane();
		flowPane.setPadding(new Insets(10, 10, 10, 10));
		Label welcomeLabel = new Label("Restructure");
		welcomeLabel.setStyle("-fx-font-size: 24pt;");
		flowPane.getChildren().add(welcomeLabel);

		// Side panel
		createBox = getCreateBox(); renameBox = getRenameBox(); moveBox = getMoveBox();
		// The three extension boxes exist by now; getSidePanel also creates the three buttons
		// through getButtonBox, which the coordinator needs later.
		sidePanel = getSidePanel();

		VBox headerBox = new VBox();
		headerBox.setPadding(new Insets(10, 0, 10, 0));
		headerBox.setSpacing(15);
		// Equal min, pref and max widths pin the side column at 200 pixels however the window is
		// resized.
		headerBox.setMinWidth(200);
		headerBox.setPrefWidth(200);
		headerBox.setMaxWidth(200);
		headerBox.getChildren().add(sidePanel);
		
		// Tree view
		TreeView<AptCatNode> treeView = new TreeView<>();
		treeView.setPrefSize(3000, 3000);
		treeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		setupTreePane(treeView);

		//Combine parts and add to ourself
		HBox bottomPart = new HBox();
		bottomPart.getChildren().addAll(headerBox, treeView);
		this.getChildren().addAll(flowPane, bottomPart);
	}

	// Side panel related methods
	private VBox getSidePanel() {
		VBox rightPaneBox = new VBox();
		rightPaneBox.setPadding(new Insets(0, 0, 0, 10));
		rightPaneBox.setSpacing(5);

		Label selectedLabel = new Label("Selected");
		selectedLabel.setStyle("-fx-font-size: 14pt");

		selItemLabel.textProperty().setValue("");
		
		VBox searchButtonBox = getButtonBox();
		
		rightPaneBox.getChildren().addAll(selectedLabel, selItemLabel, searchButtonBox);
		return rightPaneBox;
	}

	private VBox getButtonBox() {
		VBox searchButtonBox = new VBox();
		searchButtonBox.setPadding(new Insets(5, 10, 0, 0));
		
		createBtn = new Button("Create");
		renameBtn = new Button("Rename");
		moveBtn = new Button("Move");
		
		createBtn.setAlignment(Pos.CENTER_LEFT);
		renameBtn.setAlignment(Pos.CENTER_LEFT);
		moveBtn.setAlignment(Pos.CENTER_LEFT);
		
		createBtn.setDisable(true);
		renameBtn.setDisable(true);
		moveBtn.setDisable(true);

		createBtn.setPrefWidth(65);
		renameBtn.setPrefWidth(65);
		moveBtn.setPrefWidth(65);
		
		// Each button only switches the coordinator's Op, which swaps in the matching extension
		// box.
		createBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				opCoordinator.setOperation(Op.CREATE);
			}
		});
		renameBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				opCoordinator.setOperation(Op.RENAME);	
			}
		});
		moveBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				opCoordinator.setOperation(Op.MOVE);
			}
		});
		
		searchButtonBox.setSpacing(5);
		searchButtonBox.getChildren().addAll(createBtn, renameBtn, moveBtn);
		return searchButtonBox;
	}

	/*
	 * Create box contains a name text field and Ok/Cancel buttons
	 */
	private VBox getCreateBox() {
		VBox vbox = new VBox();
		
		HBox filterButtonBox = new HBox();
		Button cancelBtn = new Button("Cancel");
	
		createBoxOkBtn.setPrefWidth(65);
		cancelBtn.setPrefWidth(65);
		
		cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// NONE runs resetOperation, which also forgets the selection and disables all
				// three buttons, so the user must click a node again.
				opCoordinator.setOperation(Op.NONE);
			}
		});
		
		filterButtonBox.getChildren().addAll(createBoxOkBtn, cancelBtn);
		filterButtonBox.setPadding(new Insets(10, 0, 0, 0));
		filterButtonBox.setSpacing(5);
		
		vbox.setPadding(new Insets(25, 10, 0, 0));
		vbox.setSpacing(5);
		
		TextField textF = new TextField("Nayme");
		vbox.getChildren().addAll(textF, filterButtonBox);
		
		return vbox;
	}

	private VBox getMoveBox() {
		VBox vbox = new VBox();
		
		VBox verticalbox = new VBox();
		VBox moveBox1 = new VBox();
		VBox moveBox2 = new VBox();
		
		HBox buttonBox = new HBox();
		Button cancelBtn = new Button("Cancel");
		
		moveBoxOkBtn.setPrefWidth(65);
		// This button is enabled only after setSelectedNode accepts a target, so node1 and node2
		// are both set when move runs.
		moveBoxOkBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				opCoordinator.move();
			}
		});
		
		cancelBtn.setPrefWidth(65);
		cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				opCoordinator.setOperation(Op.NONE);
			}
		});
		
		buttonBox.getChildren().addAll(moveBoxOkBtn, cancelBtn);
		buttonBox.setPadding(new Insets(10, 0, 0, 0));
		buttonBox.setSpacing(5);
		
		vbox.setPadding(new Insets(25, 10, 0, 0));
		vbox.setSpacing(5);
		
		Label fromlbl = new Label("Directory/file to move");
		Label tolbl = new Label("Location");
		
		moveBox1.getChildren().addAll(fromlbl, nodeToMoveLbl);
		moveBox2.getChildren().addAll(tolbl, toLbl);
		verticalbox.setSpacing(5);
		
		verticalbox.getChildren().addAll(moveBox1, moveBox2);
		vbox.getChildren().addAll(verticalbox, buttonBox);
		
		return vbox;
	}
	
	private VBox getRenameBox() {
		Label lbl = new Label("Rename");
		lbl.setStyle("-fx-font-size: 14pt");
				
		VBox vbox = new VBox();
		HBox filterButtonBox = new HBox();
		Button okBtn = new Button("Ok");
		Button cancelBtn = new Button("Cancel");
	
		okBtn.setPrefWidth(65);
		cancelBtn.setPrefWidth(65);
		
		cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				opCoordinator.setOperation(Op.NONE);
			}
		});
		
		Label nameinlbl = new Label("New name");
		TextField tf = new TextField("Nayme");
		
		okBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// node1 is the item chosen before Rename was pressed; the Rename button is only
				// enabled once resetSomeStuff has set it.
				TreeItem<AptCatNode> item = opCoordinator.node1;
				AptCatNode node = item.getValue();
			
				// The new value copies id, parent, type, accessible and both states from the old
				// one and takes its name from the text field.
				AptCatNode newNode = new AptCatNode(tf.getText(), node.id, node.parent, node.type, node.accessible, node.origState, node.currentState);
				Apt.w(node.path);
				// Setting a new value on the TreeItem fires a value-change event, so the cell
				// shows the new name; the rename box stays open and currentOp stays RENAME.
				item.setValue(newNode);
			}
		});
		
		filterButtonBox.getChildren().addAll(okBtn, cancelBtn);
		filterButtonBox.setPadding(new Insets(10, 0, 0, 0));
		filterButtonBox.setSpacing(5);
		
		vbox.setPadding(new Insets(25, 10, 0, 0));
		vbox.setSpacing(5);
		
		vbox.getChildren().addAll(lbl, nameinlbl, tf, filterButtonBox);
		
		return vbox;
	}

	public void updateData(RestoreData data) {
		// Null data is ignored; for a directory only the name changes and the version list keeps
		// whatever it held.
		if(data == null)
			return;
		
		fileName.textProperty().setValue(data.getName());
		if (!data.dir()) {
			versionList.getItems().clear();
			versionList.getItems().addAll(data.getVersions());
		}
	}
	
	private void setupTreePane(TreeView<AptCatNode> treeView) throws SQLException {
		TreeItem<AptCatNode> rootItem = prepareTree();
		
		treeView.setCellFactory(new Callback<TreeView<AptCatNode>, TreeCell<AptCatNode>>() {
			@Override
			public AptRestructCell<AptCatNode> call(TreeView<AptCatNode> p) {
				return new AptRestructCell<>(RestructurePane.this, _mainf);
			}
		});
		
		treeView.setRoot(rootItem);
		// Expansions anywhere in the tree bubble up to the root.
		rootItem.addEventHandler(TreeItem.<AptCatNode>branchExpandedEvent(), evt -> {
			try {
				// Event handlers cannot throw checked exceptions, so an SQLException is reported
				// through x_opFailed instead.
				nodeEvent(evt);
			} catch (SQLException ex) {
				_mainf.x_opFailed(ex.getMessage());
			}
		});
		// The root built by prepareTree is an empty synthetic node, so hiding it shows the
		// top-level directories as the first rows.
		treeView.setShowRoot(false);
		treeView.setStyle("-fx-background-color: white");
	}
	
	private TreeItem<AptCatNode> prepareTree() throws SQLException {
		// The hidden root has a null id, so loadDirs and loadFiles would return nothing for it;
		// its children are added here instead.
		AptCatNode rn = new AptCatNode("", null, null, AptCatNode.NodeType.DIR, true, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED);
		TreeItem<AptCatNode> root = new TreeItem<>(rn);
		ObservableList<TreeItem<AptCatNode>> ol= FXCollections.observableArrayList();
		
		ResultWrapper<ArrayList<Directory>> curResultWrapper = null;
		
		// Paged read with a null parent id: each returned wrapper is passed back into the next
		// call and a null result ends the loop; loadDirs uses the same pattern.
		while ((curResultWrapper = _mainf.sql.getAllChildrenDirs(null, curResultWrapper)) != null) {
			for (Directory dir : curResultWrapper.obj) {
				byte dirFilterFlags = dir.flag;
				
				// Directory rows flagged 19 or 11 are left out of the tree, here and in loadDirs.
				if (dirFilterFlags == 19 || dirFilterFlags == 11) {
					continue;
				}
				
				AptCatNode node = new AptCatNode(dir.name, dir.id, null, AptCatNode.NodeType.ROOT_DIR, true, dirFilterFlags, dirFilterFlags);
				TreeItem<AptCatNode> item = new TreeItem<>(node);
				root.getChildren().add(item);
				ol.add(item);
			}
		}
		loadPlaceholder(ol);
		
		root.getValue().loaded = true;
		return root;
	}
	
	private void nodeEvent(Event event) throws SQLException {
		if ((event == null || !checkOnSelChange)) {
			return;
		}
		
		if (event.getEventType() == TreeItem.branchExpandedEvent()) {
			@SuppressWarnings("unchecked")
			TreeItem<AptCatNode> source = ((TreeItem.TreeModificationEvent<AptCatNode>) event).getTreeItem();
			
			// Placeholders are built with accessible false and loaded items are flagged, so only
			// real, not-yet-loaded directories reach the queries.
			if (source.getValue().accessible && !source.getValue().loaded)
				procNodeExpansion(source);
		}
	}
	
	private void procNodeExpansion(final TreeItem<AptCatNode> node) throws SQLException {
		// Both queries run on the calling thread before the worker starts; the worker only flags
		// the node and posts the swap.
		final ObservableList<TreeItem<AptCatNode>> thisDirs = loadDirs(node.getValue());
		final ObservableList<TreeItem<AptCatNode>> filesInDir = loadFiles(node.getValue());
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				(node.getValue()).loaded = true;
						
				// Children must change on the FX application thread, so the swap is posted with
				// runLater; clear() drops the "Loading ..." placeholder and directories are listed
				// before files.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						node.getChildren().clear();
						node.getChildren().addAll(thisDirs);
						node.getChildren().addAll(filesInDir);
					}
				});
			}
		}).start();		
	}
		
	
	private ObservableList<TreeItem<AptCatNode>> loadDirs(AptCatNode thisItm) throws SQLException {
		ObservableList<TreeItem<AptCatNode>> ol= FXCollections.observableArrayList();
		// A null id, as on the hidden root or a placeholder, gives an empty list without querying.
		if(thisItm.id == null)
			return ol;
		
		ResultWrapper<ArrayList<Directory>> curResultWrapper = null;
		
		while ((curResultWrapper = _mainf.sql.getAllChildrenDirs(thisItm.id, curResultWrapper)) != null) {
			for (Directory dir : curResultWrapper.obj) {
				byte dirFilterFlags = dir.flag;
				
				if (dirFilterFlags == 19 || dirFilterFlags == 11) {
					continue;
				}
				
				// Child directories are DIR nodes carrying their parent id, which move later
				// rewrites and setSelectedNode compares against.
				AptCatNode node = new AptCatNode(dir.name, dir.id, dir.parentId, AptCatNode.NodeType.DIR, true, dirFilterFlags, dirFilterFlags);
				ol.add(new TreeItem<AptCatNode>(node));
			}
		}

		loadPlaceholder(ol);
		return ol;
	}
	
	private ObservableList<TreeItem<AptCatNode>> loadFiles(AptCatNode thisItm) throws SQLException {
		ObservableList<TreeItem<AptCatNode>> ol = FXCollections.observableArrayList();
		if(thisItm.id == null)
			return ol;
		
		// The query takes these flag values; the switch below keeps only rows whose flag matches
		// one of the five listed Flags constants.
		byte[] flags = {14, 3, 2, 7};
		ResultWrapper<ArrayList<AptFile>> rw = null;
		
		while ((rw = _mainf.sql.getChildrenFiles(rw, thisItm.id, flags)) != null) {
			for (AptFile f : rw.obj) {
				switch (f.flag.byteValue()) {
				case Flags.FILE_NOT_SELECTED:
				case Flags.FILE_SELECTED:
				case Flags.FILE_DESELECTED:
				case Flags.REMOVE:
				case Flags.FILE_TOP_LEVEL:
					AptCatNode node = new AptCatNode(f.name, f.id, f.parentId, AptCatNode.NodeType.FILE, true, f.flag.byteValue(), f.flag.byteValue());
					ol.add(new TreeItem<AptCatNode>(node));
					break;
				}
			}
		}
		
		return ol;
	}
	
	// Mark all dirs that have children with a 'load on demand' placeholder child
	private void loadPlaceholder(ObservableList<TreeItem<AptCatNode>> ol) throws SQLException {
		// Two count queries run per item, so a list of N directories costs 2N extra queries.
		Iterator<TreeItem<AptCatNode>> iter = ol.iterator();
		byte[] dirFlags = {12, 15, 13, 10, 8};
		byte[] fileFlags = {14, 3, 2, 7};
		
		while(iter.hasNext()) {
			TreeItem<AptCatNode> thisItem = iter.next();
			int fileCount = _mainf.sql.childCountFile(thisItem.getValue().id, fileFlags);
			int dirCount = _mainf.sql.childCountDirs(thisItem.getValue().id, dirFlags);
			
			// Example: 0 matching files and 2 matching subdirectories sum to 2, so the item gets a
			// placeholder and an expand arrow; 0 and 0 gets none. The placeholder is a
			// non-accessible FILE node with null id, so it is never loaded itself.
			if (thisItem.getValue().accessible && fileCount + dirCount > 0) {
				thisItem.getChildren().add(new TreeItem<AptCatNode>(new AptCatNode("Loading ...", null, null, AptCatNode.NodeType.FILE, false, Flags.STATE_NOT_DEFINED, Flags.STATE_NOT_DEFINED)));	
			}
		}
	}

	/**
	 * Public entry for selections; the coordinator decides whether the click picks a new item or a
	 * move target.
	 */
	public void setSelectedNode(TreeItem<AptCatNode> item) throws SQLException {
		opCoordinator.setSelectedNode(item);
	}
	
	/**
	 * Private class for coordination between buttons and node selection
	 */
	private class OperationCoordinator {
		/**
		 * extNode is the extension box now shown, node1 the item acted on, node2 the accepted move
		 * target, currentOp the mode shown.
		 */
		Node extNode = null;
		TreeItem<AptCatNode> node1 = null, node2 = null;
		Op currentOp = Op.NONE;
	
		/**
		 * During a move with an item chosen, a click picks the target; any other click becomes the
		 * new selection and ends the current operation.
		 */
		public void setSelectedNode(TreeItem<AptCatNode> node2) throws SQLException {
			selItemLabel.textProperty().setValue(node2.getValue().name);
			
			if (currentOp == Op.MOVE) {
				// Disabled first, so after a refused pick Ok stays off even if an earlier target
				// was accepted.
				moveBoxOkBtn.setDisable(true);
				
				if (node1 != null) {
					if ((node2.getValue().type != AptCatNode.NodeType.DIR && node2.getValue().type != AptCatNode.NodeType.ROOT_DIR)) {
						toLbl.textProperty().setValue("! Can't do that... Pick a dir.");
					} else if (node1 == node2){
						toLbl.textProperty().setValue("Pick a diff. dir");
					} else if(Objects.equals(node1.getValue().parent, node2.getValue().id)) {
						toLbl.textProperty().setValue("Pick a diff. dir (already in that directory)");
					} else {
						// Example: moving the item with id 5 onto a directory whose ancestor ids
						// are 1 and 5 would put it inside itself, so that target is refused.
						ArrayList<Directory> ancestors = _mainf.getDirAncestors(node2.getValue().id);
						
						ArrayList<Long> keepthese = new ArrayList<>();
						for(Directory d: ancestors) {
							keepthese.add(d.id);
						}
						
						if(keepthese.contains(node1.getValue().id)) {
							toLbl.textProperty().setValue("Pick a diff. dir (can't move into child directory)");
						} else {
							this.node2 = node2;
							toLbl.textProperty().setValue(node2.getValue().name);
							moveBoxOkBtn.setDisable(false);
						}
					}
				} else {
					resetSomeStuff(node2);
				}
			} else {
				resetSomeStuff(node2);
			}
		}
		
		public void setOperation(Op op) {
			// All buttons go off first; each branch swaps in its box, and a CREATE on a
			// non-directory item changes nothing else.
			setButtonEnabledState(false, false, false);
			
			switch (op) {
			case CREATE:
				if(node1.getValue().type != AptCatNode.NodeType.DIR && node1.getValue().type != AptCatNode.NodeType.ROOT_DIR)
					break;
				if (extNode != null) {
					sidePanel.getChildren().remove(extNode);
				}
				extNode = createBox;
				sidePanel.getChildren().add(extNode);
				currentOp = Op.CREATE;
				break;
			case RENAME:
				if (extNode != null) {
					sidePanel.getChildren().remove(extNode);
				}
				extNode = renameBox;
				sidePanel.getChildren().add(extNode);
				currentOp = Op.RENAME;
				break;
			case MOVE:
				moveBoxOkBtn.setDisable(true);
				if (extNode != null) {
					sidePanel.getChildren().remove(extNode);
				}
				extNode = moveBox;
				nodeToMoveLbl.textProperty().setValue(node1.getValue().name);
				sidePanel.getChildren().add(extNode);
				currentOp = Op.MOVE;
				break;
			case NONE:
				resetOperation();
				break;
			default:
				break;
			}
		}
		
		/**
		 * This only rearranges TreeItems, and no query runs here. The item is removed before it is
		 * added, so it never has two parents; its parent id follows it.
		 */
		public void move() {
			node1.getParent().getChildren().remove(node1);
			node2.getChildren().add(node1);
			// Updating parent keeps the "already in that directory" check right for a later move
			// of the same item.
			node1.getValue().parent = node2.getValue().id;
			resetOperation();
		}
		
		private void resetSomeStuff(TreeItem<AptCatNode> node1) {
			// resetOperation nulls node1 first, so the new item is stored after it; the parameter
			// shadows the field.
			resetOperation();
			this.node1 = node1;
			
			// Directories get all three buttons; files get Rename and Move but not Create.
			if (node1.getValue().type == AptCatNode.NodeType.DIR || node1.getValue().type == AptCatNode.NodeType.ROOT_DIR)
				setButtonEnabledState(true, true, true);
			else
				setButtonEnabledState(false, true, true);
		}
		
		private void setButtonEnabledState(boolean create, boolean rename, boolean move) {
			createBtn.setDisable(!create);
			renameBtn.setDisable(!rename);
			moveBtn.setDisable(!move);
		}
	
		private void resetOperation() {
			// Clears both items, closes any open box and disables all buttons until the next
			// selection.
			node1 = node2 = null;
			currentOp = Op.NONE;
			
			if (extNode != null) {
				sidePanel.getChildren().remove(extNode);
				extNode = null;
			}
			setButtonEnabledState(false, false, false);
		}
	}
		
	private enum Op {
		CREATE, RENAME, MOVE, NONE;
	}
}
