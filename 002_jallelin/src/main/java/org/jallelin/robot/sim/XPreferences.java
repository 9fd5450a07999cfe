/*
 * Holds the simulator's user settings as one current snapshot shared through static state: window
 * geometry and scaling, scene and robot start pose, audio level and mixers, simulation switches,
 * and per-port sensor type and direction. Readers get a Read view over the current snapshot, while
 * writers get a Write wrapping a private copy, change it, and publish it with store, which
 * installs another copy and notifies registered listeners. Publishing only changes memory; flush
 * writes the current snapshot to the active java.util.prefs node, which is the user node or, in
 * test mode, the test node. XML export and import pass through a third node, and a successful
 * import replaces the current snapshot, persists it and notifies listeners.
 */
package org.jallelin.robot.sim;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;

import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;

public class XPreferences
{
  // Mixers identifiers
  static final String AUDIO_MIXER_OFF     = "___OFF___";
  /**
   * Mixer IDs are plain strings, so these two reserved values mark the off and default choices;
   * the defaults are off for input and default for output.
   */
  static final String AUDIO_MIXER_DEFAULT = "___DEFAULT___";

  // Preferences
  private static final String KEY_SIMULATION_USER = "jallelin.robot.simulation.user";
  /**
   * Three sibling nodes under the user root keep normal settings, test-mode settings and the
   * staging area for XML files apart.
   */
  private static final String KEY_SIMULATION_TEST = "jallelin.robot.simulation.test";
  private static final String KEY_SIMULATION_XML  = "jallelin.robot.simulation.xml";
  
  // Preference keys
  private static final String KEY_VERSION             = "version";
  private static final String KEY_VIEW_POS_X          = "view.pos.x";
  private static final String KEY_VIEW_POS_Y          = "view.pos.y";
  private static final String KEY_VIEW_SIZE_X         = "view.size.x";
  private static final String KEY_VIEW_SIZE_Y         = "view.size.y";
  private static final String KEY_VIEW_STATE          = "view.state";
  private static final String KEY_VIEW_SCALING        = "view.scaling";
  private static final String KEY_SIM_BREAKS_ENABLED  = "sim.breaks.enabled";
  private static final String KEY_SIM_SUSPEND_ENABLED = "sim.suspend.enabled";
  private static final String KEY_SCENE_ID            = "scene.id";
  private static final String KEY_ROBOT_START_X       = "robot.start.x";
  private static final String KEY_ROBOT_START_Y       = "robot.start.y";
  private static final String KEY_ROBOT_START_PHI     = "robot.start.phi";
  private static final String KEY_AUDIO_INPUT_LEVEL   = "audio.input.level";
  private static final String KEY_AUDIO_MIXER_IN      = "audio.mixer.in";
  private static final String KEY_AUDIO_MIXER_OUT     = "audio.mixer.out";

  // Preference keys sensor dependent
  private static String KEY_SENSOR_TYPE[]      = new String[D.SENSOR_PORT_NUMBER]; 
  /**
   * Per-port key names are built at class load, one per sensor port, because the port count comes
   * from D.
   */
  private static String KEY_SENSOR_DIRECTION[] = new String[D.SENSOR_PORT_NUMBER]; 

  static
  {
    for(int index = 0; index < D.SENSOR_PORT_NUMBER; index++)
    {
      // Keys are numbered from 1, so port index 0 gives sensor1.type and sensor1.direction.
      KEY_SENSOR_TYPE[index]      = String.format("sensor%d.type",index+1); 
      KEY_SENSOR_DIRECTION[index] = String.format("sensor%d.direction",index+1);  
    }
  }
  
