/*
 * Empty abstract base type with no fields or methods.
 */
package com.zoho.logs.common.format.v2;

public abstract class DataTransform {
}
