/*
 * Progress overlay for deleting or moving items; it supplies only its caption to InProgress.
 */
package brabeto.gui.restore;

public class DeleteInProgress extends InProgress {
    public DeleteInProgress() {
        super("Deleting/moving ...");
    }
}
