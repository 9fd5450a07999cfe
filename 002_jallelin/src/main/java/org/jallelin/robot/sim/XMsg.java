/*
 * Holds the simulator's user-facing texts as mutable static strings, each first holding a
 * resource-bundle key. init(Locale) swaps every key in place for the text the bundle gives for
 * that locale. Callers read the fields directly, so they see raw keys such as "button.ok" until
 * init has run, and localized text afterwards. The work is done once per class load. Later calls
 * to init do nothing, even with another locale or after a failed load.
 */
package org.jallelin.robot.sim;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * All members are static, so every part of the program shares one set of texts, changed by init.
 */
public class XMsg {
  
  // version
  static final String VERSION_NUMBER = "1.2.1";
  static final String COPYRIGHT = "2012-2018";
  
  /**
   * Set to true at the end of init whether or not loading succeeded, so a failed load is never
   * retried.
   */
  static boolean initialized = false;
  
  /**
   * Button captions. These fields are not final because init overwrites each key with its
   * translation; the initial strings must match keys in the bundle's properties files.
   */
  static  String  OK                           = "button.ok",
                  CANCEL                       = "button.cancel",
                  YES                          = "button.yes",
                  NO                           = "button.no",
                  APPLY                        = "button.apply",
                  RESET                        = "button.reset",
                  SET_DEFAULT                  = "button.default",
                  IMPORT                       = "button.import",
                  EXPORT                       = "button.export",
                  START                        = "button.start",
                  STOP                         = "button.stop",
                  PAUSE                        = "button.pause",
                  NEW                          = "button.new";

  /**
   * Key for the prompt shown with warnings.
   */
  static  String  WARNING                      = "warn.prompt";
  
  /**
   * Key for the prompt shown with errors.
   */
  static  String  ERROR                        = "err.prompt";
  
  static  String  ERROR_TYPE                   = "err.type";
  
  /**
   * Keys under the "err." prefix; init replaces them like every other field.
   */
  static  String  INVALID_CALL_OF_MAIN         = "err.main",
                  MAIN_FIRST_PARAM             = "err.param",
                  MAIN_SECC_THIRD_PARAM        = "err.param2",
                  CLASS                        = "err.class",
                  INIT_CLASS_ERROR             = "err.class.init",
                  METHOD                       = "err.method",
                  ACCESS_METHOD_ERROR          = "err.method.access";
  
  /**
   * Keys for failures reading, writing, importing or exporting preferences, and for a file whose
   * version does not fit.
   */
  static  String  PREFS_READ_ERROR             = "err.pref.read",
                  PREFS_WRITE_ERROR            = "err.pref.write",
                  PREFS_IMPORT_ERROR           = "err.pref.import",
                  PREFS_EXPORT_ERROR           = "err.pref.export",
                  WRONG_FILE_VERSION           = "err.file.version";

  /**
   * Keys for the info menu and its entries.
   */
  static  String  INFO_MENU                    = "info.prompt",
                  INFO                         = "info.title",
                  VERSION                      = "info.version",
                  AUTHOR                       = "info.author",
                  PUBLISHED_UNDER              = "info.legal";

  static  String  CONTROL_MENU                 = "ctrl.prompt";

  /**
   * Keys for the settings menu and its dialog title.
   */
  static  String  SETTINGS_MENU                = "set.prompt",
                  SIM_SETTINGS                 = "set.title";

  /**
   * Keys for the simulation settings about breaks and suspending the robot thread; each prompt has
   * a matching info text.
   */
  static  String  ROBOT_SIM                    = "sim.title",
                  SIM_BREAKS                   = "sim.breaks.title",
                  ENABLE_SIM_BREAKS            = "sim.breaks.prompt",
                  ENABLE_SIM_BREAKS_INFO       = "sim.breaks.info",
                  SUSPEND_ROBOT_THREAD         = "sim.thread.prompt",
                  SUSPEND_ROBOT_THREAD_INFO    = "sim.thread.info";
  
