/*
 * Supplies directory entries for backups. It first drains the directory list loaded from the
 * catalog at construction. Once that queue is empty, it makes a new name from the current year,
 * the day of the year and six random characters from uchars. It retries until the catalog reports
 * no filelocs directory by that name. The static getRandString shares one Random across all
 * callers.
 */
package brabeto;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Random;

public class RestoreDirectories {
    private final Apt _mainf;
    
    static final char[] uchars = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    static final Random urand = new Random();
    
    private final ArrayDeque<DirEntry> dirs;
    
    public RestoreDirectories(final Apt mainf) throws SQLException {
        this._mainf = mainf;
        dirs = _mainf.sql.getDirList();
    }
    
    public DirEntry getDir() throws SQLException, BoatException {
        // poll removes the entry, so each queued directory is handed out once per instance.
        DirEntry dirEntry = this.dirs.poll();
        if (dirEntry == null)
            dirEntry = new DirEntry(getBackupDir(), 0);
        return dirEntry;
    }
    
    private String getBackupDir() throws SQLException, BoatException {
        String backupDir;
        int loopCount = 0;
        // DDD is the zero-padded day of the year, so day 45 yields "045" in the name.
        final DateFormat dt = new SimpleDateFormat("yyyy_DDD_");
        do {
            String randStr = getRandString(6);
            backupDir = dt.format(new Date()) + randStr;
            // The check runs before the catalog lookup, so 250001 names must all be taken before
            // the exception is thrown.
            if (loopCount++ > 250000) {
                throw new BoatException("Can't create unique name. (" + loopCount + ").");
            }
        } while (_mainf.sql.filelocsDirExists(backupDir));
        return backupDir;
    }
    
    /**
     * Builds a string of count characters drawn uniformly from the 36 lowercase letters and
     * digits. A count of zero or less gives an empty string.
     */
    public static final String getRandString(final int count) {
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        final int len = uchars.length;
        while (i < count) {
            final int rand = urand.nextInt(len);
            if (rand >= len)
                continue;
            sb.append(uchars[rand]);
            i++;
        }
        return sb.toString();
    }
}
