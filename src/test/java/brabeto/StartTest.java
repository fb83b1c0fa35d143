/*
 * Checks the first screen, the About page, the licence check and the error pane on a fresh app
 * from AptHarness that runs unregistered. The licence test calls RegMan directly on a missing file
 * and then on a badly signed one, and also goes through "Insert license file" on the screen. The
 * error test opens an empty folder as an archive.
 */
package brabeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brabeto.bend.misc.RegMan;

import java.nio.file.Files;
import java.nio.file.Path;


import org.junit.jupiter.api.Test;

/** The first screen, About, the licence check and the error pane. */
public class StartTest extends AptHarness
{
	@Test
	void firstScreenOffersOpenCreateAndRegistration() throws Exception
	{
		apt().x_superMain();
		waitFor(() -> screen() instanceof SuperMainPane && shows("Register here"));
		assertEquals("backUp_0", apt().getStage().getTitle());
		for(String text : new String[] {"About page", "THE SOFTWARE IS PROVIDED \"AS IS\"",
				"UNREGISTERED, some features don't work.", "Insert license file", "Local archive", "Open", "Create"})
			assertTrue(fx(() -> shows(text)), text);
	}
	
	@Test
	void aboutShowsReleaseDetailsAndGoesBack() throws Exception
	{
		apt().x_superMain();
		click("About page");
		waitFor(() -> screen() instanceof About);
		// Every release field from XYZ must appear on the page as it stands.
		for(String text : new String[] {XYZ.PROG_NAME, XYZ.VERSION, XYZ.state, XYZ.rDate, XYZ.email, "UNREGISTERED"})
			assertTrue(fx(() -> shows(text)), text);
		click("<");
		waitFor(() -> screen() instanceof SuperMainPane);
	}
	
	@Test
	void noLicenceOrABadOneLeavesItUnregistered() throws Exception
	{
		// The app is started first so Enviro is set up and the licence path points below appDir.
		apt();
		Path licence = Enviro.getInstance().getLicensePath();
		assertEquals(appDir.resolve("b0_data").resolve("license.b0lcn"), licence);
		
		// setLicense is called again after each write so the check reads the new content.
		RegMan.getInstance().setLicense(licence);
		assertFalse(RegMan.getInstance().MxcTixqvtd6qrZc6XxEOqrlzZrr1LT());
		
		// Seven fields as a licence has them, with a signature that is no signature of them.
		Files.writeString(licence, "Key23072017?Someone?1?abc?20180407?notice?" + "QUJD".repeat(86) + "QQ==");
		RegMan.getInstance().setLicense(licence);
		assertFalse(RegMan.getInstance().MxcTixqvtd6qrZc6XxEOqrlzZrr1LT());
		// After a failed check the registered name stays empty.
		assertEquals("", RegMan.getInstance().getRegName());
		// The file is removed so the screen steps below start again with no licence in place.
		Files.delete(licence);
		
		// The same file chosen with "Insert license file": the failure view, then Cancel.
		Path chosen = Files.writeString(appDir.resolve("badlicence.txt"), "no licence");
		apt().x_superMain();
		waitFor(() -> shows("Insert license file"));
		choose("Insert license file", chosen);
		waitFor(() -> shows("License is not valid."));
		assertFalse(RegMan.getInstance().MxcTixqvtd6qrZc6XxEOqrlzZrr1LT());
		click("Cancel");
		waitFor(() -> shows("UNREGISTERED, some features don't work."));
	}
	
	@Test
	void errorPaneGoesBackToTheFirstScreen() throws Exception
	{
		apt().x_superMain();
		// An empty folder holds no catalog, so opening it must lead to the error pane.
		choose("Open", Files.createTempDirectory("empty"));
		waitFor(() -> screen() instanceof ErrorPane && shows("Can't find catalog, this is not backUp_0 backup archive."));
		click("Back");
		waitFor(() -> screen() instanceof SuperMainPane);
	}
}
