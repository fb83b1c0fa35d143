/*
 * Drives the running app through its catalog-care screens with the AptHarness helpers, then checks
 * the results straight in the archive's database and backup files. The first test creates a folder
 * and a file, renames and moves a file and unticks a folder in the restructure screen, then saves.
 * The second backs up three versions, sets file flags in the database and runs the clean-up with
 * every check box toggled. The third makes the archive look like a copy stopped midway, then
 * reopens it and checks that the catalog's locations and hashes are filled in again.
 */
package brabeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brabeto.gui.maintenance.MaintPane;
import brabeto.gui.recovery.Recovery;
import brabeto.gui.restruct.Restructure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** Restructure the catalog, clean up, recover an interrupted copy. */
public class CatalogCareTest extends AptHarness
{
	/** Types a name into the open name box and confirms it with the button of this text. */
	private static void name(String name, String confirm) throws Exception
	{
		// The box appears only after the click that asks for it, so this waits first. The text is
		// set inside fx because controls are changed on the JavaFX thread, and first takes the
		// first TextField on screen, so the name box must be that one.
		waitFor(() -> first(TextField.class) != null);
		fx(() -> { first(TextField.class).setText(name); return null; });
		click(confirm);
	}
	
	@Test
	void restructureCreatesRenamesMovesAndUnticks() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		Path archive = ArchiveTest.createArchive(src, false);
		click("Ok, back to Main");
		// The id is read before the restructure so the check further down can show that the
		// renamed, moved file is still the same catalog row.
		String aId = idOf(archive, "a.txt");
		
		click("Restructure catalog");
		waitFor(() -> screen() instanceof Restructure);
		openPath(src.resolve("keep"));
		click("Folder");
		name("made", "Create");
		click("File");
		name("made.txt", "Create");
		select("a.txt");
		click("Rename");
		name("a2.txt", "Rename");
		select("a2.txt");
		click("Move");
		// Opens the new folder with the button in its row, so the Move button now offers to put
		// a2.txt there.
		inRow("made", javafx.scene.control.Button.class);
		waitFor(() -> shows("Move (a2.txt) here"));
		click("Move");
		waitFor(() -> row("a2.txt") != null);
		// Goes back to keep, where sub's check box sits.
		up();
		inRow("sub", CheckBox.class);
		click("Save");
		// Saving is over once the root row is back and the Saving text has gone.
		waitFor(() -> row("/") != null && !shows("Saving"));
		
		String madeId = query(archive, "select id from dirs where name = 'made'").get(0);
		String keepId = query(archive, "select id from dirs where name = 'keep'").get(0);
		// Pins the parent and flag each change writes: 10 for the new folder, 3 for the new file,
		// and 8 for the unticked sub below.
		assertEquals(List.of(keepId + "|10"), query(archive, "select parent, flag from dirs where name = 'made'"));
		assertEquals(List.of(keepId + "|3"), query(archive, "select dirid, flag from files where name = 'made.txt'"));
		assertEquals(List.of(aId + "|" + madeId), query(archive, "select id, dirid from files where name = 'a2.txt'"));
		assertEquals(List.of("8"), query(archive, "select flag from dirs where name = 'sub'"));
		
