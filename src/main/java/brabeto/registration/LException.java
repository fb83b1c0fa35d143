/*
 * Checked exception for license decoding and verification failures; the no-argument form uses its
 * class name as message.
 */
package brabeto.registration;

public class LException extends Exception {

    public LException() {
        super("LException");
    }

    public LException(String message) {
        super(message);
    }
}
