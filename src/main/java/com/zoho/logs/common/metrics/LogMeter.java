package com.zoho.logs.common.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Meter;

/**
 * <p>
 * This meter implementation enables user to get the changes of counts since last sample.
 * </p>
 */
public class LogMeter extends Meter
{
    /**
     * Unlike LogCounter there is no commit step; the base moves on every getDelta call.
     */
    long previousSnapShot = 0;
    private boolean isDeltaZero = false;
    private boolean isAutoRemoveOnNoCounts = true;

    public LogMeter(boolean isAutoRemoveOnNoCounts)
    {
        this.isAutoRemoveOnNoCounts = isAutoRemoveOnNoCounts;
    }

    /**
     * By default the meter can be removed when it has no counts.
     */
    public LogMeter()
    {
        this(true);
    }

    /**
     * <p>
     * Returns the count changes that got introduced after last sample.
     * </p>
     * 
     * @return changes count since last sample
     */
    public long getDelta()
    {
        // A second call with no marks in between returns 0. For example, count 12 with base 5
        // returns 7, then 0 until new marks arrive.
        long count = getCount();
        long delta = count - previousSnapShot;
        previousSnapShot = count;
        return delta;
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
