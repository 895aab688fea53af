package com.zoho.logs.manager.communication;

import java.nio.channels.SelectionKey;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Array-backed set the selector fills in place of its own selected-key set. Two arrays take turns:
 * flip() hands out the keys added since the last flip, ended by a null, and later adds go to the
 * other array. The caller clears each slot it reads, so a handed-out array is all null again when
 * its turn comes back.
 */
public class SelectedSelectionKeySet extends AbstractSet<SelectionKey> {

    private SelectionKey[] keysA = new SelectionKey[1024];
    private SelectionKey[] keysB = new SelectionKey[1024];
    private int keysASize;
    private int keysBSize;
    private boolean isA = true;

    @Override
    public boolean add(SelectionKey key) {
        if (key == null) {
            return false;
        }
        if (isA) {
            keysA[keysASize++] = key;
            if (keysASize == keysA.length) {
                keysA = Arrays.copyOf(keysA, keysA.length << 1);
            }
        } else {
            keysB[keysBSize++] = key;
            if (keysBSize == keysB.length) {
                keysB = Arrays.copyOf(keysB, keysB.length << 1);
            }
        }
        return true;
    }

    public SelectionKey[] flip() {
        if (isA) {
            isA = false;
            keysA[keysASize] = null;
            keysBSize = 0;
            return keysA;
        }
        isA = true;
        keysB[keysBSize] = null;
        keysASize = 0;
        return keysB;
    }

    @Override
    public int size() {
        return isA ? keysASize : keysBSize;
    }

    @Override
    public boolean remove(Object o) {
        return false;
    }

    @Override
    public boolean contains(Object o) {
        return false;
    }

    @Override
    public Iterator<SelectionKey> iterator() {
        throw new UnsupportedOperationException();
    }
}
