/*
 * Tests the restore side of the app: the catalog view's version list, restoring to a chosen folder
 * or to the original place, moving and deleting versions, restoring deselected files, and Restore
 * All with a cancel. Each test builds an archive with the ArchiveTest and BackupTest helpers,
 * works the screens through AptHarness, and checks files on disk and rows in the archive's
 * database. The versions and restored helpers hide the lookup of the version list and the wait for
 * the progress box to close.
 */
package brabeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brabeto.gui.restore.Restore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

/** View catalog and restore, restore all. */
public class RestoreTest extends AptHarness
{
	/**
	 * The cast is unchecked because first returns a raw ListView; the version list must be the
	 * first ListView on screen.
	 */
	@SuppressWarnings("unchecked")
	private static ListView<FileVersion> versions()
	{
		return first(ListView.class);
	}
	
	/** Waits until the restore view is back from its progress box, with no notice. */
	private static void restored() throws Exception
	{
		waitFor(() -> !shows("Restoring ..."));
	}
	
	@Test
	void viewCatalogRestoresVersionsAndFoldersAndMovesAndDeletesVersions() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		Path archive = BackupTest.copiedArchive(src);
		Files.writeString(src.resolve("keep/a.txt"), "second version of a");
		click("Scan");
		waitFor(() -> shows("Update only"));
		BackupTest.backUpScanned();
		click("Back to main");
		String aId = idOf(archive, "a.txt");
		
		click("View catalog");
		waitFor(() -> screen() instanceof Restore);
		openPath(src.resolve("keep"));
		select("a.txt");
		waitFor(() -> versions().getItems().size() == 2);
		// The list shows the newest version first with labels 2 and 1, while the version column in
		// filelocs is checked further down against its own values.
		assertEquals(List.of("2", "1"), fx(() -> versions().getItems().stream().map(FileVersion::getVersion).collect(Collectors.toList())));
		
		// Both versions to a chosen folder: the newest under its own name, then 1_a.txt.
		Path dest = Files.createTempDirectory("dest");
		// With both versions selected, the older one is written as 1_a.txt, so waiting for that
		// file means the second write has started.
		fx(() -> { versions().getSelectionModel().selectAll(); return null; });
		choose("Select folder", dest);
		click("Restore");
		waitFor(() -> Files.exists(dest.resolve("1_a.txt")));
		restored();
		assertEquals("second version of a", Files.readString(dest.resolve("a.txt")));
		assertEquals("content of keep/a.txt", Files.readString(dest.resolve("1_a.txt")));
		
		// To the original place, where a.txt stands: nothing is overwritten, the clash is logged.
		click("Clear");
		// Index 1 is the second row, the older version, which clashes with the a.txt already
		// there.
		fx(() -> { versions().getSelectionModel().clearAndSelect(1); return null; });
		click("Restore");
		waitFor(() -> shows("Some files couldn't be restored, check log for details"));
		assertEquals("second version of a", Files.readString(src.resolve("keep/a.txt")));
		try(var logs = Files.list(archive.resolve("restore_error_log")))
		{
			assertTrue(Files.readString(logs.findFirst().get()).startsWith("@FILE_EXISTS "));
		}
		click("Ok, noted");
		
		// The folder shown, to another folder: its tree below it, and no notice left from before.
		Path dest2 = Files.createTempDirectory("dest");
		// The shown folder's row is selected by its full path string.
		select(src.resolve("keep").toString());
		choose("Select folder", dest2);
		click("Restore");
		waitFor(() -> Files.exists(dest2.resolve("keep/sub/c.txt")));
		restored();
		// The notice from the clashing restore must not carry over to this one.
		assertFalse(fx(() -> shows("Some files couldn't be restored")));
		assertEquals("second version of a", Files.readString(dest2.resolve("keep/a.txt")));
		
