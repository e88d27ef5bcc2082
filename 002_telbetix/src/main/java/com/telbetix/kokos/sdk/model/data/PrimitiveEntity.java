package com.telbetix.kokos.sdk.model.data;

import java.util.Arrays;

/**
 * Object classes (type followed by parameter) whose cell values the legacy converter reshapes.
 */
public enum PrimitiveEntity {
    BUTTON("J4BTN"),
    D8YYMD("D8*YYMD"), D8YMD("D8*YMD"), D8DMY("D8*DMY"), D8DMYY("D8*DMYY"),
    I12("I12"), I13("I13"), I32("I32"), I1H("I1H"), I1M("I1M"), I11("I11"), I14("I14"),
    J1COL("J1COL"), J4PGB("J4PGB"), J4ICO("J4ICO"), J4BAR("J4BAR"), J4IMG("J4IMG"),
    NR("NR"), NRP("NRP"), NRQ("NRQ"), NRVE("NRVE"), NRVV("NRVV"), NRVL("NRVL");

    private final String entityClass;

    PrimitiveEntity(String entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Null when the class is none of these.
     */
    public static PrimitiveEntity fromEntityClass(String entityClass) {
        return Arrays.stream(values()).filter(e -> e.entityClass.equals(entityClass)).findFirst().orElse(null);
    }
}
