/*
 * White, padded pane that shows a single centred label whose text can be changed later with
 * setText.
 */
package brabeto.gui.misc;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

public class InfoDlg extends FlowPane {
    
    private final Label _lbl;
    
    public InfoDlg() {
        this("");
    }
    
    public InfoDlg(String txt) {
        
        this.setPadding(new Insets(25, 25, 25, 25));
        this.setAlignment(Pos.CENTER);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the pane stays at its preferred size
        // instead of growing to fill its parent.
        this.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        this.setStyle("-fx-background-color: white"); 
        
        this._lbl = new Label(txt);
        this.getChildren().add(_lbl);
    }
    
    public void setText(String txt) {
        _lbl.setText(txt);
    }
}
