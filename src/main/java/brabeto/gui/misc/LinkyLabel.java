/*
 * Text styled as a link: firebrick fill, with a hand cursor and underline while hovered, and a
 * click opens the url through the application's host services.
 */
package brabeto.gui.misc;

import brabeto.Apt;

import javafx.scene.Cursor;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class LinkyLabel extends Text {

    
    public LinkyLabel(String txt, String url) {
        
        super.setText(txt);
        super.setFill(Color.FIREBRICK);
        // With a null or empty url the text still reacts to hover but does nothing when clicked.
        if (url != null && url.length() > 0) {
            super.setOnMouseClicked(evt -> {
                Apt.getInst().getHostServices().showDocument(url);
            });
        }
        super.setOnMouseEntered(evt -> {
            super.setCursor(Cursor.HAND);
            super.setUnderline(true);
        });
        super.setOnMouseExited(evt -> {
            super.setCursor(Cursor.DEFAULT);
            super.setUnderline(false);
        });
    } 
}
