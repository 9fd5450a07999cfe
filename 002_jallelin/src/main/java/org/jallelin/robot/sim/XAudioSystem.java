package org.jallelin.robot.sim;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.jallelin.robot.util.TResource;
import org.jallelin.robot.util.XTimedThread;

/**
 * Static class that renders the audio system element of the active robot.
 */
public class XAudioSystem {

  private static XSession sSession;

  private static final int MIXER_THREAD_PRIORITY = Thread.NORM_PRIORITY + 3;
  private static final int UPDATE_DELAY = 1;

  private static final float SAMPLE_RATE_IN = 5512.0f;
  private static final int SAMPLE_SIZE_IN_BYTE = 2;
  private static final int SAMPLE_SIZE_IN = SAMPLE_SIZE_IN_BYTE * 8;
  private static final AudioFormat AUDIO_FORMAT_IN = new AudioFormat(SAMPLE_RATE_IN,
      SAMPLE_SIZE_IN, 1, true, true);
  /**
   * 16 samples of 2 bytes, 32 bytes, about 2.9 ms of input at 5512 Hz.
   */
  private static final int BUFFER_SIZE_IN = 16;
  private static final int BUFFER_SIZE_IN_BYTE = BUFFER_SIZE_IN * SAMPLE_SIZE_IN_BYTE;

  /**
   * log10(8388608) ≈ 6.924, the logarithm of the largest value sMicSignal can reach, 32768 * 256.
   */
  private static final double MAX_MIC_SIGNAL_LOG = Math.log10(8.388608E06);

  private static final int C2 = 523;
  private static final int E2 = 653;
  private static final int G2 = 784;
  private static final int C3 = 1046;
  private static final int E3 = 1307;
  private static final int G3 = 1569;

  private static final int MIN_FREQUENCY = 18;
  private static final int MAX_FREQUENCY = 20000;

  /**
   * 32767, the peak 16-bit sample value, scaled by the relative volume.
   */
  private static final float MAX_AMPLITUDE = Short.MAX_VALUE;

  private static final int MIN_ATTACK_MILLIS = 2;

  private static final int SAMPLE_RATE_OUT = 44100;
  private static final int SAMPLE_SIZE_OUT_BYTE = 2;
  private static final int SAMPLE_SIZE_OUT = SAMPLE_SIZE_OUT_BYTE * 8;
  private static final double SAMPLE_TIME_OUT = 1.0 / (double) SAMPLE_RATE_OUT;
  private static final AudioFormat AUDIO_FORMAT_OUT = new AudioFormat(SAMPLE_RATE_OUT,
      SAMPLE_SIZE_OUT, 1, true, true);
  /**
   * 1 * 44100 / 4 = 11025 samples, 22050 bytes, a quarter second of output.
   */
  private static final int BUFFER_SIZE_OUT = UPDATE_DELAY * SAMPLE_RATE_OUT / 4;
  private static final int BUFFER_SIZE_OUT_BYTE = BUFFER_SIZE_OUT * SAMPLE_SIZE_OUT_BYTE;
  /**
   * One silent 16-bit sample.
   */
  private static final byte[] ZERO_BYTE_ARRAY = new byte[] {0, 0};
  private static final ToneDef[] ROBOT_SIGNAL_TONES;
  static {
    float relVolume = 0.75f;
    ROBOT_SIGNAL_TONES = new ToneDef[] {
        getModulatedTone(C2, C3, 0.2f, 400, relVolume, 6, 200, 0.0f), // Note: C2 = 1*C2
        getModulatedTone(G2, G3, 0.2f, 400, relVolume, 6, 200, 0.0f), // Note: G2 = 1.5*C2
        getModulatedTone(E2, E3, 0.2f, 400, relVolume, 6, 200, 0.0f), // Note: E2 = 1.25*C2
    };
  }

  private static volatile XPreferences.Read sLastPrefs = null;
  private static volatile boolean sInSilentMode = false;

  private static final HashMap<String, CBMixerInfo> sCBMixerInfoMap =
      new HashMap<String, CBMixerInfo>();
  private static final ArrayList<CBMixerInfo> sCBMixerInfosIn = new ArrayList<CBMixerInfo>();
  private static final ArrayList<CBMixerInfo> sCBMixerInfosOut = new ArrayList<CBMixerInfo>();

  private static volatile int sMicSignal = 0;
  private static volatile TDL sNewTDL = null;
  private static volatile SDL sNewSDL = null;
  private static volatile TDL sActiveTDL = null;
  private static volatile SDL sActiveSDL = null;
  private static volatile ToneDef[] sToneDefs = null;
  private static volatile boolean sPausing = true;
  private static volatile boolean sSystemSound = false;
  private static final ByteBuffer sByteBufferIn = ByteBuffer.allocate(BUFFER_SIZE_IN_BYTE);
  private static final byte[] sByteArrayIn = sByteBufferIn.array();
  private static final ByteBuffer sByteBufferOut = ByteBuffer.allocate(BUFFER_SIZE_OUT_BYTE);
  private static final byte[] sByteArrayOut = sByteBufferOut.array();

  private static final MixerFeed sMixerFeed;
  private static final XTimedThread sMixerThread;
  private static final SDLFeed sSDLFeed;
  private static final Thread sSDLThread;

  private static final CBMixerInfo CB_MIXER_INFO_OFF;
  private static CBMixerInfo CB_MIXER_INFO_DEFAULT;

