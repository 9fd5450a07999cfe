package org.jallelin.robot.sim;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.jallelin.robot.util.XTimedThread;

/**
 * Main simulation frame. The scene spans both rows on the left, the overview panel sits top right
 * and the tabbed panels bottom right.
 */
class XSimulationView extends JFrame {

    /**
     * Contains the view for the simulation.
     */
    // static --------------------------------------------------------------

    static final XSession sSession = XSimulationModel.getRobotSession(0);
    
    static final int VIEW_TRACKING_DELAY = 5;
    /**
     * The overview and control panels refresh once every 8 ticks of 5 ms, i.e. every 40 ms.
     */
    static final int VIEW_UPDATE_TIME_FACTOR = 8; // * VIEW_TRACKING_DELAY
    
    // instance ------------------------------------------------------------

    private final XSceneView mSceneView;
    private final XOverviewPanel mOverviewPanel;
    private final JTabbedPane mTappedPane;
    private final XSimulationControlPanel mControlPanel;
    private final XSettingsPanel mSettingsPanel;
    private final XInfoPanel mInfoPanel;
    /**
     * Created only on the first setVisible call; volatile so its publication is seen across
     * threads.
     */
    private volatile XTimedThread mViewUpdateThread = null;

    /* view's position and size inside the window of the operating system. */
    int mViewPosX;
    /**
     * These hold only bounds seen while the frame is NORMAL, so maximizing does not overwrite the
     * stored normal bounds. They start from the values read from the preferences.
     */
    int mViewPosY;
    int mViewSizeX;
    int mViewSizeY;

    /**
     * Constructor.
     */
    public XSimulationView(String title, boolean modelRobotAsCube) {
	super(title);
	// create surrounding panel
	JPanel outerPanel = new JPanel(new GridBagLayout());
	// create scrollPane and set scrollable viewport
	JScrollPane centralScrollPane = new JScrollPane(outerPanel);
	// add content to content pane
	add(centralScrollPane);

	Insets insets = new Insets(2, 2, 2, 2);

	// create scene, wrap with scene view and add to grid panel
	GridBagConstraints gridConstraints = new GridBagConstraints();
	gridConstraints.gridx = 0;
	gridConstraints.gridy = 0;
	// Spanning both rows with both weights at 1 gives all spare space to the scene.
	gridConstraints.gridheight = 2;
	gridConstraints.weightx = 1;
	gridConstraints.weighty = 1;
	gridConstraints.fill = GridBagConstraints.BOTH;
	gridConstraints.insets = insets;
	mSceneView = new XSceneView(modelRobotAsCube);
	outerPanel.add(mSceneView, gridConstraints);

	// create lego display and add to grid panel
	gridConstraints = new GridBagConstraints();
	gridConstraints.gridx = 1;
	gridConstraints.gridy = 0;
	gridConstraints.weighty = 1;
	gridConstraints.fill = GridBagConstraints.VERTICAL;
	gridConstraints.insets = insets;
	mOverviewPanel = new XOverviewPanel(this, mSceneView);
	outerPanel.add(mOverviewPanel, gridConstraints);

	// create tabbed pane and add to grid panel
	mTappedPane = new JTabbedPane();
	gridConstraints = new GridBagConstraints();
	gridConstraints.gridx = 1;
	gridConstraints.gridy = 1;
	// NONE keeps the tabs at their preferred size.
	gridConstraints.fill = GridBagConstraints.NONE;
	gridConstraints.insets = insets;
	outerPanel.add(mTappedPane, gridConstraints);

	// create control panel and add to grid panel
	mControlPanel = new XSimulationControlPanel(modelRobotAsCube);
	mTappedPane.add(XMsg.CONTROL_MENU, mControlPanel);

	// create settings panel and add to grid panel
	mSettingsPanel = new XSettingsPanel(modelRobotAsCube);
	mTappedPane.add(XMsg.SETTINGS_MENU, mSettingsPanel);

	// create info panel
	mInfoPanel = new XInfoPanel(mTappedPane);
	mTappedPane.add(XMsg.INFO_MENU, mInfoPanel);

	XPreferences.Read rd = XPreferences.getReadInstance();

	// pack frame
	setPreferredSize(new Dimension(rd.getViewSizeX(), rd.getViewSizeY()));
	setMinimumSize(new Dimension(600, 400));
	mViewPosX = rd.getViewPosX();
	mViewPosY = rd.getViewPosY();
	mViewSizeX = rd.getViewSizeX();
	mViewSizeY = rd.getViewSizeY();
	setLocation(mViewPosX, mViewPosY);
	// Restores the stored extended state; only maximized bits are ever saved.
	setExtendedState(rd.getViewState());
	pack();

	// initialize the panels once the frame has been laid out
	mOverviewPanel.init();
	mSettingsPanel.init();
	mInfoPanel.init();

	// --- create and register handlers
	sSession.addSessionHandler(new SessionHandler());
	addComponentListener(new ComponentBoundsHandler());
	addWindowListener(new WindowClosingHandler());
	// The frame is not disposed on close; WindowClosingHandler ends the simulation process
	// instead.
	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	// repaint the whole viewport contents when scrolling
	centralScrollPane.getViewport().setScrollMode(
		JViewport.SIMPLE_SCROLL_MODE);

	// set frame icon
	ClassLoader cl = this.getClass().getClassLoader();
	ImageIcon img = new ImageIcon(cl
		.getResource("resources/images/jallelin-icon.gif"));

	setIconImage(img.getImage());
    }

