/*
 * Shows a zoom control beside an XSceneOverview of the scene. The left column stacks a plus
 * button, a vertical progress bar showing the current view scaling, and a minus button, and the
 * overview spans all three rows on the right. Button clicks never touch the bar or the scene
 * directly: they write a stepped scaling value into the shared XPreferences. The change
 * notification from that write calls back into preferencesChanged, which then updates both the bar
 * and the XSceneView.
 */
package org.jallelin.robot.sim;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class XOverviewPanel extends JPanel implements ActionListener, XPreferences.IListener
{
  private XSceneView      mSceneView;
  private XSceneOverview  mSceneOV;
  private JButton         mBtnPlus;
  private JButton         mBtnMinus;
  private JProgressBar    mBarScaling;

  public XOverviewPanel(final XSimulationView simulation, final XSceneView scene)
  {
    super(new GridBagLayout());
    
    mSceneView = scene;
    // The overview is built around the same scene view whose scaling this panel changes.
    mSceneOV   = new XSceneOverview(mSceneView);
    
    ClassLoader cl = getClass().getClassLoader();

    ImageIcon iconPlus  = new ImageIcon(cl.getResource("resources/images/Plus.gif"));
    ImageIcon iconMinus = new ImageIcon(cl.getResource("resources/images/Minus.gif"));

    Insets sButtonMargin   = new Insets(0, 0, 0, 0);
    Dimension sProgressSz = new Dimension(30, 141);


    mBtnPlus = new JButton(iconPlus);
    mBtnPlus.setMargin(sButtonMargin);
    {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx      = 0;
      gbc.gridy      = 0;
      gbc.fill       = GridBagConstraints.NONE;
      gbc.insets     = new Insets(4, 6,2,4);
  
      add(mBtnPlus,gbc);
    }
    
    // The bar's range is the scene view's allowed scaling range, so its value also serves as the
    // scaling last applied; it starts from the stored preferences.
    mBarScaling = new JProgressBar(JProgressBar.VERTICAL, XSceneView.MIN_SCALING, XSceneView.MAX_SCALING);
    mBarScaling.setValue(XPreferences.getReadInstance().getViewScaling());
    mBarScaling.setPreferredSize(sProgressSz);
    mBarScaling.setMinimumSize(sProgressSz);
    mBarScaling.setMaximumSize(sProgressSz);
    {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx      = 0;
      gbc.gridy      = 1;
      gbc.fill       = GridBagConstraints.NONE;
      gbc.insets     = new Insets(2, 6, 2, 4);
  
      add(mBarScaling,gbc);
    }
    
    mBtnMinus = new JButton(iconMinus);
    mBtnMinus.setMargin(sButtonMargin);
    {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx      = 0;
      gbc.gridy      = 2;
      gbc.fill       = GridBagConstraints.NONE;
      gbc.insets     = new Insets(2,6,2,4);
  
      add(mBtnMinus,gbc);
    }
    
    {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx      = 1;
      gbc.gridy      = 0;
      // Spanning rows 0 to 2 puts the overview beside the whole plus, bar and minus column.
      gbc.gridheight = 3;
      gbc.fill       = GridBagConstraints.NONE;
      gbc.insets     = new Insets(4,4,2,6);
  
      add(mSceneOV,gbc);
    }
    
    mBtnPlus.addActionListener(this);
    mBtnMinus.addActionListener(this);
    // Because the panel is registered here, preference changes from anywhere, such as an import, a
    // reset or test mode, also move the bar and rescale the scene.
    XPreferences.addListener(this);
  }
  
  public void updateGraphics()
  {
    mSceneOV.updateGraphics();
  }

  public void init()
  {
    mSceneOV.init();
  }

  //===============================================================================================
  //-- ActionListener ------------------------------------------------------------------------------
  //===============================================================================================
  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The step is based on the bar value. For example, with the bar at 8, Plus stores 9, and store
    // calls preferencesChanged on this panel, which moves the bar to 9 and rescales the scene.
    int viewScaling = mBarScaling.getValue();
    
    if (e.getSource().equals(mBtnPlus))
    {
      // At the range limit nothing is written, so repeated clicks cannot push the scaling past
      // MAX_SCALING.
      if(XSceneView.MAX_SCALING > viewScaling)
      {
        XPreferences.Write wr = XPreferences.getWriteInstance();
        wr.setViewScaling(++viewScaling);
        wr.store();
      }
      return;
    }
    if (e.getSource().equals(mBtnMinus))
    {
      if(XSceneView.MIN_SCALING < viewScaling)
      {
        XPreferences.Write wr = XPreferences.getWriteInstance();
        wr.setViewScaling(--viewScaling);
        wr.store();
      }
      return;
    }
    
  }

  //===============================================================================================
  //-- IListener -----------------------------------------------------------------------------------
  //===============================================================================================
  @Override
  public void preferencesChanged(XPreferences.Read preferences)
  {
    int nScaling = preferences.getViewScaling();
    // This is skipped when the bar already shows the value, so a notification about some other
    // preference does not reapply the scaling to the scene view.
    if (mBarScaling.getValue() != nScaling)
    {
      mBarScaling.setValue(nScaling);
      mSceneView.setScaling(nScaling);
    }
  }
  
}