  /**
   * Keys for sensor configuration: port, sensor type and sensor direction choices.
   */
  static  String  SENSORS                      = "sensor.prompt",
                  PORT                         = "sensor.port",
                  TYPE                         = "sensor.type.prompt",
                  NO_SENSOR                    = "sensor.type.none",
                  TOUCH_SENSOR                 = "sensor.type.touch",
                  SOUND_SENSOR                 = "sensor.type.sound",
                  LIGHT_SENSOR                 = "sensor.type.light",
                  ULTRASONIC_SENSOR            = "sensor.type.ultrasonic",
                  DIRECTION                    = "sensor.dir.prompt",
                  NO_DIRECTION                 = "sensor.dir.none",
                  FRONT                        = "sensor.dir.front",
                  BACK                         = "sensor.dir.back",
                  DOWNWARD                     = "sensor.dir.downward",
                  FORWARD                      = "sensor.dir.forward",
                  BACKWARD                     = "sensor.dir.backward",
                  TO_LEFT                      = "sensor.dir.left",
                  TO_RIGHT                     = "sensor.dir.right",
                  SENSOR_NOT_DISPLAYED         = "sensor.invisible.info";

  /**
   * Keys for the robot's start position and orientation settings.
   */
  static  String  ROBOT                        = "robot.prompt",
                  START_POSITION               = "robot.start.pos",
                  START_ORIENTATION            = "robot.start.orient",
                  START_INFO                   = "robot.start.info";
  
  /**
   * Keys for audio input, output and mixer selection, including texts for an invalid default or
   * selected mixer.
   */
  static  String  AUDIO_SYSTEM                 = "audio.system",
                  AUDIO_IN                     = "audio.in",
                  AUDIO_OUT                    = "audio.out",
                  AUDIO_OFF                    = "audio.off",
                  AUDIO_MIXER_DEFAULT          = "audio.mixer.default",
                  AUDIO_MIXER_DEFAULT_INVALID  = "audio.mixer.default.invalid",
                  AUDIO_MIXER_SELECT_INVALID   = "audio.mixer.select.invalid";
  
