package brabeto;

import brabeto.bend.misc.RegMan;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Program name, version, state, release date and contact from XYZ, and the registration state.
 * "<" returns to the first screen, as no archive is open there.
 */
public class About extends VBox
{
	public About()
	{
		this.setStyle("-fx-background-color: white");
		
		VBox info = new VBox();
		info.setPadding(new Insets(10, 10, 10, 10));
		info.setSpacing(10);
		
		RegMan reg = RegMan.getInstance();
		String regState = reg.MxcTixqvtd6qrZc6XxEOqrlzZrr1LT() ? "Registered to " + reg.getRegName() : "UNREGISTERED";
		
		TextField email = new TextField(XYZ.email);
		// Read-only so the address can be selected and copied but not edited.
		email.setEditable(false);
		email.setMaxWidth(200);
		
		info.getChildren().addAll(
				new Label(XYZ.PROG_NAME),
				new Label("Version: " + XYZ.VERSION),
				new Label("State: " + XYZ.state),
				new Label("Release date: " + XYZ.rDate),
				new Label("Contact:"), email,
				new Label(regState));
		
		this.getChildren().addAll(TitleBoxCreator.createTitleBox("About", new TitleBoxCreator.ExecOnClose() {
			@Override
			public void execOnClose()
			{
				Apt.getInst().x_superMain();
			}
		}), info);
	}
}
