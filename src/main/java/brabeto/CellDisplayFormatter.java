/*
 * Fills a tree label from an AptCatNode. The text gets a marker prefix and then either debug
 * details or a state tag; the label can also get a state colour, and directories get a folder
 * icon. The three booleans let each cell type choose flag tags, colours and debug output
 * independently.
 */
package brabeto;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

public class CellDisplayFormatter {
    private final Image _image;

    public CellDisplayFormatter(Apt f) {
        _image = f.getFolderImage();
    }

    public void apply(AptCatNode n, Label label, boolean displayFlag, boolean applyColors, boolean add_debug) {
        String txt;
        Byte sc = n.currentState;
        Byte so = n.origState;

        // An asterisk marks nodes whose current state is 13 or 14, or that carry an origId. For
        // example, name a.txt with an origId, state FILE_DESELECTED and flags on gives "  * a.txt
        // [Deselected]".
        if ((sc == 13) || (sc == 14)) {
            txt = "  * " + n.name;
        } else {
            if (n.origId != null) {
                txt = "  * " + n.name;
            } else {
                txt = "  " + n.name;
            }
        }

        // Debug output replaces the state tag with the id, the parent, the current and original
        // state names with their numbers, and the path.
        if (add_debug) {
            txt += " [";
            txt += n.id == null ? "NULL" : n.id;
            txt += ",(p)";
            txt += n.parent == null ? "NULL" : n.parent;
            txt += "]";
            txt += " [(c)" + Flags.get(sc) + "(" + sc + ")/(o)" + Flags.get(so) + "(" + so + ")]";
            txt += (n.path == null) ? " []" : " [" + n.path + "]";
        } else {
            if (displayFlag) {
                switch (sc) {
                    case Flags.FILE_DELETED:
                    case Flags.DIR_DELETED:
                        txt += " [Deleted]";
                        break;
                    case Flags.FILE_NOT_SELECTED:
                    case Flags.DIR_NOT_SELECTED:
                        txt += " [Not selected]";
                        break;
                    case Flags.FILE_DESELECTED:
                        txt += " [Deselected]";
                        break;
                    case Flags.REMOVE:
                        txt += " [Marked for removal]";
                        break;
                }
            }
        }

        label.textProperty().setValue(txt);

        if (applyColors) {
            // Removed and deleted states show red, not-selected and deselected ones gray, and all
            // others black, each at 0.85 opacity. When colours are off, the previous fill stays in
            // place.
            switch (sc) {
                case Flags.FILE_DELETED:
                case Flags.REMOVE:
                case Flags.DIR_DELETED:
                    label.setTextFill(Color.web("red", 0.85));
                    break;
                case Flags.FILE_NOT_SELECTED:
                case Flags.FILE_DESELECTED:
                case Flags.DIR_NOT_SELECTED:
                    label.setTextFill(Color.web("gray", 0.85));
                    break;
                default:
                    label.setTextFill(Color.web("black", 0.85));
                    break;
            }
        }

        if ((n.type == AptCatNode.NodeType.DIR) || (n.type == AptCatNode.NodeType.ROOT_DIR)) {
            if (_image != null) {
                // A new ImageView is made on each call, since one view node can have only one
                // scene graph parent; the Image itself is shared.
                label.setGraphic(new ImageView(_image));
            }
        } else {
            // Cleared for other types so a reused label loses an earlier folder icon.
            label.setGraphic(null);
        }
    }
}
