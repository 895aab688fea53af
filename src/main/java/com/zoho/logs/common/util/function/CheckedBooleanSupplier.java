/*
 * Boolean supplier that may throw, with trueNoOp usable as an always-true method reference.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface CheckedBooleanSupplier {
    boolean get() throws Exception;

    static boolean trueNoOp() {
        return true;
    }
}
