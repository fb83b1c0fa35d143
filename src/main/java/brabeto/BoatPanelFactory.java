/*
 * Declares an empty class with no fields or methods.
 */
package brabeto;

public class BoatPanelFactory {
}