		// Move the oldest version to dump/, then delete the other: rows and backup files go.
		Path oldest = BackupTest.backupFile(archive, "a.txt", 0);
		Path newest = BackupTest.backupFile(archive, "a.txt", 1);
		select("a.txt");
		waitFor(() -> versions().getItems().size() == 2);
		// Index 1 is again the oldest version; Move puts it below archive/dump at the same
		// relative path it had below files.
		fx(() -> { versions().getSelectionModel().clearAndSelect(1); return null; });
		click("Move");
		waitFor(() -> versions().getItems().size() == 1 && !shows("Deleting/moving ..."));
		assertTrue(Files.notExists(oldest));
		assertTrue(Files.exists(archive.resolve("dump").resolve(archive.resolve("files").relativize(oldest))));
		// After the move only one row remains, and its version column reads 0.
		assertEquals(List.of("0"), query(archive, "select version from filelocs where fileid = " + aId));
		fx(() -> { versions().getSelectionModel().selectFirst(); return null; });
		click("Delete");
		waitFor(() -> versions().getItems().isEmpty() && !shows("Deleting/moving ..."));
		assertTrue(Files.notExists(newest));
		assertEquals(List.of(), query(archive, "select * from filelocs where fileid = " + aId));
		
		click("<");
		waitForMain();
		// Leaving the view must not leave backup.mv.db in the archive folder.
		assertTrue(Files.notExists(archive.resolve("backup.mv.db")));
	}
	
	@Test
	void deselectedViewRestoresFilesDeselectedEitherWay() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		Path archive = BackupTest.copiedArchive(src);
		// a.txt and c.txt get the two flags straight in the database; the Deselected mode must
		// restore both of them.
		query(archive, "update files set flag = 11 where name = 'a.txt'; update files set flag = 7 where name = 'c.txt'");
		click("View catalog");
		// Until the combo is shown (has its skin) nothing reads its value, and a second pick fires no switch.
		waitFor(() -> screen() instanceof Restore && shows("only current files will be restored") && first(ComboBox.class).getSkin() != null);
		fx(() -> { first(ComboBox.class).getSelectionModel().select("Deselected"); return null; });
		waitFor(() -> shows("only deselected files will be restored"));
		openPath(src);
		select("keep");
		Path dest = Files.createTempDirectory("dest");
		choose("Select folder", dest);
		click("Restore");
		waitFor(() -> Files.exists(dest.resolve("keep/a.txt")));
		restored();
		assertTrue(Files.exists(dest.resolve("keep/sub/c.txt")));
	}
	
	@Test
	void restoreAllPutsEveryRootUnderTheChosenFolderAlsoAfterACancel() throws Exception
	{
		// manyFiles enlarges the tree so a full restore writes 1503 regular files, enough for a
		// cancel to cut it short.
		Path src = BackupTest.manyFiles(ArchiveTest.sourceTree());
		Path archive = BackupTest.copiedArchive(src);
		assertTrue(fx(() -> nodes(screen()).stream().anyMatch(n -> n instanceof Button && "Restore all".equals(((Button) n).getText()) && n.isDisabled())));
		// Disabled while unregistered: the test opens its screen as the button would.
		apt().x_restoreAll();
		waitFor(() -> shows("Restore All"));
		
		Path cancelled = Files.createTempDirectory("dest");
		choose("Select", cancelled);
		click("Restore");
		// Cancel is clicked right after Restore, so fewer than 1503 files may arrive.
		click("Cancel");
		waitFor(() -> !texts(screen()).contains("Cancel"));
		assertTrue(count(cancelled) < 1503);
		
		Path dest = Files.createTempDirectory("dest");
		choose("Select", dest);
		click("Restore");
		assertTrue(fx(() -> shows("Restoring ....")));
		waitFor(() -> !texts(screen()).contains("Cancel"));
		assertFalse(fx(() -> shows("Some files couldn't be restored")));
		assertEquals(1503, count(dest));
		String rootId = query(archive, "select id from dirs where parent is null").get(0);
		// Each root is restored below "boat_root_" plus its id followed by its full source path:
		// root id 5 and a source of /tmp/x give dest/boat_root_5/tmp/x/keep/a.txt.
		assertEquals("content of keep/a.txt", Files.readString(dest.resolve("boat_root_" + rootId + src + "/keep/a.txt")));
	}
	
	/**
	 * Walks the whole tree and counts only regular files, so folders are left out;
	 * try-with-resources closes the walk stream.
	 */
	private static long count(Path dir) throws Exception
	{
		try(var files = Files.walk(dir))
		{
			return files.filter(Files::isRegularFile).count();
		}
	}
}
