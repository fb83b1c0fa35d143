package brabeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brabeto.gui.partscan.ControlBox;
import brabeto.gui.partscan.PartScan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

/** The partial scan screen and the rules of its register. */
public class PartScanTest extends AptHarness
{
	/** The register's rows, as shown: a shallow folder with "* " before its name. */
	private static List<String> registered()
	{
		return nodes(first(ControlBox.class)).stream().filter(n -> n instanceof HBox && texts(n).contains("X"))
				.map(n -> ((Label) ((HBox) n).getChildren().get(1)).getText()).toList();
	}
	
	@Test
	void foldersAreRegisteredDeepOrShallowAndRemoved() throws Exception
	{
		Path src = ArchiveTest.sourceTree();
		Path archive = ArchiveTest.createArchive(src, false);
		click("Ok, back to Main");
		query(archive, "update dirs set flag = 13 where name = 'other'");
		
		click("Partial scan");
		waitFor(() -> screen() instanceof PartScan);
		openPath(src.resolve("keep"));
		select("sub");
		click("+ (Shallow scan)");
		waitFor(() -> registered().equals(List.of("* sub")));
		
		// A deep folder takes the place of the folders under it, and refuses them after.
		up();
		select("keep");
		click("+");
		waitFor(() -> registered().equals(List.of("keep")));
		inRow("keep", Button.class);
		select("sub");
		click("+");
		waitFor(() -> shows("Can't add."));
		assertEquals(List.of("keep"), fx(() -> registered()));
		
		// A deep folder replaces the shallow one of the same folder.
		up();
		select("other");
		click("+ (Shallow scan)");
		waitFor(() -> registered().equals(List.of("keep", "* other")));
		click("+");
		waitFor(() -> registered().equals(List.of("keep", "other")));
		
		// "X" removes a row (a register row: it holds an "X"; the selected folder's name stands above).
		fx(() -> { nodes(first(ControlBox.class)).stream().filter(n -> n instanceof HBox && texts(n).contains("X") && texts(n).contains("keep")).map(n -> (HBox) n).findFirst().get()
				.getChildren().get(0).getOnMouseClicked().handle(null); return null; });
		waitFor(() -> registered().equals(List.of("other")));
		
		click("<");
		waitForMain();
		assertTrue(Files.notExists(archive.resolve("backup.mv.db")));
		apt().x_superMain();
		choose("Open", archive);
		waitFor(() -> screen() instanceof MainPane && shows("Partial scan"));
	}
}
