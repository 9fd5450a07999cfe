package org.jallelin.robot.sim;

/**
 * Detailed data of a simulation that is related to a session.
 */
public class XSessionData {

    /** Index to use to access the current session state. */
    public static final int SESSION_STATE_ID = 0;
    /** index to access TRobot. */
    public static final int T_ROBOT = 1;
    /** Index to use to access the dynamics update count. */
    public static final int DYNAMICS_UPDATE_COUNT = 2;
    /** How many values are necessary. */
    public static final int FIELD_LENGTH = 3;
    /** The values, accessed by the index constants above. */
    long[] mData;

    /**
     * Creates data for a new session.
     */
    XSessionData() {
        mData = new long[FIELD_LENGTH];
        // The state is stored by its ordinal, so stored values keep their meaning only while the
        // order of ESessionState stays the same.
        mData[SESSION_STATE_ID] = ESessionState.NEW.ordinal();
        mData[T_ROBOT] = 0L;
        mData[DYNAMICS_UPDATE_COUNT] = 0L;
    } // XSessionData

    /**
     * Construct field with given values consecutively.
     * 
     * @param state
     *            state to place at index SESSION_STATE_ID.
     * @param tRobot
     *            time to place at index T_ROBOT.
     * @param counter
     *            count to place at index DYNAMICS_UPDATE_COUNT.
     */
    XSessionData(ESessionState state, long tRobot, long counter) {
        mData = new long[FIELD_LENGTH];
        mData[SESSION_STATE_ID] = state.ordinal();
        mData[T_ROBOT] = tRobot;
        mData[DYNAMICS_UPDATE_COUNT] = counter;
    } // XSessionData

    /**
     * Convert an array to XSessionData representation.
     * 
     * @param data
     *            the array that holds the data.
     */
    XSessionData(long[] data) {
        // The array is kept, not copied; it needs at least FIELD_LENGTH entries or the getters
        // throw.
        mData = data;
    } // XSessionData

    /**
     * Retrieve array representation of this data.
     * 
     * @return array containing all the data.
     */
    public long[] getData() {
        // Returns the internal array, so changes to it change this object.
        return mData;
    } // getData

    /**
     * Get the session state value, that is included in the complete data.
     * 
     * @return the session state, that was the model session state of the
     *         session at the time the data was accessed.
     */
    public ESessionState getSesstionState() {
        // A stored ordinal outside the range of ESessionState.values() throws
        // ArrayIndexOutOfBoundsException.
        return ESessionState.values()[(int) mData[SESSION_STATE_ID]];
    } // getSesstionState

    /**
     * Get TRobot value.
     * 
     * @return time value.
     */
    public long getTRobot() {
        return mData[T_ROBOT];
    } // getTRobot

    /**
     * Get the dynamics update count.
     * 
     * @return the dynamics update count.
     */
    public long getDynamicsUpdateCount() {
        return mData[DYNAMICS_UPDATE_COUNT];
    } // getDynamicsUpdateCount

} // class XSessionData
