package brabeto;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Singleton class to monitor the current operation performed and for any requests for GUI stoppage.
 * Also holds the Apt object, whose threads call on this object to find the current operation.
 */
public class Simpleton {

    private final Apt _mainf;
    /**
     * Created eagerly in the static initialiser, so it exists before any getInstance call.
     */
    private static final Simpleton _thisObj;
    private Op currentOp;
    private boolean isStopped;


    static {
        _thisObj = new Simpleton();
    }


    /**
     * Method to get singleton reference for this class.
     *
     * @return the singleton.
     */
    public static Simpleton getInstance() { return _thisObj; }


    /**
     * The Op Options which can be registered currently.
     */
    public enum Op {

        /**
         * Operations indicating operative states of the program.
         */
        STOP, IS_STOPPED, JUST_OPEN, NOTHING, SCAN,
        POSTSCAN, POSTSCAN_EX, PRECOPY, COPY, RECOVERY,
        STORE_CATALOG, STORE_NEW_CATALOG, VIEW_CATALOG,
        VIEW_CATALOG_NONE, VIEW_CATALOG_LOADING, VIEW_MAIN,
        RESTORE_VIEW, RESTORE_DB_ACCESS, EXCEPTION,
        END_BY_UPDATE, REFRESH, MAINTENANCE, RESTRUCTURE
    }

    private Simpleton() {
        currentOp = Op.NOTHING;
        isStopped = false;
        // Apt.getInst() must already return non-null when this class first loads. Otherwise class
        // initialisation fails and every later use of Simpleton throws NoClassDefFoundError.
        _mainf = Apt.getInst();
        if (_mainf == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Method to reset the singleton, post a successful scan etc.
     */
    public synchronized void reset() {
        // Clears the stop flag. Without this, every later registerOp keeps calling
        // closeCatalog(true).
        currentOp = Op.NOTHING;
        isStopped = false;
    }

    /**
     * Method to signal that the user requests to stop, or to register the operation currently performed.
     *
     * @param op the currently performed Op from an Apt thread.
     * @return isStopped
     */
    public synchronized boolean registerOp(Op op) throws SQLException, IOException, BoatException {
        // STOP leaves currentOp unchanged and closes the catalog only for the operation in
        // progress: true for POSTSCAN, false for the view states.
        if (op == Op.STOP) {
            isStopped = true;
            switch (currentOp) {
                case VIEW_CATALOG:
                case JUST_OPEN:
                case VIEW_MAIN:
                case RESTORE_VIEW:
                    _mainf.sql.closeCatalog(false); break;
                case POSTSCAN:
                    _mainf.sql.closeCatalog(true); break;
                default:
                    break;
            }
        } else {
            // The op is recorded even while stopped. Until reset, every new op also closes the
            // catalog with true.
            currentOp = op;
            if (isStopped) {_mainf.sql.closeCatalog(true); }
        }
        return isStopped;
    }


    /**
     * A method to tell Threads if the main thread has requested to stop.
     *
     * @return true if the main thread has sent a request to stop what its doing.
     */
    public synchronized boolean isStopped() {
        return isStopped;
    }

    /**
     * A Check method to find out the current Op being carried out.
     *
     * @return currentOp
     */
    public synchronized Op getCurrentOp() {
        return currentOp;
    }

}
