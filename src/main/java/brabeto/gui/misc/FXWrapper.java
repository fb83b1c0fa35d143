/*
 * Single-method task type that RunFX.run executes on the JavaFX application thread.
 */
package brabeto.gui.misc;

public interface FXWrapper {
    public void run();
}
