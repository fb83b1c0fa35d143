package brabeto;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import brabeto.gui.misc.BoatListBox;

import org.junit.jupiter.api.AfterEach;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

/**
 * Starts the real program once for all tests, in an application folder of its own (runtime/bin
 * with the marker, b0_data beside it), and drives it on the FX thread.
 */
public abstract class AptHarness
{
	protected static Path appDir;
	
	protected static synchronized Apt apt() throws Exception
	{
		if(Apt.getInst() == null)
		{
			appDir = Files.createTempDirectory("b0app");
			Path runtime = Files.createDirectories(appDir.resolve("runtime").resolve("bin")).getParent();
			Files.createFile(runtime.resolve("bin").resolve("vjzadcsrmn_b0at"));
			Files.createDirectories(appDir.resolve("b0_data"));
			
			// Enviro reads java.home once; the JVM's own home comes back before the program starts.
			String javaHome = System.getProperty("java.home");
			System.setProperty("java.home", runtime.toString());
			Enviro.getInstance();
			System.setProperty("java.home", javaHome);
			
			Thread launcher = new Thread(() -> Application.launch(Apt.class));
			launcher.setDaemon(true);
			launcher.start();
			waitFor(() -> Apt.getInst() != null && screen() instanceof SuperMainPane);
		}
		return Apt.getInst();
	}
	
	/** A test that fails midway may leave a catalog open; the next one starts without it. */
	@AfterEach
	void dropOpenCatalog() throws Exception
	{
		if(Apt.getInst() != null)
			Apt.getInst().sql.closeOnError();
	}
	
