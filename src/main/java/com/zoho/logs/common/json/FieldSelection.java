/*
 * Decides which fields a JSON reader keeps. ALL keeps every field at every depth. ofRootFields
 * keeps only the named top-level fields, then keeps everything beneath a selected field because
 * its child method returns ALL.
 */
package com.zoho.logs.common.json;

import java.util.Set;

public interface FieldSelection {
    final class All implements FieldSelection {
        static final All INSTANCE = new All();
        private All() { }

        @Override
        public boolean isSelected(String rawFieldName) {
            return true;
        }

        @Override
        public FieldSelection child(String rawFieldName) {
            return this;
        }
    }

    static FieldSelection ofRootFields(Set<String> fields) {
        // The set is copied, so later changes to the caller's set have no effect; Set.copyOf
        // rejects null elements.
        return new RootFields(Set.copyOf(fields));
    }

    final class RootFields implements FieldSelection {
        private final Set<String> fields;

        private RootFields(Set<String> fields) {
            this.fields = fields;
        }

        @Override
        public boolean isSelected(String rawFieldName) {
            return fields.contains(rawFieldName);
        }

        @Override
        public FieldSelection child(String rawFieldName) {
            return ALL;
        }
    }

    FieldSelection ALL = All.INSTANCE;

    boolean isSelected(String rawFieldName);

    FieldSelection child(String rawFieldName);
}
