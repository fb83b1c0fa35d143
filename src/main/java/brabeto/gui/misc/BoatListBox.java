/*
 * A JavaFX panel that lists the children of one folder-like node. A top bar holds a back button,
 * an optional "this folder" checkbox and a location label, and a scrolling column of rows sits
 * below it. The owner calls show with a parent, its items and a location string, calls showLoading
 * while data is being fetched, and calls setBack to enable going back. User actions leave through
 * six callback interfaces, and any null callback is replaced by a no-op. Checkbox marks, colours
 * and fonts come from each node's currentState, and refresh reads them again after a check
 * callback, so state changes made inside the callback appear at once.
 */
package brabeto.gui.misc;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.Flags;
import brabeto.bend.misc.BoatTree;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

public class BoatListBox extends VBox {

    private final ScrollPane _sbList;
    private final VBox _vbContent;
    private final HBox _hbTopCtrl;
    private final Button _btnBack;
    private final CheckBox _cbThisFldr;
    private final CustomLabel _lblLoc;
    private final Pane _hLine;
    private final BLBCallBack _onBack;
    private final BLBCallOpen _onOpen;
    private final BLBCallSelect _onSelect;
    private final BLBCallSelectParent _onSelectParent;
    private final BLBCheckParent _onCheckOnParent;
    private final BLBCheckItem _onCheckOnItem;

    /**
     * Location text shown in the top label, and the base path used when a row's path is copied; it
     * is empty when show receives null.
     */
    private String _locToShow = "";
    /**
     * Node whose items are listed; while it is null the folder checkbox is disabled and clicks on
     * the location label are ignored.
     */
    private ItemWrapper _parent = null;
    /**
     * Node handed to the back callback; setBack sets it and enables the button only when it is
     * non-null.
     */
    private ItemWrapper _backNode = null;
    /**
     * Row label that is currently highlighted; it is cleared when the parent is selected or reset
     * runs.
     */
    private Label _prevItem = null;
    /**
     * True when either check callback is missing; in that case no checkbox is added to the top bar
     * or to any row.
     */
    private final boolean _noCheck;
    private final boolean _debugMode;

    public interface BLBCallBack {
        public void back(ItemWrapper crntParent);
    }

    public interface BLBCallOpen {
        public void open(ItemWrapper node);
    }

    public interface BLBCallSelect {
        public void select(ItemWrapper parent, Integer count, ItemWrapper node);
    }

    public interface BLBCallSelectParent {
        public void select(ItemWrapper parent);
    }

    public interface BLBCheckParent {
        public void check(ItemWrapper parent);
    }

    public interface BLBCheckItem {
        public void check(ItemWrapper node);
    }

    public BoatListBox(BLBCallBack onBack, BLBCallOpen onOpen, BLBCallSelect onSelectItem, BLBCallSelectParent onSelectParent) {
        this(onBack,onOpen,onSelectItem,onSelectParent,null,null);
    }

