package com.zoho.logs.common.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Counter;

/**
 * <p>
 * This counter implementation tracks the changes in count since the last commit.
 * </p>
 */
public class LogCounter extends Counter
{
    /**
     * previousCount is the base for deltas. commitCount keeps the count seen by the last getDelta
     * and becomes the base only on commit.
     */
    private long previousCount = 0;
    private long commitCount = 0;
    /**
     * Only stored here; callers read it through isDeltaZero().
     */
    private boolean isDeltaZero = false;
    private boolean isAutoRemoveOnNoCounts = true;

    public LogCounter(boolean isAutoRemoveOnNoCounts)
    {
        this.isAutoRemoveOnNoCounts = isAutoRemoveOnNoCounts;
    }

    public LogCounter()
    {
        this(true);
    }

    /**
     * <p>
     * Returns delta count that are finded since last commit.
     * </p>
     * 
     * @return changes count since last commit
     */
    public long getDelta()
    {
        // Reading the delta does not move the base, so repeated calls add up. With the base at 10,
        // counts 15 then 18 give 5 then 8; commit then sets the base to 18.
        long count = getCount();
        long delta = count - previousCount;
        commitCount = count;
        return delta;
    }

    /**
     * <p>
     * Does commit the count value as the base value for deltas.
     * </p>
     */
    public void commit()
    {
        // Commits the count seen by the last getDelta, not the current count. Increments made in
        // between are reported in the next delta.
        previousCount = commitCount;
    }

    /**
     * 
     * <p>
     * Returns the change count since last commit and then update the count value as committed.
     * </p>
     * 
     * @return delta count from last commit
     */
    public long getDeltaAndCommit()
    {
        // getDelta must run first so commit uses the count read here.
        long deltaCount = getDelta();
        commit();

        return deltaCount;
    }

    /**
     * Sets whether to safely ignore next successive zero after single value.<br>
     * Default value is <code>false</code>
     * 
     * @param isDeltaZero <code>true</code> for ignoring next successive zero after single value.
     */
    public void setDeltaZero(boolean isDeltaZero)
    {
        this.isDeltaZero = isDeltaZero;
    }

    /**
     * Returns whether to safely ignore next successive zero after single value.
     * 
     * @return <code>true</code> for ignoring next successive zero after single value.
     */
    public boolean isDeltaZero()
    {
        return isDeltaZero;
    }

    /**
     * Returns whether to remove unused metrics, from metrics register, during snapshot creation
     * 
     * @return {@code true} if unused metrics must be removed
     */
    public boolean isAutoRemoveOnNoCounts()
    {
        return isAutoRemoveOnNoCounts;
    }

    /**
     * Use this method to set dynamically whether the unused metrics must be removed from the metrics register, during snapshot creation.
     * 
     * @param isAutoRemoveOnNoCounts {@code boolean} If {@code true} metrics will be removed
     */
    public void setAutoRemoveOnNoCounts(boolean isAutoRemoveOnNoCounts)
    {
        this.isAutoRemoveOnNoCounts = isAutoRemoveOnNoCounts;
    }
}