  // Default values
  private static final int     DEF_VERSION             = 2;
  private static final int     DEF_VIEW_POS_X          = 10;
  private static final int     DEF_VIEW_POS_Y          = 10;
  private static final int     DEF_VIEW_SIZE_X         = 780;
  private static final int     DEF_VIEW_SIZE_Y         = 580;
  private static final int     DEF_VIEW_STATE          = Frame.NORMAL;
  private static final int     DEF_VIEW_SCALING        = 8;
  private static final int     DEF_AUDIO_INPUT_LEVEL   = 40;
  private static final String  DEF_AUDIO_MIXER_IN      = AUDIO_MIXER_OFF;
  private static final String  DEF_AUDIO_MIXER_OUT     = AUDIO_MIXER_DEFAULT;
  private static final boolean DEF_SIM_BREAKS_ENABLED  = true;
  private static final boolean DEF_SIM_SUSPEND_ENABLED = true;

  /**
   * Built once from the defaults at class load; reset makes it the current snapshot.
   */
  private static final XPreferences DEF_PREFERENCES;
  
  // Preferences change listener
  static interface IListener
  {
    public void preferencesChanged(Read preferences);
  }
  
  // Preferences listeners
  private static final LinkedList<IListener> mListeners;
  
  // Our preferences
  private static final Preferences   sPrefsSimulationUser;
  private static final Preferences   sPrefsSimulationTest;
  private static final Preferences   sPrefsSimulationXML;

  /**
   * Node used by flush and by the persist step of an import; only enableTestMode changes it after
   * class load.
   */
  private static volatile Preferences sPrefsCurrent;
  /**
   * Current snapshot; store and import replace the object rather than change it.
   */
  private static volatile XPreferences sPreferences;
  
  /**
   * This block must follow the one that fills the sensor key arrays, since loadPreferences reads
   * them. Creating DEF_PREFERENCES also runs setToDefault, which needs XSimulationModel to provide
   * a scene at class load time.
   */
  static
  {
    DEF_PREFERENCES = new XPreferences();
    mListeners      = new LinkedList<IListener>();

    // Temporarily redirect system I/O about the creation of preferences
    PrintStream sysout = System.out;
    PrintStream syserr = System.err;
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream sysdump = new PrintStream(baos);
    System.out.flush();
    System.setOut(sysdump);
    
    ByteArrayOutputStream baes = new ByteArrayOutputStream();
    PrintStream errdump = new PrintStream(baes);
    System.err.flush();
    System.setErr(errdump);

    // Create preferences
    Preferences preferences = Preferences.userRoot();
    
    sPrefsSimulationUser = preferences.node(KEY_SIMULATION_USER);
    sPrefsSimulationTest = preferences.node(KEY_SIMULATION_TEST);
    sPrefsSimulationXML  = preferences.node(KEY_SIMULATION_XML);

    sPrefsCurrent        = sPrefsSimulationUser;
    sPreferences         = loadPreferences(sPrefsCurrent);
    
    // Restore old system I/O
    System.out.flush();
    System.setOut(sysout);
    sysdump.close();
    
    System.err.flush();
    System.setErr(syserr);
    errdump.close();
  }
  
  // Preference values
  private int     mVersion;
  private int     mViewPosX;
  private int     mViewPosY;
  private int     mViewSizeX;
  private int     mViewSizeY;
  private int     mViewState;
  private int     mViewScaling;

  private String  mSceneID;
  
  private float   mRobotStartX;
  private float   mRobotStartY;
  private float   mRobotStartPhi;

  private int     mAudioInputLevel;
  private String  mAudioMixerIn;
  private String  mAudioMixerOut;
  
  private boolean mSimBreaksEnabled;
  private boolean mSimSuspendEnabled;

  /**
   * Both arrays are indexed by ESensorPort ordinal.
   */
  private ESensorType[]      mSensorTypes      = new ESensorType[D.SENSOR_PORT_NUMBER];
  private ESensorDirection[] mSensorDirections = new ESensorDirection[D.SENSOR_PORT_NUMBER];
  
  //================================================================================================
  //-- Constructor ---------------------------------------------------------------------------------
  //================================================================================================
  private XPreferences()
  {
    setToDefault();
  }
  
