/*
 * StackPane whose children are replaced as a group by set. getBlocker builds a white or black
 * translucent pane meant to be stacked over content. The colour and opacity are read when
 * getBlocker is called, so they must be set before that call.
 */
package brabeto.gui.misc;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public class OkludablePane extends StackPane {
    
    private final double DEFAULT_OPACITY = 0.45;
    private double _opacity;
    private boolean _useDark;
        
    public void useDark() {
        _useDark = true;
    }
    
    public void useLight() {
        _useDark = false;
    }
    
    public void setBlockerOpacity(double op) {
        _opacity = op;
    }
    
    public void setBlockerOpacity() {
        _opacity = DEFAULT_OPACITY;
    }
    
    public OkludablePane() {
        _opacity = DEFAULT_OPACITY;
        _useDark = false;
        this.setStyle("-fx-background-color: white"); 
    }

    public void set(Node...n) {
        this.getChildren().clear();
        this.getChildren().addAll(n);
    }
    
    public Pane getBlocker() {
        Pane p = new Pane();
        setBlockerColor(p);
        p.setOpacity(_opacity);
        p.setPrefSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        return p;
    }
    
    private void setBlockerColor(Pane p) {
        if (_useDark) {
           p.setStyle("-fx-background-color: black");
        } else {
           p.setStyle("-fx-background-color: white");
        }
    }
    
    public Pane wrapInPane(Node n) {
        Pane p = new Pane();
        p.getChildren().add(n);
        // Limiting the wrapper to its preferred size stops the StackPane from stretching it, so it
        // sits centred over the other layers.
        p.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        return p;
    }
}
