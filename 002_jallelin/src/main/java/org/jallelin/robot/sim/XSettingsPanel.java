/*
 * Swing panel that shows and edits the simulation preferences of robot session 0: the break and
 * suspend switches, a sensor type and direction per sensor port, the audio input and output
 * mixers, the robot start position as read-only offsets, and default/import/export buttons. The
 * constructor only builds the layout, and init() must run before the widgets hold any values or
 * react to anything. User edits reach actionPerformed, which writes one changed value and stores
 * it through storePreferences. Changes made elsewhere arrive through preferencesChanged and
 * sensorRefChanged, which update the widgets with this panel's action listener detached so the
 * update is not written back.
 */
package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

/*package*/class XSettingsPanel extends JPanel
    implements XPreferences.IListener, XSensorRef.IListener, ActionListener {

    /**
     * When false, init disables every control and attaches no action listeners, so the panel only
     * displays values.
     */
    private final boolean mIsInteractive ;
    private final XSession mSession ;
    private final XRobot  mRobot   ;

    /**
     * Null until init runs, so it also works as the init-done flag; afterwards it holds the last
     * known preferences, which preferencesChanged compares against to update only the widgets
     * whose values differ.
     */
    private XPreferences.Read mPrefs     = null ;
    /**
     * Locale used by String.format for the start position fields; init falls back to
     * Locale.getDefault() when the simulation gives none.
     */
    private Locale            mLocale    = null ;
    /**
     * True only while storePreferences stores, so the preference and sensor callbacks caused by
     * this panel's own store return early.
     */
    private boolean           mIsSetting = false ;

    /**
     * Indexed by ESensorType ordinal: setSensorType selects index type.ordinal(), and
     * actionPerformed maps a selected index back through ESensorType.values(), so this order must
     * match the enum order.
     */
    private final String[] mSensorTypes = new String[] { XMsg.NO_SENSOR,
                                                         XMsg.TOUCH_SENSOR,
                                                         XMsg.SOUND_SENSOR,
                                                         XMsg.LIGHT_SENSOR,
                                                         XMsg.ULTRASONIC_SENSOR
    } ;
    /**
     * Indexed by ESensorDirection ordinal; a direction combo holds only the subset allowed for its
     * sensor type, so directions are selected by string and not by this array's index.
     */
    private final String[] mSensorDirections = new String[] { XMsg.NO_DIRECTION,
                                                              XMsg.FRONT,
                                                              XMsg.BACK,
                                                              XMsg.DOWNWARD,
                                                              XMsg.FORWARD,
                                                              XMsg.BACKWARD,
                                                              XMsg.TO_LEFT,
                                                              XMsg.TO_RIGHT
    } ;
    /**
     * Filled per port in init and read by sensorRefChanged to get the current type, direction and
     * display state of that port.
     */
    private final XSensorRef[] mInternalSensorRefs = new XSensorRef[D.SENSOR_PORT_NUMBER] ;

    private final JCheckBox mChBSimBreaksEnabled ;
    private final JCheckBox mChBSimSuspendEnabled ;
    /**
     * One combo per sensor port, indexed by port ordinal like the direction combos below.
     */
    private final JComboBox<String>[]   mCoBSensorType ;
    private final JComboBox<String>[]   mCoBDirection  ;
    private final JComboBox<XAudioSystem.CBMixerInfo> mCoBMixerIn ;
    private final JComboBox<XAudioSystem.CBMixerInfo> mCoBMixerOut ;
    private final JTextField mTxtRobotStartX ;
    private final JTextField mTxtRobotStartY ;
    private final JTextField mTxtRobotStartPhi ;
    private final JButton mBtnDefault ;
    private final JButton mBtnImport  ;
    private final JButton mBtnExport  ;

    /**
     * Builds five stacked rows in the outer grid (breaks, sensors, audio, start position, buttons)
     * and binds to session 0 and its robot; no values are loaded here.
     */
    XSettingsPanel(boolean isInteractive) {
        super(new GridBagLayout()) ;

        mIsInteractive = isInteractive ;
        mSession = XSimulationModel.getRobotSession(0) ;
        mRobot   = mSession.getRobot() ;

        int i ;
        final Insets inset = new Insets(1, 1, 1, 1) ;
        JPanel  jp ;
        TitledBorder tb ;
        GridBagConstraints gbc ;

        jp = new JPanel(new GridBagLayout()) ;
        tb = new TitledBorder(XMsg.SIM_BREAKS) ;
        tb.setTitleColor(Color.gray) ;
        tb.setBorder(new LineBorder(Color.gray, 1, true)) ;
        jp.setBorder(tb) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = new Insets(3, 1, 1, 1) ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        add(jp, gbc) ;

        mChBSimBreaksEnabled = new JCheckBox(XMsg.ENABLE_SIM_BREAKS) ;
        mChBSimBreaksEnabled.setToolTipText(XMsg.ENABLE_SIM_BREAKS_INFO) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        jp.add(mChBSimBreaksEnabled, gbc) ;

        // indented sub-row inside the breaks panel
        JPanel jpSuspend = new JPanel(new GridBagLayout()) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 0.0 ;
        gbc.fill    = GridBagConstraints.NONE ;
        // Fixed-width spacer column; weightx 0 keeps it from growing, so only the suspend checkbox
        // column takes extra width.
        jpSuspend.add(new JLabel("     "), gbc) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 1 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;

        mChBSimSuspendEnabled = new JCheckBox(XMsg.SUSPEND_ROBOT_THREAD) ;
        mChBSimSuspendEnabled.setToolTipText(XMsg.SUSPEND_ROBOT_THREAD_INFO) ;
        jpSuspend.add(mChBSimSuspendEnabled, gbc) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 1 ;
        gbc.weightx = 1.0 ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;

        jp.add(jpSuspend, gbc) ;

        jp = new JPanel(new GridBagLayout()) ;
        tb = new TitledBorder(XMsg.SENSORS) ;
        tb.setTitleColor(Color.gray) ;
        tb.setBorder(new LineBorder(Color.gray, 1, true)) ;
        jp.setBorder(tb) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 1 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        add(jp, gbc) ;

        int row = 0 ;
        // Java cannot create a generic array, so a raw JComboBox array is created and assigned to
        // the typed field.
        mCoBSensorType = new JComboBox[D.SENSOR_PORT_NUMBER] ;
        mCoBDirection  = new JComboBox[D.SENSOR_PORT_NUMBER] ;

        for ( i = 0; i< D.SENSOR_PORT_NUMBER; i++, row++ ) {
            gbc = new GridBagConstraints() ;
            gbc.gridx   = 0 ;
            gbc.gridy   = row ;
            gbc.insets  = inset ;
            gbc.fill    = GridBagConstraints.NONE ;
            // Ports are labelled starting at 1, so port ordinal 0 shows as "1:".
            jp.add(new JLabel("  "+String.valueOf(i+1)+":  "), gbc) ;

            // Starts with the full type list; the direction combo below starts with every
            // direction until init replaces it with the subset for the stored type.
            mCoBSensorType[i] = new JComboBox<>(mSensorTypes) ;

            gbc = new GridBagConstraints() ;
            gbc.gridx   = 1 ;
            gbc.gridy   = row ;
            gbc.weightx = 1.0 ;
            gbc.insets  = inset ;
            gbc.fill    = GridBagConstraints.HORIZONTAL ;
            jp.add(mCoBSensorType[i], gbc) ;

            mCoBDirection[i] = new JComboBox<>(mSensorDirections) ;

            gbc = new GridBagConstraints() ;
            gbc.gridx   = 2 ;
            gbc.gridy   = row ;
            gbc.weightx = 1.0 ;
            gbc.insets  = inset ;
            gbc.fill    = GridBagConstraints.HORIZONTAL ;
            jp.add(mCoBDirection[i], gbc) ;
        }

        jp = new JPanel(new GridBagLayout()) ;
        tb = new TitledBorder(XMsg.AUDIO_SYSTEM) ;
        tb.setTitleColor(Color.gray) ;
        tb.setBorder(new LineBorder(Color.gray, 1, true)) ;
        jp.setBorder(tb) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 2 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        add(jp, gbc) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.NONE ;
        gbc.anchor  = GridBagConstraints.EAST ;
        jp.add(new JLabel(XMsg.AUDIO_IN+": "), gbc) ;

        // Both mixer combos start empty and are filled by init from the audio system.
        mCoBMixerIn = new JComboBox<>() ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 1 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        jp.add(mCoBMixerIn, gbc) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 1 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.NONE ;
        gbc.anchor  = GridBagConstraints.EAST ;
        jp.add(new JLabel(XMsg.AUDIO_OUT+": "), gbc) ;

        mCoBMixerOut = new JComboBox<>() ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 1 ;
        gbc.gridy   = 1 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        jp.add(mCoBMixerOut, gbc) ;

        jp = new JPanel(new GridBagLayout()) ;
        tb = new TitledBorder(XMsg.START_POSITION) ;
        tb.setTitleColor(Color.gray) ;
        tb.setBorder(new LineBorder(Color.gray, 1, true)) ;
        jp.setBorder(tb) ;
        jp.setToolTipText(XMsg.START_INFO) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 3 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        add(jp, gbc) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.NONE ;
        jp.add(new JLabel("X: "), gbc) ;

        // The start fields are read-only; they only show values derived from the preferences.
        mTxtRobotStartX = new JTextField(8) ;
        mTxtRobotStartX.setHorizontalAlignment(JTextField.RIGHT) ;
        mTxtRobotStartX.setEditable(false) ;
        mTxtRobotStartX.setToolTipText(XMsg.START_INFO) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 1 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        jp.add(mTxtRobotStartX, gbc) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 2 ;
        gbc.gridy   = 0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.NONE ;
        jp.add(new JLabel("   Y: "), gbc) ;

        mTxtRobotStartY = new JTextField(8) ;
        mTxtRobotStartY.setHorizontalAlignment(JTextField.RIGHT) ;
        mTxtRobotStartY.setEditable(false) ;
        mTxtRobotStartY.setToolTipText(XMsg.START_INFO) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 3 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        jp.add(mTxtRobotStartY, gbc) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 4 ;
        gbc.gridy   = 0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.NONE ;
        jp.add(new JLabel("   O: "), gbc) ;

        mTxtRobotStartPhi = new JTextField(8) ;
        mTxtRobotStartPhi.setHorizontalAlignment(JTextField.RIGHT) ;
        mTxtRobotStartPhi.setEditable(false) ;
        mTxtRobotStartPhi.setToolTipText(XMsg.START_INFO) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 5 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        jp.add(mTxtRobotStartPhi, gbc) ;

        // The button row gets weighty 1 and a SOUTH anchor, so when the panel is taller than its
        // content the buttons sit at the bottom.
        jp = new JPanel(new GridBagLayout()) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 4 ;
        gbc.weightx = 1.0 ;
        gbc.weighty = 1.0 ;
        gbc.insets  = inset ;
        gbc.anchor  = GridBagConstraints.SOUTH;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        add(jp, gbc) ;

        mBtnDefault = new JButton(XMsg.SET_DEFAULT) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 0 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        jp.add(mBtnDefault, gbc) ;

        mBtnImport = new JButton(XMsg.IMPORT) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 1 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        jp.add(mBtnImport, gbc) ;

        mBtnExport = new JButton(XMsg.EXPORT) ;

        gbc = new GridBagConstraints() ;
        gbc.gridx   = 2 ;
        gbc.gridy   = 0 ;
        gbc.weightx = 1.0 ;
        gbc.insets  = inset ;
        gbc.fill    = GridBagConstraints.HORIZONTAL ;
        jp.add(mBtnExport, gbc) ;
    }

    void init() {
        // Uses the simulation's locale for number formatting.
        init(XSimulation.getLocale()) ;
    }

    private void init(Locale locale) {
        // Runs once; a second call returns here, which also keeps listeners from being added
        // twice.
        if ( null != mPrefs ) return ;

        int i ;
        ESensorType type ;
        ESensorDirection dir ;

        mPrefs  = XPreferences.getReadInstance() ;
        mLocale = null==locale ? Locale.getDefault() : locale ;

        mChBSimBreaksEnabled.setSelected(mPrefs.getSimBreaksEnabled()) ;
        mChBSimBreaksEnabled.setEnabled(mIsInteractive) ;
        mChBSimSuspendEnabled.setSelected(mPrefs.getSimSuspendEnabled()) ;
        // The suspend option is enabled only when breaks are enabled as well as in interactive
        // mode.
        mChBSimSuspendEnabled.setEnabled(mIsInteractive && mPrefs.getSimBreaksEnabled()) ;

        for (ESensorPort sp : ESensorPort.values()) {
            i    = sp.ordinal() ;

            mInternalSensorRefs[i] = XSensorRef.getInternalRef(sp) ;
            type = mPrefs.getSensorType(sp) ;
            dir  = mPrefs.getSensorDirection(sp) ;

            // The type is set first because it rebuilds the direction list; selecting the
            // direction before that would be lost when the list is cleared.
            setSensorType(i, type) ;
            mCoBDirection[i].setSelectedItem(mSensorDirections[dir.ordinal()]) ;
            // In interactive mode only the type combo is locked, and only while the port has
            // external references; otherwise both combos are disabled.
            if ( mIsInteractive ) {
                if ( XSensorRef.hasExternalRefs(sp) )
                    mCoBSensorType[i].setEnabled(false) ;
            }
            else {
                mCoBSensorType[i].setEnabled(false) ;
                mCoBDirection[i].setEnabled(false) ;
            }
        }

        for ( XAudioSystem.CBMixerInfo cbmi : XAudioSystem.getCBMixerInfosIn())
            mCoBMixerIn.addItem(cbmi) ;
        // Each mixer combo is filled from the audio system, then the stored mixer key is looked up
        // to select the matching entry.
        mCoBMixerIn.setSelectedItem(XAudioSystem.getCBMixerInfo(mPrefs.getAudioMixerIn())) ;
        mCoBMixerIn.setEnabled(mIsInteractive) ;

        for ( XAudioSystem.CBMixerInfo cbmi : XAudioSystem.getCBMixerInfosOut())
            mCoBMixerOut.addItem(cbmi) ;
        mCoBMixerOut.setSelectedItem(XAudioSystem.getCBMixerInfo(mPrefs.getAudioMixerOut())) ;
        mCoBMixerOut.setEnabled(mIsInteractive) ;

        final XScene scene = XSimulationModel.getScene() ;
        // The start fields show offsets from the scene default: X is preference minus default,
        // while Y and the angle are default minus preference. For example, default X 100 and
        // stored X 112.5 show "12.5"; default Y 50 and stored Y 40 show "10.0".
        mTxtRobotStartX.setText(String.format(mLocale, "%.1f",
                mPrefs.getRobotStartX() - scene.getDefaultRobotStartX())) ;
        mTxtRobotStartY.setText(String.format(mLocale, "%.1f",
                scene.getDefaultRobotStartY() - mPrefs.getRobotStartY())) ;
        mTxtRobotStartPhi.setText(String.format(mLocale, "%.1f",
                calculateDegrees(scene.getDefaultRobotStartPhi() - mPrefs.getRobotStartPhi()))) ;
        mBtnDefault.setEnabled(mIsInteractive) ;
        mBtnImport.setEnabled(mIsInteractive) ;
        mBtnExport.setEnabled(mIsInteractive) ;

        // Listeners are attached only after every widget has been populated, so the selections and
        // added items above do not trigger actionPerformed and write preferences back.
        if ( mIsInteractive ) {
            mChBSimBreaksEnabled.addActionListener(this) ;
            mChBSimSuspendEnabled.addActionListener(this) ;
            for (i = 0; i < D.SENSOR_PORT_NUMBER; i++) {
                mCoBSensorType[i].addActionListener(this) ;
                mCoBDirection[i].addActionListener(this) ;
            }
            mCoBMixerIn.addActionListener(this) ;
            mCoBMixerOut.addActionListener(this) ;
            mBtnDefault.addActionListener(this) ;
            mBtnImport.addActionListener(this) ;
            mBtnExport.addActionListener(this) ;

            // Lets the session state switch the buttons while the robot runs.
            mSession.addSessionHandler(new SessionStateListener()) ;
        }

        // Registered even when not interactive, so a display-only panel still follows external
        // changes.
        XPreferences.addListener(this) ;
        XSensorRef.addListener(this) ;
    }

    private void setSensorType(int i, ESensorType type) {
        // Selecting an index fires an action event when this panel is attached, so callers that
        // only mirror state detach it first, as sensorRefChanged does.
        mCoBSensorType[i].setSelectedIndex(type.ordinal()) ;
        initCoBDirections(i, type) ;
    }
    /**
     * Clears the combo and refills it with only the directions BSensor allows for the type, in
     * that order; combo index k then equals getSensorDirections(type)[k], which the direction
     * branch of actionPerformed relies on.
     */
    private void initCoBDirections(int i, ESensorType type) {
        ESensorDirection[] dirs ;

        mCoBDirection[i].removeAllItems() ;
        dirs = BSensor.getSensorDirections(type) ;
        for ( int d=0; d<dirs.length; d++ )
            mCoBDirection[i].addItem(mSensorDirections[dirs[d].ordinal()]) ;
    }

    /*override*/public void sensorRefChanged(ESensorPort sensorPort) {
        // Skips callbacks caused by this panel's own store.
        if ( mIsSetting ) return ;

        int port = sensorPort.ordinal() ;
        // Ignores ports outside the widget arrays.
        if ( 0>port || D.SENSOR_PORT_NUMBER<=port ) return ;

        JComboBox<String> coBT = mCoBSensorType[port] ;
        JComboBox<String> coBD = mCoBDirection[port] ;
        XSensorRef sr = mInternalSensorRefs[port] ;
        ESensorType type = sr.getType() ;

        // Compares the displayed string with the reference's type and rebuilds only on a mismatch;
        // both listeners are detached because setSensorType changes both combos.
        if ( !mSensorTypes[type.ordinal()].equals(coBT.getSelectedItem()) ) {
            coBT.removeActionListener(this) ;
            coBD.removeActionListener(this) ;
            setSensorType(port, type) ;
            coBD.addActionListener(this) ;
            coBT.addActionListener(this) ;
        }

        ESensorDirection dir = sr.getDirection() ;
        // The direction is set by string because the combo holds only the subset of directions
        // valid for the type.
        if ( !mSensorDirections[dir.ordinal()].equals(coBD.getSelectedItem()) ) {
            coBD.removeActionListener(this) ;
            coBD.setSelectedItem(mSensorDirections[dir.ordinal()]) ;
            coBD.addActionListener(this) ;
        }

        // The type stays locked while the sensor has external references.
        if ( mIsInteractive )
            coBT.setEnabled(!sr.sensorHasExternalRefs()) ;
        // A sensor that is not displayed gets a gray direction combo and an explanatory tooltip; a
        // displayed one gets black text and no tooltip.
        coBD.setForeground(sr.isDisplayed() ? Color.black : Color.gray) ;
        coBD.setToolTipText(sr.isDisplayed() ? null : XMsg.SENSOR_NOT_DISPLAYED) ;

        requestFocusInWindow() ;
    }

    /*override*/public void preferencesChanged(XPreferences.Read newPrefs) {
        // Skips callbacks caused by this panel's own store.
        if ( mIsSetting ) return ;

        // If a change arrives before init, init loads the current preferences first so the
        // comparisons below have a baseline.
        if ( null==mPrefs ) init(XSimulation.getLocale()) ;

        // Each group updates its widget only when the old and new values differ, with the listener
        // detached so setting the widget does not store again. Sensor combos are not touched here;
        // they follow sensorRefChanged.
        if ( mPrefs.getSimBreaksEnabled()!=newPrefs.getSimBreaksEnabled() ) {
            mChBSimBreaksEnabled.removeActionListener(this) ;
            mChBSimBreaksEnabled.setSelected(newPrefs.getSimBreaksEnabled()) ;
            mChBSimBreaksEnabled.addActionListener(this) ;
            // Keeps the suspend checkbox enabled only while breaks are on, as in init.
            mChBSimSuspendEnabled.setEnabled(mIsInteractive && newPrefs.getSimBreaksEnabled()) ;
        }
        if ( mPrefs.getSimSuspendEnabled()!=newPrefs.getSimSuspendEnabled() ) {
            mChBSimSuspendEnabled.removeActionListener(this) ;
            mChBSimSuspendEnabled.setSelected(newPrefs.getSimSuspendEnabled()) ;
            mChBSimSuspendEnabled.addActionListener(this) ;
        }

        if ( mPrefs.getAudioMixerIn()!=newPrefs.getAudioMixerIn() ) {
            mCoBMixerIn.removeActionListener(this) ;
            mCoBMixerIn.setSelectedItem(XAudioSystem.getCBMixerInfo(newPrefs.getAudioMixerIn())) ;
            mCoBMixerIn.addActionListener(this) ;
        }
        if ( mPrefs.getAudioMixerOut()!=newPrefs.getAudioMixerOut() ) {
            mCoBMixerOut.removeActionListener(this) ;
            mCoBMixerOut.setSelectedItem(XAudioSystem.getCBMixerInfo(newPrefs.getAudioMixerOut())) ;
            mCoBMixerOut.addActionListener(this) ;
        }

        // If any start value changed, the robot is moved to the new pose and all three fields are
        // recomputed with the same formulas as init.
        if ( mPrefs.getRobotStartX()  !=newPrefs.getRobotStartX() ||
             mPrefs.getRobotStartY()  !=newPrefs.getRobotStartY() ||
             mPrefs.getRobotStartPhi()!=newPrefs.getRobotStartPhi() ) {

            XScene scene = XSimulationModel.getScene() ;
            mRobot.setPositionAndOrientation(newPrefs.getRobotStartX(), newPrefs.getRobotStartY(),
                                             newPrefs.getRobotStartPhi()) ;
            mTxtRobotStartX.setText(String.format(mLocale, "%.1f",
                    newPrefs.getRobotStartX() - scene.getDefaultRobotStartX())) ;
            mTxtRobotStartY.setText(String.format(mLocale, "%.1f",
                    scene.getDefaultRobotStartY() - newPrefs.getRobotStartY())) ;
            mTxtRobotStartPhi.setText(String.format(mLocale, "%.1f",
                    calculateDegrees(scene.getDefaultRobotStartPhi() - newPrefs.getRobotStartPhi()))) ;
        }

        // The new preferences become the baseline for the next comparison.
        mPrefs = newPrefs ;
    }

    /*override*/public void actionPerformed(ActionEvent e) {
        int i ;
        ESensorType type ;
        ESensorDirection dir ;

        Object src = e.getSource() ;

        if ( src instanceof JCheckBox ) {
            if ( src==mChBSimBreaksEnabled ) {
                XPreferences.Write pw = XPreferences.getWriteInstance() ;
                pw.setSimBreaksEnabled(mChBSimBreaksEnabled.isSelected()) ;
                // Enables or disables the suspend checkbox to match the breaks value just written.
                mChBSimSuspendEnabled.setEnabled(pw.getSimBreaksEnabled()) ;
                storePreferences(pw) ;
                return ;
            }
            else
            if ( src==mChBSimSuspendEnabled ) {
                XPreferences.Write pw = XPreferences.getWriteInstance() ;
                pw.setSimSuspendEnabled(mChBSimSuspendEnabled.isSelected()) ;
                storePreferences(pw) ;
                return ;
            }
        }

        if ( src instanceof JComboBox ) {
            for (ESensorPort sp : ESensorPort.values()) {
                i = sp.ordinal() ;
                if ( src==mCoBSensorType[i] ) {
                    XPreferences.Write pw = XPreferences.getWriteInstance() ;
                    // The selected index maps to ESensorType by ordinal, and the direction resets
                    // to the type's default. The direction combo is rebuilt with its listener
                    // detached; otherwise its branch would fire and look up directions using the
                    // old type still held in mPrefs.
                    type = ESensorType.values()[mCoBSensorType[i].getSelectedIndex()] ;
                    dir  = BSensor.getDefaultSensorDirection(type) ;
                    mCoBDirection[i].removeActionListener(this) ;
                    initCoBDirections(i, type) ;
                    mCoBDirection[i].setSelectedItem(mSensorDirections[dir.ordinal()]) ;
                    mCoBDirection[i].addActionListener(this) ;
                    // Type and direction go into one write instance and are stored together.
                    pw.setSensorType(sp, type) ;
                    pw.setSensorDirection(sp, dir) ;
                    storePreferences(pw) ;
                    return ;
                }

                if ( src==mCoBDirection[i] ) {
                    XPreferences.Write pw = XPreferences.getWriteInstance() ;
                    // Maps the selected index back through the allowed directions of the stored
                    // type, matching the list order built by initCoBDirections.
                    dir = BSensor.getSensorDirections(mPrefs.getSensorType(sp))[mCoBDirection[i].getSelectedIndex()] ;
                    pw.setSensorDirection(sp, dir) ;
                    storePreferences(pw) ;
                    return ;
                }
            }

            if ( src==mCoBMixerIn ) {
                XPreferences.Write pw = XPreferences.getWriteInstance() ;
                // Stores the key of the chosen mixer entry, the same key init and
                // preferencesChanged use to look the entry up.
                pw.setAudioMixerIn(((XAudioSystem.CBMixerInfo)mCoBMixerIn.getSelectedItem()).getKey()) ;
                storePreferences(pw) ;
                return ;
            }
            else
            if ( src==mCoBMixerOut ) {
                XPreferences.Write pw = XPreferences.getWriteInstance() ;
                pw.setAudioMixerOut(((XAudioSystem.CBMixerInfo)mCoBMixerOut.getSelectedItem()).getKey()) ;
                storePreferences(pw) ;
                return ;
            }
        }

        if ( src instanceof JButton ) {
            if ( src==mBtnDefault) {
                // The buttons delegate to XPreferences without setting mIsSetting, so the
                // resulting changes return through preferencesChanged and update the widgets.
                XPreferences.reset() ;
                return ;
            }
            else
            if ( src==mBtnImport) {
                XPreferences.importFromXML() ;
                return ;
            }
            else
            if ( src==mBtnExport) {
                XPreferences.exportToXML() ;
                return ;
            }
        }
    }
    private void storePreferences(XPreferences.Write pw) {
        // The flag surrounds the store so the callbacks it triggers are ignored; mPrefs then takes
        // the stored values so the next preferencesChanged compares against them.
        mIsSetting = true ;
        pw.store() ;
        mPrefs = pw.getReadInstance() ;
        mIsSetting = false ;
    }
    // converts radians to degrees in the range [0, 360)
    private float calculateDegrees(float radians) {
        if ( 0f==radians ) return 0f ;

        // For example, -π/2 gives -90, returned as 270; π gives 180 unchanged.
        float degree = 180f*radians/((float)Math.PI) ;

        return degree<0f ? 360f+degree : degree ;
    }

    /**
     * Attached by init only in interactive mode; it disables the default, import and export
     * buttons while the session is entering the running state.
     */
    private class SessionStateListener extends BSessionStateListener {

        /*override*/public String getKey() {
            // The key includes the session ID, so the handler is distinct per session.
            return "XSettingsPanel.Session#"+mSession.getID() ;
        }

        /*override*/public void sessionStateChanging(ESessionState oldState, ESessionState newState) {
            // The buttons are enabled for every new state except RUNNING.
            boolean b = ESessionState.RUNNING!=newState ;
            mBtnDefault.setEnabled(b) ;
            mBtnImport.setEnabled(b) ;
            mBtnExport.setEnabled(b) ;
        }
    }
}
