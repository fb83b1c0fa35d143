/*
 * Holds shared user-facing strings, here the hint for cancelling back to Main.
 */
package brabeto.gui.misc;

public class Texts
{
	public static final String backToCancel = "Use '<' button to cancel and return to Main";
}
