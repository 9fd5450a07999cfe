package org.jallelin.robot.util;

/**
 * Utility called Generation to be used to create pools of objects
 * which are managed in a thread safe way. On each endpoint there
 * can be consumers consuming the data from the generations and a
 * producer which can create more generations.
 */
public class Generation<T extends Generation.IData<T>>
{
    public interface IData<T>
    {
        /**
         * Returns a new copy of data set on the generation.
         * @return copy of the data set on the generation
         */
        T getCopy();
        /**
         * Sets the data on the generation from the src object.
         * @param src data set on the generation
         */
        void copyDataFrom(T src);
    }

    /**
     * Data on the pool which needs to be shared among the
     * different generations part of the pool
     */
    private static class PoolData
    {
        private volatile int                mCapacity = 1;
        private volatile int                mGenerationFirst = 0;
        private volatile int                mGenerationLast = 0;
    }

    /**
     * This is null until the first getNew. Until then every query treats this object as a single,
     * always ready generation.
     */
    private volatile PoolData               mPoolData = null;
    private volatile int                    mGeneration = 0;
    private volatile Generation<T> mNext = this;
    private volatile Generation<T> mPrev = this;
    private volatile T                      mData;

    public Generation(T data)
    {
        mData = data;
    }

    /**
     * Gets the data associated with this generation. Consumer should call
     * this method to get the data generation. Consumer or producer should
     * only read data only and never attempt to change it. If data needs to
     * be changed, reset() should be called on the new generation and then
     * data may be updated as necessary.
     * @return data associated with this Generation
     */
    public T getData()
    {
        return mData;
    }

    /**
     * Returns the pool's capacity. This is useful to understand upper bound of the pool capacity
     * @return maximum number of values the pool can contain
     */
    public int getPoolCapacity()
    {
        return null == mPoolData ? 1 : mPoolData.mCapacity;
    }

    /**
     * Returns the size of generations in the pool. Generation between upper bound (newest) and the
     * lower bound (oldest) of the pool
     * @return size of the pool interval
     */
    public int getPoolSize()
    {
        // Counts only the committed span. For example, first 3 and last 5 gives 3, while the
        // capacity may be larger.
        return null == mPoolData ? 1 : mPoolData.mGenerationLast - mPoolData.mGenerationFirst + 1;
    }

    /**
     * returns the generation of this object. A monotonically increasing generation
     * indicates that the object has been changed. Pools may contain multiple generations.
     * @return generation of this object
     */
    public int getGeneration()
    {
        return mGeneration;
    }

    /**
     * Resets the data of a new generation to the data of the previous generation.
     */
    public void reset()
    {
        // Only a pending new generation is overwritten, so committed data that consumers read
        // stays untouched. mPrev is the tail this generation was created from.
        if (isNew())
        {
            mData.copyDataFrom(mPrev.mData);
        }
    }

    /**
     * Commits a new generation as the last one of the pool so its data can be accessed by consumers
     */
    public void commit()
    {
        // Data must be written before this call. The volatile store of the last bound publishes it
        // to consumers that read that bound.
        if (isNew())
        {
            mPoolData.mGenerationLast = mGeneration;
        }
    }

    /**
     * releases the first generation in the pool to make room for new generations
     */
    public void release()
    {
        // Only the oldest generation can be released. It is never released while it is also the
        // newest, so at least one ready generation always stays in the pool.
        if (null != mPoolData && mGeneration == mPoolData.mGenerationFirst)
        {
            if (mGeneration != mPoolData.mGenerationLast)
            {
                mPoolData.mGenerationFirst++;
            }
        }
    }

    /**
     * Tells if the data in the current pool is a new one. New to be defined as the data having higher
     * generation than the tail of the pool
     * @return true when the data is a new one and false otherwise
     */
    public boolean isNew()
    {
        return null != mPoolData && mGeneration > mPoolData.mGenerationLast;
    }

    /**
     * Tells if the data is released by the owner. a Released generation data has lower
     * generation than the head of the pool.
     * @return true when data is released and false otherwise
     */
    public boolean isReleased()
    {
        return null != mPoolData && mGeneration < mPoolData.mGenerationFirst;
    }

