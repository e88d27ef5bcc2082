package com.telbetix.kokos.sdk.util.legacy;

import lombok.Data;

/**
 * The legacy attributes of a ::Sez line.
 */
@Data
public class LegacyTelbetixLayoutSectionConverterArgs {
    private String dim;
    private String sty;
    private String columns;
    private String col;
    private String row;
    private String wid;
    private String hei;
}
