/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

public class CompilationNotStartedException extends ExtensionException {

  public CompilationNotStartedException(String message) {
    super(message);
  }
}
