/*
 * Drives the real program through its Create, Open and Modify selection screens, and checks each
 * result by querying the archive's H2 catalog directly. sourceTree builds a small folder tree on
 * disk. createArchive ticks parts of that tree and fills the exclusion box, so each test starts
 * from the same selection: keep ticked as a whole, lone.txt ticked alone, and the patterns "*log
 * *.tmp". The tests then read the dirs, files, filelocs and settings tables, and look for marker
 * or backup files left in the archive folder.
 */
package brabeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brabeto.gui.catalog.Catalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

/** Create an archive, open it, modify its selection. */
public class ArchiveTest extends AptHarness
{
	/**
	 * A source tree: keep/ (a.txt, b.log, sub/c.txt) is ticked unopened, other/lone.txt alone;
	 * other/skip.txt stays out.
	 */
	static Path sourceTree() throws Exception
	{
		Path src = Files.createTempDirectory("src");
		Files.createDirectories(src.resolve("keep/sub"));
		Files.createDirectories(src.resolve("other"));
		// Each file holds text naming its own relative path, for example "content of keep/a.txt",
		// so no two files share content.
		for(String f : new String[] {"keep/a.txt", "keep/b.log", "keep/sub/c.txt", "other/lone.txt", "other/skip.txt"})
			Files.writeString(src.resolve(f), "content of " + f);
		return src;
	}
	
	/** Creates an archive of sourceTree() through the Create screen, up to its notice. */
	static Path createArchive(Path src, boolean copyFiles) throws Exception
	{
		Path archive = Files.createTempDirectory("archive");
		// Starts from the first screen, where Create opens a folder chooser; the fresh empty temp
		// folder becomes the archive.
		apt().x_superMain();
		choose("Create", archive);
		waitFor(() -> screen() instanceof Catalog && shows("Create catalog"));
		openPath(src);
		// Ticking keep before opening it makes keep the place where the selection starts, which
		// the catalog stores as 13.
		inRow("keep", CheckBox.class);
		// other is opened rather than ticked, so only lone.txt inside it is chosen and skip.txt
		// stays out.
		inRow("other", Button.class);
		inRow("lone.txt", CheckBox.class);
		// Every text area on the screen gets the exclusion patterns, which keep b.log, and d.tmp
		// when it exists, out of the catalog.
		fx(() -> { nodes(screen()).stream().filter(n -> n instanceof TextArea).forEach(
				n -> ((TextArea) n).setText("*log *.tmp")); return null; });
		// With "Don't copy files" ticked, Create writes no filelocs rows, as
		// createWithoutCopyAndCreateOverACatalog checks.
		if(!copyFiles)
			fx(() -> { nodes(screen()).stream().filter(n -> n instanceof CheckBox && "Don't copy files".equals(((CheckBox) n).getText()))
					.forEach(n -> ((CheckBox) n).setSelected(true)); return null; });
		click("Create");
		waitFor(() -> shows("Backup archive created"));
		return archive;
	}
	
	@Test
	void createWritesTheTickedTreeToTheCatalog() throws Exception
	{
		Path src = sourceTree();
		// An excluded extension written with its dot, and a link back to the ticked folder: it is
		// kept as a file, not walked again and again.
		Files.writeString(src.resolve("keep/d.tmp"), "temporary");
		Files.createSymbolicLink(src.resolve("keep/loop"), src.resolve("keep"));
		Path archive = createArchive(src, true);
		assertTrue(fx(() -> shows("Copy files now") && shows("I'll do it later")));
		
		// The top-level folder was 0 before, so as an ancestor of the selection it becomes a path
		// node, 12.
		assertEquals(List.of("12"), query(archive, "select flag from dirs where parent is null"));
		// keep is where the selection starts (13), other and the source folder are path nodes
		// (12), and sub, inside the ticked folder, is fully selected (10).
		assertEquals(List.of("keep|13", "other|12", src.getFileName() + "|12", "sub|10"),
				query(archive, "select name, flag from dirs where name in ('" + src.getFileName() + "', 'keep', 'other', 'sub') order by name"));
		// The patterns drop b.log and d.tmp, and skip.txt was never ticked, so four files remain;
		// lone.txt, ticked on its own, is 14.
		assertEquals(List.of("a.txt|3", "c.txt|3", "lone.txt|14", "loop|3"), query(archive, "select name, flag from files order by name"));
		assertEquals(List.of("*log *.tmp"), query(archive, "select value from settings where key = 'ext'"));
		// Each kept file has one pending location: version 0 with no folder yet.
		assertEquals(List.of("a.txt|null|0", "c.txt|null|0", "lone.txt|null|0", "loop|null|0"),
				query(archive, "select f.name, l.dir, l.version from filelocs l join files f on f.id = l.fileid order by f.name"));
		// A finished creation leaves no creation marker; a leftover one makes Open refuse the
		// archive, as checked below.
		assertTrue(Files.notExists(archive.resolve("xinit")));
		
		click("I'll do it later");
		waitFor(() -> shows("Finish up back up"));
	}
	
