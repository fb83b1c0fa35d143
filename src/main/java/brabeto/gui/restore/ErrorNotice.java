/*
 * Notice for a restore that ended in ERROR; onOk goes unchanged to SomethingWrongNotice.
 */
package brabeto.gui.restore;

public class ErrorNotice extends SomethingWrongNotice {
    public ErrorNotice(Runnable onOk) {
        super(":( \n\n Something went wrong, some files couldnt't be restored", onOk);
    }
}
