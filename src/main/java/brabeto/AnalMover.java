/*
 * Keeps a spare copy of the catalog file. backUp moves the live catalog to the backup path
 * atomically and copies it back, which leaves two identical files. restore replaces the live
 * catalog with the backup copy. Both methods read their paths from Apt.getInst(), so the
 * application must have started first.
 */
package brabeto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AnalMover 
{
	public static void backUp() throws IOException, BoatException
	{
		Files.move(Apt.getInst().getSettings().catalogPath, Apt.getInst().getSettings().catalogBackupPath, StandardCopyOption.ATOMIC_MOVE);
		Files.copy(Apt.getInst().getSettings().catalogBackupPath, Apt.getInst().getSettings().catalogPath);
	}
	
	public static void restore() throws IOException, BoatException
	{
		if (Apt.getInst().getSettings().catalogBackupPath.toFile().exists())
		{
			Files.deleteIfExists(Apt.getInst().getSettings().catalogPath);	
		}
		
		// If no backup exists, the live catalog is left in place and this copy throws because its
		// source is missing.
		Files.copy(Apt.getInst().getSettings().catalogBackupPath, Apt.getInst().getSettings().catalogPath);
	}
}
