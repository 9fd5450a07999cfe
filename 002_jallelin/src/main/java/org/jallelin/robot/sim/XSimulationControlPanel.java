package org.jallelin.robot.sim;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallelin.robot.defs.ESimulationMode;

/**
 * Functional and graphical model for the GroupBox intended as the GUI representation of the simulation 
 * model.
 * 
 * It is basically composed of a XBrickControl panel, for controlling the physical model, and a horizontal 
 * button row in order to start and pause a simulation session that uses the model.
 */
public class XSimulationControlPanel extends JPanel implements ActionListener, XPreferences.IListener, ChangeListener {

    /**
     * Always robot session 0, fetched at construction. That slot must already hold a session: a
     * freed (null) slot fails at the addSessionHandler call at the end of the constructor.
     */
    private final XSession mSession;
    private final UpdateGraphicsHandler mUpdateGraphicsHandler = new UpdateGraphicsHandler();
    private final XSoundscape mSoundscape;

    /** Whether in interactive mode or not, it can be usable (interactive) or like frozen (non interactive). */
    private final boolean mIsInteractive;

    /**
     * Set only around prefs.store() in stateChanged. While it is true, preferencesChanged returns
     * at once, so a notification from this panel's own store does not write back into the slider
     * and meter.
     */
    private boolean mChangingPreferences = false;

    /** Component of the sound panel for the interactive generation of claps. */
    private JButton mButtonClap;
    /** Sound meter */
    private JProgressBar mBarInputLevel;
    /** Slider to adjust the simulated sound input level. */
    private JSlider mSliderInputLevel;
    /** Drawn representation of the simulation model's robot brick control component. */
    private XBrickControl mBrickControl;

    /** Main button for starting the simulation session. */
    private JButton mButtonStart;
    /** Pause button. */
    private JButton mButtonPause;

    /** Main button for stopping the simulation session. */
    private JButton mButtonStop;


