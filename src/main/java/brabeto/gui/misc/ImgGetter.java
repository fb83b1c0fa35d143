/*
 * Loads bundled images from the classpath by resource path and caches each loaded image in a map,
 * shared through a single instance created when the class loads. Each public accessor maps to one
 * fixed resource path. A failed read returns null and is not cached, so a later call tries again.
 */
package brabeto.gui.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javafx.scene.image.Image;

public class ImgGetter {

    private static ImgGetter _outInst = new ImgGetter();
    private final HashMap<String, Image> _map;

    public static ImgGetter getInstance() {
        return _outInst;
    }

    private ImgGetter() {
        this._map = new HashMap<>();
    }

    public Image folderIcon() {
        return getImg("/images/fldr.jpg");
    }

    public Image logo32() {
        return getImg("/images/logo32.png");
    }
    
    public Image logo16() {
        return getImg("/images/logo16.png");
    }
    
    public Image bigBoatLogo() {
        return getImg("/images/back_up_logo.png");
    }

    private Image getImg(String key) {

        if (_map.containsKey(key)) {
            return _map.get(key);
        } else {
            Image img = retrieveImg(key);
            if (img != null) {
                _map.put(key, img);
                return img;
            }
        }

        return null;
    }

    /**
     * Copies the resource stream into memory one byte at a time, then builds the Image from that
     * copy; an IOException yields null.
     */
    private Image retrieveImg(String key) {

        URL url = this.getClass().getResource(key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try (InputStream inputStream = url.openStream()) {
                int j;
                while ((j = inputStream.read()) != -1) {
                        out.write(j);
                }
                return new Image(new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException ex) {
                return null;
        }
    }

}
