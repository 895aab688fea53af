/*
 * Holds an empty main method that exits without output.
 */
package com.zoho.logs.common.format.v2.tail;

public class TailTransformExample {
    public static void main(String[] args) {
    }
}