	@Test
	void createWithoutCopyAndCreateOverACatalog() throws Exception
	{
		Path archive = createArchive(sourceTree(), false);
		assertEquals(List.of(), query(archive, "select * from filelocs"));
		// Even without copying, the three ticked files get a signature containing a dash: time in
		// milliseconds, a dash, and size, as BackupTest's refresh test shows.
		assertEquals(3, query(archive, "select sig from files where sig like '%-%'").size());
		click("Ok, back to Main");
		waitFor(() -> shows("Scan"));
		
		apt().x_superMain();
		choose("Create", archive);
		// A second Create into the same folder finds the catalog there and stops on the error
		// pane.
		waitFor(() -> screen() instanceof ErrorPane && shows("Catalog, or catalog backup is in the dir."));
	}
	
	@Test
	void openShowsMainAndRestoresALeftoverBackup() throws Exception
	{
		Path src = sourceTree();
		Path archive = createArchive(src, false);
		// A catalog backup left by a run that stopped while the catalog was open: it wins.
		Files.copy(archive.resolve("catalog.mv.db"), archive.resolve("backup.mv.db"));
		// The backup still holds a.txt while the live catalog loses it, so the result after Open
		// shows which of the two was used.
		query(archive, "delete from files where name = 'a.txt'");
		
		apt().x_superMain();
		choose("Open", archive);
		waitForMain();
		for(String text : new String[] {archive.getFileName().toString(), "Top level directories",
				src.resolve("keep").toString(), src.resolve("other/lone.txt").toString(), "Scan", "View catalog", "Restructure catalog"})
			assertTrue(fx(() -> shows(text)), text);
		// a.txt is back, so the backup replaced the catalog; it is also removed after use.
		assertEquals(List.of("a.txt"), query(archive, "select name from files where name = 'a.txt'"));
		assertTrue(Files.notExists(archive.resolve("backup.mv.db")));
		
		// A leftover creation marker refuses the archive.
		Files.createFile(archive.resolve("xinit"));
		apt().x_superMain();
		choose("Open", archive);
		waitFor(() -> screen() instanceof ErrorPane && shows("Archive creation previously failed."));
	}
	
	@Test
	void modifySelectionSavesTicksAndExclusions() throws Exception
	{
		Path src = sourceTree();
		Path archive = createArchive(src, false);
		click("Ok, back to Main");
		
		// "<" without saving changes nothing.
		click("Modify selection");
		waitFor(() -> screen() instanceof Catalog && shows("Edit catalog"));
		openPath(src);
		inRow("keep", CheckBox.class);
		// The tick made just before is dropped by "<", so keep is still 13 afterwards.
		click("<");
		waitForMain();
		assertEquals(List.of("keep|13"), query(archive, "select name, flag from dirs where name = 'keep'"));
		
		click("Modify selection");
		// Seeing the saved patterns in the text area shows the editor has loaded the catalog's
		// settings.
		waitFor(() -> screen() instanceof Catalog && texts(screen()).contains("*log *.tmp"));
		openPath(src);
		// The first child of keep's row is its check box, ticked because keep was stored as 13.
		assertTrue(fx(() -> ((CheckBox) row("keep").getChildrenUnmodifiable().get(0)).isSelected()));
		// Unticking keep takes it from 13 back to 0 and clears its subtree; skip.txt, ticked
		// alone, is saved as 14.
		inRow("keep", CheckBox.class);
		inRow("other", Button.class);
		inRow("skip.txt", CheckBox.class);
		fx(() -> { nodes(screen()).stream().filter(n -> n instanceof TextArea).forEach(n -> ((TextArea) n).setText("*tmp")); return null; });
		click("Save");
		waitFor(() -> shows("Catalog saved"));
		
		// After Save, the unticked folder and its subfolder read 11, and so do both of its
		// catalogued files.
		assertEquals(List.of("keep|11", "sub|11"), query(archive, "select name, flag from dirs where name in ('keep', 'sub') order by name"));
		assertEquals(List.of("a.txt|11", "c.txt|11", "lone.txt|14", "skip.txt|14"), query(archive, "select name, flag from files order by name"));
		assertEquals(List.of("*tmp"), query(archive, "select value from settings where key = 'ext'"));
		// Save leaves no backup catalog in the archive folder.
		assertTrue(Files.notExists(archive.resolve("backup.mv.db")));
		click("Ok, back to Main");
		waitForMain();
	}
}
