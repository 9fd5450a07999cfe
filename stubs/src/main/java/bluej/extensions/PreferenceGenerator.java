/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

import javax.swing.JPanel;

public interface PreferenceGenerator {

  JPanel getPanel();

  void loadValues();

  void saveValues();
}
