package com.zoho.logs.jackson.databind.util;

import java.lang.annotation.Annotation;

/**
 * Simple abstraction that allows for more efficient annotation access -- currently needed on two main fronts:
 *<ul>
 * <li>Need to handle "merged" annotations (with mix-ins)
 *  </li>
 * <li>Need to handle per-field annotations separate from accessor (getter) and mutator (setter)
 *   annotations)
 *  </li>
 *</ul>
 *<p>
 * One key difference to standard JDK annotation introspection is that there is
 * no inheritance of annotations by default; including that of meta-annotations.
 */
public interface Annotations
{
    /**
     * Method for accessing annotation of given type; will return null if
     * annotation not defined for this entity.
     *<p>
     * Note: MUST be called with Class != null.
     */
    public <A extends Annotation> A get(Class<A> cls);

    /**
     * Count of annotations held for this entity; it says nothing about which classes get() will
     * find.
     */
    public int size();
}
