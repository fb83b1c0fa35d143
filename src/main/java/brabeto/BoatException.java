/*
 * Checked exception whose getMessage returns the text stored by its constructor.
 */
package brabeto;

public class BoatException extends Exception {
    final String _msg;

    public BoatException(String msg) {
        this._msg = msg;
    }

    @Override
    public String getMessage() {
        return this._msg;
    }
}
