/*
 * Moves an item in a BoatTree, either to root level or under a destination item, and then rewrites
 * state flags to fit the new place. move() clears the item's selection path, asks the tree to move
 * the node, and only when the tree reports OK chooses a flag mapping from the destination's state
 * and whether the item is a file. The mappings change the item's own flag and, under a
 * not-selected destination folder, mark that destination as a not-selected path; some also rebuild
 * the item's path through SelectionHandler. A flag that a mapping does not list throws
 * BoatException after the tree has already moved the node.
 */
package brabeto.bend.restruct;

import brabeto.AptCatNode;
import brabeto.BoatException;
import brabeto.Flags;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.SelectionHandler;
import brabeto.gui.misc.BoatListBox;

/**
 * Moves a tree item and updates the state flags of the item and its destination.
 */
public class Mover {
    private final BoatTree _tree;
    /**
     * A null destination moves the item to root level.
     */
    private final BoatListBox.ItemWrapper _item,_dest; //dest can be null

    public Mover(BoatTree tree, BoatListBox.ItemWrapper item, BoatListBox.ItemWrapper dest){
        this._tree=tree;
        this._item=item;
        this._dest=dest;
    }
    public void move() throws BoatException{
        BoatTree.ResultCanMove result=_tree.new ResultCanMove();
        SelectionHandler handler=new SelectionHandler(_tree,_item);
        handler.clearPath();
        BoatTree.Stat stat;
        if(_dest==null){
            stat=_tree.makeNodeRoot(_item.getTreeNode(),result);
        }else{
            stat=_tree.moveNode(_item.getTreeNode(),_dest.getTreeNode(),result);
        }
        // A failed tree move throws here, before any flag is changed.
        if(stat!=BoatTree.Stat.OK){
            throw new BoatException("Move failed.");
        }
        if(_dest==null){
            makeRoot();
        }else{
            moveToDest();
        }
    }
    /**
     * At root level, 8 becomes 0, 10 becomes 13 and 15 becomes 12; 0, 12 and 13 stay. Files: 2
     * and 7 clear to 0, 3 and 14 become 14.
     */
    private void makeRoot() throws BoatException{
        AptCatNode itemAsAptNode=_item.getAptNode();
        byte cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED: 
            case Flags.PATH: 
            case Flags.DIR_TOP_LEVEL: 
                break;
            case Flags.DIR_NOT_SELECTED : itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); break;
            case Flags.DIR_SELECTED : itemAsAptNode.setCurrentState(Flags.DIR_TOP_LEVEL); break;
            case Flags.PATH_NOT_SEL: itemAsAptNode.setCurrentState(Flags.PATH); break;
            case Flags.FILE_NOT_SELECTED :
            case Flags.FILE_DESELECTED : itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); break;
            case Flags.FILE_SELECTED :
            case Flags.FILE_TOP_LEVEL : itemAsAptNode.setCurrentState(Flags.FILE_TOP_LEVEL); break;
            default:throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * Dispatches on the destination's flag and the item's type; destinations with a flag not
     * listed, such as a file flag, throw.
     */
    private void moveToDest() throws BoatException{
        AptCatNode dest;
        dest=_dest.getAptNode();
        byte destFlag;
        destFlag=dest.currentState;
        switch(destFlag){
            case Flags.STATE_NOT_DEFINED  : 
                if(_item.getAptNode().type==AptCatNode.NodeType.FILE){
                    moveFileOnSND();
                }else{
                    moveDirOnSND();
                }
                break;
            case Flags.DIR_NOT_SELECTED  : 
                if(_item.getAptNode().type==AptCatNode.NodeType.FILE){
                    moveFileOnDIR_NOT_SEL();
                }else{
                    moveDirOnDIR_NOT_SEL();
                }
                break;
            case Flags.PATH_NOT_SEL : 
                if(_item.getAptNode().type==AptCatNode.NodeType.FILE){
                    moveFileOnPATH_NOT_SEL();
                }else{
                    moveDirOnPATH_NOT_SEL();
                }
                break;
            case Flags.DIR_SELECTED : 
                if(_item.getAptNode().type==AptCatNode.NodeType.FILE){
                    moveFileOnDIR_SELECTED();
                }else{
                    moveDirOnDIR_SELECTED();
                }
                break;
            case Flags.PATH : 
                if(_item.getAptNode().type==AptCatNode.NodeType.FILE){
                    moveFileOnPATH();
                }else{
                    moveDirOnPATH();
                }
                break;
            case Flags.DIR_TOP_LEVEL : 
                if(_item.getAptNode().type==AptCatNode.NodeType.FILE){
                    moveFileOnDIR_TOP_LEVEL();
                }else{
                    moveDirOnDIR_TOP_LEVEL();
                }
                break;
            default : throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * On an undefined destination, selected folders and paths rebuild their path through
     * SelectionHandler before their flag is set: DIR_SELECTED becomes DIR_TOP_LEVEL and
     * PATH_NOT_SEL becomes PATH, while DIR_NOT_SELECTED becomes undefined.
     */
    private void moveDirOnSND() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : break;
            case Flags.DIR_NOT_SELECTED  : 
                itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); 
                break;
            case Flags.DIR_SELECTED : 
                new SelectionHandler(_tree,_item).createPath(); 
                itemAsAptNode.setCurrentState(Flags.DIR_TOP_LEVEL);
                break;
            case Flags.PATH : 
                new SelectionHandler(_tree,_item).createPath();
                itemAsAptNode.setCurrentState(Flags.PATH); 
                break;
            case Flags.DIR_TOP_LEVEL : 
                new SelectionHandler(_tree,_item).createPath();
                itemAsAptNode.setCurrentState(Flags.DIR_TOP_LEVEL); 
                break;
            case Flags.PATH_NOT_SEL : 
                new SelectionHandler(_tree,_item).createPath();
                itemAsAptNode.setCurrentState(Flags.PATH); 
                break;
            default: throw new BoatException("Wrong flag in Mover @ ");
        }
        
    }
    /**
     * Under a PATH destination the mapping equals makeRoot's: a selected folder becomes top level,
     * a not-selected one undefined, and PATH_NOT_SEL becomes PATH; no path is rebuilt.
     */
    private void moveDirOnPATH() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : break;
            case Flags.DIR_NOT_SELECTED  : itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); break;
            case Flags.DIR_SELECTED : itemAsAptNode.setCurrentState(Flags.DIR_TOP_LEVEL); break;
            case Flags.PATH : break;
            case Flags.DIR_TOP_LEVEL : break;
            case Flags.PATH_NOT_SEL : itemAsAptNode.setCurrentState(Flags.PATH); break;
            default          : throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * Under a top-level folder the item takes on the selection of its parent: undefined becomes
     * DIR_NOT_SELECTED, PATH becomes PATH_NOT_SEL and DIR_TOP_LEVEL becomes DIR_SELECTED.
     */
    private void moveDirOnDIR_TOP_LEVEL() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : itemAsAptNode.setCurrentState(Flags.DIR_NOT_SELECTED); break;
            case Flags.DIR_NOT_SELECTED  : break;
            case Flags.DIR_SELECTED : break;
            case Flags.PATH : itemAsAptNode.setCurrentState(Flags.PATH_NOT_SEL); break;
            case Flags.DIR_TOP_LEVEL : itemAsAptNode.setCurrentState(Flags.DIR_SELECTED); break;
            case Flags.PATH_NOT_SEL : break;
            default          : throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * Same mapping as for a DIR_TOP_LEVEL destination, since both parents are selected.
     */
    private void moveDirOnDIR_SELECTED() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : itemAsAptNode.setCurrentState(Flags.DIR_NOT_SELECTED); break;
            case Flags.DIR_NOT_SELECTED  : break;
            case Flags.DIR_SELECTED : break;
            case Flags.PATH : itemAsAptNode.setCurrentState(Flags.PATH_NOT_SEL); break;
            case Flags.DIR_TOP_LEVEL : itemAsAptNode.setCurrentState(Flags.DIR_SELECTED); break;
            case Flags.PATH_NOT_SEL : break;
            default          : throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * Same mapping as for a PATH destination.
     */
    private void moveDirOnPATH_NOT_SEL() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : break;
            case Flags.DIR_NOT_SELECTED  : itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); break;
            case Flags.DIR_SELECTED : itemAsAptNode.setCurrentState(Flags.DIR_TOP_LEVEL); break;
            case Flags.PATH : break;
            case Flags.DIR_TOP_LEVEL : break;
            case Flags.PATH_NOT_SEL : itemAsAptNode.setCurrentState(Flags.PATH); break;
            default          : throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * The item's flag changes as under a PATH destination, and whenever the item carries any
     * selection the destination folder becomes PATH_NOT_SEL, so a not-selected folder holding
     * selected content is marked as a path.
     */
    private void moveDirOnDIR_NOT_SEL() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode(),destAsAptNode=_dest.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : break;
            case Flags.DIR_NOT_SELECTED  : itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); break;
            // For example a DIR_SELECTED folder dropped into a DIR_NOT_SELECTED one ends as
            // DIR_TOP_LEVEL inside a PATH_NOT_SEL destination.
            case Flags.DIR_SELECTED : itemAsAptNode.setCurrentState(Flags.DIR_TOP_LEVEL); destAsAptNode.setCurrentState(Flags.PATH_NOT_SEL); break;
            case Flags.PATH : destAsAptNode.setCurrentState(Flags.PATH_NOT_SEL); break;
            case Flags.DIR_TOP_LEVEL : destAsAptNode.setCurrentState(Flags.PATH_NOT_SEL); break;
            case Flags.PATH_NOT_SEL : itemAsAptNode.setCurrentState(Flags.PATH); destAsAptNode.setCurrentState(Flags.PATH_NOT_SEL); break;
            default          : throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * On an undefined destination a not-selected or deselected file becomes undefined, and a
     * selected or top-level file rebuilds its path and becomes FILE_TOP_LEVEL.
     */
    private void moveFileOnSND() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : break;
            case Flags.FILE_NOT_SELECTED  :
            case Flags.FILE_DESELECTED  : itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); break; 
            case Flags.FILE_SELECTED  :
            case Flags.FILE_TOP_LEVEL :
                new SelectionHandler(_tree,_item).createPath(); 
                itemAsAptNode.setCurrentState(Flags.FILE_TOP_LEVEL); break; 
            default: throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * Under a PATH destination a selected file becomes top level and not-selected or deselected
     * files become undefined; no path is rebuilt.
     */
    private void moveFileOnPATH() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : break;
            case Flags.FILE_TOP_LEVEL : break; 
            case Flags.FILE_NOT_SELECTED  :
            case Flags.FILE_DESELECTED  : itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); break; 
            case Flags.FILE_SELECTED  : itemAsAptNode.setCurrentState(Flags.FILE_TOP_LEVEL); break; 
            default: throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * Under a top-level folder a top-level file becomes FILE_SELECTED and the other file states
     * stay.
     */
    private void moveFileOnDIR_TOP_LEVEL() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            // An undefined file with no id becomes FILE_NOT_SELECTED; one with an id becomes
            // FILE_DESELECTED.
            case Flags.STATE_NOT_DEFINED  : if(itemAsAptNode.id==null){itemAsAptNode.setCurrentState(Flags.FILE_NOT_SELECTED);}else{itemAsAptNode.setCurrentState(Flags.FILE_DESELECTED);} break;
            case Flags.FILE_NOT_SELECTED  : break;
            case Flags.FILE_SELECTED  : break;
            case Flags.FILE_DESELECTED  : break; 
            case Flags.FILE_TOP_LEVEL : itemAsAptNode.setCurrentState(Flags.FILE_SELECTED); break; 
            default: throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * Same mapping as for a DIR_TOP_LEVEL destination.
     */
    private void moveFileOnDIR_SELECTED() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : if(itemAsAptNode.id==null){itemAsAptNode.setCurrentState(Flags.FILE_NOT_SELECTED);}else{itemAsAptNode.setCurrentState(Flags.FILE_DESELECTED);} break;
            case Flags.FILE_NOT_SELECTED  : break;
            case Flags.FILE_SELECTED  : break;
            case Flags.FILE_DESELECTED  : break; 
            case Flags.FILE_TOP_LEVEL : itemAsAptNode.setCurrentState(Flags.FILE_SELECTED); break; 
            default: throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * Same mapping as for a PATH destination.
     */
    private void moveFileOnPATH_NOT_SEL() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : break;
            case Flags.FILE_TOP_LEVEL : break; 
            case Flags.FILE_NOT_SELECTED  :
            case Flags.FILE_DESELECTED  : itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); break; 
            case Flags.FILE_SELECTED  : itemAsAptNode.setCurrentState(Flags.FILE_TOP_LEVEL); break; 
            default: throw new BoatException("Wrong flag in Mover @ ");
        }
    }
    /**
     * Under a not-selected folder, a selected or top-level file becomes FILE_TOP_LEVEL and turns
     * the destination into PATH_NOT_SEL; not-selected and deselected files become undefined and
     * leave the destination as it was.
     */
    private void moveFileOnDIR_NOT_SEL() throws BoatException{
        byte cS;
        AptCatNode itemAsAptNode=_item.getAptNode(),destAsAptNode=_dest.getAptNode();
        cS=itemAsAptNode.currentState;
        switch(cS){
            case Flags.STATE_NOT_DEFINED  : break;
            case Flags.FILE_NOT_SELECTED  :
            case Flags.FILE_DESELECTED  : itemAsAptNode.setCurrentState(Flags.STATE_NOT_DEFINED); break; 
            case Flags.FILE_SELECTED  :
            case Flags.FILE_TOP_LEVEL : destAsAptNode.setCurrentState(Flags.PATH_NOT_SEL); itemAsAptNode.setCurrentState(Flags.FILE_TOP_LEVEL); break; 
            default: throw new BoatException("Wrong flag in Mover @ ");
        }
    }
}
