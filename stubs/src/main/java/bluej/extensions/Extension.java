/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

import java.net.URL;

public abstract class Extension {

  public abstract boolean isCompatible();

  public abstract void startup(BlueJ bluej);

  public abstract String getVersion();

  public abstract String getName();

  public void terminate() {}

  public String getDescription() {
    return null;
  }

  public URL getURL() {
    return null;
  }
}
