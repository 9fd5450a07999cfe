/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

public class ExtensionException extends Exception {

  public ExtensionException(String message) {
    super(message);
  }
}
