/*
 * Simulates the ambient sound level the robot hears. Callers write noise and clap sources into a
 * pipe, and runTimed, on the timed thread or directly from the caller, moves them into a list of
 * live sources. While no microphone signal is present it advances each source toward its target
 * level and publishes a fresh snapshot of their levels. getSoundLevel folds that snapshot into a
 * 0..100 value, or scales the microphone signal by the input-level preference when one exists. The
 * session handler counts running sessions, runs the thread only while at least one is active, and
 * shifts the time origin so simulated time stands still while paused.
 */
package org.jallelin.robot.sim;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jallelin.robot.util.TICloneable;
import org.jallelin.robot.util.TPipe;
import org.jallelin.robot.util.XTimedThread;

/**
 * Manager of all sound sources in the model. Its lifecycle is controlled by the session as a whole and soundscape
 * itself is driven by {@linkplain XTimedThread}. Time unit handled here is second.
 */
class XSoundscape implements XTimedThread.IRunnable, XPreferences.IListener {

    private static final int MIXER_THREAD_PRIORITY = 7;
    /**
     * Passed as both of the first two timeouts of the timed thread.
     */
    private static final int UPDATE_DELAY = 1;  // delay between consecutive sound source updates
    private static final float NOISE_AMPLITUDE = 10; // max deviation from level
    private static final float NOISE_PERIOD = 0.05f; // >=0 seconds; 0 for stepwise
    /**
     * A clap rises toward its level for one period, then decays for ten more (1.5 s here) before
     * it is removed.
     */
    private static final float CLAP_PERIOD = 0.15f; // >0 seconds
    
    private final SessionHandler mSessionHandler;
    private final XTimedThread mThread;
    
    /**
     * Replaced only in initVolatileMembers; runTimed reads and changes it while holding its
     * monitor.
     */
    private volatile LinkedList<SoundSource> mSources;
    /**
     * Replaced by runTimed with a new snapshot; getSoundLevel fills in the total lazily while
     * holding that snapshot's monitor.
     */
    private volatile SoundInfo mSoundInfo;
    private volatile int mInputLevel;
    /**
     * Negative means no microphone is available, so the simulated sources drive the level.
     */
    private volatile int mMicSignal;
    
    /**
     * Writers lock the pipe while they fill and commit its write object; runTimed drains it.
     */
    private volatile TPipe<SoundSource> mSoundPipe = new TPipe<SoundSource>(new SoundSource());
    
    private volatile double mSysStartTime;
    /**
     * Seconds elapsed since mSysStartTime; mDT is the step since the previous update.
     */
    private volatile double mT;
    private volatile double mTLast;
    private volatile double mDT;
    /**
     * Elapsed time at the last pause, e.g. paused at mT=5, a resume sets the origin to now-5 so mT
     * continues from 5.
     */
    private volatile double mTPaused;
    
    /**
     * Number of sessions currently running; the thread runs only while this is above zero.
     */
    private AtomicInteger mRunningSessionsCnt = new AtomicInteger(0); 
    
    
    XSoundscape() {
        initVolatileMembers();
        mSessionHandler = new SessionHandler();
        mThread = new XTimedThread("XSoundscape controler thread", this);
        mThread.enableTimeDilatation(false);
        mThread.setDaemon(true);
        mThread.setPriority(MIXER_THREAD_PRIORITY);
        mThread.setTimeouts(UPDATE_DELAY, UPDATE_DELAY, 0);
        // Paused before start, so timed updates begin only when the first session starts.
        mThread.pause();
        mThread.start();
        XPreferences.addListener(this);
    }

    
    private void initVolatileMembers() {
        final XPreferences.Read prefs = XPreferences.getReadInstance();
        mSources = new LinkedList<SoundSource>();
        mSoundInfo = new SoundInfo();
        mInputLevel = prefs.getAudioInputLevel();;
        mMicSignal = 0;
        mSoundPipe = new TPipe<SoundSource>(new SoundSource());
        mSysStartTime = 1.E-9 * System.nanoTime();
        mT = 0; 
        mTLast = 0; 
        mDT = 0;
        mTPaused = 0;
        // Seeds the single continuous noise source at the preferred input level; this already
        // drains it via runTimed on the constructing thread.
        setNoise(mInputLevel);
    }
    
    ISessionHandler getSessionHandler() {
        return mSessionHandler;
    }

    /**
     * Levels of 0 or below are ignored and levels above 100 are clamped.
     */
    void setNoiseLevel(int in_level) {
        if (in_level > 0 ) {
            if (in_level > 100) in_level = 100;
            setNoise(in_level);
        }
    }
    