		// The changes were saved above, so leaving with "Don't save" keeps them, and the catalog
		// view then shows a2.txt under keep/made.
		click("<");
		click("Don't save");
		waitForMain();
		click("View catalog");
		openPath(src.resolve("keep/made"));
		waitFor(() -> row("a2.txt") != null);
		click("<");
		waitForMain();
	}
	
	@Test
	void cleanUpDropsOldVersionsDeletedAndDeselectedFiles() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		// x.txt is written before the first backup, so it gets a version file that clean-up must
		// later remove.
		Files.writeString(src.resolve("keep/x.txt"), "to deselect");
		Path archive = BackupTest.copiedArchive(src);
		// The version-0 paths are taken now, before clean-up renumbers or removes anything.
		Path oldest = BackupTest.backupFile(archive, "a.txt", 0);
		List<Path> gone = List.of(oldest, BackupTest.backupFile(archive, "c.txt", 0),
				BackupTest.backupFile(archive, "x.txt", 0), BackupTest.backupFile(archive, "lone.txt", 0));
		// Two more versions of a.txt; the folder sub goes with c.txt.
		for(String version : new String[] {"second", "third"})
		{
			Files.writeString(src.resolve("keep/a.txt"), version + " version of a");
			if(version.equals("third"))
			{
				// Removing c.txt and its folder in the third round leaves c.txt with flag 1 after
				// the rescan, as the assertion before clean-up confirms.
				Files.delete(src.resolve("keep/sub/c.txt"));
				Files.delete(src.resolve("keep/sub"));
			}
			click("Scan");
			waitFor(() -> shows("Update only"));
			BackupTest.backUpScanned();
			click("Back to main");
			waitForMain();
		}
		// Both flags are set straight in the database; clean-up is then expected to drop x.txt and
		// lone.txt with their version files.
		query(archive, "update files set flag = 11 where name = 'x.txt'; update files set flag = 7 where name = 'lone.txt'");
		assertEquals(List.of("c.txt|1"), query(archive, "select name, flag from files where name = 'c.txt'"));
		
		// Disabled while unregistered: the test opens its screen as the button would.
		apt().x_maintenance();
		waitFor(() -> screen() instanceof MaintPane && first(CheckBox.class) != null);
		// Toggles every check box on the clean-up screen.
		fx(() -> { nodes(screen()).stream().filter(n -> n instanceof CheckBox).forEach(n -> ((CheckBox) n).fire()); return null; });
		fx(() -> { nodes(screen()).stream().filter(n -> n instanceof RadioButton && ((RadioButton) n).getText().startsWith("Delete"))
				.forEach(n -> ((RadioButton) n).fire()); return null; });
		click("Go");
		waitFor(() -> shows("Clean up done, all good!"));
		
		String aId = idOf(archive, "a.txt");
		// Of three versions of a.txt, the oldest is dropped and the other two are numbered 0 and
		// 1: version 0 then holds "second version of a" and version 1 holds "third version of a".
		assertEquals(List.of("0|second version of a", "1|third version of a"), query(archive,
				"select version, name from filelocs where fileid = " + aId + " order by version").stream()
				.map(v -> v.split("\\|")[0] + "|" + read(archive, aId, v.split("\\|")[0])).toList());
		assertEquals(List.of("a.txt"), query(archive, "select name from files order by name"));
		assertEquals(List.of(), query(archive, "select * from dirs where name = 'sub'"));
		for(Path p : gone)
			assertTrue(Files.notExists(p), p.toString());
		click("Back to Main");
		waitForMain();
	}
	
	/**
	 * Wraps the checked exception because it is called inside a stream lambda, which cannot throw
	 * one.
	 */
	private static String read(Path archive, String fileId, String version)
	{
		try
		{
			return Files.readString(BackupTest.backupFile(archive, "a.txt", Integer.parseInt(version)));
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	@Test
	void openingAfterAnInterruptedCopyRecoversTheCopiedFiles() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		Path archive = BackupTest.copiedArchive(src);
		// As a copy leaves things when it stops midway: the files are in their folder, the log
		// names it, and the catalog does not know yet.
		String dir = query(archive, "select distinct dir from filelocs").get(0);
		Files.writeString(archive.resolve("log"), "%" + dir + "%\n");
		// Clearing dir and hash on every row leaves the log as the only record of where the files
		// went.
		query(archive, "update filelocs set dir = null, hash = null");
		
		apt().x_superMain();
		choose("Open", archive);
		waitForMain();
		// Opening the archive must recover from the log and then delete it.
		assertTrue(Files.notExists(archive.resolve("log")));
		// Each file's location must get the folder named in the log back, plus the hash of its
		// version-0 backup file as the app computes it.
		for(String name : new String[] {"a.txt", "c.txt", "lone.txt"})
			assertEquals(List.of(dir + "|" + apt().getFileHash(BackupTest.backupFile(archive, name, 0).toFile())),
					query(archive, "select l.dir, l.hash from filelocs l join files f on f.id = l.fileid where f.name = '" + name + "'"));
	}
}