	protected static <T> T fx(Callable<T> work) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try { result.complete(work.call()); }
			catch(Throwable t) { result.completeExceptionally(t); }
		});
		return result.get(20, TimeUnit.SECONDS);
	}
	
	/** Polls on the FX thread until the condition holds, for up to 30 seconds. */
	protected static void waitFor(Supplier<Boolean> condition) throws Exception
	{
		for(int i = 0; i < 300; i++)
		{
			if(Apt.getInst() != null && Boolean.TRUE.equals(fx(condition::get)))
				return;
			Thread.sleep(100);
		}
		fail("Timed out; the screen shows: " + fx(() -> texts(screen())));
	}
	
	/** The pane Apt shows now. */
	protected static Node screen()
	{
		Parent root = (Parent) Apt.getInst().getStage().getScene().getRoot();
		return root.getChildrenUnmodifiable().isEmpty() ? root : root.getChildrenUnmodifiable().get(0);
	}
	
	protected static List<Node> nodes(Node root)
	{
		List<Node> all = new ArrayList<>();
		all.add(root);
		for(int i = 0; i < all.size(); i++)
			if(all.get(i) instanceof Parent)
				all.addAll(((Parent) all.get(i)).getChildrenUnmodifiable());
		return all;
	}
	
	/** Every visible text under root: labels, buttons, texts and text fields. */
	protected static List<String> texts(Node root)
	{
		List<String> texts = new ArrayList<>();
		for(Node n : nodes(root))
		{
			if(n instanceof Labeled)
				texts.add(((Labeled) n).getText());
			else if(n instanceof Text)
				texts.add(((Text) n).getText());
			else if(n instanceof TextInputControl)
				texts.add(((TextInputControl) n).getText());
		}
		return texts;
	}
	
	protected static boolean shows(String text)
	{
		return texts(screen()).stream().anyMatch(t -> t != null && t.contains(text));
	}
	
	/** Fires the button with this text on the current screen. */
	protected static void click(String text) throws Exception
	{
		waitFor(() -> button(text) != null);
		fx(() -> { button(text).fire(); return null; });
	}
	
	/**
	 * Fires a button that opens a native file or folder chooser, which holds the FX thread until
	 * closed, and picks path in it by typing.
	 */
	protected static void choose(String buttonText, Path path) throws Exception
	{
		waitFor(() -> button(buttonText) != null);
		List<String> before = visibleWindows();
		Platform.runLater(() -> button(buttonText).fire());
		for(int i = 0; i < 100; i++)
		{
			Thread.sleep(300);
			for(String w : visibleWindows())
			{
				String[] size = xdotool("getwindowgeometry", w).replaceAll("(?s).*Geometry: ", "").trim().split("x");
				if(before.contains(w) || Integer.parseInt(size[0]) < 300 || Integer.parseInt(size[1]) < 200)
					continue;
				// A chooser just mapped may not listen yet. The "/" it then completes a folder with
				// would open the folder instead of choosing it: Delete drops it. Enter goes again only
				// while the chooser still holds the FX thread: in the program it would press a button.
				Thread.sleep(1000);
				xdotool("windowfocus", "--sync", w, "key", "ctrl+l", "type", "--delay", "20", path.toString());
				for(int enter = 0; enter < 5; enter++)
				{
					Thread.sleep(500);
					xdotool("key", "Delete", "Return");
					CompletableFuture<Boolean> closed = new CompletableFuture<>();
					Platform.runLater(() -> closed.complete(true));
					try { closed.get(3, TimeUnit.SECONDS); return; }
					catch(TimeoutException stillOpen) { }
				}
			}
		}
		fail("No chooser took " + path);
	}
	
	private static List<String> visibleWindows() throws Exception
	{
		return List.of(xdotool("search", "--onlyvisible", "--name", ".*").trim().split("\\s+"));
	}
	
	/** The BoatListBox row that shows this name (a "* " marks a moved file). */
	protected static Parent row(String name)
	{
		if(first(BoatListBox.class) == null)
			return null;
		for(Node n : nodes(first(BoatListBox.class)))
			if(n instanceof HBox && ((HBox) n).getChildren().stream().anyMatch(c -> c instanceof Label
					&& (name.equals(((Label) c).getText()) || ("* " + name).equals(((Label) c).getText()))))
				return (Parent) n;
		return null;
	}
	
	/** Fires the control of this type in the row of this name, once the row is shown. */
	protected static void inRow(String name, Class<? extends ButtonBase> type) throws Exception
	{
		waitFor(() -> row(name) != null);
		fx(() -> {
			for(Node c : row(name).getChildrenUnmodifiable())
				if(type.isInstance(c))
					((ButtonBase) c).fire();
			return null;
		});
	}
	
	/** Clicks the label of this text in a BoatListBox row, or its location label: selects the item. */
	protected static void select(String text) throws Exception
	{
		waitFor(() -> row(text) != null);
		fx(() -> {
			for(Node c : row(text).getChildrenUnmodifiable())
				if(c instanceof Label)
					c.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
							false, false, false, false, true, false, false, true, false, true, null));
			return null;
		});
	}
	
	/** The first node of this type on the current screen. */
	protected static <T> T first(Class<T> type)
	{
		return nodes(screen()).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}
	
	/** The list's own "<": up one folder. */
	protected static void up() throws Exception
	{
		fx(() -> {
			for(Node n : nodes(first(BoatListBox.class)))
				if(n instanceof Button && "<".equals(((Button) n).getText()))
					((Button) n).fire();
			return null;
		});
	}
	
	/** Opens each folder of the path in turn, from the file-system root. */
	protected static void openPath(Path path) throws Exception
	{
		inRow(path.getRoot().toString(), Button.class);
		for(Path name : path)
			inRow(name.toString(), Button.class);
		waitFor(() -> shows(path.toString()));
	}
	
	/** Waits for Main's normal pane. */
	protected static void waitForMain() throws Exception
	{
		waitFor(() -> screen() instanceof MainPane && shows("Modify selection"));
	}
	
	/** The catalog id of the file of this name. */
	protected static String idOf(Path archive, String name) throws Exception
	{
		return query(archive, "select id from files where name = '" + name + "'").get(0);
	}
	
	/** Runs SQL on an archive's catalog; the rows of a query, a row a string: "a|b|c". */
	protected static List<String> query(Path archive, String sql) throws Exception
	{
		List<String> rows = new ArrayList<>();
		try(Connection con = DriverManager.getConnection("jdbc:h2:" + archive.resolve("catalog") + ";IFEXISTS=TRUE", "sa", "");
				Statement st = con.createStatement())
		{
			ResultSet rs = st.execute(sql) ? st.getResultSet() : null;
			while(rs != null && rs.next())
			{
				StringBuilder sb = new StringBuilder();
				for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(sb.toString());
			}
		}
		return rows;
	}
	
	private static String xdotool(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(args));
		cmd.add(0, "xdotool");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
	
	private static ButtonBase button(String text)
	{
		for(Node n : nodes(screen()))
			if(n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()) && !n.isDisabled())
				return (ButtonBase) n;
		return null;
	}
}
