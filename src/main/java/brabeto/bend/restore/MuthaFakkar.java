package brabeto.bend.restore;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.RestorePane;
import brabeto.ResultWrapper;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.ToItemWrapper;
import brabeto.bend.misc.TreeHelper;
import brabeto.gui.misc.BoatListBox;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Mutha fakkar:
 * # tree view 
 * - restore pane tree view
 * 
 * Thing is that all dirs that should be restored are put 
 * into temporary database. This is easier for getting and sorting
 * of directories of specified kind.
 * Also files are fetched from catalog on the fly.
 * 
 */
public class MuthaFakkar {
    private Apt                        _mainf;
    /**
     * A private in-memory H2 database holding the dir rows for the current mode. It is replaced on
     * each setUpTree and closed by done.
     */
    private Connection                 memDB = null;
    private BoatTree                   _tree;
    private RestorePane.Mode           _mode;
    private boolean                    _rootLoaded;

    /**
     * These are file flag sets per mode. ALL_FLAGS is the union of ACTIVE, DESELECT and DELETED,
     * plus 2.
     */
    public static final byte []ACTIVE_FLAGS = new byte [] {
          Flags.FILE_TOP_LEVEL
        , Flags.FILE_SELECTED
    };
    public static final byte []DESELECT_FLAGS = new byte[] {
          Flags.REMOVE
        , Flags.FILE_DESELECTED
    };
    public static final byte []DELETED_FLAGS = new byte[] {
        Flags.FILE_DELETED
    };
    public static final byte []ALL_FLAGS = new byte[] {
          Flags.FILE_TOP_LEVEL
        , Flags.FILE_SELECTED
        , Flags.FILE_NOT_SELECTED
        , Flags.FILE_DESELECTED
        , Flags.FILE_DELETED
        , Flags.REMOVE
    };

    public MuthaFakkar(Apt mainf) {
        _mainf = mainf;
        reset();
    }

    /**
     * reset leaves memDB open; it is closed only when it is replaced or in done.
     */
    private void reset() {
        _tree    = null;
        _mode    = null;
        _rootLoaded = false;
    }
    public void done() throws SQLException {
        if (memDB != null) memDB.close();
    }
    /**
     * Set up dir's for root as List for later usage.
     * @param mode
     * @throws SQLException 
     */
    public void setUpTree(RestorePane.Mode mode) throws SQLException {
        reset();
        // After WRONG, _tree stays null and no mem DB is built.
        if (mode == RestorePane.Mode.WRONG) { return; }
        this._tree = new BoatTree();
        this._mode = mode;
        // mem DB that has been closed already with new opening
        this.constructMemDB();
        _mainf.sql.restoreFillMemDB(memDB, mode);
        // then fill tree on the fly
    }
    /**
     * One call, one node children. 
     * @param inNode for children to be fetched
     * @return list with children
     * @throws BoatException
     * @throws SQLException 
     */
    public ArrayList<BoatListBox.ItemWrapper> getItems(BoatTree.TreeNode inNode) 
            throws BoatException, SQLException {
        // check if node has already been touched
        // or put inNode
        ArrayList<BoatTree.TreeNode> treeNodes = new ArrayList();
        BoatTree.Stat result;
        if (inNode == null) {
            // get root children
            if(!_rootLoaded) {
                putStuffInTree(null);
                _rootLoaded = true;
            }
            result = _tree.getRootNodes(treeNodes);
        } else {
            // get children of node
            AptCatNode nodeObj = TreeHelper.getObjNoNull(_tree, inNode);
            // A node without an id has no children; it returns an empty list with OK status.
            if (nodeObj.id != null) {
                // get content from DB
                if (!nodeObj.loaded) {
                    this.putStuffInTree(inNode);
                    nodeObj.setLoaded();
                }
                result = _tree.getChildren(inNode, treeNodes);
            } else {
                result = BoatTree.Stat.OK;
            }
        }
        if (result != BoatTree.Stat.OK) {
            throw new BoatException("Get children failed");
        }
        return new ToItemWrapper(_tree).getItemWrapper(treeNodes);
    }
    /**
     * Fill node (or root when null) with dirs and files.
     * 
     * @param inNode to fill
     * @throws BoatException
     * @throws SQLException 
     */
    public void putStuffInTree(BoatTree.TreeNode inNode) throws BoatException, SQLException {
        this.storeDirInTree(inNode);
        this.storeFileInTree(inNode);
    }
    /**
     * Put dirs into tree. 
     */
    private void storeDirInTree(BoatTree.TreeNode requestNode) throws BoatException, SQLException {
        // A null parentId asks for top-level dirs, which are added as roots.
        Long parentId = null;
        if (requestNode != null) {
            parentId = TreeHelper.getObjNoNull(_tree, requestNode).id;
        }
        ResultWrapper<ArrayList<Directory>> rs = null;
        while ((rs = this.getChildrenDirs(_mode, parentId, rs)) != null) {
            for (Directory dir : rs.obj) {
                BoatTree.Stat ret;
                AptCatNode catNode = new AptCatNode(
                        dir.name, dir.id, null, AptCatNode.NodeType.DIR, true, dir.flag, dir.flag);
                if (parentId == null) {
                    ret = this._tree.addNodeAsRoot(catNode, this._tree.new ResultAddNode());
                } else {
                    ret = this._tree.addNode(requestNode, catNode, this._tree.new ResultAddNode());
                }
                if (ret != BoatTree.Stat.OK) {
                    throw new BoatException("Add as root failed");
                }
            }
        }
    }
    private ResultWrapper <ArrayList<Directory>> getChildrenDirs(RestorePane.Mode mode, Long parentId, ResultWrapper<ArrayList<Directory>> rs) throws SQLException {
        ResultWrapper <ArrayList<Directory>> rets;
        // ALL reads dirs straight from the catalog with a fixed flag list, not from the mem DB.
        // WRONG returns null, which ends the caller's loop at once, and every other mode reads the
        // mem DB.
        switch (mode) {
            case ALL:
                rets = _mainf.sql.getChildrenDirs(rs, parentId
                        , Flags.PATH, Flags.PATH_NOT_SEL, Flags.DIR_TOP_LEVEL
                        , Flags.DIR_SELECTED, Flags.DIR_NOT_SELECTED, Flags.DIR_DELETED
                        , Flags.REMOVE
                );
                break;
            case WRONG:
                rets = null;
                break;
            default:
            case ACTIVE:
            case ACTIVE_VERSION:
            case DESELECT:
            case DESELECT_VERSION:
            case DELETED:
            case DELETED_VERSION:
                rets = this.getChildrenDirsMDB(parentId, rs);
        }
        return rets;
    }
    