    @Override
    public void setVisible(boolean b) {
	super.setVisible(b);
	// Only the first call starts the thread and logging, whether it passes true or false. Later
	// calls never start a second thread.
	if (null == mViewUpdateThread) {
	    // create the update view thread
	    mViewUpdateThread = new XTimedThread("Update Simulation View Thread",
		    new SimulationViewTrackAndUpdateRunnable());
	    // Daemon, so this thread does not keep the JVM alive.
	    mViewUpdateThread.setDaemon(true);
	    mViewUpdateThread.setPriority(Thread.NORM_PRIORITY + 1);
	    mViewUpdateThread.setTimeouts(VIEW_TRACKING_DELAY, VIEW_TRACKING_DELAY,
		    VIEW_TRACKING_DELAY);
	    mViewUpdateThread.start();
	    // make sure we start logging output when the view is visible
	    SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
		    mInfoPanel.startLogging();
		}
	    });
	}
    }

    // handle the close event so that the simulation process is properly
    // terminated
    class WindowClosingHandler extends WindowAdapter {
	@Override
	public void windowClosing(WindowEvent e) {
	    XSimulation.terminateSimulationProcess();
	}
    }

    class ComponentBoundsHandler extends ComponentAdapter {
	@Override
	public void componentMoved(ComponentEvent e) {
	    // Moves and resizes while maximized or iconified are ignored.
	    if (getExtendedState() == Frame.NORMAL) {
		Point newLoc = getLocation();
		mViewPosX = newLoc.x;
		mViewPosY = newLoc.y;
	    }
	}

	@Override
	public void componentResized(ComponentEvent e) {
	    if (getExtendedState() == Frame.NORMAL) {
		Dimension newDim = getSize();
		mViewSizeX = newDim.width;
		mViewSizeY = newDim.height;
	    }
	}
    }

    /**
     * This class tracks the model and updates the scene view at defined points
     * in time.
     */
    class SimulationViewTrackAndUpdateRunnable implements
	    XTimedThread.IRunnable {

	int mCount = 0;
	
	@Override
	public void init() {
	   			
	}

	/** called periodically */
	@Override
	public void runTimed() {
	    // captures transitions that happend since last call.
	    mSceneView.trackGraphics();
	    // we let this updates happen less often than the track graphics.
	    mCount++;
	    // At 8 ticks of 5 ms each, this branch runs every 40 ms.
	    if (mCount == VIEW_UPDATE_TIME_FACTOR) {
		mCount = 0;
		// updates overview panel and control panel.
		mOverviewPanel.updateGraphics();
		mControlPanel.updateGraphics();
	    }
	}

	@Override
	public void terminate() {
	    
	}

	@Override
	public void shutdown() {
	    
	}
    };

    /** create an inner class to implement the session's handler interface */
    class SessionHandler extends BSessionHandler {

	@Override
	public String getKey() {
	    // The session ID in the key keeps handlers for different sessions apart.
	    return XSimulationView.class.getSimpleName() + ".Session#"
		    + sSession.getID();
	}

	/**
	 * ------- STOP / TERMINATE ---------------------------
	 */
	@Override
	public void terminateSession() {
	    XPreferences.Write wr = XPreferences.getWriteInstance();
	    wr.setViewPosX(mViewPosX);
	    wr.setViewPosY(mViewPosY);
	    wr.setViewSizeX(mViewSizeX);
	    wr.setViewSizeY(mViewSizeY);
	    // store only the maximized bits of the view state, not iconified
	    final int viewState = getExtendedState()
		    & (Frame.MAXIMIZED_BOTH);
	    // For example, ICONIFIED|MAXIMIZED_BOTH is stored as MAXIMIZED_BOTH.
	    wr.setViewState(viewState);
	    wr.store();
	    // The values are stored first and then flushed.
	    XPreferences.flush();
	}

    }

}
