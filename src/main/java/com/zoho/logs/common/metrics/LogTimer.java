package com.zoho.logs.common.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Reservoir;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;

/**
 * <p>
 * This timer implementation tracks the changes in count since the last commit.
 * </p>
 */
public class LogTimer extends Timer
{
    /**
     * The same base and commit pair as LogCounter, applied to the timer's count of timed events
     * rather than to durations.
     */
    private long previousCount = 0;
    private long commitCount = 0;
    private boolean isDeltaZero = false;
    private boolean isAutoRemoveOnNoCounts = true;

    /**
     * Uses Timer's default reservoir.
     */
    public LogTimer(boolean isAutoRemoveOnNoCounts)
    {
        this.isAutoRemoveOnNoCounts = isAutoRemoveOnNoCounts;
    }

    /**
     * Leaves isAutoRemoveOnNoCounts at its initial value of true.
     */
    public LogTimer(Reservoir holder)
    {
        super(holder);
    }

    public LogTimer()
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
        // The base is not moved here. Only commit() makes this count the base for the next delta.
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
        // Takes the count from the last getDelta, so events timed after that call fall into the
        // next delta.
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
        // getDelta must run before commit, or commit would store an older count.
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
     * Returns whether to remove unused metrics, from metrics register, during snapshot collection
     * 
     * @return {@code true} if unused metrics must be removed
     */
    public boolean isAutoRemoveOnNoCounts()
    {
        return isAutoRemoveOnNoCounts;
    }

    /**
     * Use this method to set dynamically whether the unused metrics must be removed from the metrics register, during snapshot collection.
     * 
     * @param isAutoRemoveOnNoCounts {@code boolean} If {@code true} metrics will be removed
     */
    public void setAutoRemoveOnNoCounts(boolean isAutoRemoveOnNoCounts)
    {
        this.isAutoRemoveOnNoCounts = isAutoRemoveOnNoCounts;
    }
}