  /**
   * Each snapshot gets its own sensor arrays, so edits made through a Write never reach the
   * snapshot it was copied from.
   */
  private XPreferences(XPreferences source)
  {
    mVersion          = source.mVersion;
    mViewPosX         = source.mViewPosX;
    mViewPosY         = source.mViewPosY;
    mViewSizeX        = source.mViewSizeX;
    mViewSizeY        = source.mViewSizeY;
    mViewScaling      = source.mViewScaling;
    mViewState        = source.mViewState;

    mSceneID          = source.mSceneID;
    mRobotStartX      = source.mRobotStartX;
    mRobotStartY      = source.mRobotStartY;
    mRobotStartPhi    = source.mRobotStartPhi;
    
    mAudioInputLevel  = source.mAudioInputLevel;
    mAudioMixerIn     = source.mAudioMixerIn;
    mAudioMixerOut    = source.mAudioMixerOut;
    
    mSimBreaksEnabled = source.mSimBreaksEnabled;
    mSimSuspendEnabled= source.mSimSuspendEnabled;
    
    for(int index = 0; index < D.SENSOR_PORT_NUMBER; index++)
    {
      mSensorTypes[index]      = source.mSensorTypes[index];
      mSensorDirections[index] = source.mSensorDirections[index];
    }
  }
  
  private void setToDefault()
  {
    // The scene ID and robot start pose defaults come from the scene the simulation model reports
    // at the time of this call.
    XScene   scene      = XSimulationModel.getScene();
    
    mVersion            = DEF_VERSION;
    
    mViewPosX           = DEF_VIEW_POS_X;
    mViewPosY           = DEF_VIEW_POS_Y;
    mViewSizeX          = DEF_VIEW_SIZE_X;
    mViewSizeY          = DEF_VIEW_SIZE_Y;
    mViewScaling        = DEF_VIEW_SCALING;
    mViewState          = DEF_VIEW_STATE;
    
    mSceneID            = scene.getID();
    mRobotStartX        = scene.getDefaultRobotStartX();
    mRobotStartY        = scene.getDefaultRobotStartY();
    mRobotStartPhi      = scene.getDefaultRobotStartPhi();
    
    mAudioInputLevel    = DEF_AUDIO_INPUT_LEVEL;
    mAudioMixerIn       = DEF_AUDIO_MIXER_IN;
    mAudioMixerOut      = DEF_AUDIO_MIXER_OUT;

    mSimBreaksEnabled   = DEF_SIM_BREAKS_ENABLED;
    mSimSuspendEnabled  = DEF_SIM_SUSPEND_ENABLED;
    
    for(ESensorPort port: ESensorPort.values())
    {
      int ordinal = port.ordinal();
      
      // Each port's default direction follows from its default type.
      ESensorType type = BSensor.getDefaultSensorType(port);
      
      mSensorTypes[ordinal]      = type;
      mSensorDirections[ordinal] = BSensor.getDefaultSensorDirection(type);
    }
  }
  