    private void setNoise(float in_level) {
        synchronized(mSoundPipe) {
            // The amplitude is min(level, 10): level 4 gives noise in 0..8, level 50 gives 40..60.
            mSoundPipe.getWriteObject().generateNoise(
                    in_level, 
                    in_level < NOISE_AMPLITUDE ? in_level : NOISE_AMPLITUDE, // amplitude not reasonably higher than level 
                    NOISE_PERIOD);
            mSoundPipe.commitWriteObject();
        }
        // Drains the event at once on the caller's thread instead of waiting for the next tick;
        // the lock on mSources serializes this with the timed thread.
        runTimed();
    }
    
    
    void addClap(int in_level) {
        if (in_level > 0) {
            if (in_level > 100) in_level = 100;
            // The clap is scaled above the noise range, e.g. 100 becomes 160, so it dominates the
            // total.
            addClap(1.6f * in_level, CLAP_PERIOD);
        }
    }
    

    private void addClap(float in_level, double in_sec) {
        synchronized(mSoundPipe) {
            mSoundPipe.getWriteObject().generateClap(in_level, in_sec);
            mSoundPipe.commitWriteObject();
        }
        runTimed();
    }
    
    @Override
    public synchronized void init() {
        runTimed();
    }

    
    @Override
    public synchronized void shutdown() {
        // NO-OP
    }
    
    
    @Override
    public synchronized void terminate() {
        // NO-OP
    }
    

    @Override
    public void runTimed() {
        synchronized (mSources) {
            mTLast = mT;
            mT = 1.E-9 * System.nanoTime() - mSysStartTime;
            mDT = mT - mTLast;
            mMicSignal = XAudioSystem.getMicSignal();
            // create a copy as no event should be lost
            TPipe<SoundSource> soundPipe = mSoundPipe;
            for(; soundPipe.hasNext();) {
                SoundSource source = soundPipe.read().getClone();
                // The first target time lies one period after the source enters the list.
                source.mTargetTime = mT + source.mPeriod;
                // A new continuous source replaces all earlier continuous ones, so at most one
                // noise source stays active, while claps accumulate.
                if (source.mLevel > 0) {
                    // remove all existing continuous sources
                    for(Iterator<SoundSource> it = mSources.iterator(); it.hasNext();) {
                        if (it.next().mLevel > 0) {
                            it.remove();
                        }
                    }
                }
                mSources.add(source);
            }
            
            // Sources advance only in simulation mode; with a microphone the previous snapshot
            // stays as it is.
            if (mMicSignal < 0) {
                // update all sources, build list of their levels and remove dead ones
                final SoundInfo soundInfo = new SoundInfo();
                for(Iterator<SoundSource> it = mSources.iterator(); it.hasNext();) {
                    SoundSource source = it.next();
                    if (source.update()) {
                        it.remove();
                    } else {
                        soundInfo.mLevels.add(source.mCurrentLevel); // exp.value
                    }
                }
                mSoundInfo = soundInfo;
            }
        }
    }


    
    /**
     * @return sound level in percent
     */
    int getSoundLevel() {
        // Read once so both the branch test and the scaling see the same value.
        final int micSignal = mMicSignal;
        if (micSignal < 0) {
            final SoundInfo soundInfo = mSoundInfo;
            synchronized (soundInfo) {
                // generate collapsed output value if not exists yet
                if (soundInfo.mTotalLevel < 0) {
                    // Log of a sum of exponentials, dominated by the loudest source: levels 50 and
                    // 50 give ln(2e^50) ≈ 50.69, truncated to 50.
                    double tmp = 0.0;
                    for (float lvl: soundInfo.mLevels) {
                        if (lvl > 0) {
                            tmp += Math.exp(lvl);
                        }
                    }
                    // With no positive level the sum is 0 and the result is 0.
                    soundInfo.mTotalLevel = tmp > 0 ? (int)(Math.log(tmp)) : 0;
                    if (soundInfo.mTotalLevel < 0) {
                        soundInfo.mTotalLevel = 0;
                    } else if (soundInfo.mTotalLevel > 100) {
                        soundInfo.mTotalLevel = 100;
                    }
                }
                return soundInfo.mTotalLevel;
            }
        } else {
            // Input level 50 leaves the signal unchanged; signal 40 at level 100 gives 80.
            int level = (micSignal * mInputLevel) / 50;
            return level < 0 ? 0 : ( level > 100 ? 100 : level );
        }
    }