    /**
     * Checks if this generation is ready to be consumed inside the pool. A
     * new or released generation are not ready for consumption.
     * @return true when the data is ready and false otherwise
     */
    public boolean isReady()
    {
        return null == mPoolData ||
                mGeneration >= mPoolData.mGenerationFirst &&
                mGeneration <= mPoolData.mGenerationLast;
    }

    /**
     * Checks if this generation is the last pool generation.
     * @return true when the generation is the last pool generation and false otherwise
     */
    public boolean isReadyLast()
    {
        return null == mPoolData || mGeneration == mPoolData.mGenerationLast;
    }

    /**
     * Checks if this generation is the first pool generation.
     * @return true when the generation is the first pool generation and false otherwise
     */
    public boolean isReadyFirst()
    {
        return null == mPoolData || mGeneration == mPoolData.mGenerationFirst;
    }

    /**
     * Checks if this ready generation has a newer committed generation in the pool
     * @return true if a newer committed generation exists and false otherwise
     */
    public boolean hasNext()
    {
        return null != mPoolData &&
                mGeneration < mPoolData.mGenerationLast &&
                mGeneration >= mPoolData.mGenerationFirst;
    }

    /**
     * Returns the next generation of this object, only when the generation has a
     * newer committed sibling. This is used to iterate the generations of pools. A new object
     * cannot have a next sibling. A generation cannot be iterated after it was marked on
     * released generation state.
     * @return newer generation when one exists and null otherwise
     */
    public Generation<T> getNext()
    {
        return hasNext() ? mNext : null;
    }

    /**
     * similar to get next but the current object is marked as released.
     * Consumers may call this to get the next element in the pool and
     * at the same time release the current one and all older ones.
     * @return newer generation when this generation has a newer one and null otherwise
     */
    public Generation<T> getNextAndRelease()
    {
        if (!hasNext()) return null;
        // Moving the first bound to the next generation releases this one and every older one at
        // once.
        mPoolData.mGenerationFirst = mNext.mGeneration;
        return mNext;
    }

    /**
     * Returns a new generation from the current one. This method assumes
     * we are working in single producer environment. The data is copied
     * from the current generation. So if current generation ends up with
     * data which can be consumed then the next generation should have
     * a copy of the data as well.
     * @return two situations for the returned value:
     * - null: when current generation has a newer generation stored in the pool. Current is not the tail
     * - new generation: when current generation is used as the tail of the pool
     */
    public Generation<T> getNew()
    {
        return getNew(mData);
    }

    /**
     * returns a new generation from the current generation. The data is copied from
     * the src object. Similar to Generation::getNew() this method assumes we are working
     * in a single producer environment.
     * @param src data to be copied for the returned generation
     * @return two situations for the returned value:
     * - null: when current generation has a newer generation stored in the pool. Current is not the tail
     * - new generation: when current generation is used as the tail of the pool
     */
    public Generation<T> getNew(T src)
    {
        if (null == mPoolData)
        {
            mPoolData = new PoolData();
        }
        else if (mGeneration != mPoolData.mGenerationLast)
        {
            // Only the current tail may create the next generation.
            return null;
        }

        // grow the ring only when the next slot is still in use by the oldest generation
        if (mNext.mGeneration == mPoolData.mGenerationFirst)
        {
            // For example, a fresh object at generation 0 has mNext == this and a first bound of
            // 0. So the ring grows to capacity 2, with the new node at generation 1.
            Generation<T> n = newInstance(src.getCopy());
            n.mPoolData = mPoolData;
            ++mPoolData.mCapacity;

            n.mNext = mNext;
            mNext.mPrev = n;
            n.mPrev = this;

            mNext = n;
        }
        else
        {
            // The next slot holds a released generation, so its node and data object are reused.
            // For example, after 0 is released (first 1, last 1), getNew on 1 turns the node of 0
            // into generation 2.
            mNext.mData.copyDataFrom(src);
        }
        // This is one above the tail, so isNew holds until commit sets the last bound to it.
        mNext.mGeneration = mGeneration + 1;
        return mNext;
    }

    /**
     * Creates the node used whenever the ring grows. Subclasses can override it to supply their
     * own node type.
     */
    protected Generation<T> newInstance(T data)
    {
        return new Generation<T>(data);
    }
}