  private static XPreferences loadPreferences(Preferences prefs)
  {
    // Starts from a full default snapshot, so every key missing from the node keeps its default
    // value.
    XPreferences result = new XPreferences();
    
    int version = prefs.getInt(KEY_VERSION,DEF_VERSION);
    // With a different stored version nothing else is read; for example, a node written with
    // version 1 yields pure defaults.
    if(DEF_VERSION == version)
    {
      result.mVersion           = prefs.getInt(KEY_VERSION               ,result.mVersion);
      
      result.mViewPosX          = prefs.getInt(KEY_VIEW_POS_X            ,result.mViewPosX);
      result.mViewPosY          = prefs.getInt(KEY_VIEW_POS_Y            ,result.mViewPosY);
      result.mViewSizeX         = prefs.getInt(KEY_VIEW_SIZE_X           ,result.mViewSizeX);
      result.mViewSizeY         = prefs.getInt(KEY_VIEW_SIZE_Y           ,result.mViewSizeY);
      result.mViewState         = prefs.getInt(KEY_VIEW_STATE            ,result.mViewState);
      result.mViewScaling       = prefs.getInt(KEY_VIEW_SCALING          ,result.mViewScaling);

      if(result.mSceneID.equals(prefs.get(KEY_SCENE_ID,""))) // load start positions only if 
      {                                                      // the scene has not been changed
                                                             // (otherwise they may be invalid)
        result.mRobotStartX     = prefs.getFloat (KEY_ROBOT_START_X      ,result.mRobotStartX);
        result.mRobotStartY     = prefs.getFloat (KEY_ROBOT_START_Y      ,result.mRobotStartY);
        result.mRobotStartPhi   = prefs.getFloat (KEY_ROBOT_START_PHI    ,result.mRobotStartPhi);
      }
      
      result.mAudioInputLevel   = prefs.getInt   (KEY_AUDIO_INPUT_LEVEL  ,result.mAudioInputLevel);
      result.mAudioMixerIn      = prefs.get      (KEY_AUDIO_MIXER_IN     ,result.mAudioMixerIn);
      result.mAudioMixerOut     = prefs.get      (KEY_AUDIO_MIXER_OUT    ,result.mAudioMixerOut);
      
      result.mSimBreaksEnabled  = prefs.getBoolean(KEY_SIM_BREAKS_ENABLED,result.mSimBreaksEnabled);
      result.mSimSuspendEnabled = prefs.getBoolean(KEY_SIM_SUSPEND_ENABLED,result.mSimSuspendEnabled);
      
      for(ESensorPort port: ESensorPort.values())
      {
        int ordinal = port.ordinal();
        
        // Sensor settings are stored as enum ordinals, so reordering the ESensorType or
        // ESensorDirection constants changes the meaning of stored values. An ordinal outside the
        // enum throws ArrayIndexOutOfBoundsException, which importFromXML reports.
        result.mSensorTypes[ordinal]      = ESensorType.values()[prefs.getInt(KEY_SENSOR_TYPE[ordinal],
            result.mSensorTypes[ordinal].ordinal())];
        result.mSensorDirections[ordinal] = ESensorDirection.values()[prefs.getInt(KEY_SENSOR_DIRECTION[ordinal],
            result.mSensorDirections[ordinal].ordinal())];
      }
    }
    return result;
  }
  
  private void store(Preferences prefs)
  {
    try
    {
      // Clearing first removes every key of this node, so after the flush only the keys written
      // below remain.
      prefs.clear();
      
      prefs.putInt    (KEY_VERSION             ,mVersion);
      
      prefs.putInt    (KEY_VIEW_POS_X          ,mViewPosX);
      prefs.putInt    (KEY_VIEW_POS_Y          ,mViewPosY);
      prefs.putInt    (KEY_VIEW_SIZE_X         ,mViewSizeX);
      prefs.putInt    (KEY_VIEW_SIZE_Y         ,mViewSizeY);
      prefs.putInt    (KEY_VIEW_STATE          ,mViewState);
      prefs.putInt    (KEY_VIEW_SCALING        ,mViewScaling);
      
      prefs.put       (KEY_SCENE_ID            ,mSceneID);
      prefs.putFloat  (KEY_ROBOT_START_X       ,mRobotStartX);
      prefs.putFloat  (KEY_ROBOT_START_Y       ,mRobotStartY);
      prefs.putFloat  (KEY_ROBOT_START_PHI     ,mRobotStartPhi);
      
      prefs.putInt    (KEY_AUDIO_INPUT_LEVEL   ,mAudioInputLevel);
      prefs.put       (KEY_AUDIO_MIXER_IN      ,mAudioMixerIn);
      prefs.put       (KEY_AUDIO_MIXER_OUT     ,mAudioMixerOut);
      
      prefs.putBoolean(KEY_SIM_BREAKS_ENABLED  ,mSimBreaksEnabled);
      prefs.putBoolean(KEY_SIM_SUSPEND_ENABLED  ,mSimSuspendEnabled);
      
      for(int index = 0; index < D.SENSOR_PORT_NUMBER; index++)
      {
        prefs.putInt(KEY_SENSOR_TYPE[index],mSensorTypes[index].ordinal());
        prefs.putInt(KEY_SENSOR_DIRECTION[index],mSensorDirections[index].ordinal());
      }
      
      // Pushes the written values to the backing store; a failure is only printed to standard
      // error, and the in-memory snapshot stays as it is.
      prefs.flush();
    }
    catch(BackingStoreException ex)
    {
      displayErrorMessage(XMsg.PREFS_WRITE_ERROR,"BackingStoreException",ex);
    }
  }
  