  static {

    CB_MIXER_INFO_OFF = new CBMixerInfo(XPreferences.AUDIO_MIXER_OFF, XMsg.AUDIO_OFF);
    sCBMixerInfoMap.put(CB_MIXER_INFO_OFF.getKey(), CB_MIXER_INFO_OFF);
    sCBMixerInfosIn.add(CB_MIXER_INFO_OFF);
    sCBMixerInfosOut.add(CB_MIXER_INFO_OFF);

    for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
      Mixer mixer = AudioSystem.getMixer(mixerInfo);
      MixerData mixerData = new MixerData(mixerInfo, mixer);
      CBMixerInfo cbMixerInfo = new CBMixerInfo(mixerData);
      // Mixers are keyed by Mixer.Info.toString(); two mixers with the same text share one map
      // entry, the later one winning.
      sCBMixerInfoMap.put(cbMixerInfo.getKey(), cbMixerInfo);
      // A mixer is listed for input if any of its target lines is a TargetDataLine; lines whose
      // getLine throws are skipped.
      for (Line.Info lineInfo : mixer.getTargetLineInfo()) {
        try {
          if (mixer.getLine(lineInfo) instanceof TargetDataLine) {
            sCBMixerInfosIn.add(cbMixerInfo);
            break;
          }
        } catch (Exception e) {
        }
      }
      for (Line.Info lineInfo : mixer.getSourceLineInfo()) {
        try {
          if (mixer.getLine(lineInfo) instanceof SourceDataLine) {
            sCBMixerInfosOut.add(cbMixerInfo);
            break;
          }
        } catch (Exception e) {
        }
      }
    }
    Mixer defaultMixer = null;
    try {
      defaultMixer = AudioSystem.getMixer(null);
    } catch (IllegalArgumentException e) { // no sound device: no default mixer
    }
    if (null == defaultMixer) {
      CB_MIXER_INFO_DEFAULT = new CBMixerInfo(XPreferences.AUDIO_MIXER_DEFAULT, XMsg.AUDIO_MIXER_DEFAULT);
      System.out.print(XMsg.AUDIO_SYSTEM);
      System.out.print(": ");
      System.out.println(XMsg.AUDIO_MIXER_DEFAULT_INVALID);
    } else {
      Mixer.Info defaultMixerInfo = defaultMixer.getMixerInfo();
      // Looking the default up by the same toString key reuses that mixer's MixerData, so choosing
      // the default or the same mixer by name shares one cached line.
      CBMixerInfo cbMixerInfo = sCBMixerInfoMap.get(defaultMixerInfo.toString());
      CB_MIXER_INFO_DEFAULT = new CBMixerInfo(XPreferences.AUDIO_MIXER_DEFAULT, XMsg.AUDIO_MIXER_DEFAULT,
          null == cbMixerInfo ? new MixerData(defaultMixerInfo, defaultMixer) : cbMixerInfo
              .getMixerData());
    }
    sCBMixerInfoMap.put(CB_MIXER_INFO_DEFAULT.getKey(), CB_MIXER_INFO_DEFAULT);
    // Index 0 is always the off entry and index 1 the default entry, ahead of the enumerated
    // mixers.
    sCBMixerInfosIn.add(1, CB_MIXER_INFO_DEFAULT);
    sCBMixerInfosOut.add(1, CB_MIXER_INFO_DEFAULT);

    preferencesChanged(XPreferences.getReadInstance());

    sMixerFeed = new MixerFeed();
    sMixerThread = new XTimedThread("XAudioSystem.MixerFeed", sMixerFeed);
    sMixerThread.enableTimeDilatation(false);
    sMixerThread.setDaemon(true);
    sMixerThread.setPriority(MIXER_THREAD_PRIORITY);
    sMixerThread.setTimeouts(UPDATE_DELAY, UPDATE_DELAY, 0);

    sSDLFeed = new SDLFeed();
    sSDLThread = new Thread(sSDLFeed, "XAudioSystem.SDLFeed");
    sSDLThread.setDaemon(true);
    sSDLThread.setPriority(MIXER_THREAD_PRIORITY);

