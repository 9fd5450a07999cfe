/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

import javax.swing.JMenuItem;

public class MenuGenerator {

  public JMenuItem getToolsMenuItem(BPackage bpackage) {
    return null;
  }

  public JMenuItem getClassMenuItem(BClass bclass) {
    return null;
  }

  public void notifyPostToolsMenu(BPackage bpackage, JMenuItem menuItem) {}

  public void notifyPostClassMenu(BClass bclass, JMenuItem menuItem) {}
}