    /**
     * Creates the control panel.
     * 
     * @param pIsInteractive whether in interactive mode or not, it can be usable (interactive) or like
     *  frozen (non interactive). 
     */
    public XSimulationControlPanel(final boolean pIsInteractive) {
        super(new GridBagLayout());

        mSession = XSimulationModel.getRobotSession(0);
        mSoundscape = XSimulationModel.getSoundscape();

        mIsInteractive = pIsInteractive;

        final ClassLoader loader = this.getClass().getClassLoader();
        final ImageIcon iconClap = new ImageIcon(loader.getResource("resources/images/CanClap48x200.gif"));
        final ImageIcon iconClapped = new ImageIcon(loader.getResource("resources/images/Clapped48x200.gif"));
        final ImageIcon iconSound = new ImageIcon(loader.getResource("resources/images/Sound72x48.gif"));

        // set up the sound panel and the brick control panel
        {
            final Insets padding0 = new Insets(0, 0, 0, 0);
            final Insets padding = new Insets(2, 2, 2, 2);
            final Dimension barSize = new Dimension(30, 200);
            final Dimension sliderSize = new Dimension(30, 200 + 14);

            final JPanel panelSound = new JPanel(new GridBagLayout());

            GridBagConstraints cons1 = new GridBagConstraints();
            cons1.gridx = 0;
            cons1.gridy = 0;
            cons1.weightx = 1.d;
            cons1.weighty = 1.d;
            cons1.fill = GridBagConstraints.NONE;
            cons1.insets = padding;
            this.add(panelSound, cons1);

            XPreferences.Read prefs = XPreferences.getReadInstance();

            {
                // The slider's range 0..100 matches the meter's, and both start at the stored
                // input level.
                mSliderInputLevel = new JSlider(JSlider.VERTICAL, 0, 100, prefs.getAudioInputLevel());
                mSliderInputLevel.setPreferredSize(sliderSize);
                mSliderInputLevel.setMinimumSize(sliderSize);
                mSliderInputLevel.setMaximumSize(sliderSize);
                // Non-interactive panels get no listeners here, so a disabled control never writes
                // preferences or drives the session.
                if (mIsInteractive) {
                    mSliderInputLevel.addChangeListener(this);
                }
                mSliderInputLevel.setEnabled(mIsInteractive);

                GridBagConstraints cons = new GridBagConstraints();
                cons.gridx = 0;
                cons.gridy = 0;
                cons.fill = GridBagConstraints.NONE;
                cons.insets = padding;
                panelSound.add(mSliderInputLevel, cons);
            }

            {
                mBarInputLevel = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
                mBarInputLevel.setValue(prefs.getAudioInputLevel());
                mBarInputLevel.setPreferredSize(barSize);
                mBarInputLevel.setMinimumSize(barSize);
                mBarInputLevel.setMaximumSize(barSize);

                GridBagConstraints cons = new GridBagConstraints();
                cons.gridx = 1;
                cons.gridy = 0;
                cons.fill = GridBagConstraints.NONE;
                cons.insets = padding;
                panelSound.add(mBarInputLevel, cons);
            }

            {
                mButtonClap = new JButton(iconClap);
                mButtonClap.setPressedIcon(iconClapped);
                mButtonClap.setMargin(padding0);
                if (mIsInteractive) {
                    mButtonClap.addMouseListener(new ClapHandler());
                }
                mButtonClap.setEnabled(mIsInteractive);

                GridBagConstraints cons = new GridBagConstraints();
                cons.gridx = 2;
                cons.gridy = 0;
                cons.fill = GridBagConstraints.NONE;
                cons.insets = new Insets(2, 14, 2, 0);
                panelSound.add(mButtonClap, cons);
            }

            {
                JLabel labelSoundIcon = new JLabel(iconSound);

                GridBagConstraints cons = new GridBagConstraints();
                cons.gridx = 0;
                cons.gridy = 1;
                cons.gridwidth = 3;
                cons.fill = GridBagConstraints.NONE;
                cons.insets = new Insets(6, 2, 2, 2);
                panelSound.add(labelSoundIcon, cons);
            }

            mBrickControl = new XBrickControl(mIsInteractive);

            cons1 = new GridBagConstraints();
            cons1.gridx = 1;
            cons1.gridy = 0;
            cons1.weightx = 1.d;
            cons1.weighty = 1.d;
            cons1.fill = GridBagConstraints.NONE;
            cons1.insets = padding;
            this.add(mBrickControl, cons1);
        }

        // set up the horizontal main button row
        {
            final JPanel panelInput = new JPanel(new GridLayout(1, 3, 2, 2));

            GridBagConstraints cons1 = new GridBagConstraints();
            cons1.gridx = 0;
            cons1.gridy = 1;
            cons1.gridwidth = 2;
            cons1.weightx = 1.d;
            cons1.insets = new Insets(2, 3, 2, 3);
            cons1.fill = GridBagConstraints.HORIZONTAL;
            this.add(panelInput, cons1);

            mButtonStart = new JButton(XMsg.START);
            mButtonStart.setMnemonic('S');
            if (mIsInteractive) {
                mButtonStart.addActionListener(this);
            }
            mButtonStart.setEnabled(mIsInteractive);
            panelInput.add(mButtonStart);

            mButtonPause = new JButton(XMsg.PAUSE);
            mButtonPause.setMnemonic('P');
            mButtonPause.setEnabled(false);
            if (mIsInteractive) {
                mButtonPause.addActionListener(this);
            }
            panelInput.add(mButtonPause);

            // In interactive mode this button cancels. In non-interactive mode it reads XMsg.OK
            // and only closes.
            mButtonStop = new JButton(mIsInteractive ? XMsg.CANCEL : XMsg.OK);
            mButtonStop.setMnemonic('A');
            // Unlike the other controls, the stop button gets its listener in both modes, so a
            // non-interactive panel can still be closed through it.
            mButtonStop.addActionListener(this);
            panelInput.add(mButtonStop);
        }

        // Applies the current preferences once before registering, so the controls start
        // consistent with them. Later changes arrive through the listener.
        preferencesChanged(XPreferences.getReadInstance());

        XPreferences.addListener(this);

        mSession.addSessionHandler(new SessionHandler());
    }

    /**
     * Preference change callback.
     * @see org.jallelin.robot.sim.XPreferences.IListener#preferencesChanged(org.jallelin.robot.sim.XPreferences.Read)
     */
    public void preferencesChanged(XPreferences.Read pPrefs) {
        if (mChangingPreferences) return;

        {
            // The level is copied only when it differs. In interactive mode JSlider.setValue
            // notifies stateChanged, which writes and stores the same level again.
            if (mSliderInputLevel.getValue() != pPrefs.getAudioInputLevel()) {
                mSliderInputLevel.setValue(pPrefs.getAudioInputLevel());
                mBarInputLevel.setValue(pPrefs.getAudioInputLevel());
            }
        }

        if (mIsInteractive) {
            if (ESessionState.RUNNING == mSession.getState()) {
                // The pause button follows the breaks preference only while the session is
                // running. In other states its enabled state is left to the button handlers.
                if (mButtonPause.isEnabled() != pPrefs.getSimBreaksEnabled()) {
                    mButtonPause.setEnabled(pPrefs.getSimBreaksEnabled());
                }
            }
            // The clap button is enabled only while the audio mixer input preference equals
            // AUDIO_MIXER_OFF. Any other value disables it.
            final boolean bSoundActive = XPreferences.AUDIO_MIXER_OFF.equals(pPrefs.getAudioMixerIn());
            if (mButtonClap.isEnabled() != bSoundActive) {
                mButtonClap.setEnabled(bSoundActive);
            }
        }
    }