    XPreferences.addListener(new PreferencesHandler());

  }

  /**
   * Sets the session and starts the audio threads. Only the first call has an
   * effect.
   *
   * @param session    the session this robot belongs to
   */
  static void setSession(XSession session) {
    // The audio threads start here, not in the static initializer; later calls with another
    // session are ignored.
    if (null == XAudioSystem.sSession) {
      XAudioSystem.sSession = session;
      XAudioSystem.sSession.addSessionHandler(new PauseHandler());
      sMixerThread.start();
      sSDLThread.start();
    }
  }

  static CBMixerInfo[] getCBMixerInfosIn() {
    return sCBMixerInfosIn.toArray(new CBMixerInfo[sCBMixerInfosIn.size()]);
  }

  static CBMixerInfo[] getCBMixerInfosOut() {
    return sCBMixerInfosOut.toArray(new CBMixerInfo[sCBMixerInfosOut.size()]);
  }

  static CBMixerInfo getCBMixerInfo(String key) {
    if (XPreferences.AUDIO_MIXER_OFF.equals(key)) return CB_MIXER_INFO_OFF;
    if (XPreferences.AUDIO_MIXER_DEFAULT.equals(key)) return CB_MIXER_INFO_DEFAULT;
    CBMixerInfo cbMixerInfo = sCBMixerInfoMap.get(key);
    // Unknown keys, such as a mixer no longer present, fall back to the default entry.
    return null == cbMixerInfo ? CB_MIXER_INFO_DEFAULT : cbMixerInfo;
  }

  static void enableSilentMode(boolean on) {
    sInSilentMode = on;
  }

  /**
   * The static initializer calls this with sLastPrefs null, so both directions are set up then;
   * later calls rebuild only the direction whose mixer key changed.
   */
  private static void preferencesChanged(XPreferences.Read prefs) {

    String newMixerIn = prefs.getAudioMixerIn();
    String newMixerOut = prefs.getAudioMixerOut();

    // IN ****

    if (null == sLastPrefs || !newMixerIn.equals(sLastPrefs.getAudioMixerIn())) {

      TDL tdlOld = sNewTDL;
      TDL tdl = null;

      if (!newMixerIn.equals(XPreferences.AUDIO_MIXER_OFF)) {

        String audioErrMsg =
            newMixerIn.equals(XPreferences.AUDIO_MIXER_DEFAULT) ? XMsg.AUDIO_MIXER_DEFAULT_INVALID
            : XMsg.AUDIO_MIXER_SELECT_INVALID;
        CBMixerInfo cbMixerInfo = sCBMixerInfoMap.get(newMixerIn);

        MixerData data = null == cbMixerInfo ? null : cbMixerInfo.getMixerData();

        if (null == data) {
          System.out.print(XMsg.AUDIO_SYSTEM);
          System.out.print(" / ");
          System.out.print(XMsg.AUDIO_IN);
          System.out.print(": ");
          System.out.println(audioErrMsg);
        } else {
          // remove targetDataLine if not yet opened
          if (null != data.getTDL()) {
            // The reference taken here is the one sNewTDL will own. If the cached line is no
            // longer open, that reference is dropped at once and a fresh line opened.
            data.getTDL().addRef();
            if (!data.getTDL().get().isOpen()) {
              data.getTDL().removeRef();
              data.setTDL(null);
            }
          }
          // create targetDataLine if not already existing
          if (null == data.getTDL()) {
            // getTDL returns the new line holding one reference, which sNewTDL owns.
            data.setTDL(getTDL(data.getMixer()));
            if (null == data.getTDL()) {
              System.out.print(XMsg.AUDIO_SYSTEM);
              System.out.print(" / ");
              System.out.print(XMsg.AUDIO_IN);
              System.out.print(": ");
              System.out.println(audioErrMsg);
            }
          }
          tdl = data.getTDL();
        }
      }

      // The new line is published before the old one's reference is released; the feed thread
      // keeps its own reference to the old line until it switches over.
      sNewTDL = tdl;
      if (null != tdlOld) {
        tdlOld.removeRef();
      }

    }

    // OUT ****

    if (null == sLastPrefs || !newMixerOut.equals(sLastPrefs.getAudioMixerOut())) {

      SDL sdlOld = sNewSDL;
      SDL sdl = null;

      if (!newMixerOut.equals(XPreferences.AUDIO_MIXER_OFF)) {

        String audioErrMsg =
            newMixerOut.equals(XPreferences.AUDIO_MIXER_DEFAULT) ? XMsg.AUDIO_MIXER_DEFAULT_INVALID
            : XMsg.AUDIO_MIXER_SELECT_INVALID;
        CBMixerInfo cbMixerInfo = sCBMixerInfoMap.get(newMixerOut);
        MixerData data = null == cbMixerInfo ? null : cbMixerInfo.getMixerData();
        if (null == data) {
          System.out.print(XMsg.AUDIO_SYSTEM);
          System.out.print(" / ");
          System.out.print(XMsg.AUDIO_OUT);
          System.out.print(": ");
          System.out.println(audioErrMsg);
        } else {
          // remove sourceDataLine if not yet opened
          if (null != data.getSDL()) {
            // Same reference handling as for the input line.
            data.getSDL().addRef();
            if (!data.getSDL().get().isOpen()) {
              data.getSDL().removeRef();
              data.setSDL(null);
            }
          }
          // create sourceDataLine if not already existing
          if (null == data.getSDL()) {
            data.setSDL(getSDL(data.getMixer()));
            if (null == data.getSDL()) {
              System.out.print(XMsg.AUDIO_SYSTEM);
              System.out.print(" / ");
              System.out.print(XMsg.AUDIO_OUT);
              System.out.print(": ");
              System.out.println(audioErrMsg);
            }
          }
          sdl = data.getSDL();
        }
      }

      sNewSDL = sdl;
      if (null != sdlOld) {
        sdlOld.removeRef();
      }

    }

    sLastPrefs = prefs;

  }

  // opens the first target data line of the mixer and returns it with one reference held
  private static TDL getTDL(Mixer mixer) {
    // Lines whose getLine or open throws are skipped; null when no target line opens.
    if (null == mixer) return null;
    for (Line.Info lineInfo : mixer.getTargetLineInfo()) {
      try {
        Line line = mixer.getLine(lineInfo);
        if (!(line instanceof TargetDataLine)) continue;
        TargetDataLine tdl = (TargetDataLine) line;
        tdl.open(AUDIO_FORMAT_IN);
        TDL tdlRes = new TDL(tdl);
        tdlRes.addRef();
        return tdlRes;
      } catch (Exception e2) {
      }
    }
    return null;
  }

  // opens the first source data line of the mixer and returns it with one reference held
  private static SDL getSDL(Mixer mixer) {
    if (null == mixer) return null;
    for (Line.Info lineInfo : mixer.getSourceLineInfo()) {
      try {
        Line line = mixer.getLine(lineInfo);
        if (!(line instanceof SourceDataLine)) continue;
        SourceDataLine sdl = (SourceDataLine) line;
        sdl.open(AUDIO_FORMAT_OUT);
        SDL sdlRes = new SDL(sdl);
        sdlRes.addRef();
        return sdlRes;
      } catch (Exception e2) {
      }
    }
    return null;
  }

  /**
   * Provides the current microphone signal level.
   *
   * @return      the current microphone signal (volume) level
   */
  static int getMicSignal() {
    // -1 means no active input line, as distinct from 0 for silence.
    if (null == sActiveTDL) return -1;
    int signal = sMicSignal;
    if (signal <= 0) return 0;
    // Maps the level to 0..100 at 40 per decade: full scale gives 100, a tenth of it 60, and
    // anything more than 2.5 decades below full scale is clamped to 0.
    int ui = (int) (100 + 40 * (Math.log10(signal) - MAX_MIC_SIGNAL_LOG));
    return ui < 0 ? 0 : ui > 100 ? 100 : ui;
  }

  /**
   * Provides a single tone of pure audio given by the specified frequency and length.
   *
   * @param frequency  the frequency of the tone in Hz
   * @param length     the length of the tone in ms
   * @param volume     the relative volume of the tone (from 0 to 1)
   * @return           a single tone definition ready for playing
   */
  static ToneDef getTone(int frequency, int length, float volume) {
    // Default envelope: 4 ms attack, no decay, full sustain.
    return new ToneDef(frequency, 0, 0.0f, length, volume, 4, 0, 1.0f);
  }

  /**
   * Provides a single tone of pure audio given by the specified parameters.
   * If, for example, the specified attack time is longer than the length of the
   * tone, only the initial yet longer fade-in will be played for the given length
   * of the tone, cutting off the following fade-out and decay.
   *
   * @param frequency     the frequency of the tone in Hz
   * @param length        the length of the tone in ms
   * @param relVolume     the relative volume of the tone (from 0 to 1)
   * @param attackMillis  the attack phase of the tone's volume envelope (ASR)
   *                      given in ms
   * @param decayMillis   the decay phase of the tone's volume envelope (ASR)
   *                      given in ms
   * @param sustainLevel  the sustain level of the tone's volume envelope (ASR)
   *                      given as a fraction value (from 0 to 1) of
   *                      <code>relVolume * maxAmplitude</code>
   * @return              a single tone definition ready for playing
   */
  static ToneDef getTone(int frequency, int length, float relVolume, int attackMillis,
      int decayMillis, float sustainLevel) {
    return new ToneDef(frequency, 0, 0.0f, length, relVolume, attackMillis, decayMillis,
        sustainLevel);
  }

  /**
   * Provides a single pure tone amplitude-modulated with some given carrier signal.
   *
   * @param frequency            the frequency of the tone in Hz
   * @param modulationFrequency  the frequency of the modulation signal used for
   *                             creating the specified tone
   * @param modulationDepth      the percentual modulation ratio of the modulation
   *                             signal (from 0 to 1)
   * @param length               the length of the tone in ms
   * @param volume               the relative volume of the tone (from 0 to 1)
   * @return                     a single tone definition ready for playing
   */
  static ToneDef getModulatedTone(int frequency, int modulationFrequency, float modulationDepth,
      int length, float volume) {
    return new ToneDef(frequency, modulationFrequency, modulationDepth, length, volume, 4, 0,
        1.0f);
  }

  /**
   * Provides a single tone of pure audio amplitude-modulated with some carrier
   * signal of given parameters.
   * If, for example, the specified attack time is longer than the length of the
   * tone, only the initial yet longer fade-in will be played for the given length
   * of the tone, cutting off the following fade-out and decay.
   *
   * @param frequency            the frequency of the tone in Hz
   * @param modulationFrequency  the frequency of the modulation signal used for
   *                             creating the specified tone
   * @param modulationDepth      the percentual modulation ratio of the modulation
   *                             signal (from 0 to 1)
   * @param length               the length of the tone in ms
   * @param relVolume            the relative volume of the tone (from 0 to 1)
   * @param attackMillis         the attack phase of the tone's volume envelope (ASR)
   *                             given in ms
   * @param decayMillis          the decay phase of the tone's volume envelope (ASR)
   *                             given in ms
   * @param sustainLevel         the sustain level of the tone's volume envelope (ASR)
   *                             given as a fraction value (from 0 to 1)
   *                             of <code>relVolume * maxAmplitude</code>
   * @return              a single tone definition ready for playing
   */
  static ToneDef getModulatedTone(int frequency, int modulationFrequency, float modulationDepth,
      int length, float relVolume, int attackMillis, int decayMillis, float sustainLevel) {
    return new ToneDef(frequency, modulationFrequency, modulationDepth, length, relVolume,
        attackMillis, decayMillis, sustainLevel);
  }

  /**
   * Plays a single tone.
   *
   * @param toneDef    the tone definition
   */
  static void playTone(ToneDef toneDef) {
    playTones(new ToneDef[] {toneDef});
  }

  /**
   * Plays some tone sequence. All the tones are played in the order given by the
   * definition array.
   *
   * @param toneDefs   the definition of the tone sequence
   */
  static void playTones(ToneDef[] toneDefs) {
    if (null == toneDefs || 0 == toneDefs.length) return;
    // This is the monitor SDLFeed.run holds while it plays, so this block only runs while the feed
    // waits between sequences. The active line is never swapped in the middle of a tone, and a
    // call made during playback blocks until the current sequence ends.
    synchronized (sSDLFeed) {
      // sNewSDL can change from the preferences listener at any time, so it is read once into a
      // local and the swap repeats until both match. The active slot takes its own reference; a
      // line that is not open counts as no line, and the previous active line's reference is
      // released afterwards.
      while (sNewSDL != sActiveSDL) {
        SDL sdlNew = sNewSDL;
        SDL sdlUser = sdlNew;
        if (sdlUser != sActiveSDL) {
          if (null != sdlUser) {
            sdlUser.addRef();
            if (!sdlUser.get().isOpen()) {
              sdlUser.removeRef();
              sdlUser = null;
            }
          }
          if (null != sActiveSDL) sActiveSDL.removeRef();
          sActiveSDL = sdlUser;
          if (null == sdlUser && sdlNew == sNewSDL) break;
        }
      }
      // With no open output line or in silent mode the tones are dropped, not queued.
      if (null != sActiveSDL && !sInSilentMode) {
        sToneDefs = toneDefs;
        sSDLFeed.notifyAll();
      }
    }
  }

  /**
   * Plays the robot sound signal.
   */
  static synchronized void playRobotSignal() {
    // While sSystemSound is set, checkPausing does not stop the line, so the signal is heard even
    // when the session pauses. playTones returns as soon as the sequence is handed over, so the
    // delay of the summed lengths, 3 * 400 = 1200 ms, keeps the flag set while it plays.
    sSystemSound = true;
    playTones(ROBOT_SIGNAL_TONES);
    XSession.msDelay(ROBOT_SIGNAL_TONES[0].mLength
        + ROBOT_SIGNAL_TONES[1].mLength
        + ROBOT_SIGNAL_TONES[2].mLength);
    sSystemSound = false;
  }

  /**
   * Synthesis state lives in static fields, so only one tone can be generated at a time. Only the
   * SDLFeed thread calls initTone and getToneData.
   */
  static private class ToneGenerator {
    private static final int RES_BY_4 = 255; // REC: >= 255 (choose 255/511/1023)
    /**
     * RES must stay exactly four times RES_BY_4, because sin() splits the index range into four
     * quadrants of RES_BY_4 each.
     */
    private static final int RES = RES_BY_4 << 2; // do not change
    private static final double RES_DBL = RES;
    private static final double[] TRIGONOMETRIC_REF = new double[RES_BY_4 + 1];
    // Taylor approximation functions around some reference point (see sin)
    // NOTE: all terms >= 0
    // REC: be aware that these constants have are optimized for TRIGONOMETRIC_REF[] resolution
    private static final double TAYLOR1 = Math.PI * 2.0; // (sin(x))'     = 2*PI*cos(x)
    private static final double TAYLOR2 = Math.PI * Math.PI * 2.0; // (sin(x))''    = -4*PI*PI*sin(x)
    private static final double TAYLOR3 = 41.341702240399755; // (sin(x))''' = -8*PI*PI*PI*cos(x)
    static {
      // With RES_BY_4 = 255, RES = 1020 and the step is 2*PI/1020; the table holds 256 values from
      // sin(0) to sin(PI/2).
      double dRef = Math.PI * 2.0 / (double) RES; // if changing this, also adapt the Taylor coeffs
      for (int i = 0; i <= RES_BY_4; i++)
        TRIGONOMETRIC_REF[i] = Math.sin(dRef * (double) i);
    }

    private static float sAttack = 1.0f;
    private static float sAttackFactor = 0.0f;
    private static float sSustain = 0.0f;
    private static float sDecay = 1.0f;
    private static float sDecayFactor = 1.0f;
    private static float sMute = 1.0f;
    private static long sNSamples = 0;
    private static long sRemainingSamples = 0;
    private static long sPosSamples = 0;
    private static float sAmplitude = MAX_AMPLITUDE;
    private static double sPeriodStep = 0.0;
    private static double sPeriods = 0.0;
    private static double sModPeriodStep = 0.0;
    private static double sModPeriods = 0.0;
    private static float sModAmplitude = 0.0f;
    private static float sModMean = 1.0f;

    /**
     * Clamps the tone's fields in place, so the caller's ToneDef is changed, and resets all
     * envelope and oscillator state. Returns the sample count; a non-positive length returns 0 and
     * nothing is played.
     */
    static long initTone(ToneDef toneDef) {
      if (toneDef.mLength <= 0) return 0;
      sByteBufferOut.clear();
      if (toneDef.mRelVolume < 0.0f) toneDef.mRelVolume = 0.0f;
      else if (toneDef.mRelVolume > 1.0f) toneDef.mRelVolume = 1.0f;
      if (toneDef.mFrequency < MIN_FREQUENCY) toneDef.mFrequency = MIN_FREQUENCY;
      else if (toneDef.mFrequency > MAX_FREQUENCY) toneDef.mFrequency = MAX_FREQUENCY;
      if (toneDef.mAttackMillis < MIN_ATTACK_MILLIS) toneDef.mAttackMillis = MIN_ATTACK_MILLIS;
      if (toneDef.mDecayMillis < 0) toneDef.mDecayMillis = 0;
      // Without decay the sustain level is forced to 1, so sDecay starts at 0 and the level holds
      // at full volume after the attack.
      if (0 == toneDef.mDecayMillis) toneDef.mSustainLevel = 1.0f;
      else if (toneDef.mSustainLevel < 0.0f) toneDef.mSustainLevel = 0.0f;
      else if (toneDef.mSustainLevel > 1.0f) toneDef.mSustainLevel = 1.0f;
      sAttack = 1.0f;
      // sAttack starts at 1 and is multiplied by this factor every sample, so (1 - sAttack) rises
      // exponentially toward 1 with a time constant of attackMillis. Example: 4 ms gives 1 -
      // (1/44100)/0.004 ≈ 0.99433, and after 4 ms, about 176 samples, sAttack ≈ 0.37.
      // MIN_ATTACK_MILLIS keeps the divisor above zero.
      sAttackFactor = 1.0f - (float) SAMPLE_TIME_OUT / ((float) toneDef.mAttackMillis * 0.001f);
      sSustain = toneDef.mSustainLevel;
      // The level starts at sSustain + sDecay = 1, and sDecay shrinks by sDecayFactor per sample,
      // so it settles toward the sustain level with a time constant of decayMillis.
      sDecay = 1.0f - toneDef.mSustainLevel;
      sDecayFactor = 0 == toneDef.mDecayMillis ? 1.0f
          : 1.0f - (float) SAMPLE_TIME_OUT / ((float) toneDef.mDecayMillis * 0.001f);
      sMute = 1.0f;
      // Example: a 200 ms tone gives 44100 * 200 / 1000 = 8820 samples. The product is computed in
      // long, so long tones do not overflow.
      sNSamples = (long) SAMPLE_RATE_OUT * toneDef.mLength / 1000;
      sRemainingSamples = sNSamples;
      sPosSamples = 0;
      sAmplitude = MAX_AMPLITUDE * (float) toneDef.mRelVolume;
      sPeriodStep = (double) toneDef.mFrequency * SAMPLE_TIME_OUT;
      sPeriods = 0.0;
      sModPeriodStep = (double) toneDef.mModulationFrequency * SAMPLE_TIME_OUT;
      sModPeriods = 0.0;
      // The modulation factor sModMean + sModAmplitude * sin(...) swings between 1 - depth and 1.
      // Depth 0.2 gives 0.9 ± 0.1, that is 0.8 to 1.0.
      sModAmplitude = 0.5f * toneDef.mModulationDepth;
      sModMean = 1.0f - sModAmplitude;
      return sNSamples;
    }

    // fetches at most size tone data elements from toneDef beginning with the currently next element
    // after the last getToneData(ToneDef, int, int) call after the last initTone(ToneDef) call;
    // the method puts the synthesized tone at the start of dst at pos and returns the
    // remaining number of data elements in the definition that have not been dumped yet
    static long getToneData(ByteBuffer dst, int pos, int size) {
      int i;
      for (i = 0; i < size && sPosSamples < sNSamples; i++) {
        sAttack *= sAttackFactor;
        sDecay *= sDecayFactor;
        sRemainingSamples = sNSamples - sPosSamples;
        // fade out over the last 1000 samples
        if (sRemainingSamples < 1000) {
          // Fade-out curve r^2 / (r^2 + (1000 - r)^2) for r remaining samples: 1 at r = 1000, 0.5
          // at r = 500, near 0 at the last sample. 1000 samples are about 22.7 ms, so a shorter
          // tone starts already partly muted; a 10 ms tone of 441 samples starts at about 0.38.
          float r2 = ((float) sRemainingSamples);
          float r1 = 1000.0f - r2;
          r2 = r2 * r2;
          sMute = r2 / (r2 + r1 * r1);
        }
        sPeriods += sPeriodStep;
        float pcm = (1.0f - sAttack) * (sSustain + sDecay) * sMute * sAmplitude * sin(sPeriods);
        if (sModPeriodStep > 0.0) {
          sModPeriods += sModPeriodStep;
          pcm *= sModMean + sModAmplitude * sin(sModPeriods);
        }
        // Absolute putShort leaves the buffer position untouched. ByteBuffer's default big-endian
        // order matches the big-endian AUDIO_FORMAT_OUT, and each sample takes 2 bytes, hence pos
        // += 2.
        dst.putShort(pos, (short) Math.round(pcm));
        ++sPosSamples;
        pos += 2;
      }
      sRemainingSamples = sNSamples - sPosSamples;
      return sRemainingSamples;
    }

    // approximates sin(2*PI*x) by blending the Taylor expansions of the sin function
    // (<code>Taylor_3(x) = sin(x0) + sin'(x0)*(x-x0) + sin''(x0)*(x-x0)^2/2 + sin'''(x0)*(x-x0)^3/6</code>)
    // around the two table reference points next to x
    // REC: be aware that these constants have are optimized for TRIGONOMETRIC_REF[] resolution
    private static float sin(double x) {
      // normalize x to [0, 1)
      x = x - Math.floor(x);
      // taylor reference point for this x
      double xref = x * RES_DBL;
      // x now lies in [0, 1), so xref lies in [0, RES - 1] and each quadrant covers RES_BY_4
      // consecutive indices.
      xref = Math.floor(xref);
      int iRef = (int) xref;
      double yRef, yRefNext, yRefRes, yRefResNext;
      // The table holds only the first quarter wave, sin(2*PI*i/RES) for i = 0..RES_BY_4, so each
      // quadrant is mapped onto it by symmetry. yRef and yRefNext are sin at the two bracketing
      // points, and yRefRes and yRefResNext are cos there, read from the mirrored index RES_BY_4 -
      // i. Example: x = 0.25 gives xref = 255, the second branch with iRef = 0, so yRef =
      // sin(PI/2) = 1 and yRefRes = cos(PI/2) = 0.
      if (iRef < RES_BY_4) {
        yRef = TRIGONOMETRIC_REF[iRef];
        yRefNext = TRIGONOMETRIC_REF[iRef + 1];
        yRefRes = TRIGONOMETRIC_REF[RES_BY_4 - iRef];
        yRefResNext = TRIGONOMETRIC_REF[RES_BY_4 - iRef - 1];
      } else {
        iRef -= RES_BY_4;
        if (iRef < RES_BY_4) {
          yRef = TRIGONOMETRIC_REF[RES_BY_4 - iRef];
          yRefNext = TRIGONOMETRIC_REF[RES_BY_4 - iRef - 1];
          yRefRes = -TRIGONOMETRIC_REF[iRef];
          yRefResNext = -TRIGONOMETRIC_REF[iRef + 1];
        } else {
          iRef -= RES_BY_4;
          if (iRef < RES_BY_4) {
            yRef = -TRIGONOMETRIC_REF[iRef];
            yRefNext = -TRIGONOMETRIC_REF[iRef + 1];
            yRefRes = -TRIGONOMETRIC_REF[RES_BY_4 - iRef];
            yRefResNext = -TRIGONOMETRIC_REF[RES_BY_4 - iRef - 1];
          } else {
            iRef -= RES_BY_4;
            yRef = -TRIGONOMETRIC_REF[RES_BY_4 - iRef];
            yRefNext = -TRIGONOMETRIC_REF[RES_BY_4 - iRef - 1];
            yRefRes = TRIGONOMETRIC_REF[iRef];
            yRefResNext = TRIGONOMETRIC_REF[iRef + 1];
          }
        }
      }
      double xdiff = x - xref / RES_DBL;
      double xdiffNext = x - (xref + 1.0) / RES_DBL;
      double xdiff2 = xdiff * xdiff;
      double xdiffNext2 = xdiffNext * xdiffNext;
      double xdiff3 = xdiff2 * xdiff;
      double xdiffNext3 = xdiffNext2 * xdiffNext;
      // Third-order Taylor series of sin(2*PI*x) around each reference point. TAYLOR1 = 2*PI,
      // TAYLOR2 = (2*PI)^2 / 2 and TAYLOR3 = (2*PI)^3 / 6, about 41.3417; the derivative signs are
      // folded into the plus and minus signs here.
      double term1 = yRef + TAYLOR1 * xdiff * yRefRes - TAYLOR2 * xdiff2 * yRef - TAYLOR3
          * xdiff3 * yRefRes;
      double term1Next = yRefNext + TAYLOR1 * xdiffNext * yRefResNext - TAYLOR2 * xdiffNext2
          * yRefNext - TAYLOR3 * xdiffNext3 * yRefResNext;
      // Each expansion is weighted by the sixth power of the distance to the other point, so the
      // nearer reference point dominates. On a reference point the other weight is zero and the
      // table value comes back exactly. The denominator cannot be zero because xdiff and xdiffNext
      // always differ by 1 / RES.
      term1 *= xdiffNext3 * xdiffNext3;
      term1Next *= xdiff3 * xdiff3;
      return (float) ((term1 + term1Next) / (xdiff3 * xdiff3 + xdiffNext3 * xdiffNext3));
    }
  }

  /**
   * A class that holds the complete definition for playing (note or pause) tones.
   */
  static class ToneDef {

    private int mFrequency = 0;
    private int mModulationFrequency = 0;
    private float mModulationDepth = 0.0f;
    private int mLength = 0;
    private float mRelVolume = 0.0f;
    private int mAttackMillis = 0;
    private int mDecayMillis = 0;
    private float mSustainLevel = 1.0f;

    private ToneDef(int frequency, int modulationFrequency, float modulationDepth, int length,
        float relVolume,
        int attackMillis, int decayMillis, float sustainLevel) {
      mFrequency = frequency;
      mModulationFrequency = modulationFrequency;
      mModulationDepth = modulationDepth;
      mLength = length;
      mRelVolume = relVolume;
      mAttackMillis = attackMillis;
      mDecayMillis = decayMillis;
      mSustainLevel = sustainLevel;
    }

  }

  private static class PreferencesHandler implements XPreferences.IListener {
    @Override
    public void preferencesChanged(XPreferences.Read prefs) {
      XAudioSystem.preferencesChanged(prefs);
    }
  }

  private static class PauseHandler extends BSessionStateListener {

    PauseHandler() {
    }

    @Override
    public String getKey() {
      return "XAudio.PauseHandler";
    }

    @Override
    public void sessionStateChanging(ESessionState fromState, ESessionState toState) {
      // Both pausing and terminating halt tone output in checkPausing.
      sPausing = ESessionState.PAUSING == toState || ESessionState.TERMINATING == toState;
    }

  }

  private static class SDLFeed implements Runnable {

    SDLFeed() {
    }

    @Override
    public synchronized void run() {
      try {
        while (!Thread.interrupted()) {
          wait();
          // Skips wakeups without new tones; sToneDefs is cleared after each sequence, so a
          // sequence is never replayed.
          if (null == sToneDefs) continue;
          for (ToneDef toneDef : sToneDefs)
            playTone(toneDef);
          sToneDefs = null;
        }
      } catch (InterruptedException e) {
      } finally {
        // On exit every reference on the pending and active lines is dropped, whatever count they
        // reached.
        if (null != sNewSDL)
          while (sNewSDL.getRefCount() > 0)
            sNewSDL.removeRef();
        if (null != sActiveSDL) {
          if ((sActiveSDL.get()).isRunning()) (sActiveSDL.get()).stop();
          (sActiveSDL.get()).flush();
          while (sActiveSDL.getRefCount() > 0)
            sActiveSDL.removeRef();
        }
      }
    }

    private void playTone(ToneDef toneDef) throws InterruptedException {
      SourceDataLine sdl = sActiveSDL.get();
      checkPausing();
      long remaining = ToneGenerator.initTone(toneDef);
      if (0 == remaining) return;
      // The end position is taken before writing, so the method returns only once the line has
      // actually played the last frame, not just accepted it.
      long framesUntilDone = sdl.getLongFramePosition() + remaining;
      int nBytes, nDumpedSamples;
      while (remaining > 0) {
        checkPausing();
        // A chunk holds at most BUFFER_SIZE_OUT samples, the capacity of sByteBufferOut.
        nDumpedSamples = remaining < BUFFER_SIZE_OUT ? (int) remaining : BUFFER_SIZE_OUT;
        nBytes = nDumpedSamples * SAMPLE_SIZE_OUT_BYTE;
        remaining = ToneGenerator.getToneData(sByteBufferOut, 0, nDumpedSamples);
        // Writing only when the line has room avoids a blocking write, so pausing and interruption
        // are still checked every millisecond.
        while (sdl.available() < nBytes) {
          Thread.sleep(1);
          checkPausing();
        }
        sdl.write(sByteArrayOut, 0, nBytes);
      }
      checkPausing();
      while (sdl.getLongFramePosition() < framesUntilDone) {
        Thread.sleep(1);
        checkPausing();
      }
      sdl.drain();
    }

    private void checkPausing() throws InterruptedException {
      if (Thread.interrupted()) throw new InterruptedException();
      // While the session pauses, the line is stopped and the thread polls every millisecond until
      // pausing ends, then restarts the line. A system sound is not paused.
      if (sPausing && !sSystemSound) {
        (sActiveSDL.get()).stop();
        while (sPausing)
          Thread.sleep(1);
        (sActiveSDL.get()).start();
      }
      if (Thread.interrupted()) throw new InterruptedException();
    }

  }

  private static class MixerFeed implements XTimedThread.IRunnable {

    @Override
    public void init() {
    }

    @Override
    public void runTimed() {
      int i;
      // handle changes in audio settings
      while (sNewTDL != sActiveTDL) {
        TDL tdlNew = sNewTDL;
        TDL tdlUser = tdlNew;
        if (tdlUser != sActiveTDL) {
          if (null != tdlUser) {
            tdlUser.addRef();
            if (tdlUser.get().isOpen()) tdlUser.get().start();
            else {
              tdlUser.removeRef();
              tdlUser = null;
            }
          }
          if (null != sActiveTDL) sActiveTDL.removeRef();
          sActiveTDL = tdlUser;
          if (null == tdlUser && tdlNew == sNewTDL) break;
        }
      }
      if (null == sActiveTDL) return;
      // IN ****
      // get current sample
      while (sActiveTDL.get().available() >= BUFFER_SIZE_IN_BYTE) {
        sActiveTDL.get().read(sByteArrayIn, 0, BUFFER_SIZE_IN_BYTE);
        // compute current signal: average amplitude
        for (i = 0; i < BUFFER_SIZE_IN; i++)
          sMicSignal = (sMicSignal * 99 + Math.abs(sByteBufferIn.getShort(2 * i)) * 256) / 100;
      }
    }

    @Override
    public void terminate() {
    }

    @Override
    public void shutdown() {
      if (null != sNewTDL)
        while (sNewTDL.getRefCount() > 0)
          sNewTDL.removeRef();
      if (null != sActiveTDL)
        while (sActiveTDL.getRefCount() > 0)
          sActiveTDL.removeRef();
    }

  }

  private static class SDL extends TResource<SourceDataLine> {
    SDL(SourceDataLine resource) {
      super(resource);
    }

    @Override
    public void acquire() {
      try {
        if (!mResource.isOpen()) mResource.open(AUDIO_FORMAT_OUT);
        if (!mResource.isRunning()) {
          mResource.start();
          // write and drain one silent frame right after starting the line
          mResource.write(ZERO_BYTE_ARRAY, 0, SAMPLE_SIZE_OUT_BYTE);
          mResource.drain();
        }
      } catch (LineUnavailableException e) {
      }
    }

    @Override
    public void release() {
      if ((mResource).isRunning()) {
        // Flushing before stopping discards samples still queued in the line.
        mResource.flush();
        mResource.stop();
      }
      if ((mResource).isOpen()) mResource.close();
    }
  }

  private static class TDL extends TResource<TargetDataLine> {
    TDL(TargetDataLine resource) {
      super(resource);
    }

    @Override
    public void acquire() {
      try {
        if (!mResource.isOpen()) mResource.open(AUDIO_FORMAT_IN);
      } catch (LineUnavailableException e) {
      }
    }

    @Override
    public void release() {
      if ((mResource).isRunning()) mResource.stop();
      if ((mResource).isOpen()) mResource.close();
    }
  }

  /**
   * Identifies a certain mixer device. Each mixer device may or may not have
   * certain target/source lines. A 'target line' describes an input of a mixer
   * device in Java audio terminology, and a 'source line' describes an output of a
   * mixer device.
   * <p />
   * This class is NOT thread-safe,
   * and all interaction with instances of this class is in the
   * <code>XAudioSystem</code> class.
   */
  static class MixerData {

    private Mixer.Info mMixerInfo;
    private Mixer mMixer;
    private TDL mTDL;
    private SDL mSDL;

    private MixerData(Mixer.Info mixerInfo, Mixer mixer) {
      mTDL = null;
      mSDL = null;
      mMixerInfo = mixerInfo;
      mMixer = mixer;
    }

    Mixer.Info getMixerInfo() {
      return mMixerInfo;
    }

    Mixer getMixer() {
      return mMixer;
    }

    TDL getTDL() {
      return mTDL;
    }

    SDL getSDL() {
      return mSDL;
    }

    void setTDL(TDL tdl) {
      mTDL = tdl;
    }

    void setSDL(SDL sdl) {
      mSDL = sdl;
    }

    @Override
    public String toString() {
      return mMixerInfo.toString();
    }

    @Override
    public boolean equals(Object o) {
      if (null == o || !(o instanceof MixerData)) return false;
      MixerData mixerData = (MixerData) o;
      if (mixerData == this) return true;
      return toString().equals(mixerData.toString());
    }

  }

  /**
   * A view wrapper for a <code>MixerData</code> instance, used to provide a view
   * for GUI components. It contains more information than the <code>MixerData</code>
   * component in that at least, it provides a user-friendly name for this mixer.
   * For actual use of a certain mixer, the <code>mMixerData</code> is relevant.
   */
  static class CBMixerInfo {

    private String mKey = null;
    private String mName = null;
    private MixerData mMixerData = null;

    private CBMixerInfo(String key, String name) {
      mKey = key;
      mName = name;
      mMixerData = null;
    }

    private CBMixerInfo(String key, String name, MixerData mixerData) {
      mKey = key;
      mName = name;
      mMixerData = mixerData;
    }

    private CBMixerInfo(MixerData mixerData) {
      mKey = mixerData.toString();
      mName = mKey;
      mMixerData = mixerData;
    }

    String getKey() {
      return mKey;
    }

    String getName() {
      return mName;
    }

    MixerData getMixerData() {
      return mMixerData;
    }

    @Override
    public String toString() {
      return mName;
    }

    @Override
    public boolean equals(Object o) {
      if (null == o || !(o instanceof CBMixerInfo)) return false;
      CBMixerInfo cbMixerInfo = (CBMixerInfo) o;
      if (cbMixerInfo == this) return true;
      return mKey.equals(cbMixerInfo.mKey);
    }

  }

}
