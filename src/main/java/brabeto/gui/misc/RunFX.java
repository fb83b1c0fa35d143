/*
 * Runs a task on the JavaFX application thread, directly when already on it and otherwise queued
 * with Platform.runLater. backToFront uses this to restore and raise the main stage.
 */
package brabeto.gui.misc;

import brabeto.Apt;

import javafx.application.Platform;

public class RunFX {

    public static synchronized void run(FXWrapper w) {

        // On the FX thread the task finishes before run returns; from any other thread, run
        // returns before the task has executed.
        if (Platform.isFxApplicationThread()) {
            w.run();
        } else {
            Platform.runLater(() -> { w.run(); });
        }
    }

    public static synchronized void backToFront() {
        
        run(() -> {
            Apt.getInst().getStage().setIconified(false);
            Apt.getInst().getStage().toFront();
        });
    }
}
