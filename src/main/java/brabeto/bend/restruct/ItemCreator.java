/*
 * Adds a new folder or file node to a BoatTree, either as a root node or under the tree node of a
 * given list-box item. The new node's state flag is derived from the current state of the parent's
 * tree object before the node is built, and the parent's database id becomes the node's parent id.
 * A parent in any state this code does not handle makes creation fail with BoatException before
 * the tree is changed.
 */
package brabeto.bend.restruct;

import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Flags;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.TreeHelper;
import brabeto.gui.misc.BoatListBox;

public class ItemCreator {
    private final BoatTree _tree;
    private final BoatListBox.ItemWrapper _parent;
    private final String _name;
    
    /**
     * A null parent makes the created item a root node.
     */
    public ItemCreator(BoatTree tree,BoatListBox.ItemWrapper parent,String nodeName){
        this._tree=tree;
        this._parent=parent;
        this._name=nodeName;
    }
    public void createFolder() throws BoatException{
        BoatTree.ResultAddNode result=_tree.new ResultAddNode();
        AptCatNode customObject;
        byte flag=getNewItemFlag(_parent,true);
        if(_parent==null){
            // A folder with no parent becomes a ROOT_DIR node, whereas a file with no parent stays
            // a FILE node.
            customObject = new AptCatNode(_name,null,null,AptCatNode.NodeType.ROOT_DIR,true,flag);
            _tree.addNodeAsRoot(customObject,result);
        }else{
            customObject = new AptCatNode(_name,null,_parent.getAptNode().id,AptCatNode.NodeType.DIR,true,flag);
            _tree.addNode(_parent.getTreeNode(),customObject,result);
        }
    }
    public void createFile() throws BoatException{
        BoatTree.ResultAddNode result=_tree.new ResultAddNode();
        AptCatNode customObject;
        byte flag=getNewItemFlag(_parent,false);
        if(_parent==null){
            customObject = new AptCatNode(_name,null,null,AptCatNode.NodeType.FILE,true,flag);
            _tree.addNodeAsRoot(customObject,result);
        }else{
            customObject = new AptCatNode(_name,null,_parent.getAptNode().id,AptCatNode.NodeType.FILE,true,flag);
            _tree.addNode(_parent.getTreeNode(),customObject,result);
        }
    }
    // Flag of a new item, derived from the state of its parent
    private byte getNewItemFlag(BoatListBox.ItemWrapper parent, boolean targetIsFolder) throws BoatException {
        int ret;
        byte parentFlag;
        if(parent==null){
            // With no parent the state is taken as 0.
            parentFlag=0;
        }else{
            parentFlag=TreeHelper.getObjNoNull(_tree, parent.getTreeNode()).currentState;
        }
        switch(parentFlag){
            case Flags.STATE_NOT_DEFINED  : ret=0;break;
            case Flags.DIR_NOT_SELECTED  : ret=0;break;
            case Flags.DIR_SELECTED :
            case Flags.DIR_TOP_LEVEL : ret=10;break;
            case Flags.PATH :
            case Flags.PATH_NOT_SEL : ret=0;break;
            // Reached for any parent state outside the cases above, such as a file.
            default : throw new BoatException("#ff234567 Wrong flag");
        }
        if(!targetIsFolder && (ret == 10)){
            return 3;
        }else{
            return(byte)ret;
        }
    }
}