  //================================================================================================
  //-- Preference reader and writer ----------------------------------------------------------------
  //================================================================================================
  static class Read
  {
    /**
     * Snapshot this view reads from; for a Write it is that writer's own copy.
     */
    XPreferences  mRef;
    
    private Read(XPreferences ref)
    {
      mRef = ref;
    }

    /**
     * The new Read shares the same snapshot, whereas getWriteInstance copies it so edits stay
     * private until store.
     */
    Read getReadInstance()
    {
      return new Read(mRef);
    }
    
    Write getWriteInstance()
    {
      return new Write(new XPreferences(mRef));
    }
    
    int     getViewPosX()         { return mRef.mViewPosX; }
    int     getViewPosY()         { return mRef.mViewPosY; }
    int     getViewSizeX()        { return mRef.mViewSizeX; }
    int     getViewSizeY()        { return mRef.mViewSizeY; }
    int     getViewState()        { return mRef.mViewState; }
    int     getViewScaling()      { return mRef.mViewScaling; }
    
    String  getSceneID()          { return mRef.mSceneID; }
    float   getRobotStartX()      { return mRef.mRobotStartX; }
    float   getRobotStartY()      { return mRef.mRobotStartY; }
    float   getRobotStartPhi()    { return mRef.mRobotStartPhi; }
    
    int     getAudioInputLevel()  { return mRef.mAudioInputLevel; }
    String  getAudioMixerIn()     { return mRef.mAudioMixerIn; }
    String  getAudioMixerOut()    { return mRef.mAudioMixerOut; }
    
    boolean getSimBreaksEnabled() { return mRef.mSimBreaksEnabled; }
    boolean getSimSuspendEnabled(){ return mRef.mSimSuspendEnabled; }
    
    ESensorType getSensorType(ESensorPort which)
    {
      return mRef.mSensorTypes[which.ordinal()];
    }

    ESensorDirection getSensorDirection(ESensorPort which)
    {
      return mRef.mSensorDirections[which.ordinal()];
    }
  }
  
  static class Write extends Read
  {
    @SuppressWarnings("synthetic-access")
    private Write(XPreferences ref)
    {
      super(ref);
    }

    /**
     * Resets only this writer's copy, including the scene-based defaults; nothing is published
     * until store.
     */
    void  setToDefault()             { mRef.setToDefault(); }
    /**
     * Publishes a copy of this writer's snapshot, so later setter calls on the same Write are not
     * visible until store is called again. Listeners are notified at once, but the backing store
     * is written only at the next flush.
     */
    void  store()                    { XPreferences.set(mRef); }
    
    void  setViewPosX(int value)     { mRef.mViewPosX       = value; }
    void  setViewPosY(int value)     { mRef.mViewPosY       = value; }
    void  setViewSizeX(int value)    { mRef.mViewSizeX      = value; }
    void  setViewSizeY(int value)    { mRef.mViewSizeY      = value; }
    void  setViewState(int value)    { mRef.mViewState      = value; }
    void  setViewScaling(int value)  { mRef.mViewScaling    = value; }
    
    void  setSceneID(String value)   { mRef.mSceneID        = value; }
    void  setRobotStartX(float value){ mRef.mRobotStartX    = value; }
    void  setRobotStartY(float value){ mRef.mRobotStartY    = value; }
    void  setRobotStartPhi(float v)  { mRef.mRobotStartPhi  = v; }

    void  setAudioInputLevel(int v)  { mRef.mAudioInputLevel= v; }
    void  setAudioMixerIn(String v)  { mRef.mAudioMixerIn   = v; }
    void  setAudioMixerOut(String v) { mRef.mAudioMixerOut  = v; }

