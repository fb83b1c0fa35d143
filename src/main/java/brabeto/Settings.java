/*
 * Derives every file and folder location of one backup from its folder, plus a one-letter
 * attribute code; all fields are final and set once in the constructor.
 */
package brabeto;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Controls some of the parameters used by the software
 */
public class Settings {
	// Paths
	public final Path backupFolder, fileFolder, catalogPath, tempDBPath, logFile, errorLogFile, newIndFile, dumpFolder, catalogBackupPath;
	public final Path restoreErrorFolder;
	
	// Names and Strings
	public final String name, h2Catalog, h2CatalogBackup, h2TempDB, fileAttribute;;
	
	private static final String DB_EXT = ".mv.db", CAT ="catalog", CAT_BU = "backup", LOG = "log", FILE_FOLDER = "files", TEMP_DB = "proc_temp", NEW_IND = "xinit", ERROR_LOG = "error.txt", RESTORE_ERROR_FOLDER = "restore_error_log", DUMP = "dump";
	
	/**
	 * Make a new config object based on the passed file path, which is taken to be the backup folder path.
	 * @param file File path to create config object from 
	 */
	public Settings(File file, AttributeType attributeType) {
		backupFolder = file.toPath();
		// The folder must have a last name element; for a filesystem root getFileName returns null
		// and this line throws a NullPointerException.
		name = backupFolder.getFileName().toString();
		// Each path resolves a fixed name against backupFolder; for folder /b, fileFolder is
		// /b/files and catalogPath is /b/catalog.mv.db.
		fileFolder = Paths.get(backupFolder.toString(), FILE_FOLDER);
		restoreErrorFolder = Paths.get(backupFolder.toString(), RESTORE_ERROR_FOLDER);
		catalogPath = Paths.get(backupFolder.toString(), CAT + DB_EXT);
		catalogBackupPath = Paths.get(backupFolder.toString(), CAT_BU + DB_EXT);
		tempDBPath = Paths.get(backupFolder.toString(), TEMP_DB + DB_EXT);
		// Same base names as catalogPath, catalogBackupPath and tempDBPath without DB_EXT, as
		// strings, so /b gives /b/catalog here.
		h2Catalog = Paths.get(backupFolder.toString(), CAT).toString();
		h2CatalogBackup = Paths.get(backupFolder.toString(), CAT_BU).toString();
		h2TempDB = Paths.get(backupFolder.toString(), TEMP_DB).toString();
		logFile = Paths.get(backupFolder.toString(), LOG);
		newIndFile = Paths.get(backupFolder.toString(), NEW_IND);
		errorLogFile = Paths.get(backupFolder.toString(), ERROR_LOG);
		dumpFolder= Paths.get(backupFolder.toString(), DUMP);
		
		// PLAIN, the only AttributeType, gives "a"; a null argument falls to the else branch and
		// gives "b".
		if(attributeType == AttributeType.PLAIN)
			fileAttribute = "a"; 
		else
			fileAttribute = "b"; 
	}
	
	@Override
	public String toString() {
		return "Name: "+name+"\n" +
			"BackupFolder: "+backupFolder+"\n" +
			"FileFolder: "+fileFolder+"\n" +
			"RestoreErrorLogFolder: "+restoreErrorFolder+"\n" +
			"CatalogPath: "+catalogPath+"\n" +
			"CatalogBackupPath: "+catalogBackupPath+"\n" +
			"TempDBPath: "+tempDBPath+"\n" +
			"h2Catalog: "+h2Catalog+"\n" +
			"h2CatalogBackup: "+h2CatalogBackup+"\n" +
			"h2TempDB: "+h2TempDB+"\n" +
			"logFile: "+logFile+"\n" +
			"errorLogFile: "+errorLogFile+"\n" +
			"New arch. indicator: "+newIndFile+"\n" +
			"Dump folder: "+dumpFolder+"\n" +
			"Attied: "+fileAttribute+"\n";
	}
	
	public enum AttributeType{PLAIN};
}