    /**
     * Get directories from temporary database.
     * 
     * @param parentId to search for
     * @param rWrapper to ensure call is paginated
     * @return
     * @throws SQLException 
     */
    private ResultWrapper <ArrayList<Directory>> getChildrenDirsMDB(Long parentId, ResultWrapper<ArrayList<Directory>> rWrapper) throws SQLException {
        long  lastId;
       int     page;
        String query;
        int parIdx = 1;
        lastId = -1;
        // Keyset paging of 250 rows ordered by id. If a page ends at id 250, the next one asks for
        // id > 250, and an empty page returns null to end the loop. Ids must be unique among
        // siblings, or rows sharing the boundary id are skipped.
        page   = 250;
        if (parentId == null) {
            if (rWrapper == null) {
                query = "select * from dirs where parent is null order by id asc limit " + page;
            } else {
                query = "select * from dirs where parent is null and id > ? order by id asc limit " + page;
            }
            try (PreparedStatement statement = memDB.prepareStatement(query)) {
                // parIdx keeps the bound values in step with the ? marks, which differ per query.
                if (rWrapper != null) { statement.setLong(parIdx++, rWrapper.last); }
                try ( ResultSet result = statement.executeQuery() ) {
                    ArrayList<Directory>  dirs = new ArrayList();;
                    while (result.next()) {
                        Directory dir = new Directory();
                        dir.id   = lastId = result.getLong("id");
                        dir.name = result.getString("name");
                        // JDBC getLong returns 0 for SQL NULL, so root dirs get parentId 0 rather
                        // than null.
                        dir.parentId  = result.getLong("parent");
                        dir.flag = result.getByte("flag");
                        dirs.add(dir);
                    }
                    return  dirs.isEmpty() ? null :
                            new ResultWrapper (lastId, dirs);
                }
            }
        } else {
            if (rWrapper == null) {
                query = "select * from dirs where parent = ? order by id asc limit " + page;
            } else {
                query = "select * from dirs where parent = ? and id > ? order by id asc limit " + page;
            }
            try (PreparedStatement statement = memDB.prepareStatement(query)) {
                statement.setLong(parIdx++, parentId);
                if (rWrapper != null) { statement.setLong(parIdx++, rWrapper.last); }
                try ( ResultSet result = statement.executeQuery() ) {
                    ArrayList<Directory>  dirs = new ArrayList();;
                    while (result.next()) {
                        Directory dir = new Directory();
                        dir.id   = lastId = result.getLong("id");
                        dir.name = result.getString("name");
                        dir.parentId  = result.getLong("parent");
                        dir.flag = result.getByte("flag");

                        dirs.add(dir);
                    }
                    return  dirs.isEmpty() ? null :
                            new ResultWrapper (lastId, dirs);
                }
            }
        }
    }
    /**
     *
     * @param requestNode
     * @throws SQLException 
     */
    private void storeFileInTree(BoatTree.TreeNode requestNode) 
            throws SQLException, BoatException {
        // The top level holds dirs only; files are listed only under an expanded node.
        if (requestNode == null) {
            return;
        }
        // getFiles takes a primitive long, so this id must not be null. getItems calls here only
        // for nodes that have an id.
        Long parentId = TreeHelper.getObjNoNull(_tree, requestNode).id;
        ResultWrapper<ArrayList<AptFile>> rs = null;
        while ((rs = this.getFiles(parentId, rs)) != null) {
            for (AptFile file : rs.obj) {
                
                AptCatNode catNode = new AptCatNode(
                        file.name, file.id, file.parentId, AptCatNode.NodeType.FILE, true, file.flag, file.flag);
                if (this._tree.addNode(requestNode, catNode, this._tree.new ResultAddNode()) != BoatTree.Stat.OK) {
                    throw new BoatException("Add to tree error");
                }
            }
        }
    }
    /**
     * Don't put here file in file with rest file list.
     * Reason is that file list is for file showing that is not connected with 
     * tree shit.
     */
    private ResultWrapper <ArrayList<AptFile>>getFiles(long parentId, ResultWrapper<ArrayList<AptFile>> rWrapper) throws SQLException {
        ResultWrapper <ArrayList<AptFile>>rets = null;
        // Unlisted modes give null, so no files are added. The VERSION modes call
        // getFilesWithVersion, which takes the parent id before the wrapper.
        switch (_mode) {
            case ALL:
                rets = _mainf.sql.getChildrenFiles(rWrapper, parentId, MuthaFakkar.ALL_FLAGS); 
                break;
            // active
            case ACTIVE:
                rets = _mainf.sql.getChildrenFiles(rWrapper, parentId, MuthaFakkar.ACTIVE_FLAGS); 
                break;
            case ACTIVE_VERSION:
                rets = _mainf.sql.getFilesWithVersion(parentId, rWrapper, MuthaFakkar.ACTIVE_FLAGS);
                break;
            // deselect
            case DESELECT:
                rets = _mainf.sql.getChildrenFiles(rWrapper, parentId, MuthaFakkar.DESELECT_FLAGS); 
                break;
            case DESELECT_VERSION:
                rets = _mainf.sql.getFilesWithVersion(parentId, rWrapper, MuthaFakkar.DESELECT_FLAGS);
                break;
            // deleted
            case DELETED:
                rets = _mainf.sql.getChildrenFiles(rWrapper, parentId, MuthaFakkar.DELETED_FLAGS); 
                break;
            case DELETED_VERSION:
                rets = _mainf.sql.getFilesWithVersion(parentId, rWrapper, MuthaFakkar.DELETED_FLAGS);
                break;
            default:
                break;
        }
        return rets;
    }

    /**
     * Make sure it's only for dir creation, and thta these dirs will exist
     * only when this is RestorePane and has temporary kind of gown-up items.
     * Meaning, will be deleted in the end.
     */
    private void constructMemDB () throws SQLException {
        if (memDB != null) memDB.close();
        memDB = DriverManager.getConnection("jdbc:h2:mem:", "sa", "");
        // The table has no key or index. A root dir has a null parent, which the "parent is null"
        // queries rely on.
        String crDirDB = "CREATE TABLE dirs(id BIGINT, name VARCHAR NOT NULL, parent BIGINT, flag TINYINT NOT NULL);";
        Statement statement;
        statement = memDB.createStatement();
        statement.executeUpdate(crDirDB);         // create mem db
    }

    public BoatTree getTree() {
        return _tree;
    }
}
