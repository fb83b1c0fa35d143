/*
 * Progress overlay captioned for a running restore; only the caption differs from InProgress.
 */
package brabeto.gui.restore;

public class RestoreInProgress extends InProgress {
    public RestoreInProgress() {
        super("Restoring ...");
    }
}
