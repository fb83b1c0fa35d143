/*
 * Exercises copying, finishing a postponed backup, scanning and refreshing on archives built by
 * ArchiveTest's helpers, and again reads the H2 catalog and the archive folder to check each
 * outcome. copiedArchive yields a catalog whose files are all copied. Tests then change the source
 * tree on disk and run Scan, Update only or Refresh catalog through the screens. manyFiles adds
 * 1500 files, giving pausing and paging enough work to act on. backUpScanned builds a PreCopy over
 * the scan result directly, skipping the screen in front of it.
 */
package brabeto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brabeto.gui.copy.SuperCopy;
import brabeto.gui.scan.PreCopy;
import brabeto.gui.scan.ScanDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Copy, finish by update, scan, refresh. */
public class BackupTest extends AptHarness
{
	/** The backup file of a catalog file: files/yyyy/ddd/xxxxxx/ + the fileloc's name. */
	static Path backupFile(Path archive, String name, int version) throws Exception
	{
		// The row is "dir|name" for the given file and version, so splitting on the bar gives the
		// stored folder and the stored file name.
		String[] loc = query(archive, "select l.dir, l.name from filelocs l join files f on f.id = l.fileid where f.name = '"
				+ name + "' and l.version = " + version).get(0).split("\\|");
		// Underscores in the stored folder stand for path separators: a dir of "x_y_z" resolves to
		// files/x/y/z under the archive.
		return archive.resolve("files").resolve(loc[0].replace('_', '/')).resolve(loc[1]);
	}
	
	@Test
	void copyNowCopiesEveryPendingFile() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		Path archive = ArchiveTest.createArchive(src, true);
		click("Copy files now");
		// Copying runs on the SuperCopy screen, and the test goes on only after it reports that
		// every file was copied.
		waitFor(() -> screen() instanceof SuperCopy && shows("Done, all files copied"));
		
