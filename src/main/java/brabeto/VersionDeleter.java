package brabeto;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Removes backed-up file versions, or with move set relocates them into the dump folder under the
 * same relative directory.
 */
public class VersionDeleter {

  private final Apt _mainf;
  private final boolean _move;
  private final ArrayList<Path> _okDirs = new ArrayList<>();

  public VersionDeleter(boolean move) {
    _mainf = Apt.getInst();
    _move = move;
  }

  public void deleteBackedUpFiles(ArrayList<FileVersion> fVersions) throws BoatException,
          IOException {
    for (FileVersion fVersion : fVersions) {
      if (_move) {
        moveFile(fVersion);
      } else {
        deleteFile(fVersion);
      }
    }
  }

  private void deleteFile(FileVersion fVersion) throws BoatException, IOException {

    // An empty relative directory means the version is skipped and nothing is deleted.
    String relDir = _mainf.resolveBackupDir(fVersion.getDir());
    if (relDir.length() == 0) {
      return;
    }

    Path fileLoc = _mainf.getSettings().fileFolder.resolve(relDir);

    Files.deleteIfExists(fileLoc.resolve(fVersion.getName()));
  }

  private void moveFile(FileVersion fVersion) throws BoatException, IOException {
    String relDir = _mainf.resolveBackupDir(fVersion.getDir());
    if (relDir.length() == 0) {
      return;
    }

    Path fileLoc = _mainf.getSettings().fileFolder.resolve(relDir);

    Path dumpLoc = _mainf.getSettings().dumpFolder.resolve(relDir);
    // Dump directories known to exist are cached, so each one is checked or created once per
    // instance; if creating it fails, the error goes to the caller, as a failed delete does.
    if (!_okDirs.contains(dumpLoc)) {
      if (!dumpLoc.toFile().exists()) {
        Files.createDirectories(dumpLoc);
      }
      _okDirs.add(dumpLoc);
    }
    Path dumpFile = dumpLoc.resolve(fVersion.getName());

    int copycount = 0;

    // On a name clash, retry with the copy count prefixed to the file name
    while (copycount >= 0) {
      try {
        if (copycount > 0) {
          // Example: the second clash for "a.txt" tries "2a.txt" in the same dump directory.
          String tName = copycount + fVersion.getName();
          dumpFile = Paths.get(dumpFile.getParent().toString(), tName);
        }

        Files.move(fileLoc.resolve(fVersion.getName()), dumpFile);

        if (copycount > 100) {
          break;
        } else {
          copycount = -1;
        }
      } catch (FileAlreadyExistsException ex) {
        // A name clash retries; any other move failure leaves this version in place and goes to
        // the caller.
        copycount++;
      }

    }
  }

  @Override
  public String toString() {
    return "Move instead of delete: " + _move;
  }

}
