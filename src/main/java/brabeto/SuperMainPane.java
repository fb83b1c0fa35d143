/*
 * Builds the start screen as a scrollable white pane that stacks a header, the license text with a
 * registration strip, and a local-archive section with Open and Create buttons. Constructing it
 * clears the setting on the shared Apt instance and resets its operation coordinator, so each
 * visit starts with no chosen archive. Each button asks for a folder, wraps it in a PLAIN Settings
 * and validates it with checkOpenDir or checkCreateDir. Only then does it store the setting on Apt
 * and call x_startCheck or x_catalog(false). If validation throws a BoatException, the message
 * goes to x_opFailed instead. The registration strip swaps its own content between registered,
 * unregistered and failed views.
 */
package brabeto;

import brabeto.bend.misc.RegMan;
import brabeto.gui.misc.ImgGetter;
import brabeto.gui.misc.LinkyLabel;
import brabeto.registration.KeyDecoder;
import brabeto.registration.LicenseDecoder;

import java.io.File;
import java.nio.file.Files;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class SuperMainPane extends StackPane {

	private final Apt _mainf;
	
	// labels
	private final Label _openNotice = new Label();
	private final Label _createNotice = new Label();
	
	// strings for labels
	private static final String openNotice = "Open a backup archive, select a folder.";
	private static final String createNotice = "Create a backup archive. Select folder where the archive should be stored.";
	
	public SuperMainPane() {
		// The shared Apt instance is the target of every setting change and operation call made
		// from this pane.
		this._mainf = Apt.getInst();
		
		// re-set the settings, just in case it was set in the other pane and you navigated back here
		this._mainf.setSetting(null);
		
		// reset operation coordinator
		this._mainf.opCoordinator.reset();
		
		// create contents and such
		this.createPane();
	}


	private void createPane() {
		this.setStyle("-fx-background-color: white");
		double buttonWidth = 80.0;

		VBox bigBox = new VBox();
		bigBox.setStyle("-fx-background-color: white");
		
		bigBox.setPadding(new Insets(10, 10, 10, 10));
		bigBox.setSpacing(25.0); // Gap between nodes
		
		// *********** the license pane *******************************
		VBox licenseBox = new VBox();		
		licenseBox.setSpacing(10);
		String text = "By using this software you ACCEPT that \n\n";
		text += "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES"
				+ " OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT "
				+ "HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING "
				+ "FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.";
		TextFlow tf = new TextFlow(); 
		final Text t = new Text(text);
		tf.getChildren().add(t);
		// RegStrip sits under the license text. It picks its first view from the current
		// registration state when it is built, and after that it changes only through its own
		// buttons.
		licenseBox.getChildren().addAll(tf,new RegStrip());
		// *************************************************************

		Pos localPos = Pos.CENTER_LEFT;

		// open button
		final Button openBtn = new Button("Open");
		openBtn.setAlignment(localPos);
		// Both notice labels start empty and sit at the end of their button rows.
		_openNotice.setText("");
		openBtn.setPrefWidth(buttonWidth);
		openBtn.setOnAction((ActionEvent e) -> {
			try {
				File dirPath = getDir(openNotice);
				// A null result means the chooser was closed without picking a folder, so nothing
				// changes and no error is shown.
				if (dirPath == null)
					return;

				Settings newSetting = new Settings(dirPath, Settings.AttributeType.PLAIN);

				// set appSettings
				checkOpenDir(newSetting);
				// This is reached only if checkOpenDir did not throw, so a rejected folder is
				// never stored as the current setting.
				this._mainf.setSetting(newSetting);
				this._mainf.x_startCheck();
			} catch (BoatException ex) {
				// Validation failures are handed to Apt as a message instead of being rethrown
				// from the event handler.
				this._mainf.x_opFailed(ex.getMessage());
			}
		});
		
		// create button
		final Button createBtn = new Button("Create");
		createBtn.setAlignment(localPos);
		_createNotice.setText("");
		createBtn.setPrefWidth(buttonWidth);
		createBtn.setOnAction((ActionEvent e) -> {
			try {
				File dirPath = getDir(createNotice);
				if (dirPath == null)
					return;

				Settings newSetting = new Settings(dirPath, Settings.AttributeType.PLAIN);
				// Create refuses folders that already hold a catalog or a catalog backup, which is
				// the reverse of the Open check.
				checkCreateDir(newSetting);
				this._mainf.setSetting(newSetting);
				this._mainf.x_catalog(false);

			} catch (BoatException ex) {
				this._mainf.x_opFailed(ex.getMessage());
			}
		});

		// **********************************************************
		
		double hbSpacing = 15.0D;
		HBox openHb = new HBox();
		openHb.setAlignment(Pos.CENTER_LEFT);
		openHb.setSpacing(hbSpacing);
		
		HBox createHb = new HBox();
		createHb.setAlignment(Pos.CENTER_LEFT);
		createHb.setSpacing(hbSpacing);
		
		openHb.getChildren().addAll(openBtn,new Label("Open local backup archive (folder)."),_openNotice);
		createHb.getChildren().addAll(createBtn,new Label("Create local backup archive (folder)."),_createNotice);
		
		VBox localSection = new VBox();
		HBox localTitle = new HBox();
		localTitle.setPadding(new Insets(0, 0, 15, 0));
		Label ltLbl = new Label("Local archive");
		ltLbl.setStyle("-fx-font-size: 14pt; -fx-font-smoothing-type: lcd;"); // fix aliasing
		localTitle.getChildren().add(ltLbl);
		VBox btnQuad = new VBox();
		btnQuad.setSpacing(10);
		btnQuad.getChildren().addAll(openHb,createHb);
		localSection.getChildren().addAll(localTitle,btnQuad);
		
		
				
		// From top to bottom the content is the header, the license with the registration strip,
		// and the local archive buttons.
		bigBox.getChildren().addAll(new SuperTop(),licenseBox,localSection);

		ScrollPane sp = new ScrollPane();
		sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		sp.setContent(bigBox);
		sp.setStyle("-fx-background-color: white");
		sp.setFitToWidth(true);
		sp.setFitToHeight(true);
		
		// fitToWidth and fitToHeight size bigBox to the viewport, so the white background fills
		// the visible area. The horizontal bar is disabled so wide content wraps instead of
		// scrolling sideways.
		bigBox.setPrefSize(5000, 5000);

		this.getChildren().add(sp);

	}

	/**
	 * The folder is accepted only when neither catalogPath nor catalogBackupPath exists. If either
	 * file is present the method throws, so a folder that already holds one is refused.
	 */
	private void checkCreateDir(Settings settings) throws BoatException {
		// catalog backup and catalog don't exist
		if (!settings.catalogPath.toFile().exists() && !settings.catalogBackupPath.toFile().exists()) {
			return;
		} else {
			throw new BoatException("Catalog, or catalog backup is in the dir. Can't do this. Clean it up first.");
		}
	}

	/**
	 * Shows a directory chooser owned by the app stage, with the given text as its title. It
	 * returns null when the user cancels.
	 */
	private File getDir(String message) {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(message);
		return chooser.showDialog(this._mainf.getStage());
	}

	/**
	 * Rejects a folder in two cases, checked in order. First, the newIndFile marker exists, and
	 * this rejects the folder even when a catalog is present. Second, neither the catalog nor its
	 * backup exists. For example, a folder holding only catalogBackupPath passes, because one of
	 * the two files is enough.
	 */
	private void checkOpenDir(Settings settings) throws BoatException {
		boolean check = false;
		String message = "";
		// check if control file has failed, this means a previous catalog failed to be
		// created
		if (settings.newIndFile.toFile().exists()) {
			check = true;
			message = "Archive creation previously failed.\nClean up the folder and try again.";
		} else {
			// check catalog
			check = (!settings.catalogBackupPath.toFile().exists() && !settings.catalogPath.toFile().exists());
			message = "Can't find catalog, this is not backUp_0 backup archive.";
		}
		if (check) {
			throw new BoatException(message);
		}
	}


	/**
	 * Header row with the logo on the left, then the program name, an About button that calls
	 * x_about, and a red warning. The warning is visible only when Apt.execMode reports dev mode
	 * or skipStop.
	 */
	private class SuperTop extends HBox {
		private SuperTop() {
			this.setSpacing(10);
			this.setPadding(new Insets(10, 0, 0, 0));
			
			VBox vb = new VBox();
			vb.setSpacing(10);
			
			Label devW = new Label("DEV MODE ENABLED!");
			devW.setTextFill(javafx.scene.paint.Color.web("red"));
			devW.setVisible(Apt.execMode.isDevMode() || Apt.execMode.skipStop());
			
			vb.getChildren().addAll(getProgName(), getBtn(), devW);
			ImageView image = new ImageView(ImgGetter.getInstance().bigBoatLogo());
			this.getChildren().addAll(image, vb);
		}
		private Text getProgName() {
			Text text = new Text("backUp_0");
			Font oldFont = text.getFont();
			// Keeps the default font family and size and changes only the weight to bold.
			Font boldFont = Font.font(oldFont.getFamily(), FontWeight.BOLD,oldFont.getSize());
			text.setFont(boldFont);
			
			return text;

		}
		private Button getBtn() {
			Button btn = new Button("About page");
			btn.setOnAction(e -> {
				_mainf.x_about();
			});
			return btn;
		}
	}
	
	/**
	 * Strip whose single child is swapped between the registered, unregistered and failed views.
	 * The three buttons are created once and reused across views, and each swap clears the
	 * previous view before adding the next one.
	 */
	private class RegStrip extends HBox {
		private final Button _btnRegister, _btnTryAgain, _btnNoRegisterz;
		RegStrip() {
			this.setSpacing(5);
			this.setPadding(new Insets(10, 0, 10, 0));
			this._btnRegister = new Button("Insert license file");
			this._btnTryAgain = new Button("Try again");
			this._btnNoRegisterz = new Button("Cancel");
			
			_btnRegister.setOnAction((ActionEvent PPP) -> {
				doRegister();
			});
			// Try again runs the same file selection and validation as Insert license file.
			_btnTryAgain.setOnAction((ActionEvent PPP) -> {
				doRegister();
			});
			
			_btnNoRegisterz.setOnAction((ActionEvent PPP) -> {
				cancelReg();
			});		
			
			showWhichToShow();
		}
		
		private void showWhichToShow() {
			this.getChildren().clear();
			// The registration state comes from RegMan's MxcTixqvtd6qrZc6XxEOqrlzZrr1LT check;
			// true picks the registered view.
			if (RegMan.getInstance().MxcTixqvtd6qrZc6XxEOqrlzZrr1LT()) {
				this.getChildren().add(getRegistered());
			} else {
				this.getChildren().add(getUnRegistered());
			}
		}
		
		
		/**
		 * Return codes.
		 * 	0 = ok
		 * 	1 = fail
		 * 	2 = not selected
		 */
	    private int tryRegisterFromFile() {
	        final FileChooser fileChooser = new FileChooser();
	        // The chooser has no owner window. A null selection means the user cancelled, which
	        // yields code 2.
	        final File selectedFile = fileChooser.showOpenDialog(null);
	        if (selectedFile != null) {
	            try {
	            	final byte[] bas = Files.readAllBytes(selectedFile.toPath());
	                LicenseDecoder final1 = new LicenseDecoder(bas);
	                // The file bytes are checked against the public key embedded here, and an
	                // invalid license returns 1 before anything is written.
	                boolean validationTest = final1.isLicenseValid(KeyDecoder.decodePublicKey("MIIBIjANBgkqhkiG9w0TIDYCMMZBTK3MITYCBnNAFOKZbqCzY3udJiePk1GuTv+iPYdLKMitnqChhiRMZLmc94esYsiFK6AtH/IVuC+np9BA18M7+efEerlGGpa+B/xzu/7ECeLCeY4bMsHqbQMNnYzXQMXKf4byWfrS5SkhaYs1rPl3kVbWUylQcvUG+vscOWujUZNb5CIvYL/BAu39H047dofRjAQ/QdRvqY83pMj/bAiFaXWtRcItq+4SSR0rUHODpseWVkCOQ7t9Z6028CsCLXXZ1mgl+JXKMrYJAzZBLV3J1efj7OtZTO78RaCpEoqhFKfesdS6IIFTGtSpltLO9YNvH6ihdsgptmWAR/wiz9KBC+8F0JnD+MbGTDZrkfPETPEC"));
	                if (!validationTest) {
	                	return 1;
	                }
	                // The validated bytes are copied to Enviro's license path, and RegMan is then
	                // pointed at that copy rather than at the chosen file.
	                Files.write(Enviro.getInstance().getLicensePath(), bas);
	                RegMan.getInstance().setLicense(Enviro.getInstance().getLicensePath());
	                
	            } catch (Exception ex) {
	               // Any read, decode or write error is reported as code 1, the same as an invalid
	               // license, and the exception itself is dropped.
	               return 1;
	            }
	        } else {
	        	return 2;
	        }
	        return 0;
	    }
		
		private void doRegister() {
			int regTest = tryRegisterFromFile();
			// Code 1 shows the fail view with Cancel and Try again, and code 2 returns to the
			// unregistered view. Code 0, or any other value, shows the registered view.
			switch (regTest) {
			case 1:
				this.getChildren().clear();
				this.getChildren().add(getRegFail());
				break;
			case 2:
				this.getChildren().clear();
				this.getChildren().add(getUnRegistered());
				break;
			default: // case 0:
				this.getChildren().clear();
				this.getChildren().add(getRegistered());
				break;
			}
		}
		
		/**
		 * Cancel returns to the unregistered view with the Insert license file button.
		 */
		private void cancelReg() {
			this.getChildren().clear();
			this.getChildren().add(getUnRegistered());
		}
		
		private VBox getUnRegistered() {
			VBox vb = new VBox();
			vb.setSpacing(5);
			String text = "UNREGISTERED, some features don't work.";
			Label unreg = new Label(text);
			unreg.setWrapText(true);

			// Fixed 10-pixel gap between the registration link and the button.
			VBox separator = new VBox();
			separator.setMinHeight(10);
			separator.setMaxHeight(10);
			LinkyLabel check = new LinkyLabel("Register here", "https://registration.example");
			vb.getChildren().addAll(unreg, check, separator, _btnRegister);
			return vb;
		}
		
		private VBox getRegistered() {
			VBox vb = new VBox();
			this.getChildren().add(new Label("Registered to " + RegMan.getInstance().getRegName()));
			return vb;
		}
		
		private VBox getRegFail() {
			VBox vb = new VBox();
			vb.setSpacing(5);
			HBox buttons = new HBox();
			buttons.setSpacing(5);
			// Cancel comes first, then Try again; both are the shared button instances.
			buttons.getChildren().addAll(_btnNoRegisterz, _btnTryAgain);
			vb.getChildren().addAll(new Label("License is not valid."), buttons);
			return vb;
		}
	}
	
}
