/*
 * Builds the control column of the partial-scan screen: a display of the current selection, a
 * scrollable list of registered directories, two add buttons and a message label. setNode receives
 * the node picked in the tree and enables the add buttons only for directory nodes in an allowed
 * state. The buttons register a deep or shallow PSRDir with the Register, and each X in the list
 * removes one. After each change to the Register, update rebuilds the whole list from getDirs, so
 * the list mirrors the register's contents.
 */
package brabeto.gui.partscan;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.bend.partscan.PSRDir;
import brabeto.bend.partscan.Register;

import java.sql.SQLException;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ControlBox extends StackPane
{
        private final Apt _mainf = Apt.getInst();
        private final SelDisplay _selDisp;
        /**
         * Shows "Can't add." when the Register refuses an entry; cleared on each add attempt, node
         * selection and folder change.
         */
        private final Label _lblDisallowed;
        private final SelListBox _lbItems;
        private final DirBtnBox _btnBox;
        /**
         * Source of the listed directories; the list rows are only created inside update, from
         * this register.
         */
        private final Register _register;

        public ControlBox ( )
        {
                VBox box = new VBox();
                box.setSpacing( 10.0 );
                box.setPadding( new Insets( 10.0 ) );

                _selDisp = new SelDisplay();
                _lblDisallowed = new Label("");
                _lbItems = new SelListBox();
                _btnBox = new DirBtnBox();

                // Keeps the list at a fixed preferred size; longer lists scroll with the
                // always-shown vertical bar.
                _lbItems.setPrefHeight( 122 );
                _register = new Register();

                box.getChildren().addAll( _selDisp, _lbItems, _btnBox, _lblDisallowed );

                setStyle("-fx-background-color: white");
                getChildren().add( box );
        }

        /**
         * Scroll pane wrapping a vertical box of SelItems rows; fit-to-width makes each row span
         * the pane, and the vertical bar is shown even when nothing overflows.
         */
        private class SelListBox extends ScrollPane
        {
                private final VBox _items;

                SelListBox()
                {
                        setStyle( "-fx-background-color: transparent;" );

                        _items = new VBox();
                        _items.setSpacing( 2.0 );
                        _items.setStyle( "-fx-background-color: white;" );
                        setContent( _items );

                        setVbarPolicy( ScrollBarPolicy.ALWAYS );
                        setFitToWidth( true );
                        setFitToHeight( true );
                }

                public void clear ( )
                {_items.getChildren().clear(); }

                public void add ( SelItems i )
                {_items.getChildren().add( i ); }
        }


        /**
         * One list row: an X label that removes its directory and a label with the directory name.
         * Built with null, it shows an empty name and its X passes null to deleteItem.
         */
        private class SelItems extends HBox
        {
                private final PSRDir _dir;
                private final Label _xBtn;
                private final Label _lblTxt;

                SelItems ( )
                {   this( null );   }

                SelItems ( PSRDir dir )
                {
                        setPadding( new Insets( 2.0 ) );
                        setSpacing( 5.0 );
                        setAlignment( Pos.CENTER_LEFT );
                        setStyle( "-fx-background-color: white;" );

                        _xBtn = new Label( "X" );
                        _xBtn.setStyle("-fx-background-color: transparent;");
                        _xBtn.setAlignment( Pos.CENTER );
                        // Equal min and max widths pin the X at 15 pixels, so every row's name
                        // starts at the same offset.
                        _xBtn.setMaxWidth ( 15 );
                        _xBtn.setMinWidth ( 15 );

                        String str;
                        if ( dir == null )
                        {
                                str = "";
                                _dir = null;
                        }
                        else
                        {
                                _dir = dir;
                                // shallow entries are marked with a leading "* "
                                if( dir.isDeep )
                                        str = dir.dir.name;
                                else
                                        str = "* " + dir.dir.name;
                        }

                        _lblTxt = new Label( str );

                        getChildren().addAll ( _xBtn, _lblTxt );
                        setXActions();
                }

                /**
                 * The style changes give hover and press feedback on a plain label. The click
                 * removes this row's PSRDir through deleteItem, which rebuilds the list, so this
                 * row object is dropped after the click.
                 */
                private void setXActions ( )
                {
                        _xBtn.setOnMouseEntered( e -> _xBtn.setStyle( "-fx-background-color: LIGHTGREY" ) );
                        _xBtn.setOnMouseExited( e -> _xBtn.setStyle( "-fx-background-color: transparent;" ) );
                        _xBtn.setOnMousePressed( e -> _xBtn.setStyle( "-fx-background-color: DARKGRAY" ) );
                        _xBtn.setOnMouseReleased( e -> _xBtn.setStyle( "-fx-background-color: LIGHTGREY" ) );
                        _xBtn.setOnMouseClicked( e -> deleteItem( _dir ) );
                }
        }

        /**
         * Shows the selected node's name next to the folder icon from Apt; an empty text leaves
         * only the icon.
         */
        private class SelDisplay extends HBox
        {
                private final Label _lbls = new Label();

                SelDisplay ( )
                {
                        ImageView view = new ImageView( _mainf.getFolderImage() );
                        _lbls.setGraphic( view );
                        getChildren().add( _lbls );
                }

                public final void setText ( String text )
                {_lbls.setText( text ); }
        }

        /**
         * Holds the directory that may currently be added, together with the two add buttons; the
         * buttons are enabled exactly when a directory is held.
         */
        private class DirBtnBox extends HBox
        {
                private Directory _selDir = null;

                private final Button _btnAddDeep = new Button("+");
                private final Button _btnAddShallow = new Button("+ (Shallow scan)");

                DirBtnBox ( )
                {
                        setSpacing( 3 );
                        getChildren().addAll( _btnAddDeep, _btnAddShallow );

                        disableButtons();

                        // The deep button adds with isDeep true and the shallow one with false;
                        // the null checks stop a click from adding when no directory is held.
                        _btnAddDeep.setOnAction( e ->
                                    { if ( _selDir != null) addDir( _selDir ); } );
                        _btnAddShallow.setOnAction( e ->
                                                    { if ( _selDir != null) addDirShallow( _selDir ); } );
                }

                private void enableButtons ( )
                {
                        _btnAddDeep.setDisable( false );
                        _btnAddShallow.setDisable( false );
                }

                private void disableButtons ( )
                {
                        _btnAddDeep.setDisable( true );
                        _btnAddShallow.setDisable( true );
                }

                public void set ( )
                {   set( null );    }

                public void set ( Directory dir )
                {
                        // Disabling first and enabling only for a non-null dir keeps the buttons
                        // in step with _selDir, whatever their previous state.
                        disableButtons();
                        _selDir = dir;
                        if( _selDir != null )
                                enableButtons();
                }
        }

        /**
         * Rebuilds the list from scratch in the order getDirs returns, instead of patching rows,
         * so removals and refused adds need no per-row bookkeeping.
         */
        private void update ( )
        {
                _lbItems.clear();

                for ( PSRDir d : _register.getDirs() )
                        _lbItems.add( new SelItems( d ) );
        }

        /**
         * Empties the Register and then the visible list; PartScan calls this when its screen is
         * closed.
         */
        public void clear ( )
        {
                _register.clear();
                update();
        }

        private void addDir ( Directory dir )
        {   add( dir, true );   }

        private void addDirShallow ( Directory dir )
        {   add( dir, false );   }

        /**
         * Clears any old message, then asks the Register to take a new PSRDir. A false result
         * shows "Can't add.", and the list is rebuilt either way. An SQLException skips update and
         * goes to Apt's x_opFailed, leaving the list as it was.
         */
        private void add ( Directory dir, boolean isDeep )
        {
                _lblDisallowed.setText( "" );

                try
                {
                        if ( ! _register.register( new PSRDir( dir, isDeep ) ) )
                                _lblDisallowed.setText( "Can't add." );

                        update();
                }
                catch ( SQLException e )
                {
			_mainf.x_opFailed( e );
                }
        }

        /**
         * Removes the row's entry from the Register and rebuilds the list from what remains.
         */
        private void deleteItem ( PSRDir dir )
        {
                _register.remove( dir );
                update();
        }

        /**
         * A null node blanks the display and disables the add buttons. Otherwise the name is
         * shown. Only DIR or ROOT_DIR nodes are copied into a new Directory carrying name, id,
         * parent id and state flag, and the buttons are enabled only when that flag is
         * DIR_SELECTED or DIR_TOP_LEVEL. Any other node type or flag disables them.
         */
        public void setNode ( AptCatNode acd )
        {
                _lblDisallowed.setText( "" );

                if ( acd == null )
                {
                        _selDisp.setText( "" );
                        _btnBox.set();
                }
                else
                {
                        _selDisp.setText( acd.name );

                        if ( acd.type == AptCatNode.NodeType.DIR ||  acd.type == AptCatNode.NodeType.ROOT_DIR)
                        {
                                Directory dir = new Directory();
                                dir.name = acd.name;
                                dir.id = acd.id;
                                dir.parentId = acd.parent;
                                // currentState must be non-null, because the check below unboxes
                                // it through byteValue.
                                dir.flag = acd.currentState;

                                // only directories in state 10 or 13 may be added
                                if ( dir.flag.byteValue() == Flags.DIR_SELECTED || dir.flag.byteValue() == Flags.DIR_TOP_LEVEL )
                                        _btnBox.set( dir );
                                else
                                        _btnBox.set();
                        }
                        else
                                _btnBox.set();
                }
        }

        /**
         * PartScan calls this each time the tree shows another folder, so a stale "Can't add."
         * message doesn't carry over.
         */
        public void folderChange ( )
        { _lblDisallowed.setText( "" ); }
}