		for(String f : new String[] {"keep/a.txt", "keep/sub/c.txt", "other/lone.txt"})
		{
			String name = Path.of(f).getFileName().toString();
			Path copy = backupFile(archive, name, 0);
			String id = idOf(archive, "" + name + "");
			// Version 0 is stored as a<id>_1_<name>: for example, id 5 for a.txt gives a5_1_a.txt.
			assertEquals("a" + id + "_1_" + name, copy.getFileName().toString());
			// The folder three levels above the copy is the four-digit yyyy level of
			// files/yyyy/ddd/xxxxxx.
			assertTrue(copy.getParent().getParent().getParent().getFileName().toString().matches("\\d{4}"), copy.toString());
			assertArrayEquals(Files.readAllBytes(src.resolve(f)), Files.readAllBytes(copy));
		}
		// Every location of a copied file now has both a folder and a hash.
		assertEquals(List.of(), query(archive, "select * from filelocs where dir is null or hash is null"));
		// A copy run in which nothing fails leaves no log file in the archive.
		assertTrue(Files.notExists(archive.resolve("log")));
		click("Back to main");
		waitForMain();
	}
	
	@Test
	void finishUpPausesAndResumes() throws Exception
	{
		// The 1500 extra files keep the job running long enough for Pause to land while rows are
		// still pending.
		Path src = manyFiles(ArchiveTest.sourceTree());
		Path archive = ArchiveTest.createArchive(src, true);
		click("I'll do it later");
		click("Finish up back up");
		click("Pause");
		waitFor(() -> shows("Backup is paused"));
		// Pending rows are those whose folder is still null.
		int pending = query(archive, "select * from filelocs where dir is null").size();
		assertTrue(pending > 0, "pending " + pending);
		click("Resume");
		waitFor(() -> shows("Done, all files copied"));
		assertEquals(List.of(), query(archive, "select * from filelocs where dir is null"));
		// The 1500 files of keep/many plus a.txt, c.txt and lone.txt give 1503 stored names.
		assertEquals(1503, query(archive, "select distinct name from filelocs").size());
	}
	
	@Test
	void updateWithoutCopyMarksPendingFilesSkipped() throws Exception
	{
		Path archive = ArchiveTest.createArchive(ArchiveTest.sourceTree(), true);
		click("I'll do it later");
		click("Update catalog but don't copy files");
		waitForMain();
		// The three pending rows are not copied; instead they are filled with "@skipped" and "x".
		assertEquals(List.of("@skipped|x", "@skipped|x", "@skipped|x"), query(archive, "select dir, hash from filelocs"));
		assertEquals(3, query(archive, "select sig from files where sig like '%-%'").size());
		// Nothing was copied, so no files folder exists.
		assertTrue(Files.notExists(archive.resolve("files")));
	}
	
	/** 1500 more files, in keep/many, for jobs that take a while. */
	static Path manyFiles(Path src) throws Exception
	{
		Files.createDirectories(src.resolve("keep/many"));
		for(int i = 0; i < 1500; i++)
			Files.writeString(src.resolve("keep/many/f" + i + ".txt"), "file " + i);
		return src;
	}
	
	/**
	 * "Backup" on a scan result: it is for registered copies, so the test starts behind that check,
	 * where its button leads.
	 */
	static void backUpScanned() throws Exception
	{
		// The callback moves on to the copy screen only when PreCopy reports that copying went
		// ahead.
		new PreCopy(Apt.getInst(), true, new ScanDataSource(Apt.getInst()), copied -> { if(copied) Apt.getInst().x_superCopy(); }).preCopy();
		waitFor(() -> shows("Done, all files copied"));
	}
	
	/** An archive of sourceTree() with every file copied, and Main shown. */
	static Path copiedArchive(Path src) throws Exception
	{
		Path archive = ArchiveTest.createArchive(src, true);
		click("Copy files now");
		click("Back to main");
		waitForMain();
		return archive;
	}
	
	@Test
	void scanFindsChangesAndUpdateOnlyListsTheFilesToCopy() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		Path archive = copiedArchive(src);
		// From here the tree has one modified file, one new file, a new folder holding a file and
		// a link, and one deleted file.
		Files.writeString(src.resolve("keep/a.txt"), "changed, and longer than before");
		Files.writeString(src.resolve("keep/new.txt"), "new");
		Files.createDirectories(src.resolve("keep/newdir"));
		Files.writeString(src.resolve("keep/newdir/n.txt"), "new in a new folder");
		// A link back to a folder above: a file, not a folder to walk again and again.
		Files.createSymbolicLink(src.resolve("keep/newdir/up"), src.resolve("keep"));
		Files.delete(src.resolve("keep/sub/c.txt"));
		
		// "<" while reviewing leaves the catalog as it was.
		click("Scan");
		waitFor(() -> shows("Modified files (1)") && shows("Deleted files (1)") && shows("Update only"));
		// The files table is captured before "<" is pressed, so any write made during the review
		// would show up as a difference.
		List<String> before = query(archive, "select * from files order by id");
		click("<");
		waitForMain();
		assertEquals(before, query(archive, "select * from files order by id"));
		
		click("Scan");
		waitFor(() -> shows("Modified files (1)") && shows("newdir") && shows("new.txt"));
		assertTrue(fx(() -> shows("a list of files to be copied will be produced, check inside 'file' folder")));
		click("Update only");
		waitFor(() -> shows("All good! Looks like there's nothing to do."));
		// c.txt, gone from disk, stays in the catalog with 1; the new files and the link come in
		// as 3.
		assertEquals(List.of("a.txt|3", "c.txt|1", "lone.txt|14", "n.txt|3", "new.txt|3", "up|3"), query(archive, "select name, flag from files order by name"));
		
		try(var lists = Files.list(archive.resolve("files")))
		{
			// The list of files to copy sits in the files folder under a name starting with
			// copy_list_.
			String list = Files.readString(lists.filter(p -> p.getFileName().toString().startsWith("copy_list_")).findFirst().get());
			// Lines end in CRLF; under MODIFIED FILES each entry is a number, " / " and the name,
			// and NEW FILES follows.
			assertTrue(list.matches("(?s)MODIFIED FILES\r\n\\d+ / a\\.txt.*NEW FILES\r\n.*"), list);
			// New files are listed by their full source paths.
			assertTrue(list.contains(src.resolve("keep/new.txt").toString()) && list.contains(src.resolve("keep/newdir/n.txt").toString()), list);
		}
		
		click("Back to main");
		click("Scan");
		// Update only leaves nothing pending, so a second scan finds no work.
		waitFor(() -> shows("All good! Looks like there's nothing to do."));
	}
	
	@Test
	void refreshTakesTouchedFilesAsTheyAre() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		Path archive = copiedArchive(src);
		Files.writeString(src.resolve("keep/a.txt"), "touched after the copy");
		click("Refresh catalog");
		click("Back to main");
		waitForMain();
		Path a = src.resolve("keep/a.txt");
		// Refresh stores the file's present state as modification time in milliseconds, a dash and
		// size in bytes; 22 bytes modified at 1000 ms gives "1000-22".
		assertEquals(List.of(Files.getLastModifiedTime(a).toMillis() + "-" + Files.size(a)),
				query(archive, "select sig from files where name = 'a.txt'"));
		click("Scan");
		// The stored signature now matches the file, so the scan finds nothing even though a.txt
		// was never copied again.
		waitFor(() -> shows("All good! Looks like there's nothing to do."));
	}
	
	@Test
	void moreMovedFilesThanAPageHoldsAllKeepTheirRows() throws Exception
	{
		Path src = manyFiles(ArchiveTest.sourceTree());
		Path archive = copiedArchive(src);
		List<String> ids = query(archive, "select id from files order by id");
		// 300 renames are more moved files than one page of the list holds.
		for(int i = 0; i < 300; i++)
			Files.move(src.resolve("keep/many/f" + i + ".txt"), src.resolve("keep/many/g" + i + ".txt"));
		click("Scan");
		// Renamed files are recognised as moves, so the scan lists no deleted files.
		waitFor(() -> shows("No DELETED files.") && shows("Update only"));
		click("Update only");
		waitFor(() -> shows("All good! Looks like there's nothing to do."));
		assertEquals(300, query(archive, "select * from files where name like 'g%' and flag = 3").size());
		// The ids are unchanged, so every moved file kept its row and no row was added or dropped.
		assertEquals(ids, query(archive, "select id from files order by id"));
	}
	
	@Test
	void backupAddsAVersionAndAMovedFileKeepsItsRow() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		Path archive = copiedArchive(src);
		String aId = idOf(archive, "a.txt");
		String cId = idOf(archive, "c.txt");
		Files.writeString(src.resolve("keep/a.txt"), "second version of a");
		Files.move(src.resolve("keep/sub/c.txt"), src.resolve("keep/sub/c2.txt"));
		
		click("Scan");
		waitFor(() -> shows("Modified files (1)") && shows("No DELETED files.") && row("c2.txt") != null
				&& texts(row("c2.txt")).contains("* c2.txt"));
		backUpScanned();
		
		// The changed file gains version 1, named with _2_, beside version 0's _1_.
		assertEquals(List.of("0|a" + aId + "_1_a.txt", "1|a" + aId + "_2_a.txt"),
				query(archive, "select version, name from filelocs where fileid = " + aId + " order by version"));
		assertEquals("second version of a", Files.readString(backupFile(archive, "a.txt", 1)));
		// The moved file keeps its id under its new name with flag 3, and it still has only its
		// original location.
		assertEquals(List.of(cId + "|c2.txt|3"), query(archive, "select id, name, flag from files where name like 'c%'"));
		assertEquals(1, query(archive, "select * from filelocs where fileid = " + cId).size());
	}
}
