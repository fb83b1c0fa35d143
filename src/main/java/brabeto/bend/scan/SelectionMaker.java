package brabeto.bend.scan;

import brabeto.Apt;
import brabeto.AptCatNode;
import brabeto.AptCatNode.NodeType;
import brabeto.Directory;
import brabeto.Flags;
import brabeto.NewFile;
import brabeto.ResultWrapper;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.BoatTree.TreeNode;
import brabeto.bend.misc.TreeHelper;

import java.util.ArrayList;

/**
 * Changes certain tree items with certain flags in catalog, directories, and temp.
 * When 'usrIgno' select files.
 * Remove dirs from catalog when deleted by user.
 * When newFile (only in temp, and not in catalog), and 'notSel' select file and delete from temp.
 */
public class SelectionMaker
{
    private Apt _mainf;
    private final BoatTree _tree;
    
    public SelectionMaker(Apt mainf, BoatTree tree) {
        _mainf = mainf;
        _tree = tree;
    }

    /**
     * Walks the tree breadth-first from a queue that holds the nodes whose children still need
     * processing. A null entry stands for the root level. A stop request is checked after each
     * node, so the walk can end with nodes still queued.
     */
    public void makeSelection() throws Exception {
        ArrayList<TreeNode> processList = new ArrayList<>();
        processList.add(null); // start at root
        while (!processList.isEmpty()) {
            // Taking from the front keeps the order first in, first out, so parents are handled
            // before their children.
            TreeNode node = processList.remove(0);
            execMakeSelection(node, processList);
            
            if (_mainf.isStopped())
                break;
        }
    }
    
    private void execMakeSelection(TreeNode node, ArrayList<TreeNode> processList) throws Exception {
        ArrayList<TreeNode> children = TreeHelper.getChildren(_tree, node);
        for (TreeNode child : children) {
            if (_mainf.isStopped())
                break;
            
            AptCatNode aptNode = TreeHelper.getObjNoNull(_tree, child);
            Long id = aptNode.id;
            Long origId = aptNode.origId;

            if (aptNode.type == NodeType.DIR || aptNode.type == NodeType.ROOT_DIR) {
                
                // A dir in this state with loaded false is not queued, so nothing below it is
                // visited.
                if (aptNode.currentState == Flags.DIR_SELECTED) {
                    if (aptNode.loaded) {
                        // If dir was excluded, then it's usrSel>usrIgno.
                        // If loaded, it wasn't excluded, so process children.
                        processList.add(child);
                    } 
                } else {
                    // mark all files and dirs
                    ArrayList<Directory> dirs = _mainf.getAllDirs(id);
                    // Only the dirs returned by getAllDirs are removed here. This dir is appended
                    // to the list afterwards, so it is not passed to this call, but the file
                    // queries below still cover its own files.
                    _mainf.sql.deleteDirsFromCat(dirs);
                    
                    _mainf.sql.updateDirectoryFlag(id, Flags.DIR_NOT_SELECTED);
                    
                    Directory dir = new Directory();
                    dir.id = id;
                    dirs.add(dir);
                    
                    ResultWrapper rw = null;
                    // Results come in batches. The previous wrapper is passed back to get the next
                    // batch, and null ends the loop.
                    while ( (rw = _mainf.sql.getFilesWithOrigId(dirs, rw)) != null) {
                        @SuppressWarnings("unchecked")
                        ArrayList<NewFile> files = (ArrayList<NewFile>) rw.obj;
                        ArrayList<Long> origIds = new ArrayList<>();
                        for (NewFile file : files)
                            origIds.add(file.origId);
                        
                        _mainf.sql.updateFilesFlag(Flags.FILE_DELETED, origIds); // 1 = usrIgno
                    }
                    // delete from temp without select
                    _mainf.sql.deleteNewFromTempByDir(dirs);
                }
            } else {
                // file
                if (origId != null) {
                    // update flag without select if changed
                    _mainf.sql.updateFileFlag(origId, aptNode.currentState);
                } else {
                    // A file known only from temp is added to the catalog only in state 2. In any
                    // other state it stays in temp untouched. It is added before being deleted
                    // from temp, so if addFile throws, the entry is still in temp.
                    if (aptNode.currentState == Flags.FILE_NOT_SELECTED) {
                        _mainf.sql.addFile(aptNode.parent, aptNode.name, Flags.FILE_NOT_SELECTED, "notSel"); // 2 - usrSel
                        _mainf.sql.deleteNewFileFromTemp(id); // remove newFile from temp
                    }
                }
            }
        }
    }

}
