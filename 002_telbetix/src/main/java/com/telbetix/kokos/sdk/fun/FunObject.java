/*
 * Holds one FUN object as three parts and writes it back as T;P;K, with null parts written empty.
 * Fun parses objects and sets them through the package-private parse and build.
 */
package com.telbetix.kokos.sdk.fun;

import lombok.Data;

/**
 * An object of a FUN, written N(T;P;K): type, parameter and code.
 */
@Data
public class FunObject {
    private String t;
    private String p;
    private String k;

    boolean isSet() {
        return t != null || p != null || k != null;
    }

    @Override
    public String toString() {
        return String.join(";", t == null ? "" : t, p == null ? "" : p, k == null ? "" : k);
    }

    static FunObject parse(String text) {
        // Limit 3 keeps extra semicolons inside the code. Absent parts become empty, so a parsed
        // object always counts as set.
        String[] parts = text.split(";", 3);
        FunObject obj = new FunObject();
        obj.t = parts[0];
        obj.p = parts.length > 1 ? parts[1] : "";
        obj.k = parts.length > 2 ? parts[2] : "";
        return obj;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final FunObject obj = new FunObject();

        public Builder type(String t) {
            obj.t = t;
            return this;
        }

        public Builder parameter(String p) {
            obj.p = p;
            return this;
        }

        public Builder code(String k) {
            obj.k = k;
            return this;
        }

        /**
         * Returns this same instance, not a copy.
         */
        FunObject build() {
            return obj;
        }
    }
}
