package org.jallelin.tools;

import java.awt.Dimension;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

import org.jallelin.pc.swing.XLogStreamTextArea;
import org.jallelin.pc.swing.XOutErrStreamPanel;

@SuppressWarnings("serial")
public class XProcessViewer extends JFrame implements XLogStreamTextArea.ILogListener {
  /**
   * One timer is shared by all viewers; as a daemon thread it does not keep the JVM running.
   */
  protected static Timer sTimer = new Timer("Timer for XProcessViewer",true);
  private volatile XProcessValidationTask mProcessValidationTask = null;
  private int mProcessExitValue = 0;
  private boolean mAutoTerminate = false;
  private boolean mProcessCompleted = true;
  private XOutErrStreamPanel mOutErrPanel = new XOutErrStreamPanel();
  
  public XProcessViewer() {
    mOutErrPanel.setPreferredSize(new Dimension(760,520));
    add(mOutErrPanel);
    pack();
    // Runs after pack(), because a proportional divider location depends on the split pane already
    // having a size.
    mOutErrPanel.getSplitPane().setDividerLocation(1.0); // bottom
  }
  
  public XOutErrStreamPanel getOutErrStreamPanel() {
    return mOutErrPanel;
  }

  /**
   * When true, an instance that is not visible, is automatically disposed when the process ends.
   */
  public void automaticTermination(boolean boolValue) {
    mAutoTerminate = boolValue;
  }

  /**
   * Become visible, when the process writes to its output stream.
   */
  public void showOnOutput(boolean boolValue) {
    if (boolValue)
      mOutErrPanel.getOutTA().addListener(this);
    else
      mOutErrPanel.getOutTA().removeListener(this);
  }
  
  /**
   * Become visible, when the process writes to its error stream.
   */
  public void showOnError(boolean boolValue) {
    if (boolValue)
      mOutErrPanel.getErrTA().addListener(this);
    else
      mOutErrPanel.getErrTA().removeListener(this);
  }

  @Override
  public void logEvent(XLogStreamTextArea ta) {
    if (!isVisible())
      setVisible(true);
  }

  public void startLogging(Process process) {
    // Stops polling any earlier process, so only one process is watched at a time.
    stopLogging();
    mOutErrPanel.startLogging(process.getInputStream(), process.getErrorStream());
    mProcessValidationTask = new XProcessValidationTask(process);
    // Reset before scheduling, so a process that ends quickly cannot have its completion
    // overwritten.
    mProcessCompleted = false;
    mProcessExitValue = 0; // or whatever: it must be defined, when waitFor() will return.
    // Polls immediately, then every 100 ms.
    sTimer.schedule(mProcessValidationTask, 0L, 100L);
  }

  public synchronized void stopLogging() {
    if (null == mProcessValidationTask)
      return;
    mOutErrPanel.stopLogging();
    mProcessValidationTask.cancel();
    // Removes the cancelled task from the shared timer's queue.
    sTimer.purge();
    mProcessValidationTask = null;
  }

  private void processTerminated() {
    mProcessCompleted = true;
    stopLogging();
    // A visible viewer stays open so its output can still be read.
    if(mAutoTerminate && !isVisible())
      dispose();
  }

  /**
   * Blocks until the logging process is complete or canceled.
   * 
   * @return true when the process completed regularly, false when cancelled.
   */
  public boolean waitFor() {
    while (true) {
      try {
        // The task field becomes null either on completion or on an outside stopLogging();
        // mProcessCompleted tells the two apart. Interrupts are swallowed and the wait continues.
        while (null != mProcessValidationTask) {
          Thread.sleep(50);
        }
        break;
      } catch (InterruptedException ie) {
        // Wait ...
      }
    }
    return mProcessCompleted;
  }

  /**
   * Only defined when mProcessCompleted == true
   */
  public int GetProcessExitValue() {
    return mProcessExitValue;
  }

  /**
   * Small holder class to make different volatile variables coherent inside of a TimerTask.
   */
  class XProcessValidationTask extends TimerTask {
    Process mProcess;
    volatile boolean mBlocked;
    XProcessValidationTask(Process process) {
      mProcess = process;
      mBlocked = false;
    }
    synchronized boolean aquire() {
      if (mBlocked)
        return false;
      mBlocked = true;
      return true;
    }
    synchronized void release() {
      mBlocked = false;
    }
    @Override
    public void run() {
      // Skips a tick while an earlier run of the same task still holds it.
      if (!aquire())
        return;
      try {
        // exitValue() throws while the process is still running, so each tick is a non-blocking
        // poll.
        // Stored before processTerminated() clears the task, so the value is set by the time
        // waitFor() returns.
        mProcessExitValue = mProcess.exitValue();
        processTerminated();
      } catch (IllegalThreadStateException itse) {
        // process still running.
      } finally {
        release();
      }
    }
  }
}
