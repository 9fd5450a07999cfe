package org.jallelin.tools;

import bluej.extensions.BClass;
import bluej.extensions.BPackage;
import bluej.extensions.BlueJ;
import bluej.extensions.CompilationNotStartedException;
import bluej.extensions.ExtensionException;
import bluej.extensions.MenuGenerator;
import bluej.extensions.PackageNotFoundException;
import bluej.extensions.PreferenceGenerator;
import bluej.extensions.ProjectNotOpenException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public class XBlueJTools extends XJallelinTools {
  /*
   * the BlueJ object representing this extension when the appropriate startup() function has been executed.
   */
  BlueJ mBlueJ;
  
  String mLanguage;

  /**
   * This method is called by BlueJ when the extension has been created. 
   * No user interaction occurs at this point so that this method must not pop up any windows.
   */
  public @Override
  void startup(BlueJ bluej) {
    // Assigned before anything else because every overridden accessor below reads mBlueJ.
    mBlueJ = bluej;
    // Only the BlueJ language "german" selects "de"; any other value, or a missing property (read
    // as "english"), selects "en".
    if (mBlueJ.getBlueJPropertyString("bluej.language","english").equals("german"))
      mLanguage = "de";
    else
      mLanguage = "en";
    
    // Do the things that can be done from both, command line and BlueJ 
    startup();
    // This is the entry point for adding a new menu item.
    bluej.setMenuGenerator(new XMenuGenerator());
    // This is the entry point for adding a new settings tab.
    bluej.setPreferenceGenerator(new XPreferences());
  }

  /**
   * Always indicate that this extension is compatible.
   */
  public @Override boolean isCompatible() {
    return true;
  }

  /**
   * Method called by BlueJ. It returns the version of this extension.
   */
  public @Override String getVersion() {
    return VERSION_NUMBER;
  }

  /**
   * Method called by BlueJ. Nothing to do here.
   */
  public @Override void terminate() {
  }

  @Override
  public String getName() {
    return MSG_ROBOT_EXT;
  }

  /**
   * Method called by BlueJ to retrieve a description of this extension for GUI purposes.
   */
  public @Override String getDescription() {
    return MSG_ROBOT_EXT_INFO;
  }

  /**
   * Method called by BlueJ to retrieve a URL for GUI purposes.
   */
  public @Override URL getURL() {
    try {
      return new URL("http://www.jallelin.org");
    } catch (Exception e) {
      System.out.println(MSG_URL_ERROR+":\n"+e.getMessage());
      return null;
    }
  }
   
  @Override
  protected String getLanguage() {
    return mLanguage;
  }
   
  @Override
  protected String getSimLibDirPath() {
    // Built from BlueJ's system lib directory, e.g. a lib dir of /opt/bluej/lib gives
    // /opt/bluej/lib/userlib.
    return mBlueJ.getSystemLibDir().getAbsolutePath()+File.separatorChar+"userlib";
  }
   
  @Override
  protected String getJallelinToolsPath() {
    return mBlueJ.getSystemLibDir().getAbsolutePath()+File.separatorChar+"extensions"+File.separatorChar+"jallelin-tools.jar";
  }

  @Override
  protected String getPropertyString(String key, String default_) {
    return mBlueJ.getExtensionPropertyString(key, default_);
  }

  @Override
  protected void setPropertyString(String key, String value) {
    mBlueJ.setExtensionPropertyString(key, value);
  }

  @Override
  protected void showMessageDialog(String message) {
    try {
      BPackage currentPackage = mBlueJ.getCurrentPackage();
      // With no package open, the current BlueJ frame becomes the dialog parent instead of a
      // package frame.
      if (null == currentPackage)
        JOptionPane.showMessageDialog(mBlueJ.getCurrentFrame(),message);
      else
        JOptionPane.showMessageDialog(currentPackage.getFrame(), message);
    } catch (HeadlessException | ProjectNotOpenException | PackageNotFoundException e) {
      e.printStackTrace();
    }
  }
  
  @Override
  protected String showInputDialog(String message, String initialSelectionValue) {
    return JOptionPane.showInputDialog(message, initialSelectionValue);
  }
  
  /**
   * Compiles the target's class via BlueJ, unless it is already compiled.
   */
  protected @Override boolean tryCompileClass(XActionTarget xtarget) {
    // Only the first of the current classes is considered.
    try {
      BClass bclass = mBlueJ.getCurrentPackage().getCurrentClasses()[0];
      // A class other than the target's is never compiled here; the caller gets false, the same
      // answer as a failed compilation.
      if (!bclass.getJavaFile().equals(xtarget.mJavaFile))
        return false;
      if (bclass.isCompiled())
        return true;
      bclass.compile(true); // Waits until the compilation has finished.
      // Compilation can end with errors, so the result is read back rather than assumed.
      return bclass.isCompiled();
    } catch (ProjectNotOpenException | PackageNotFoundException | CompilationNotStartedException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Builds the robot submenus for BlueJ's tools menu and class context menu.
   */
  class XMenuGenerator extends MenuGenerator {
    
    public XMenuGenerator() {}

    /**
     * Creates the robot menu that is included into the tools menu.
     */
    public @Override JMenuItem getToolsMenuItem(BPackage bpackage) {
      // The target is null when the project or package cannot be reached; the actions are still
      // created with it.
      XJallelinTools.XActionTarget target = newActionTarget(bpackage);
      JMenu rc = new JMenu(MSG_ROBOT);
      /* When all the NXTCSc-Jallelin RobotExt-BlueJ-Extension related stuff is missing, it doesn't make sense to offer a menu. */
      rc.setEnabled(mReadyNXT||mReadyEV3);
      {
        // Each item is enabled by its own platform flag alone, so a ready EV3 setup leaves the NXT
        // items disabled inside an enabled menu.
        JMenuItem menuItem = new JMenuItem(new NXTBrowserAction(target));
        menuItem.setEnabled(mReadyNXT);
        rc.add(menuItem);
      }
      {
        JMenuItem menuItem = new JMenuItem(new NXTConsoleAction(target));
        menuItem.setEnabled(mReadyNXT);
        rc.add(menuItem);
      }
      {
        JMenuItem menuItem = new JMenuItem(new NXTFlashAction(target));
        menuItem.setEnabled(mReadyNXT);
        rc.add(menuItem);
      }
      {
        JMenuItem menuItem = new JMenuItem(new NXTCompilePackageAction(target));
        menuItem.setEnabled(mReadyNXT);
        rc.add(menuItem);
      }
      rc.addSeparator();
      {
        JMenuItem menuItem = new JMenuItem(new EV3SelectRobotAction(target));
        menuItem.setEnabled(mReadyEV3);
        rc.add(menuItem);
      }
      {
        JMenuItem menuItem = new JMenuItem(new EV3ControlAction(target));
        menuItem.setEnabled(mReadyEV3);
        rc.add(menuItem);
      }
      {
        JMenuItem menuItem = new JMenuItem(new EV3SDCardAction(target));
        menuItem.setEnabled(mReadyEV3);
        rc.add(menuItem);
      }
      {
        JMenuItem menuItem = new JMenuItem(new EV3LibsUploadAction(target));
        menuItem.setEnabled(mReadyEV3);
        rc.add(menuItem);
      }
      {
        JMenuItem menuItem = new JMenuItem(new EV3CompilePackageAction(target));
        menuItem.setEnabled(mReadyEV3);
        rc.add(menuItem);
      }
      return rc;
    }

    public @Override JMenuItem getClassMenuItem(BClass bclass) {
      XJallelinTools.XActionTarget target = newActionTarget(bclass);
      JMenu rc = new JMenu(MSG_ROBOT);
      /* When all the NXTCSc-Jallelin RobotExt-BlueJ-Extension related stuff is missing, it doesn't make sense to offer a menu. */
      rc.setEnabled(mReadySIM||mReadyNXT||mReadyEV3);
      {
        JMenuItem menuItem = new JMenuItem(new SimulateAction(target));
        menuItem.setEnabled(mReadySIM);
        rc.add(menuItem);
      }
      rc.addSeparator();
      {
        JMenuItem menuItem = new JMenuItem(new NXTCompileAction(target));
        menuItem.setEnabled(mReadyNXT);
        rc.add(menuItem);
      }
      {
        JMenuItem menuItem = new JMenuItem(new NXTUploadAction(target));
        menuItem.setEnabled(mReadyNXT);
        rc.add(menuItem);
      }
      rc.addSeparator();
      {
        JMenuItem menuItem = new JMenuItem(new EV3CompileAction(target));
        menuItem.setEnabled(mReadyEV3);
        rc.add(menuItem);
      }
      {
        JMenuItem menuItem = new JMenuItem(new EV3UploadAction(target));
        // Uploading to the EV3 also needs at least one userlib file, so it stays disabled while
        // that list is empty.
        menuItem.setEnabled(mReadyEV3&&!mEV3UserlibFiles.isEmpty());
        rc.add(menuItem);
      }
      return rc;
    }
    
    private XActionTarget newActionTarget(BPackage bpackage) {
      try {
        File parentDir = bpackage.getProject().getDir();
        File packageDir= bpackage.getDir();
        String packageName = bpackage.getName();
        // A package-level target has no Java file and no class name; only class menus fill them
        // in.
        return new XActionTarget(parentDir, packageDir, packageName,null,null);
      } catch (ProjectNotOpenException | PackageNotFoundException e) {
        e.printStackTrace();
        return null;
      }
    }
    
    private XActionTarget newActionTarget(BClass bclass) {
      try {
        BPackage bpackage = bclass.getPackage();
        File parentDir = bpackage.getProject().getDir();
        File packageDir= bpackage.getDir();
        String packageName = bpackage.getName();
        File javaFile = bclass.getJavaFile();
        String className = bclass.getName();
        return new XActionTarget(parentDir, packageDir, packageName,javaFile,className); 
      } catch (ProjectNotOpenException | PackageNotFoundException e) {
        e.printStackTrace();
        return null;
      }
    }
  }

  /**
   * Shows read-only setup information, so there are no values to load or save.
   */
  class XPreferences  implements PreferenceGenerator, ActionListener {
    private JPanel mPanel = new JPanel(new BorderLayout());
    private JButton mButtonDetails;
    private JDialog mDialog;
    
    public XPreferences() {
      JTextArea textArea = new JTextArea(mInfo);
      textArea.setEditable(false);
      // Copying the panel's font and background makes the text area read like a label.
      textArea.setFont(mPanel.getFont());
      textArea.setBackground(mPanel.getBackground());
      mPanel.add(textArea,BorderLayout.CENTER);
      
      mButtonDetails = new JButton(MSG_SHOW_DETAILS);
      mButtonDetails.addActionListener(this);
      mPanel.add(mButtonDetails,BorderLayout.SOUTH);
    }
    
    @Override
    public JPanel getPanel() {
      return mPanel;
    }

    @Override
    public void loadValues() {
    }

    @Override
    public void saveValues() {
    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
      // The dialog is built on the first click and reused afterwards; HIDE_ON_CLOSE keeps it alive
      // for the next click.
      if (null == mDialog) {
        mDialog = new JDialog(mBlueJ.getCurrentFrame(),MSG_INIT_DETAILS,true);
        JPanel panel = new JPanel(new BorderLayout());
        JTextArea textArea = new JTextArea(mInitDetails);
        textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textArea);
        panel.add(scrollPane,BorderLayout.CENTER);
        scrollPane.setPreferredSize(new Dimension(500,300));
        panel.add(scrollPane);
        JButton button = new JButton("OK");
        button.addActionListener(this);
        panel.add(button,BorderLayout.SOUTH);
        mDialog.add(panel);
        mDialog.pack();
        mDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      }
      // This listener serves both the details button and the OK button. A details click shows the
      // dialog, and any other source, the OK button, hides it. The dialog is modal, so showing it
      // blocks until it is hidden.
      mDialog.setVisible(ae.getSource().equals(mButtonDetails));
    }
    
  }
}