    /**
     * Button action callback. It starts the model dynamics or pauses it, and sets
     * the view accordingly.
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(final ActionEvent e) {
        if (!(e.getSource() instanceof JButton))
            return;

        final JButton p = (JButton) e.getSource();
        // Start begins an INITIALIZED session or resumes a PAUSING one. In any other state it only
        // disables itself. Pause is re-enabled only when breaks are enabled in the preferences.
        if (p == mButtonStart) {
            mButtonStart.setEnabled(false);
            if (mSession.getState() == ESessionState.INITIALIZED) {
                mSession.start();
            } else if (mSession.getState() == ESessionState.PAUSING) {
                mSession.resume();
            }
            if (XPreferences.getReadInstance().getSimBreaksEnabled()) {
                mButtonPause.setEnabled(true);
            }
            return;
        }

        if (p == mButtonPause) {
            // After completion the session handler relabels the pause button to XMsg.NEW, and
            // pressing it resets the session instead of pausing. The reset runs on a SwingWorker
            // so mSession.init() stays off the event dispatch thread. Start and stop are
            // re-enabled in done().
            if (mSession.getState() == ESessionState.COMPLETED) {
                mButtonPause.setEnabled(false);
                mButtonPause.setText(XMsg.PAUSE);
                mButtonStop.setText(XMsg.CANCEL);
                (new SessionResetHandler()).execute();
            } else {
                mButtonPause.setEnabled(false);
                mSession.pause();
                mButtonStart.setEnabled(true);
            }
            return;
        }

        if (p == mButtonStop) {
            // Terminates the whole simulation process regardless of the session state.
            XSimulation.terminateSimulationProcess();
        }
    }

    /**
     * Slider change callback.
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
        final XPreferences.Write prefs = XPreferences.getWriteInstance();

        prefs.setAudioInputLevel(mSliderInputLevel.getValue());
        mBarInputLevel.setValue(prefs.getAudioInputLevel());

        mChangingPreferences = true;
        prefs.store();
        mChangingPreferences = false;
    }

    /**
     * Performs a graphics update in a separate swing thread.
     */
    void updateGraphics() {
        // May be called from any thread, while the meter is only touched on the event dispatch
        // thread. The same handler instance is queued each time, so frequent calls only queue
        // repeated reads of the current level.
        SwingUtilities.invokeLater(mUpdateGraphicsHandler);
    }

    /**
     * Worker thread class for re-initializing the robot session.
     */
    class SessionResetHandler extends SwingWorker<Boolean, Object> {
        @Override
        public Boolean doInBackground() {
            mSession.init();
            return true;
        }

        @Override
        protected void done() {
            // done() runs on the event dispatch thread after doInBackground finishes, also when
            // init() threw. Such an exception is not reported, since get() is never called.
            try {
                mButtonStop.setEnabled(true);
                mButtonStart.setEnabled(true);
            } catch (final Exception e) {
                // ignore exceptions here
            }
        }
    }

    /**
     * Session event handler class.
     */
    private class SessionHandler extends BSessionHandler {

        /**
         * Key identifying this handler at the session.
         */
        public String getKey() {
            // The session ID in the key keeps the handlers of panels for different sessions apart.
            return "XSimulationControlPanel.Session#" + mSession.getID();
        }

        public void stopSession() {
            // After a stop, only closing remains: pause is disabled and the stop button reads
            // XMsg.OK.
            mButtonPause.setEnabled(false);
            mButtonStop.setText(XMsg.OK);
        }

        public BSessionHandler completeSession() {
            // Only in NORMAL simulation mode does the pause button turn into the XMsg.NEW button
            // that resets the session. In other modes it is left as it is.
            if (XSimulation.getMode() == ESimulationMode.NORMAL) {
                mButtonPause.setText(XMsg.NEW);
                mButtonPause.setEnabled(true);
            }
            return this;
        }
    }

    /**
     * Sound panel - clap button mouse callback class.
     */
    private class ClapHandler extends MouseAdapter {

        /**
         * Only left-button presses while the session is RUNNING produce a clap.
         */
        public void mousePressed(final MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1)
                return;

            if (ESessionState.RUNNING != mSession.getState())
                return;

            // the higher the click on the button, the louder the clap
            final int h = mButtonClap.getHeight() - 1;
            // Volume grows linearly with the distance from the bottom edge, using integer
            // arithmetic. With a 200-pixel button h is 199: y = 0 gives 101, clamped to 100; y =
            // 100 gives 101*99/199 = 50; y = 199 gives 0. Presses below the bottom edge give
            // negative values and are clamped to 0.
            int volume = e.getY();
            volume = 101 * (h - volume) / h;
            if (volume > 100)
                volume = 100;
            else if (volume < 0)
                volume = 0;
            mSoundscape.addClap(volume);
        }
    }

    /**
     * Internal worker class for updating the sound meter graphically.
     */
    private class UpdateGraphicsHandler implements Runnable {
        public void run() {
            // The progress bar clamps levels outside 0..100 to its range.
            mBarInputLevel.setValue(mSoundscape.getSoundLevel());
        }
    }
}
