package com.zoho.logs.jackson.databind.util;

/**
 * Simple interface that may be implemented by objects that can
 * be identified by name; usually a logical or programmatic name (as
 * opposed to implementation class name)
 */
public interface Named
{
    /**
     * Method to use for accessing name associated with this object; either
     * explicitly configured, or "implicit" name derived and used as default
     * (if no name configured).
     * 
     * @return Name associated with this item
     */
    public String getName();
}