    void  setSimBreaksEnabled(boolean v)  { mRef.mSimBreaksEnabled  = v; }
    void  setSimSuspendEnabled(boolean v) { mRef.mSimSuspendEnabled = v; }

    void  setSensorType(ESensorPort which,ESensorType value)
    {
      mRef.mSensorTypes[which.ordinal()] = value;
    }
    
    void  setSensorDirection(ESensorPort which,ESensorDirection value)
    {
      mRef.mSensorDirections[which.ordinal()] = value;
    }
  }

  //================================================================================================
  //-- Singleton pattern ---------------------------------------------------------------------------
  //================================================================================================
  static Read getReadInstance()
  {
    // The Read shares the current snapshot object, and because store installs a fresh object
    // instead of changing it, this view keeps the values current at this call.
    return new XPreferences.Read(sPreferences);
  }
  
  static Write getWriteInstance()
  {
    // The copy keeps the writer's edits out of the shared snapshot until store.
    return new XPreferences.Write(new XPreferences(sPreferences));
  }
  
  /**
   * Copies again so the caller's Write holds no reference into the published snapshot; listeners
   * run inside this lock on the calling thread.
   */
  private static synchronized void set(XPreferences ref)
  {
    sPreferences = new XPreferences(ref);
    notifyListeners();
  }
  
  static synchronized void reset()
  {
    // Installs the class-load defaults in memory only; the backing store changes at the next
    // flush.
    sPreferences = DEF_PREFERENCES;
    notifyListeners();
  }
  
  
  //================================================================================================
  //-- Import/export -------------------------------------------------------------------------------
  //================================================================================================
  static synchronized void flush()
  {
    // Writes the current snapshot to the user or test node, whichever enableTestMode last
    // selected.
    sPreferences.store(sPrefsCurrent);
  }
  
  static synchronized void exportToXML()
  {
    // With a null parent the dialog opens without an owner frame; cancelling does nothing.
    JFileChooser chooser = new JFileChooser();
    
    if(JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(null))
    {
      exportToXML(chooser.getSelectedFile());
    }
  }

  static synchronized void exportToXML(String name)
  {
    try
    {
      File file = new File(name);
      // Proceeds when the file was just created or is an existing writable regular file; otherwise
      // it returns without a message.
      if(file.createNewFile() || (file.isFile() && file.canWrite()))
      {
        exportToXML(file);
      }
    }
    catch(java.io.IOException e)
    {
      displayErrorMessage(XMsg.PREFS_EXPORT_ERROR,"IOException",e);
    }
  }
  
  static synchronized void exportToXML(File file)
  {
    try
    {
      FileOutputStream stream = new FileOutputStream(file);
      try
      {
        // The current values are first written into the XML node, then exportSubtree writes that
        // node and any child nodes to the file as an XML document. The finally block closes the
        // stream even when either step fails.
        sPreferences.store(sPrefsSimulationXML);
        sPrefsSimulationXML.exportSubtree(stream);
        
        stream.flush();
      }
      finally
      {
        stream.close();
      }
    }
    catch (IOException e)
    {
      displayErrorMessage(XMsg.PREFS_EXPORT_ERROR,"IOException",e);
    }
    catch (BackingStoreException e)
    {
      displayErrorMessage(XMsg.PREFS_EXPORT_ERROR,"BackingStoreException",e);
    }
  }
  