    public BoatListBox(BLBCallBack onBack, BLBCallOpen onOpen, BLBCallSelect onSelectItem, BLBCallSelectParent onSelectParent, BLBCheckItem onCheckItem, BLBCheckParent onCheckParent) {
        
        this.setStyle("-fx-background-color: white");
        
        // set params ..
        this._noCheck = (onCheckItem==null || onCheckParent==null);
        // Read once here; in dev mode every row label also shows its node id, its row count and
        // the name of its state.
        this._debugMode = Apt.execMode.isDevMode(); 
        // Each getter swaps a null callback for a no-op, so the handlers below can call the
        // callbacks without null checks.
        this._onBack = getOnBack(onBack);
        this._onOpen = getOnOpen(onOpen);
        this._onSelect = getOnSelect(onSelectItem);
        this._onSelectParent = getOnSelectParent(onSelectParent);
        this._onCheckOnParent = getOnCheckOnParent(onCheckParent);
        this._onCheckOnItem = getOnCheckOnItem(onCheckItem);
        
        // create comp ..
        this._hLine = new Pane();
        // A very large preferred width lets the 2-pixel separator stretch across the whole box.
        this._hLine.setPrefWidth(5000);
        this._hLine.setMinHeight(2);
        this._hLine.setMaxHeight(2);
        this._hLine.setPrefHeight(2);
        this._hLine.setStyle("-fx-background-color: #efefef");

        this._vbContent = new VBox();
        this._vbContent.setSpacing(3);
        this._vbContent.setPadding(new Insets(15, 10, 5, 10));
        this._vbContent.setStyle("-fx-background-color: white");

        this._hbTopCtrl = new HBox();
        this._hbTopCtrl.setPadding(new Insets(5, 10, 10, 10));
        this._hbTopCtrl.setAlignment(Pos.CENTER_LEFT);
        this._hbTopCtrl.setSpacing(5);

        // go back btn ..
        this._btnBack = new Button("<");
        this._btnBack.setMinWidth(25);
        // The button starts disabled, and setBack enables it only for a non-null node.
        this._btnBack.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                onBack(_backNode);
            }
        });

        // (this folder) checkbox ..
        this._cbThisFldr = new CheckBox();
        this._cbThisFldr.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // The callback runs first, so refresh then picks up the parent and row states it
                // changed.
                _onCheckOnParent.check(_parent);
                refresh(); // update info ...
            }
        });

        this._lblLoc = new CustomLabel();
        this._lblLoc.setTooltip(new Tooltip("Double click to copy"));
        this._lblLoc.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent evt) {
                // Until show has supplied a parent, clicks on the label do nothing.
                if (_parent == null) {
                    return;
                }

                // A double click is delivered after a first click with count 1, so the parent
                // select callback runs on both clicks.
                if (evt.getClickCount() == 2) {
                    toClipBoard(_locToShow);
                }
                selectParent();
            }
        });

        // The folder checkbox is placed between the button and the label only when both check
        // callbacks were given.
        if (_noCheck) {
            _hbTopCtrl.getChildren().addAll(_btnBack, _lblLoc);
        } else {
            _hbTopCtrl.getChildren().addAll(_btnBack, _cbThisFldr, _lblLoc);
        }

        this._btnBack.setDisable(true);

        this._sbList = new ScrollPane();
        this._sbList.setContent(this._vbContent);
        this._sbList.setFitToWidth(true);
        // Fitting to height keeps the white background filled even when there are only a few rows.
        this._sbList.setFitToHeight(true);
        this._sbList.setStyle("-fx-background-color: white");
        this._sbList.setPrefHeight(5000);
        this._sbList.setPrefWidth(5000);

        // add comp to base ..
        addComponents();
    }

    /**
     * Returns the given callback, or a no-op when it is null; the five getters that follow use the
     * same pattern.
     */
    private BLBCallBack getOnBack(BLBCallBack onCallBack) {
        if (onCallBack != null) {
            return onCallBack;
        } else {
            return new BLBCallBack() {
                @Override
                public void back(ItemWrapper crntParent) {}
            };
        }
    }

    private BLBCallOpen getOnOpen(BLBCallOpen onCallOpen) {
        if (onCallOpen != null) {
            return onCallOpen;
        } else {
            return new BLBCallOpen() {
                @Override
                public void open(ItemWrapper dirNode) {}
            };
        }
    }

    private BLBCallSelect getOnSelect(BLBCallSelect onCallSelect) {
        if (onCallSelect != null) {
            return onCallSelect;
        } else {
            return new BLBCallSelect() {
                @Override
                public void select(ItemWrapper parent, Integer count, ItemWrapper item) {}
            };
        }
    }

    private BLBCallSelectParent getOnSelectParent(BLBCallSelectParent onCallSelectParent) {
        if (onCallSelectParent != null) {
            return onCallSelectParent;
        } else {
            return new BLBCallSelectParent() {
                @Override
                public void select(ItemWrapper parent) {}
            };
        }
    }

    private BLBCheckParent getOnCheckOnParent(BLBCheckParent onCheckParent) {
        if (onCheckParent != null) {
            return onCheckParent;
        } else {
            return new BLBCheckParent() {
                @Override
                public void check(ItemWrapper parent) {}
            };
        }
    }

    private BLBCheckItem getOnCheckOnItem(BLBCheckItem onCheckItem) {
        if (onCheckItem != null) {
            return onCheckItem;
        } else {
            return new BLBCheckItem() {
                @Override
                public void check(ItemWrapper node) {}
            };
        }
    }

    /**
     * Pairs a catalogue node with its BoatTree node. The tree node may be absent, when the
     * one-argument constructor is used, and can be attached later.
     */
    public static class ItemWrapper {
        private BoatTree.TreeNode _treeNode;
        private final AptCatNode _aptNode;

        public ItemWrapper(BoatTree.TreeNode treeNode, AptCatNode aptNode) {
            this._treeNode = null;
            this._treeNode = treeNode;
            this._aptNode = aptNode;
        }
        
        public ItemWrapper(AptCatNode aptNode) {
            this._treeNode = null;
            this._aptNode = aptNode;
        }

        /**
         * Replaces the tree node; a non-null value makes isValid true.
         */
        public void setTreeNodeId(BoatTree.TreeNode treeNode) {
            this._treeNode = treeNode;
        }

        public BoatTree.TreeNode getTreeNode() {
            return _treeNode;
        }

        public AptCatNode getAptNode() {
            return _aptNode;
        }

        /**
         * Validity only means that a tree node is attached; the catalogue node is not checked.
         */
        public boolean isValid() {
            if (_treeNode == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Placeholder row shown by showLoading; a progress value of -1.0 makes the spinner
     * indeterminate.
     */
    private class LoadingPH extends HBox {

        public LoadingPH() {
            create();
        }

        private void create() {
            this.setAlignment(Pos.CENTER_LEFT);
            this.setSpacing(5);

            ProgressIndicator pi = new ProgressIndicator(-1.0);
            pi.setPrefSize(24, 24);

            Label lblTxt = new Label("Loading ...");
            lblTxt.setPadding(new Insets(0, 0, 0, 10));

            this.getChildren().addAll(pi, lblTxt);
        }
    }

    /**
     * One row, holding an optional checkbox, an Open button for directories only, and a label. The
     * count identifies the row by its position in the last show call.
     */
    private class ListItem extends HBox {

        private final AptCatNode _node;
        private final Integer _count;
        private final CheckBox _cbListCheck;
        private final CustomLabel _lblItemLoc;
        private String _txtForLabel = "";

        public ListItem(final Integer count, final ItemWrapper wrapper) {

            this._count = count;
            this._node = wrapper.getAptNode();
            this._cbListCheck = new CheckBox();
            this._lblItemLoc = new CustomLabel("");
            createItem(wrapper);
        }

        private void createItem(final ItemWrapper wrapper) {

            // For example, name "docs", id 7 and count 2 give "docs => i:7 c:2"; a non-null origId
            // then adds the prefix, giving "* docs => i:7 c:2".
            if (_debugMode) {
                _txtForLabel = _node.name + " => i:" + _node.id + " c:" + _count;
            } else {
                _txtForLabel = _node.name;
            }

            if (_node.origId != null) {
                _txtForLabel = "* " + _txtForLabel;
            }

            _lblItemLoc.setText(_txtForLabel);
            // applyFormatting appends its debug suffix to the current text, so updateItem resets
            // the text first to keep the suffix from piling up.
            _lblItemLoc.applyFormatting(_node);
            _lblItemLoc.setPadding(new Insets(1, 5, 1, 5));

            if (!_noCheck) {
                this.getChildren().add(_cbListCheck);
                // After the item callback, refresh updates the folder checkbox and every row, so
                // state that the callback changed on other nodes also shows.
                _cbListCheck.setOnAction((ActionEvent evt) -> {
                        _onCheckOnItem.check(wrapper);
                        updateLocItem();
                        updateItem();
                        refresh(); // update folder info ...
                });
                setCheckBox(_cbListCheck, _node);
            }

            // Only DIR and ROOT_DIR nodes get an Open button, and it is disabled when the node is
            // not accessible.
            if (_node.type == AptCatNode.NodeType.DIR || _node.type == AptCatNode.NodeType.ROOT_DIR) {

                Button btnOpenItem = new Button("Open");
                btnOpenItem.setMinWidth(70);
                btnOpenItem.setDisable(!_node.accessible);

                Image icon = Apt.getInst().getFolderImage();
                if (icon != null) {
                    btnOpenItem.setGraphic(new ImageView(icon));
                }

                btnOpenItem.setOnAction((ActionEvent evt) -> {
                    onOpen(wrapper);
                });
                this.getChildren().add(btnOpenItem);
            }

            this.getChildren().add(_lblItemLoc);

            _lblItemLoc.setOnMouseClicked((MouseEvent evt) -> {
                    if (evt.getClickCount() == 2) {
                        // The path is built from the location at click time. For example,
                        // "/home/a" and "b.txt" give "/home/a/b.txt" on Unix.
                        Path p = Paths.get(_locToShow).resolve(wrapper.getAptNode().name);
                        toClipBoard(p.toString());
                    }
                    selectItem(_count, _lblItemLoc, wrapper);
            });

            this.setAlignment(Pos.CENTER_LEFT);
            this.setSpacing(5);
            updateItem();
        }

        /**
         * Called again by refresh; it re-reads the node's current state for the checkbox, the
         * colour and the font.
         */
        public void updateItem() {
            setCheckBox(_cbListCheck, _node);
            _lblItemLoc.setText(_txtForLabel);
            _lblItemLoc.applyFormatting(_node);
        }

        public Integer getCount() {
            return _count;
        }
    }

    /**
     * Keeps the label's starting font, family and size as defaults, and uses black at 85% opacity
     * as the default text colour.
     */
    private class CustomLabel extends Label {

        final Font _crntFont;
        final String _family;
        final double _size;
        final Color _color;

        public CustomLabel() {
            this("");
        }

        public CustomLabel(String txt) {
            super(txt);
            this._crntFont = this.getFont();
            this._family = this._crntFont.getFamily();
            this._size = this._crntFont.getSize();
            this._color = Color.web("black", 0.85);
            this.setTextFill(_color);
        }

        /**
         * Restores the defaults; it is used when no node supplies formatting.
         */
        public void applyFormatting() {
            this.setTextFill(_color);
            this.setFont(_crntFont);
        }

        public void applyFormatting(AptCatNode node) {
            this.setText(getDisplayText(node));
            this.setTextFill(getColor(node));
            this.setFont(getCustomFont(node));
        }

        /**
         * PATH states are shown in italic and top-level states in bold; any other state keeps the
         * default font.
         */
        private Font getCustomFont(AptCatNode node) {
            Font f = _crntFont;
            switch (node.currentState) {
                case Flags.PATH:
                case Flags.PATH_NOT_SEL: {
                    f = Font.font(_family, FontPosture.ITALIC, _size);
                    break;
                }
                case Flags.DIR_TOP_LEVEL:
                case Flags.FILE_TOP_LEVEL: {
                    f = Font.font(_family, FontWeight.BOLD, _size);
                    break;
                }
            }
            return f;
        }

        /**
         * Deleted or removed states are shown in red and not-selected states in grey; any other
         * state keeps the default colour.
         */
        private Color getColor(AptCatNode node) {
            Color c = _color;
            switch (node.currentState) {
                case Flags.FILE_DELETED:
                case Flags.REMOVE:
                case Flags.DIR_DELETED: {
                    c = Color.web("red", 0.85);
                    break;
                }
                case Flags.FILE_NOT_SELECTED:
                case Flags.FILE_DESELECTED:
                case Flags.DIR_NOT_SELECTED: {
                    c = Color.web("gray", 0.85);
                    break;
                }
            }
            return c;
        }

        /**
         * Builds on the label's current text; in debug mode it adds two spaces and the name that
         * Flags.get gives for the state, in brackets.
         */
        private String getDisplayText(AptCatNode node) {
            StringBuilder s = new StringBuilder(this.getText());

            if (_debugMode) {
                s.append(" ");
                s.append(" [" + Flags.get(node.currentState) + "]");
            }

            return s.toString();
        }
    }

    private void onBack(ItemWrapper item) {
        _onBack.back(item);
    }

    private void onOpen(ItemWrapper item) {
        _onOpen.open(item);
    }

    /**
     * The parent passed out is whatever _parent holds when the row is clicked.
     */
    private void onSelect(Integer count, ItemWrapper node) {
        _onSelect.select(_parent, count, node);
    }

    /**
     * Replaces the system clipboard's content with this single string.
     */
    private void toClipBoard(String selected) {

        Clipboard cb = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(selected);
        cb.setContent(content);
    }

    /**
     * With a null parent the folder checkbox is disabled and shown as indeterminate. With a parent
     * that has no catalogue node the checkbox is enabled but keeps its earlier mark.
     */
    private void updateLocItem() {

        _lblLoc.setText(_locToShow);

        if (_parent == null) {
            this._cbThisFldr.setDisable(true);
            this._cbThisFldr.setIndeterminate(true);
            _lblLoc.applyFormatting();
        } else {
            this._cbThisFldr.setDisable(false);
            if (_parent.getAptNode() != null) {
                setCheckBox(_cbThisFldr, _parent.getAptNode());
                _lblLoc.applyFormatting(_parent.getAptNode());
            } else {
                _lblLoc.applyFormatting();
            }
        }
    }

    private void addComponents() {
        // Order from top to bottom: control bar, separator, list.
        this.getChildren().addAll(_hbTopCtrl, _hLine, _sbList);
    }

    /**
     * Removes the highlight from both the selected row and the location label.
     */
    public void reset() {
        if (_prevItem != null) {
            _prevItem.setStyle("-fx-background-color: white");
        }
        _prevItem = null;
        _lblLoc.setStyle("-fx-background-color: white");
    }

    public void setBack(ItemWrapper parent) {
        _backNode = parent;
        _btnBack.setDisable((_backNode == null));
    }

    /**
     * Only ListItem children are updated, so the loading placeholder is skipped.
     */
    private void refresh() {
        
        updateLocItem();

        Iterator<Node> itr = _vbContent.getChildren().iterator();
        while (itr.hasNext()) {
            Node node = itr.next();
            if (node instanceof ListItem) {
                ListItem nd = (ListItem) node;
                nd.updateItem();
            }
        }
    }

    /**
     * All rows are rebuilt, so a previously highlighted row is dropped along with them.
     */
    public void show(ItemWrapper parent, ArrayList<ItemWrapper> items, String loc) {

        deselectParent();

        if (loc != null) {
            _locToShow = loc;
            _lblLoc.setText(loc);
        } else {
            _locToShow = "";
        }

        _parent = parent;
        _locToShow = (loc != null) ? loc : "";
        updateLocItem();

        _vbContent.getChildren().clear();

        // Counts start at 0 and follow list order; three items get 0, 1 and 2.
        Integer count = 0;
        for (ItemWrapper item : items) {
            _vbContent.getChildren().add(new ListItem(count++, item));
        }
    }

    public void updateItem(Integer count, ItemWrapper node) {
        Iterator<Node> itr = _vbContent.getChildren().iterator();
        while (itr.hasNext()) {
            Node nd = itr.next();
            if (nd instanceof ListItem) {
                ListItem item = (ListItem) nd;
                if (Objects.equals(item.getCount(), count)) {
                }
            }
        }
    }

    /**
     * Only replaces the reference; neither the location bar nor the rows are redrawn.
     */
    public void updateParent(ItemWrapper parent) {
        _parent = parent;
    }

    private void deselectParent() {
        _lblLoc.setStyle("-fx-background-color: white");
    }

    /**
     * Moves the highlight from any row to the location label, then reports the current parent.
     */
    private void selectParent() {

        if (_prevItem != null) {
            _prevItem.setStyle("-fx-background-color: white");
        }
        _prevItem = null;
        _lblLoc.setStyle("-fx-background-color: skyblue");

        _onSelectParent.select(_parent);
    }

    public void showLoading() {
        _vbContent.getChildren().clear();
        _vbContent.getChildren().add(new LoadingPH());
    }

    /**
     * Clears the parent highlight, moves the sky-blue highlight from the previous row to this
     * label, then reports the row.
     */
    private void selectItem(Integer count, Label item, ItemWrapper loc) {

        deselectParent();

        if (_prevItem != null) {
            _prevItem.setStyle("-fx-background-color: white");
        }
        _prevItem = item;
        item.setStyle("-fx-background-color: skyblue");

        onSelect(count, loc);
    }

    /**
     * A null checkbox or node leaves the box untouched. Both flags are cleared first so a mark
     * from an earlier call cannot linger: selected and top-level states tick the box, PATH states
     * make it indeterminate, and any other state leaves it clear.
     */
    private void setCheckBox(CheckBox cb, AptCatNode n) {

        if (cb == null || n == null) {
            return;
        }

        cb.setSelected(false);
        cb.setIndeterminate(false);

        switch (n.currentState) {

            case Flags.FILE_SELECTED:
            case Flags.DIR_SELECTED:
            case Flags.DIR_TOP_LEVEL:
            case Flags.FILE_TOP_LEVEL: {
                cb.setSelected(true); // up mark ..
                break;
            }
            case Flags.PATH:
            case Flags.PATH_NOT_SEL: {
                cb.setIndeterminate(true); // up minus ..
                break;
            }
            default: {
                cb.setSelected(false);
                break;
            }
        }
    }
}
