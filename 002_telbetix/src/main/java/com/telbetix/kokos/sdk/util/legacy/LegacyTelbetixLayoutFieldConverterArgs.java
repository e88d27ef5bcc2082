package com.telbetix.kokos.sdk.util.legacy;

import lombok.Data;

/**
 * The legacy attributes of a ::Fld line that place it in its layout (the others are cell
 * attributes).
 */
@Data
public class LegacyTelbetixLayoutFieldConverterArgs {
    private String ori;
    private String fun;
    private String par;
    private String obb;
    private String format;
    private String col;
    private String row;
    private String luv;
    private String vte;
}
