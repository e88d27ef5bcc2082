/*
 * Parses a FUN text into component, service, function, six objects and the named parts, and writes
 * it back with toString. The Builder fills the same fields and returns its text through that same
 * toString. Parsing goes through RegexManager's bracket map, so a value reaches a field only under
 * a known key. getFunSS reads the Device key again from the stored SS text.
 */
package com.telbetix.kokos.sdk.fun;

import com.telbetix.kokos.sdk.util.RegexManager;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A FUN: F(component;service;function) 1(T;P;K) … 6(T;P;K) P(..) INPUT(..) SG(..) SS(..) G(..)
 * NOTIFY(..). Values may hold balanced brackets. toString writes the parts in that order, the
 * objects that are set and the other parts that are not null; parts of other names are dropped.
 */
@Getter
public class Fun {
    @Setter
    private String component = "";
    @Setter
    private String service = "";
    @Setter
    private String function = "";
    /**
     * The getter is excluded, so the slots are read through getObj1 to getObj6. Each slot starts
     * as an empty FunObject that isSet reports as false, so objects never parsed or built are not
     * written.
     */
    @Getter(AccessLevel.NONE)
    private final FunObject[] objs = {new FunObject(), new FunObject(), new FunObject(), new FunObject(), new FunObject(), new FunObject()};
    private String P;
    @Setter
    private String INPUT;
    private String SG;
    private String SS;
    private String G;
    private String NOTIFY;

    public Fun() {
    }

    public Fun(String text) {
        RegexManager.parseKeyValueBetweenBrackets(text).forEach((name, value) -> {
            switch (name) {
                case "F" -> {
                    // Limit 3 keeps any further semicolons inside the function. Missing parts
                    // become empty: F(EXB) gives component EXB with service and function empty.
                    String[] parts = value.split(";", 3);
                    component = parts[0];
                    service = parts.length > 1 ? parts[1] : "";
                    function = parts.length > 2 ? parts[2] : "";
                }
                // Maps the key to its slot, so "4" gives index 3. A parsed object is always
                // written back, even 1() as 1(;;), because parse never leaves a part null.
                case "1", "2", "3", "4", "5", "6" -> objs[name.charAt(0) - '1'] = FunObject.parse(value);
                case "P" -> P = value;
                case "INPUT" -> INPUT = value;
                case "SG" -> SG = value;
                case "SS" -> SS = value;
                case "G" -> G = value;
                case "NOTIFY" -> NOTIFY = value;
                default -> {
                }
            }
        });
    }

    public static Fun fromString(String text) {
        return new Fun(text);
    }

    public FunObject getObj1() {
        return objs[0];
    }

    public FunObject getObj2() {
        return objs[1];
    }

    public FunObject getObj3() {
        return objs[2];
    }

    public FunObject getObj4() {
        return objs[3];
    }

    public FunObject getObj5() {
        return objs[4];
    }

    public FunObject getObj6() {
        return objs[5];
    }

    /**
     * The session settings of SS(Device(W) …).
     */
    public FunSS getFunSS() {
        // Builds a new record on each call from the current SS text.
        return new FunSS(RegexManager.getValueOfSpecificKeyValueBetweenBrackets(SS, "Device"));
    }

    @Override
    public String toString() {
        // Component, service and function are always written, so a Fun with none of them set gives
        // F(;;).
        StringBuilder text = new StringBuilder("F(").append(component).append(';').append(service).append(';').append(function).append(')');
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].isSet()) {
                text.append(' ').append(i + 1).append('(').append(objs[i]).append(')');
            }
        }
        // Only a null value is skipped: a part set to an empty value is still written, e.g. G().
        String[][] parts = {{"P", P}, {"INPUT", INPUT}, {"SG", SG}, {"SS", SS}, {"G", G}, {"NOTIFY", NOTIFY}};
        for (String[] part : parts) {
            if (part[1] != null) {
                text.append(' ').append(part[0]).append('(').append(part[1]).append(')');
            }
        }
        return text.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public record FunSS(String device) {
        public String getDevice() {
            return device;
        }
    }

    /**
     * Builds a FUN text: toString gives it.
     */
    public static class Builder {
        /**
         * The Builder writes straight into this private Fun.
         */
        private final Fun fun = new Fun();

        public Builder withComponent(String component) {
            fun.component = component;
            return this;
        }

        public Builder withService(String service) {
            fun.service = service;
            return this;
        }

        public Builder withFunction(String function) {
            fun.function = function;
            return this;
        }

        public Builder withObj2(FunObject.Builder obj) {
            // build hands over the FunObject.Builder's own instance, so later calls on that
            // builder change this object too.
            fun.objs[1] = obj.build();
            return this;
        }

        public Builder withObj4(FunObject.Builder obj) {
            fun.objs[3] = obj.build();
            return this;
        }

        public Builder withP(String p) {
            fun.P = p;
            return this;
        }

        public Builder withINPUT(String input) {
            fun.INPUT = input;
            return this;
        }

        public Builder withG(String g) {
            fun.G = g;
            return this;
        }

        public Builder withNOTIFY(String notify) {
            fun.NOTIFY = notify;
            return this;
        }

        @Override
        public String toString() {
            return fun.toString();
        }
    }
}
