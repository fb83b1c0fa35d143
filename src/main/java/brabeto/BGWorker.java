/*
 * Runs at most one background task at a time: exec starts the task on a new thread, or returns
 * false without running it while an earlier task is still going.
 */
package brabeto;

public class BGWorker {
    public interface BGWorkerInst {
        void exec();
    }

    private static final BGWorker _instance = new BGWorker();
    private volatile boolean _inProgress = false;

    private BGWorker() {}

    public static final BGWorker getInstance() {
        return _instance;
    }

    public boolean exec(final BGWorkerInst i) {
        return this.exec(i, 5);
    }

    /**
     * Synchronized so two callers cannot both pass the busy check before either sets the flag.
     */
    public synchronized boolean exec(final BGWorkerInst i, int priority) {
        if (this._inProgress) {
            return false;
        }

        this._inProgress = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    i.exec();
                } finally {
                    _inProgress = false;
                }
            }
        });

        t.setPriority(priority);
        t.start();

        return true;
    }
}