    @Override
    public void preferencesChanged(XPreferences.Read prefs) {
        // Only a change in input level resets the noise source, so unrelated preference changes
        // keep the current noise.
        boolean levelChange = mInputLevel != prefs.getAudioInputLevel(); 
        if (levelChange) {
            mInputLevel = prefs.getAudioInputLevel();  
            setNoise(mInputLevel);
        }
    }


    
    /**
     * One single source of level. Level is defined to be logarithmic.
     */
    private class SoundSource implements TICloneable<SoundSource> {
        // level spec
        private float mLevel; // base level; 0 for single event source
        private float mAmplitude; // max +/- deviation from mLevel
        /**
         * Seconds per target step; it also sets the smoothing speed in update.
         */
        private double mPeriod;

        // level state
        private double mTargetTime;
        private float mTargetLevel;
        private float mCurrentLevel;
        
        @Override
        public void copyDataFrom(SoundSource that) {
            if (this != that) {
                this.mLevel = that.mLevel;
                this.mAmplitude = that.mAmplitude;
                this.mPeriod = that.mPeriod;
                this.mTargetTime = that.mTargetTime;
                this.mTargetLevel = that.mTargetLevel;
                this.mCurrentLevel = that.mCurrentLevel;
            }
        }

        @Override
        public SoundSource getClone() {
            // Not static because update reads the enclosing mT and mDT, so a clone needs the
            // enclosing instance.
            SoundSource clone = new SoundSource();
            clone.copyDataFrom(SoundSource.this);
            return clone;
        }

        void generateClap(float in_level, double in_period) {
            mLevel = 0;
            mAmplitude = 0;
            mPeriod = in_period;
            mTargetTime = 0; 
            mTargetLevel = in_level;
            // A clap starts silent and rises toward its target during its first period.
            mCurrentLevel = 0;
        }

        void generateNoise(float in_level, float in_amplitude, double in_period) {
            mLevel = in_level;
            mAmplitude = in_amplitude;
            mPeriod = in_period;
            mTargetTime = 0;
            mTargetLevel = in_level;
            mCurrentLevel = in_level;
        }

        /**
         * Returns true once a clap has fully decayed, which tells runTimed to drop it; continuous
         * sources always return false.
         */
        boolean update() {
            if (mTargetTime < mT) {
                // reached target time
                if (mLevel <= 0) {
                    // single event source
                    if (mTargetLevel <= 0) {
                        return true; // event finished
                    } else {
                        mTargetLevel = 0; // event decay
                        // After ten periods of smoothing the remaining level is close to zero,
                        // then the next expiry removes the source.
                        mTargetTime = mT + 10 * mPeriod; // to make volume near zero
                    }
                } else {
                    // continuous source
                    mTargetLevel = mLevel + (float)(2.0 * Math.random() - 1.0) * mAmplitude; // random in range
                    mTargetTime = mT + mPeriod;
                }
            } else {
                // aim for target
                float x = (float)(mDT / mPeriod); // (0..1) lower means slower
                x = x > 1 ? 1 : x; // clamp after a long gap between updates
                mCurrentLevel = (1.f - x) * mCurrentLevel + x * mTargetLevel;
            }
            return false;
        }
    }
    
    
    private class SoundInfo {
        ArrayList<Float> mLevels = new ArrayList<Float>();
        /**
         * -1 marks that the total has not been computed yet.
         */
        int mTotalLevel = -1; // saved total level value
    }
    
    
    /**
     * Start and resume act the same way, as do pause and stop: only the first running session
     * resumes the thread and only the last one pauses it.
     */
    private class SessionHandler extends BSessionHandler {
        @Override
        public String getKey() {
            return "XSoundscape";
        }
        @Override
        public void startSession() {
            if (0 == mRunningSessionsCnt.getAndIncrement()) {
                mSysStartTime = 1.E-9 * System.nanoTime() - mTPaused;
                mThread.resume();
            }
        }
        @Override
        public void pauseSession() {
            if (0 == mRunningSessionsCnt.decrementAndGet()) {
                mThread.pause();
                mTPaused = 1.E-9 * System.nanoTime() - mSysStartTime; 
            }
        }
        @Override
        public void resumeSession() {
            if (0 == mRunningSessionsCnt.getAndIncrement()) {
                mSysStartTime = 1.E-9 * System.nanoTime() - mTPaused;
                mThread.resume();
            }
        }
        @Override
        public void stopSession() {
            if (0 == mRunningSessionsCnt.decrementAndGet()) {
                mThread.pause();
                mTPaused = 1.E-9 * System.nanoTime() - mSysStartTime; 
            }
        }
    };
    
    
}
