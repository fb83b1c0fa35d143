/*
 * Notice for a partly successful restore; onOk goes unchanged to SomethingWrongNotice.
 */
package brabeto.gui.restore;

public class PartialNotice extends SomethingWrongNotice {
    public PartialNotice(Runnable onOk) {
        super("Some files couldn't be restored, check log for details", onOk);
    }
}
