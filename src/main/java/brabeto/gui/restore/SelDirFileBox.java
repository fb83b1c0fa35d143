/*
 * Shows which restore entry is selected as a single label: a folder-icon label for a directory, a
 * plain label for a file, or a fixed "(none selected)" text when there is no selection. The three
 * labels are built once and reused; setVal clears the children before adding one of them, so the
 * box holds exactly one label at a time.
 */
package brabeto.gui.restore;

import brabeto.Apt;
import brabeto.bend.restore.XRestoreData;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;

public class SelDirFileBox extends FlowPane {
    private final File _file;
    private final Dir _dir;
    private final None _none;


    public SelDirFileBox(){
        super();
        _file = new File();
        _dir = new Dir();
        _none = new None();
    }


    /**
     * Null takes priority over the directory check, so selected.dir() is only called on a non-null
     * entry.
     */
    public final void setVal(XRestoreData selected){
        getChildren().clear();
        if (selected==null)
            getChildren().add(_none);
        else
        if (selected.dir())  {
            _dir.setName(selected.getName());
            getChildren().add(_dir);
        }
        else {
            _file.setName(selected.getName());
            getChildren().add(_file);
        }
    }


    private class File extends Label {


        public File(){
            super();
        }


        public void setName(String text){
            this.setText(text);
        }
    }


    private class Dir extends Label {


        public Dir(){
            super();
            this.setGraphic(new ImageView(Apt.getInst().getFolderImage()));
        }


        public void setName(String text){
            this.setText(text);
        }
    }


    private class None extends Label {


        public None(){
            super("(none selected)");
        }
    }
}
