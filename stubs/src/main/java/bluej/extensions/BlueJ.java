/* Stand-in for the BlueJ extension API (host: the BlueJ IDE, which no registry serves); holds only what jallelin calls. */
package bluej.extensions;

import java.awt.Frame;
import java.io.File;
import java.util.Properties;

public class BlueJ {

  private final File mSystemLibDir;
  private final Properties mBlueJProperties;
  /**
   * Extension properties stay in memory for this run only, whereas BlueJ keeps them in its user
   * properties file across sessions.
   */
  private final Properties mExtensionProperties = new Properties();
  private BPackage mCurrentPackage;
  private Frame mCurrentFrame;
  private MenuGenerator mMenuGenerator;
  private PreferenceGenerator mPreferenceGenerator;

  public BlueJ(File systemLibDir, Properties bluejProperties) {
    mSystemLibDir = systemLibDir;
    mBlueJProperties = bluejProperties;
  }

  public String getBlueJPropertyString(String key, String def) {
    return mBlueJProperties.getProperty(key, def);
  }

  public String getExtensionPropertyString(String key, String def) {
    return mExtensionProperties.getProperty(key, def);
  }

  public void setExtensionPropertyString(String key, String value) {
    mExtensionProperties.setProperty(key, value);
  }

  public File getSystemLibDir() {
    return mSystemLibDir;
  }

  public BPackage getCurrentPackage() {
    return mCurrentPackage;
  }

  public Frame getCurrentFrame() {
    return mCurrentFrame;
  }

  public void setMenuGenerator(MenuGenerator menuGenerator) {
    mMenuGenerator = menuGenerator;
  }

  public void setPreferenceGenerator(PreferenceGenerator preferenceGenerator) {
    mPreferenceGenerator = preferenceGenerator;
  }

  public MenuGenerator getMenuGenerator() {
    return mMenuGenerator;
  }

  public PreferenceGenerator getPreferenceGenerator() {
    return mPreferenceGenerator;
  }

  public void setCurrentPackage(BPackage bpackage, Frame frame) {
    mCurrentPackage = bpackage;
    mCurrentFrame = frame;
  }
}