  // each field holds its resource key until it is replaced by the localized message
  static void init( Locale locale ) {
    
    // Guard that makes init run only once; the lookups below depend on each field still holding
    // its key.
    if( !initialized ) {
      try {
        // ResourceBundle.getBundle searches for the locale, then the default locale, then the base
        // bundle; if none exists it throws MissingResourceException, which the catch below
        // handles, leaving every field as its key.
        ResourceBundle c = ResourceBundle.getBundle( "resources/properties/jallelin-sim-messages", locale );
        
        // Each lookup uses the field's current value as the key and stores the result back in the
        // same field. For example OK holds "button.ok", getString("button.ok") returns the
        // localized caption, and OK now holds that caption. Running this a second time would use
        // the caption as a key, which is why the initialized guard exists.
        OK                          = c.getString( OK );
        CANCEL                      = c.getString( CANCEL );
        YES                         = c.getString( YES );
        NO                          = c.getString( NO );
        APPLY                       = c.getString( APPLY );
        RESET                       = c.getString( RESET );
        SET_DEFAULT                 = c.getString( SET_DEFAULT );
        IMPORT                      = c.getString( IMPORT );
        EXPORT                      = c.getString( EXPORT );
        START                       = c.getString( START );
        STOP                        = c.getString( STOP );
        PAUSE                       = c.getString( PAUSE );
        NEW                         = c.getString( NEW );
        
        // Assignments run in order; if any key is missing, getString throws and the remaining
        // fields below that point keep their keys while the ones above are already translated.
        WARNING                     = c.getString( WARNING );
        ERROR                       = c.getString( ERROR );
        ERROR_TYPE                  = c.getString( ERROR_TYPE );
        INVALID_CALL_OF_MAIN        = c.getString( INVALID_CALL_OF_MAIN );
        MAIN_FIRST_PARAM            = c.getString( MAIN_FIRST_PARAM );
        MAIN_SECC_THIRD_PARAM       = c.getString( MAIN_SECC_THIRD_PARAM );
        CLASS                       = c.getString( CLASS );
        INIT_CLASS_ERROR            = c.getString( INIT_CLASS_ERROR );
        METHOD                      = c.getString( METHOD );
        ACCESS_METHOD_ERROR         = c.getString( ACCESS_METHOD_ERROR );
        PREFS_READ_ERROR            = c.getString( PREFS_READ_ERROR );
        PREFS_WRITE_ERROR           = c.getString( PREFS_WRITE_ERROR );
        PREFS_IMPORT_ERROR          = c.getString( PREFS_IMPORT_ERROR );
        PREFS_EXPORT_ERROR          = c.getString( PREFS_EXPORT_ERROR );
        WRONG_FILE_VERSION          = c.getString( WRONG_FILE_VERSION );
  
        // Same in-place replacement for the info menu texts.
        INFO_MENU                   = c.getString( INFO_MENU );
        INFO                        = c.getString( INFO );
        VERSION                     = c.getString( VERSION );
        AUTHOR                      = c.getString( AUTHOR );
        PUBLISHED_UNDER             = c.getString( PUBLISHED_UNDER );
        
        CONTROL_MENU                = c.getString( CONTROL_MENU );
        
        SETTINGS_MENU               = c.getString( SETTINGS_MENU );
        SIM_SETTINGS                = c.getString( SIM_SETTINGS );

        // Same replacement for the simulation-break and thread-suspension texts.
        ROBOT_SIM                   = c.getString( ROBOT_SIM );
        SIM_BREAKS                  = c.getString( SIM_BREAKS );
        ENABLE_SIM_BREAKS           = c.getString( ENABLE_SIM_BREAKS );
        ENABLE_SIM_BREAKS_INFO      = c.getString( ENABLE_SIM_BREAKS_INFO );
        SUSPEND_ROBOT_THREAD        = c.getString( SUSPEND_ROBOT_THREAD );
        SUSPEND_ROBOT_THREAD_INFO   = c.getString( SUSPEND_ROBOT_THREAD_INFO );
        
        // Same replacement for the sensor configuration texts.
        SENSORS                     = c.getString( SENSORS );
        PORT                        = c.getString( PORT );
        TYPE                        = c.getString( TYPE );
        NO_SENSOR                   = c.getString( NO_SENSOR );
        TOUCH_SENSOR                = c.getString( TOUCH_SENSOR );
        SOUND_SENSOR                = c.getString( SOUND_SENSOR );
        LIGHT_SENSOR                = c.getString( LIGHT_SENSOR );
        ULTRASONIC_SENSOR           = c.getString( ULTRASONIC_SENSOR );
        DIRECTION                   = c.getString( DIRECTION );
        NO_DIRECTION                = c.getString( NO_DIRECTION );
        FRONT                       = c.getString( FRONT );
        BACK                        = c.getString( BACK );
        DOWNWARD                    = c.getString( DOWNWARD );
        FORWARD                     = c.getString( FORWARD );
        BACKWARD                    = c.getString( BACKWARD );
        TO_LEFT                     = c.getString( TO_LEFT );
        TO_RIGHT                    = c.getString( TO_RIGHT );
        SENSOR_NOT_DISPLAYED        = c.getString( SENSOR_NOT_DISPLAYED );
        
        ROBOT                       = c.getString( ROBOT );
        START_POSITION              = c.getString( START_POSITION );
        START_ORIENTATION           = c.getString( START_ORIENTATION );
        START_INFO                  = c.getString( START_INFO );
        
        // Last group to be translated; a missing key anywhere above leaves this group as raw keys.
        AUDIO_SYSTEM                = c.getString( AUDIO_SYSTEM );
        AUDIO_IN                    = c.getString( AUDIO_IN );
        AUDIO_OUT                   = c.getString( AUDIO_OUT );
        AUDIO_OFF                   = c.getString( AUDIO_OFF );
        AUDIO_MIXER_DEFAULT         = c.getString( AUDIO_MIXER_DEFAULT );
        AUDIO_MIXER_DEFAULT_INVALID = c.getString( AUDIO_MIXER_DEFAULT_INVALID );
        AUDIO_MIXER_SELECT_INVALID  = c.getString( AUDIO_MIXER_SELECT_INVALID );
        
      } catch( Exception e ) {
        // The failure is only printed to standard output with the exception's message and not
        // rethrown, so the program continues and shows the untranslated keys.
        System.out.println( "Robot simulation: Internationialization of messages failed. Details:\n" + e.getMessage() );
      }
    
      // Reached both after success and after a caught exception, so a partial or failed load stays
      // as it is for the rest of the run.
      initialized = true;
    }
  }
}
