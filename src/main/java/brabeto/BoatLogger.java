/*
 * Appends timestamped lines to the error log file named in the application settings, creating the
 * file first if it is absent. Every I/O or settings failure is swallowed.
 */
package brabeto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BoatLogger {
    public void log(String msg) {
        try {
            msg = "@" + this.getDate() + " - " + msg + "\n";
            Settings s = Apt.getInst().getSettings();

            if (! s.errorLogFile.toFile().exists()) {
                Files.createFile(s.errorLogFile);
            }

            // APPEND without CREATE needs the file to exist, hence the check above. The bytes use
            // the platform default charset.
            Files.write(s.errorLogFile, msg.getBytes(), StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (BoatException | IOException e) {
            // Logging failures are ignored
        }
    }

    private String getDate() {
        return new SimpleDateFormat("EEE dd-MM-yyyy HH:mm").format(new Date());
    }
}
