/*
 * Supplies a fresh FormatInterface on demand, as CSVFormat.getFactory does with a constructor
 * reference.
 */
package com.zoho.logs.common.format;

public interface FormatFactory {
  FormatInterface getInstance();
}
