/*
 * Assembles the partial-scan screen: a title box on top, and below it the fixed-width ControlBox
 * beside a BoatListBox that browses the tree from PartScanLoader. The list box reports back, open,
 * select and select-parent events through callbacks built by the getOn methods. Open and back both
 * end in openDir, which reloads the children and path of the folder shown, and select passes the
 * picked node to the ControlBox. setUp builds the layout, opens the database through Apt's sql and
 * shows the top level, so any failure there propagates out of the constructor.
 */
package brabeto.gui.partscan;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.TitleBoxCreator;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.ToItemWrapper;
import brabeto.bend.misc.TreeHelper;
import brabeto.bend.partscan.PartScanLoader;
import brabeto.gui.misc.BoatListBox;
import brabeto.gui.misc.OkludablePane;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PartScan extends OkludablePane
{
        private final Apt _mainf = Apt.getInst();
        private final PartScanLoader _loader = new PartScanLoader();

        private final BoatListBox _btTree;
        private final ControlBox _cbCtrl;

        public PartScan ( )
                throws SQLException, IOException, BoatException
        {
                // The lambdas read _cbCtrl when they run, not when they are created, so they can
                // be built before _cbCtrl is assigned on the next line.
                this._btTree = new BoatListBox( getOnBack(), getOnOpen(), getOnSelect(), getOnSelectParent() );
                this._cbCtrl = new ControlBox();
                setUp();
        }

        private void setUp ( )
                throws SQLException, IOException, BoatException
        {
                // Closing the screen through the title box empties the registered directories, closes
                // the catalog opened below and returns to Main.
                HBox titleBox = TitleBoxCreator.createTitleBox( "Partial Scan", new TitleBoxCreator.ExecOnClose()
                                {
                                        @Override
                                        public void execOnClose ( )
                                        {
                                                _cbCtrl.clear();
                                                try
                                                {
                                                        _mainf.sql.closeCatalog( false );
                                                        _mainf.x_main();
                                                }
                                                catch ( SQLException | IOException | BoatException e )
                                                {   _mainf.x_opFailed( e );  }
                                        }
                                } );

                // Equal min and max widths fix the control column at 250 pixels, whatever the
                // window width.
                _cbCtrl.setMinWidth( 250 );
                _cbCtrl.setMaxWidth( 250 );

                HBox mainPane = new HBox();
                mainPane.getChildren().addAll( _cbCtrl, _btTree );

                VBox content = new VBox();
                content.getChildren().addAll( titleBox, mainPane );

                set( content );

                // The database is opened only after the layout is set; the first openDir then
                // shows the top level, with null standing for the tree root.
                _mainf.sql.openDB();
                openDir( null );
        }

        /**
         * Clears the ControlBox message, then shows one folder. null lists the top-level items
         * with no path and no back target; a given folder lists its children under the path
         * TreeHelper builds for it and becomes the back target. A fresh ToItemWrapper over the
         * loader's tree wraps the items each time. A BoatException goes to x_opFailed, and the
         * current view stays as it was.
         */
        private void openDir ( BoatListBox.ItemWrapper dir )
        {
                _cbCtrl.folderChange();

                try
                {
                        ToItemWrapper itemWrapper = new ToItemWrapper(_loader.getTree());

                        if ( dir == null )
                        {
                                ArrayList<BoatTree.TreeNode> items = _loader.getItems( null );
                                _btTree.show( null, itemWrapper.getItemWrapper(items), null);
                                _btTree.setBack( null );
                        }
                        else
                        {
                                ArrayList<BoatTree.TreeNode> items = _loader.getItems( dir.getTreeNode() );
                                Path p = TreeHelper.getPath( _loader.getTree(), dir.getTreeNode() );
                                _btTree.show( dir, itemWrapper.getItemWrapper(items), p.toString() );
                                _btTree.setBack( dir );
                        }
                }
                catch ( BoatException e )
                {   _mainf.x_opFailed( e );  }
        }

	/**
	 * Moves up one level. A null parent from TreeHelper means dir is already at the top, so the
	 * root listing is shown; otherwise the parent node is looked up, wrapped with its object and
	 * opened like any folder.
	 */
	private void goBack ( BoatListBox.ItemWrapper dir )
	{
                try
                {
                        BoatTree.TreeNode newdir = TreeHelper.getParent( _loader.getTree(), dir.getTreeNode() );

                        if ( newdir == null )
                                openDir( null );
                        else
                        {
                                AptCatNode obj = TreeHelper.getObjNoNull( _loader.getTree(), newdir );
                                openDir( new BoatListBox.ItemWrapper( newdir, obj ) );
                        }
                }
                catch ( BoatException e )
                {   _mainf.x_opFailed( e );  }
	}

	/**
	 * Back presses with no folder, as after the root listing's setBack(null), are ignored.
	 */
	private BoatListBox.BLBCallBack getOnBack ( )
	{
		return dir ->
			{
			if ( dir != null )
			goBack( dir );
			};
	}

	private BoatListBox.BLBCallOpen getOnOpen ( )
	{
		return dir ->
			openDir( dir );
	}

	/**
	 * parent and index are not used here. The picked tree node's object is looked up and handed to
	 * setNode, which decides whether the add buttons are enabled.
	 */
	private BoatListBox.BLBCallSelect getOnSelect ( )
	{
		return ( parent, index, dir ) ->
			{
                                try
                                {
                                        AptCatNode obj = TreeHelper.getObjNoNull( _loader.getTree(), dir.getTreeNode() );
                                        _cbCtrl.setNode( obj );
                                }
                                catch ( BoatException e )
                                { _mainf.x_opFailed( e ); }
			};
	}

	private BoatListBox.BLBCallSelectParent getOnSelectParent ( )
	{
		return parent ->
			{

			};

	}
}