  static synchronized void importFromXML()
  {
    JFileChooser chooser = new JFileChooser();
    
    if(JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null))
    {
      importFromXML(chooser.getSelectedFile());
    }
  }

  static synchronized void importFromXML(String name)
  {
    File file = new File(name);
    // An unreadable path or a path that is not a regular file is ignored without a message.
    if(file.isFile() && file.canRead())
    {
      importFromXML(file);
    }
  }
  
  static synchronized void importFromXML(File file)
  {
    try
    {
      // Clearing the staging node first keeps keys from an earlier import from mixing with the
      // file's values.
      sPrefsSimulationXML.clear();

      FileInputStream stream = new FileInputStream(file);
      try
      {
        // importPreferences writes into the nodes named in the file, so values land in the XML
        // node only for files whose node path is that node, as with files written by exportToXML.
        Preferences.importPreferences(stream);
      }
      finally
      {
        stream.close();
      }
      
      // Loaded before the version check; for a wrong version this returns defaults, which are then
      // discarded.
      XPreferences prefs = loadPreferences(sPrefsSimulationXML);
      
      // A version mismatch leaves the current snapshot and the active node untouched and only
      // prints an error.
      if(DEF_VERSION != sPrefsSimulationXML.getInt(KEY_VERSION,DEF_VERSION))
      {
        displayErrorMessage(XMsg.PREFS_IMPORT_ERROR + "\n"
                            + XMsg.ERROR_TYPE + " " + XMsg.WRONG_FILE_VERSION);
      }
      else
      {
        // Assigned directly rather than through set, since loadPreferences already built a fresh
        // snapshot; it is persisted to the active node before listeners see it.
        sPreferences = prefs;
        sPreferences.store(sPrefsCurrent);
        notifyListeners();
      }
    }
    catch (BackingStoreException e)
    {
      displayErrorMessage(XMsg.PREFS_IMPORT_ERROR,"BackingStoreException",e);
    }
    catch(IOException e)
    {
      displayErrorMessage(XMsg.PREFS_IMPORT_ERROR,"IOException",e);
    }
    catch (InvalidPreferencesFormatException e)
    {
      displayErrorMessage(XMsg.PREFS_IMPORT_ERROR,"InvalidPreferencesFormatException",e);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // Reached when a stored sensor ordinal outside the enum range makes loadPreferences fail.
      displayErrorMessage(XMsg.PREFS_IMPORT_ERROR,"ArrayIndexOutOfBoundsException",e);
    }
  }
  
  /**
   * Changes the node used by later flush and import calls and reloads the current values from it.
   */
  public static synchronized void enableTestMode(boolean enable)
  {
    sPrefsCurrent = enable ? sPrefsSimulationTest : sPrefsSimulationUser;
    // Values published with store but not yet flushed are replaced by the ones stored in the newly
    // selected node.
    sPreferences  = loadPreferences(sPrefsCurrent);
    notifyListeners();
  }
  
  //================================================================================================
  //-- Listeners -----------------------------------------------------------------------------------
  //================================================================================================
  public static synchronized void addListener(IListener listener)
  {
    // A listener equal to one already registered is not added again, so it gets one call per
    // change.
    if(!mListeners.contains(listener)) mListeners.add(listener);
  }
  
  public static synchronized boolean removeListener(IListener listener)
  {
    return mListeners.remove(listener);
  }
  
  public static synchronized void removeAllListeners()
  {
    mListeners.clear();
  }
  
  private static void notifyListeners()
  {
    // Called only from synchronized methods; each listener gets its own Read, and all of them view
    // the same new snapshot.
    for (IListener listener : mListeners) listener.preferencesChanged(new Read(sPreferences));
  }
  
  //================================================================================================
  //-- Error message -------------------------------------------------------------------------------
  //================================================================================================
  private static void displayErrorMessage(String msg)
  {
    System.err.println(msg);
  }
  
  private static void displayErrorMessage(String msg,Exception except)
  {
    String what = except.getMessage();
    if(null != what)
    {
      msg += "\n" + what;
    }
    displayErrorMessage(msg);
  }
  
  /**
   * Builds the printed text in steps: for a failed write, the message comes first, then a line
   * with ERROR_TYPE and "BackingStoreException", then the exception's own message if it has one.
   */
  private static void displayErrorMessage(String msg,String exname,Exception except)
  {
    if(null != exname)
    {
      msg += "\n" + XMsg.ERROR_TYPE + " " + exname; 
    }
    displayErrorMessage(msg,except);
  }
}
